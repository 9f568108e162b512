package toolkit;

/**
 * Marks a piece of text shown through Html.fromHtml as a side note (italics).
 */
public final class TextStyler {

    private TextStyler() {
    }

    public static String style(String text) {
        return "<i>" + text + "</i>";
    }
}
