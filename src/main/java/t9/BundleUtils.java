package t9;

import android.os.Bundle;

/**
 * Helpers on intent extras.
 */
public final class BundleUtils {

    private BundleUtils() {
    }

    /**
     * A new bundle holding only the entries of bundle whose key starts with prefix, under the
     * same keys; empty when bundle is null.
     */
    public static Bundle filterByPrefix(String prefix, Bundle bundle) {
        if (bundle == null)
            return new Bundle();
        Bundle filtered = new Bundle(bundle);
        for (String key : bundle.keySet()) {
            if (key == null || !key.startsWith(prefix))
                filtered.remove(key);
        }
        return filtered;
    }
}
