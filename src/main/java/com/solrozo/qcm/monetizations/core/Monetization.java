/*
 * Static entry point that sets up the monetization managers for one user token and then hands them
 * out. initialize builds the trial, session, premium access, activation code, billing, product and
 * licence managers in a fixed order and links them. A trial info recovered from the server becomes
 * a restored licence, and the licence manager finds products through the product manager. getStore
 * can build the billing manager lazily from QcmMaker when none exists yet.
 */
package com.solrozo.qcm.monetizations.core;

import android.app.Application;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.quasatro.core.interfaces.Provider;

import function.Supplier;

public abstract class Monetization {

    static boolean initialized = false;

    /**
     * When getInstance throws, this builds the billing manager from QcmMaker's user token. It
     * returns null when that also fails, so callers must handle null.
     */
    public static BillingManager getStore() {

        try {
            return BillingManager.getInstance();
        } catch (Exception e) {

            e.printStackTrace();
        }
        try {
            QcmMaker sqmaker = QcmMaker.getInstance();
            return BillingManager.initializeWith(sqmaker, sqmaker.getUserToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static LicenceManager getSettings() {
        return QcmMaker.getInstance().getMonetizer();
    }

    public static RewardManager getPreferences() {
        return RewardManager.getInstance();
    }

    public static MonetizationManager getSession() {
        return MonetizationManager.getInstance();
    }


    /**
     * TrialManager is created first because the listener below is attached to it, at index 0 of
     * its queue. The initialized flag turns true only after every step has returned, so an
     * exception here leaves isInitialized false.
     */
    public static void initialize(Application application, String userToken, final Provider trialPreparationFlags, final Supplier initializationCallback) {
        final TrialManager trialManager = TrialManager.initialize3(application, userToken, trialPreparationFlags);
        MonetizationManager.initialize(application, userToken, initializationCallback);
        PremiumAccessManager.initialize(application, userToken);
        ActivationCodeManager.initialize(application, userToken);
        // An existing billing manager, such as one built earlier by getStore, is kept.
        if (!BillingManager.hasInstance()) {
            BillingManager.initializeWith(application, userToken);
        }
        BillingProductManager plm = BillingProductManager.initialize(application, userToken);
        final LicenceManager licenceManager = LicenceManager.initialize2(application, userToken);
        trialManager.addListenerAt(new TrialManager.InfoListener() {
            @Override
            public void onInfo(TrialInfo info) {
                onRecoveredInfo(trialManager, licenceManager, info);
            }
        }, 0);

        // The resolver captures this call's product manager; it gives null for a category and id
        // that manager does not know.
        licenceManager.setLicenceResolver((category, productId) -> findProduct(plm, category, productId));

        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Only a valid info whose source is RECOVERED becomes the restored licence. Change listeners
     * hear of it only when Entitlement returns a non-null licence.
     */
    private static void onRecoveredInfo(TrialManager trialManager, LicenceManager licenceManager, TrialInfo info) {
        if (trialManager.isInfoValid() && info != null && info.source == TrialInfo.Source.RECOVERED) {
            licenceManager.restoredLicence = Entitlement.fromTrialInfo(info);
            if (licenceManager.restoredLicence != null)
                licenceManager.notifyChangeListeners(licenceManager.restoredLicence);
        }
    }

    private static LicenceManager.ProductInfo findProduct(BillingProductManager plm, String category, String productId) {
        SkuProduct product = plm.getProduct(category, productId);
        if (product != null) {
            return new LicenceManager.ProductInfo(product);
        }
        return null;
    }

}
