package res;

public abstract class ViewIds {
}
