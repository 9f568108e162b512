package access;

import android.content.Context;

import com.solrozo.qcm.engines.QcmMaker;

import app.access.AccessRestrictionOrchestrator;

/**
 * Whether the app may be used right now: not while its access restrictions (a disallowed or
 * expired version, a ban) block it.
 */
public final class AccessChecker {

    private AccessChecker() {
    }

    /**
     * False while the restrictions block the app; they are evaluated first if the app has not
     * done it yet.
     */
    public static boolean isAllowed(Context context) {
        if (!AccessRestrictionOrchestrator.isInitialized())
            AccessRestrictionOrchestrator.initialize((QcmMaker) context.getApplicationContext());
        return !AccessRestrictionOrchestrator.getInstance().isBlocked();
    }
}
