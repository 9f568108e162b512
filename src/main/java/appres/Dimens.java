package appres;

public abstract class Dimens {
}
