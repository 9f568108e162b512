package common;

/**
 * File names typed by the user.
 */
public final class FileNameUtils {

    private FileNameUtils() {
    }

    /** The name with characters that file systems refuse (\ / : * ? " < > | and controls) replaced by '_'. */
    public static String sanitize(String name) {
        return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }
}
