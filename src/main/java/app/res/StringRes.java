/*
 * Holds one string resource id in a static field for other code.
 */
package app.res;

public abstract class StringRes {
    public static int A = R.string.file_selection_canceled;
}
