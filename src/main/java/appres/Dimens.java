/*
 * Three dimension resource ids, held in static fields for other code to read.
 */
package appres;

public abstract class Dimens {
    public static int dialogMessageTextSize = R.dimen.dialogMessageTextSize;
    public static int text_large = R.dimen.text_large;
    public static int text_small = R.dimen.text_small;
}
