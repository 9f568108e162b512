/*
 * Holds one style resource id in a static field for other code.
 */
package app.resources1;

public abstract class BaseStyleIds {
    public static int bottomSheetTheme = R.style.bottomSheetTheme;
}
