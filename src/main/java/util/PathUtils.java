package util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Plain path strings.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * Drops empty and "." segments and resolves ".." against the segment before it; a leading "/"
     * is kept. "/a//b/./c/../d/" gives "/a/b/d". Null stays null.
     */
    public static String normalize(String path) {
        if (path == null)
            return null;
        Deque<String> segments = new ArrayDeque<>();
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals("."))
                continue;
            if (segment.equals("..") && !segments.isEmpty() && !segments.peekLast().equals(".."))
                segments.removeLast();
            else
                segments.addLast(segment);
        }
        String normalized = String.join("/", segments);
        return path.startsWith("/") ? "/" + normalized : normalized;
    }
}
