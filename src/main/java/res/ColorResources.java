package res;

public abstract class ColorResources {
}
