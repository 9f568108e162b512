package com.solrozo.qcm.utils;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;

/**
 * Compatibility flags of a quiz package: features its summary records as used
 * ("compat_bt_3_and_lower" marks a quiz patched to stay readable by build tools 3 and lower).
 */
public final class CompatibilityUtils {

    private CompatibilityUtils() {
    }

    /**
     * Whether the package's summary records the compatibility flag.
     */
    public static boolean hasCompatibilityFlag(QPackage qPackage, String flag) {
        QSummary summary = qPackage != null ? qPackage.getSummary() : null;
        return summary != null && flag != null && summary.isFeatureUsed(flag);
    }
}
