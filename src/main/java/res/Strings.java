package res;

public abstract class Strings {
}
