package res;

public abstract class ColorRes {
}
