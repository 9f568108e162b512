/*
 * Static fields holding view id resources, each reading the id of the same name, so a renamed id
 * must be changed on both sides.
 */
package res;

public abstract class IdRes {
    public static int overlay = R.id.overlay;
    public static int checkbox = R.id.checkbox;
    public static int checkbox_container = R.id.checkbox_container;
    public static int message = R.id.message;
    public static int input = R.id.input;
    public static int checkbox_label = R.id.checkbox_label;
    public static int title = R.id.title;
    public static int icon = R.id.icon;
    public static int large_icon = R.id.large_icon;
    public static int separator = R.id.separator;
    public static int root = R.id.root;
    /**
     * progress_bar and loading_view are two distinct ids, not one view under two names.
     */
    public static int progress_bar = R.id.progress_bar;
    public static int controls = R.id.controls;
    public static int loading_view = R.id.loading_view;
    /**
     * The crop ids name a crop area, its image view and the cancel and save buttons, listed
     * together.
     */
    public static int crop_area = R.id.crop_area;
    public static int crop_image_view = R.id.crop_image_view;
    public static int cancel_button = R.id.cancel_button;
    public static int save_button = R.id.save_button;
    public static int contentPanel = R.id.contentPanel;
    public static int x = R.id.x;
    public static int w = R.id.w;
    public static int J = R.id.J;
    public static int K = R.id.K;
    public static int L = R.id.L;
    /**
     * dragHandle and dragArea are separate ids, read under the same camel case spelling as their
     * resources.
     */
    public static int dragHandle = R.id.dragHandle;
    public static int dragArea = R.id.dragArea;
    public static int editor = R.id.editor;
    public static int divider = R.id.divider;
    public static int newPasswordInput = R.id.newPasswordInput;
}
