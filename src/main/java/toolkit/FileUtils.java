package toolkit;

import com.quasatro.core.interfaces.Decoder;

import java.io.File;

/**
 * Sizes and clean-ups of directories.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The bytes of a file, or of all the files under a directory; 0 when it does not exist.
     */
    public static long getSize(File file) {
        if (file == null || !file.exists())
            return 0;
        if (!file.isDirectory())
            return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                size += getSize(child);
        }
        return size;
    }

    /**
     * Deletes the files of a directory (and of its subdirectories when recursive) for which the
     * predicate gives TRUE; returns how many were deleted.
     */
    public static int deleteMatching(File directory, boolean recursive, Decoder predicate) {
        int deleted = 0;
        File[] children = directory == null ? null : directory.listFiles();
        if (children == null)
            return 0;
        for (File child : children) {
            if (child.isDirectory() && recursive)
                deleted += deleteMatching(child, true, predicate);
            if (matches(predicate, child) && child.delete())
                deleted++;
        }
        return deleted;
    }

    static boolean matches(Decoder predicate, File file) {
        try {
            return Boolean.TRUE.equals(predicate.decode(file));
        } catch (Exception e) {
            // A file the predicate cannot judge is kept.
            return false;
        }
    }
}
