/*
 * Static fields holding color resource ids, each named exactly as its resource.
 */
package res;

public abstract class ColorRes {
    public static int FAILURE = R.color.FAILURE;
    /**
     * Differs from FAILURE only in case; the two name separate color resources.
     */
    public static int failure = R.color.failure;
    public static int FULL_SUCCESS = R.color.FULL_SUCCESS;
    public static int highlight = R.color.highlight;
    public static int PARTIAL_SUCCESS = R.color.PARTIAL_SUCCESS;
    public static int selectedText = R.color.selectedText;
    public static int success = R.color.success;
    public static int WARNING = R.color.WARNING;
}
