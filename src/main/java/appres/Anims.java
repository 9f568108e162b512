package appres;

public abstract class Anims {
}
