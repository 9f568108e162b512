package res;

public abstract class StringRes {
}
