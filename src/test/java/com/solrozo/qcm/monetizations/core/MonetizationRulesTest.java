/*
 * Checks two monetization rules without any screen. BillingManager reports only acknowledged
 * purchases of the asked type. An Entitlement built from trial info expires once the last known
 * server time is past the trial length. purchase builds the JSON a Purchase is made from, reusing
 * the token as the order id's suffix, as in GPA.t2.
 */
package com.solrozo.qcm.monetizations.core;

import com.solrozo.qcm.engines.QcmMaker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = QcmMaker.class)
public class MonetizationRulesTest {

    @After
    public void forgetPurchases() {
        BillingClient.clearTestPurchases();
    }

    private static String purchase(String sku, String token, boolean acknowledged) {
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"orderId\":\"GPA." + token
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"acknowledged\":" + acknowledged + "}";
    }

    @Test
    public void theUserIsUnpaidUntilAnAcknowledgedPurchaseIsOwned() throws Exception {
        // initializeWith runs only when no instance exists, since this manager is set up once per
        // process and a second set-up throws.
        if (!BillingManager.hasInstance())
            BillingManager.initializeWith(RuntimeEnvironment.getApplication(), "user-1");
        BillingManager billing = BillingManager.getInstance();
        assertTrue(billing.getPurchases("subs").isEmpty());

        // A purchase the store has not confirmed yet gives nothing.
        BillingClient.addTestPurchase("subs", new Purchase(purchase("activation_subscription_1y", "t1", false), "sig1"));
        assertTrue(billing.getPurchases("subs").isEmpty());

        // The acknowledged purchase t2 is the one returned. Its id is the order id GPA.t2, not the
        // token.
        BillingClient.addTestPurchase("subs", new Purchase(purchase("activation_subscription_1y", "t2", true), "sig2"));
        List<PurchaseInfo> owned = billing.getPurchases("subs");
        assertEquals(1, owned.size());
        assertEquals("activation_subscription_1y", owned.get(0).getSku());
        assertEquals("GPA.t2", owned.get(0).getId());
        // Purchases are kept per type, so the subs purchase does not appear under inapp.
        assertTrue(billing.getPurchases("inapp").isEmpty());
    }

    @Test
    public void aTrialLicenceExpiresOnceTheServerTimeIsPastItsDuration() {
        // One trial began 2 days ago, the other 20 days ago, both with 14 days and server time
        // now. 2 < 14 stays valid, while 20 > 14 has expired.
        long day = TimeUnit.DAYS.toMillis(1), now = System.currentTimeMillis();
        TrialInfo running = TrialInfo.parse("{\"createdTime\":" + (now - 2 * day) + ",\"deviceCreatedTime\":" + (now - 2 * day)
                + ",\"trialDurationDays\":14,\"lastKnownServerTime\":" + now + "}");
        TrialInfo ended = TrialInfo.parse("{\"createdTime\":" + (now - 20 * day) + ",\"deviceCreatedTime\":" + (now - 20 * day)
                + ",\"trialDurationDays\":14,\"lastKnownServerTime\":" + now + "}");

        Entitlement licence = Entitlement.fromTrialInfo(running);
        assertEquals(Entitlement.TYPE_TRIAL, licence.type);
        // The trial's sku is its length as an ISO-8601 period: 14 days gives P14D.
        assertEquals("P14D", licence.sku);
        assertFalse(licence.isExpired());
        assertTrue(Entitlement.fromTrialInfo(ended).isExpired());
    }
}
