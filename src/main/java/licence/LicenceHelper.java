package licence;

import com.solrozo.qcm.monetizations.core.Entitlement;

/**
 * Questions asked about a licence (Entitlement) by the monetization screens.
 */
public final class LicenceHelper {

    private LicenceHelper() {
    }

    /**
     * The licence frees the user from ads: it is in force (unexpired or in grace), not revoked,
     * and paid for, that is neither the trial nor one earned by watching ads ("rewarded").
     */
    public static boolean isAdFree(Entitlement licence) {
        if (licence == null || licence.isRevoked())
            return false;
        if (licence.isExpired() && !licence.isInGrace())
            return false;
        return !Entitlement.TYPE_TRIAL.equals(licence.type) && !"rewarded".equals(licence.type);
    }
}
