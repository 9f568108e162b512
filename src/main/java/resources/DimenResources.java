/*
 * Holds the dialog message text size dimension resource id statically.
 */
package resources;

public abstract class DimenResources {
    public static int dialogMessageTextSize = R.dimen.dialogMessageTextSize;
}
