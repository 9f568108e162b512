package res;

public abstract class IdRes {
}
