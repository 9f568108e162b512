package licence;

import com.solrozo.qcm.monetizations.core.Entitlement;

/**
 * Questions asked about a licence.
 */
public final class LicenceUtils {

    private LicenceUtils() {
    }

    /**
     * True for a licence given for a time without payment: the trial, or time earned by watching
     * ads ("rewarded"). False for null and for every paid licence.
     */
    public static boolean isTrialLike(Entitlement licence) {
        return licence != null && (Entitlement.TYPE_TRIAL.equals(licence.type) || "rewarded".equals(licence.type));
    }
}
