package com.solrozo.qcm.utils;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * The compatibility flags a package's summary records (used features named "compat_...", e.g.
 * compat_bt_3_and_lower): each one is a fix the certificate check may offer.
 */
public final class CertNames {

    static final String PREFIX = "compat_";

    private CertNames() {
    }

    /**
     * The package's compatibility flag names, in the summary's order; empty when none (or no
     * summary).
     */
    public static String[] namesOf(QPackage qPackage) {
        List<String> names = new ArrayList<>();
        QSummary summary = qPackage != null ? qPackage.getSummary() : null;
        if (summary != null) {
            for (QSummary.Feature feature : summary.getUsedFeatures()) {
                String reference = feature.getReference();
                if (reference != null && reference.startsWith(PREFIX) && !names.contains(reference))
                    names.add(reference);
            }
        }
        return names.toArray(new String[0]);
    }
}
