package res;

public abstract class DrawableRes {
    public static int toastBackground = R.drawable.toast_background;
}
