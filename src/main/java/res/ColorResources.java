/*
 * Holds the badge background and foreground color resource ids as static fields.
 */
package res;

public abstract class ColorResources {
    public static int badge_background = R.color.badge_background;
    public static int badge_foreground = R.color.badge_foreground;
}
