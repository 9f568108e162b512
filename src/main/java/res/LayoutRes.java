package res;

public abstract class LayoutRes {
}
