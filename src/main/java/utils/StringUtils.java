package utils;

import android.text.TextUtils;

import java.text.NumberFormat;

/**
 * Null-safe text checks and the small text conversions used before showing text to the user.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static int length(CharSequence s) {
        return s == null ? 0 : s.length();
    }

    public static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    // Text put into an HTML message (Html.fromHtml): markup characters are escaped, null is "".
    public static String sanitize(String s) {
        return s == null ? "" : TextUtils.htmlEncode(s);
    }

    // A title shown as plain text: never null, surrounding blanks removed.
    public static String toDisplayText(String s) {
        return s == null ? "" : s.trim();
    }

    // Blank text counts as no text (null); otherwise trimmed.
    public static String normalize(String s) {
        return isBlank(s) ? null : s.trim();
    }

    public static String toSingleLine(String s) {
        return s == null ? null : replaceLineBreaks(s.trim(), " ");
    }

    public static String replaceLineBreaks(String s, String separator) {
        return s == null ? null : s.replaceAll("\\s*(\\r\\n|\\r|\\n)+\\s*", separator);
    }

    public static String appendSuffix(String s, String suffix) {
        if (s == null || suffix == null || s.endsWith(suffix)) {
            return s;
        }
        return s + suffix;
    }

    // Numbers are written with the locale's grouping (1,200); anything else as its text.
    public static String format(Object value) {
        if (value instanceof Number) {
            return NumberFormat.getInstance().format(value);
        }
        return String.valueOf(value);
    }
}
