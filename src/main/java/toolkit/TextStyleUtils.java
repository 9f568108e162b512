package toolkit;

/**
 * Makes a piece of text shown through Html.fromHtml stand out (bold).
 */
public final class TextStyleUtils {

    private TextStyleUtils() {
    }

    public static String highlight(String text) {
        return "<b>" + text + "</b>";
    }
}
