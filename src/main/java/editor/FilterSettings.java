package editor;

import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;

import java.util.List;

import app.io2.Triplet;
import billing.SkuResolver;

/**
 * The premium-feature filter the quiz checks apply (QcmCertificateChecks.validateQcmFiltered):
 * a feature a quiz uses (a question type "qcm_type_open", "proposals_randomization" ...) is
 * allowed only when the user bought its product ("feature_access_" and the feature). Holders of
 * every licence are let through by the caller, not here.
 */
public final class FilterSettings {

    static FilterSettings instance;

    private FilterSettings() {
    }

    public static synchronized FilterSettings getInstance() {
        if (instance == null)
            instance = new FilterSettings();
        return instance;
    }

    /**
     * The filter is always in force: no setting of this build turns it off.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * The feature's product is among the purchased feature products; false while the products
     * are not loaded.
     */
    public boolean isAllowed(String feature) {
        if (feature == null || !BillingProductManager.isInitialized())
            return false;
        Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>> triplet =
                BillingProductManager.getInstance().getFeatureTriplet();
        if (triplet == null || triplet.third == null)
            return false;
        String sku = SkuResolver.resolve(feature, null);
        for (PremiumFeatureProduct product : triplet.third) {
            if (sku.equals(product.getSku()))
                return true;
        }
        return false;
    }
}
