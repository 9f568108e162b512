package utils;

/**
 * Tells a drawable resource id written as text (digits only) from an uri or a path.
 */
public final class ResourceChecker {

    private ResourceChecker() {
    }

    public static boolean isNumeric(Object value) {
        if (value == null) {
            return false;
        }
        String text = value.toString();
        if (text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
