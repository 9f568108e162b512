package res;

public abstract class Colors {
}
