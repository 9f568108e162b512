package res;

public abstract class DrawableResources {
}
