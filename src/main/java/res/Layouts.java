package res;

public abstract class Layouts {
}
