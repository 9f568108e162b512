/*
 * Static fields holding drawable resource ids; where a field name is camel case, the resource it
 * reads uses underscores instead.
 */
package res;

public abstract class DrawableRes {
    /**
     * Reads toast_background; renaming that drawable means changing this right-hand side, not the
     * field.
     */
    public static int toastBackground = R.drawable.toast_background;
    public static int default_icon = R.drawable.default_icon;
    public static int button_background = R.drawable.button_background;
    public static int default_dialog_icon = R.drawable.default_dialog_icon;
    public static int i = R.drawable.i;
    public static int h = R.drawable.h;
    public static int j = R.drawable.j;
    public static int k = R.drawable.k;
    public static int helpIcon = R.drawable.help_icon;
    public static int g = R.drawable.g;
    public static int placeholder = R.drawable.placeholder;
    public static int errorImage = R.drawable.error_image;
    public static int ic_unlock = R.drawable.ic_unlock;
}
