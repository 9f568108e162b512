package res;

public abstract class Drawables {
}
