package workspace;

import android.content.Context;

import com.quasatro.core.io.QPackage;

import cache.CacheStore;
import data.DataManager;

/**
 * The packages imported into the workspace: the time each (by uri) was last imported.
 */
public final class ImportRecords {
    static final String STORE = "import_records";

    private ImportRecords() {
    }

    /** Records that the package is being imported now. */
    public static void record(Context context, QPackage qPackage) {
        store().putLong(qPackage.getUriString(), System.currentTimeMillis());
    }

    static CacheStore store() {
        return DataManager.getStore(STORE);
    }
}
