package utils;

import java.math.BigDecimal;

/**
 * Turns loosely typed values (intent extras, stored strings, icon ids or uris) into numbers,
 * booleans and text, and shapes short texts for display.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    // A Number as is; otherwise its text read as a whole number, then as a decimal; null if neither.
    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    public static int toIntOrDefault(Object value, int defaultValue) {
        Number number = toNumber(value);
        return number == null ? defaultValue : number.intValue();
    }

    // Also reads a resource id given as an Integer or as its text; 0 when the value is no number.
    public static int toInt(Object value) {
        return toIntOrDefault(value, 0);
    }

    public static long toLong(Object value) {
        Number number = toNumber(value);
        return number == null ? 0 : number.longValue();
    }

    public static double toDouble(Object value) {
        Number number = toNumber(value);
        return number == null ? 0 : number.doubleValue();
    }

    // true for Boolean.TRUE, "true" (any case) and any non-zero number.
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        if ("true".equalsIgnoreCase(value.toString().trim())) {
            return true;
        }
        Number number = toNumber(value);
        return number != null && number.doubleValue() != 0;
    }

    public static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    // Numbers without trailing zeros and with a '.' decimal point (2.0 -> "2", 4.50 -> "4.5");
    // anything else as its text, null as "".
    public static String format(Object value) {
        if (value instanceof Number) {
            if ((value instanceof Double || value instanceof Float)
                    && (Double.isNaN(((Number) value).doubleValue())
                    || Double.isInfinite(((Number) value).doubleValue()))) {
                return value.toString();
            }
            BigDecimal decimal = new BigDecimal(value.toString());
            return decimal.signum() == 0 ? "0" : decimal.stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }

    // First letter in upper case: "basic algebra" -> "Basic algebra".
    public static String formatTitle(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    // Text longer than maxLength is cut and ends with an ellipsis.
    public static String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength).trim() + "\u2026";
    }

    public static String ensureSuffix(String text, String suffix) {
        if (text == null || suffix == null || text.endsWith(suffix)) {
            return text;
        }
        return text + suffix;
    }

    public static String orDefault(String text, String defaultValue) {
        return text == null || text.isEmpty() ? defaultValue : text;
    }

    // The template's format argument (%s) replaced by the value.
    public static String fill(String template, String value) {
        return String.format(template, value);
    }

    public static String joinStrings(String first, String second) {
        return (first == null ? "" : first) + (second == null ? "" : second);
    }

    // One line of plain text: line breaks and control characters become spaces, ends trimmed.
    public static String sanitize(String text) {
        return text == null ? "" : text.replaceAll("\\p{Cntrl}+", " ").trim();
    }

    // Inner runs of blanks become one space.
    public static String normalize(String text) {
        return text == null ? null : text.trim().replaceAll("\\s+", " ");
    }

    // Characters that no file system accepts in a name become '_'.
    public static String toFileName(String name) {
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }
}
