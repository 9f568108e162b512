/*
 * Dimension resource ids, held in static fields for other code to read.
 */
package app.res;

public abstract class DimenRes {
    public static int dialog_min_width = R.dimen.dialog_min_width;
    public static int icon_size = R.dimen.icon_size;
}
