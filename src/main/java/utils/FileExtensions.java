package utils;

import java.util.Locale;

/**
 * File name extensions of paths and links.
 */
public final class FileExtensions {

    private FileExtensions() {
    }

    /**
     * The lower-case extension of the last path segment of a path or link ("qcm" for
     * "content://x/quiz.QCM?mode=a"), without its query or fragment; null when it has none.
     */
    public static String extensionOf(String pathOrLink) {
        if (pathOrLink == null)
            return null;
        String path = pathOrLink;
        int cut = path.indexOf('#');
        if (cut >= 0)
            path = path.substring(0, cut);
        cut = path.indexOf('?');
        if (cut >= 0)
            path = path.substring(0, cut);
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1)
            return null;
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
