package data;

import com.quasatro.core.io.QPackage;

/**
 * How two copies of one package (same id) stand to each other, by the time each was last updated.
 */
public final class PackageVersions {
    public static final int SAME = 1;
    public static final int NEWER = 2;
    public static final int OLDER = 3;

    /**
     * NEWER when a was updated after b, OLDER when before, SAME otherwise.
     */
    public static int compare(QPackage a, QPackage b) {
        long updatedA = a.getSummary().getUpdatedAtTimeStamp();
        long updatedB = b.getSummary().getUpdatedAtTimeStamp();
        return updatedA == updatedB ? SAME : updatedA > updatedB ? NEWER : OLDER;
    }
}
