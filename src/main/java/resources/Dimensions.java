/*
 * Holds the icon padding dimension resource id in a static field.
 */
package resources;

public abstract class Dimensions {
    public static int icon_padding = R.dimen.icon_padding;
}
