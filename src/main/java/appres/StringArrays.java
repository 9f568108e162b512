package appres;

public abstract class StringArrays {
}
