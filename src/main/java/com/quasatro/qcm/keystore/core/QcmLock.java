package com.quasatro.qcm.keystore.core;

import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * A package's key lock, held in its summary extra "quasatro_qcm_lock": the registries that hand
 * out its keys, and whether its plain password is also accepted.
 */
public class QcmLock {
    public static final String EXTRA_LOCK = "quasatro_qcm_lock";

    Integer versionCode = 0;
    boolean allowRawPassword;
    List<Repository> repositories = new ArrayList<>();

    QcmLock() {
    }

    /**
     * The lock of a package, null when it has none; strict throws when the lock can't be read
     * instead of giving null.
     */
    public static QcmLock read(QPackage qPackage, boolean strict) {
        if (!qPackage.getSummary().getExtras().containsKey(EXTRA_LOCK))
            return null;
        QcmLock lock = qPackage.getSummary().getExtras().get(EXTRA_LOCK, QcmLock.class);
        if (lock == null && strict)
            throw new IllegalArgumentException("Unreadable lock in " + qPackage.getUriString());
        return lock;
    }

    public Integer getVersionCode() {
        return versionCode != null ? versionCode : 0;
    }

    public boolean isAllowRawPassword() {
        return allowRawPassword;
    }

    public Repository getDefaultKeyRepository() {
        return repositories == null || repositories.isEmpty() ? null : repositories.get(0);
    }
}
