package toolkit;

import android.text.Html;

/**
 * Turns a message written with simple HTML tags into styled text.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    public static CharSequence format(String html) {
        return Html.fromHtml(html == null ? "" : html);
    }
}
