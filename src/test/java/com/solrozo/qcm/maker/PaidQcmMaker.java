package com.solrozo.qcm.maker;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.solrozo.qcm.engines.QcmMaker;

import org.json.JSONException;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app as the tests start it (robolectric.properties): before the app starts, the test's own
 * call records a paid activation purchase with the billing stand-in, so that the tests begin
 * behind the trial-expiry gate. A test of an unpaid user runs the app itself:
 * {@code @Config(application = QcmMaker.class)}; the purchase is forgotten after each test.
 */
public class PaidQcmMaker extends QcmMaker implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        BillingClient.clearTestPurchases();
        try {
            BillingClient.addTestPurchase("inapp", new Purchase("{\"productId\":\"one_time_activation_licence\",\"purchaseToken\":\"paid\","
                    + "\"orderId\":\"GPA.paid\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"acknowledged\":true}", "paid"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        BillingClient.clearTestPurchases();
    }
}
