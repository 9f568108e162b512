package app.io2;

import android.text.Html;
import android.text.Spanned;

/**
 * Converts the labels of the html text engine.
 */
public final class HtmlText {

    private HtmlText() {}

    public static String toPlainText(String html) {
        return Html.fromHtml(html).toString();
    }

    public static String fromSpannable(Spanned text) {
        return Html.toHtml(text);
    }
}
