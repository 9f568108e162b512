package com.solrozo.qcm.monetizations.app.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.LicenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = QcmMaker.class)
public class MonetizerTest {

    @After
    public void forgetPurchases() {
        BillingClient.clearTestPurchases();
    }

    static LicenceManager licences() {
        QcmMaker app = QcmMaker.getInstance();
        app.getBillingManager();
        if (!LicenceManager.hasInstance())
            LicenceManager.initialize2(app, app.getUserToken());
        LicenceManager manager = app.getMonetizer();
        manager.reset();
        return manager;
    }

    @Test
    public void unpaidTheEditorIsRestrictedUntilAnActivationIsBought() throws Exception {
        licences();
        assertTrue(Monetizer.isEditorAccessRestricted());
        assertFalse(Monetizer.hasActiveLicence());
        assertFalse(Monetizer.isPurchased());
        assertNull(Monetizer.getLicenceType());
        assertFalse(Monetizer.isAdsFree());

        BillingClient.addTestPurchase("inapp", new Purchase("{\"productId\":\"one_time_activation_licence\",\"purchaseToken\":\"t1\","
                + "\"orderId\":\"GPA.t1\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"acknowledged\":true}", "sig1"));
        licences();

        assertFalse(Monetizer.isEditorAccessRestricted());
        assertTrue(Monetizer.isPurchased());
        assertTrue(Monetizer.isPremium());
        assertTrue(Monetizer.hasActiveLicence());
        assertEquals(Monetizer.LicenceType.LIMITLESS_LICENCE, Monetizer.getLicenceType());
        assertTrue(Monetizer.isAdsFree());
        assertFalse(Monetizer.isTrialPlanActive());
    }

    @Test
    public void buyingNoAdsFreesFromAdsWithoutLiftingTheEditorRestriction() throws Exception {
        licences();
        assertFalse(Monetizer.isNoAdsRequested());
        BillingClient.addTestPurchase("inapp", new Purchase("{\"productId\":\"request_no_ads\",\"purchaseToken\":\"t2\","
                + "\"orderId\":\"GPA.t2\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"acknowledged\":true}", "sig2"));
        assertTrue(Monetizer.isNoAdsRequested());
        assertTrue(Monetizer.isAdsFree());
        assertFalse(Monetizer.isAdsEnabled());
        assertTrue(Monetizer.isEditorAccessRestricted());
        assertEquals(1, Monetizer.getInAppPurchaseCount());
    }

    @Test
    public void postponedAdsHoldATruceThatALongerOneOnlyExtends() {
        assertFalse(Monetizer.hasAdsTruce());
        Monetizer.postponeAds(420000, false);
        assertTrue(Monetizer.hasAdsTruce());
        Monetizer.postponeAds(-1, false);
        assertTrue(Monetizer.hasAdsTruce());
        Monetizer.postponeAds(-1, true);
        assertFalse(Monetizer.hasAdsTruce());
    }
}
