package com.solrozo.qcm.maker;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.solrozo.qcm.engines.QcmMaker;

import android.os.Looper;

import org.json.JSONException;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests start it (robolectric.properties): before the app starts, the test's own
 * calls list the yearly activation subscription in the billing stand-in and record its purchase,
 * so that the tests begin behind the trial-expiry gate. A test of an unpaid user runs the app itself:
 * {@code @Config(application = QcmMaker.class)}; the purchase is forgotten after each test.
 */
public class PaidQcmMaker extends QcmMaker implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        BillingClient.clearTestPurchases();
        try {
            BillingClient.addTestProduct(new SkuDetails("{\"productId\":\"activation_subscription_yearly_1\",\"type\":\"subs\","
                    + "\"title\":\"Yearly subscription\",\"price\":\"19.99 EUR\",\"price_amount_micros\":19990000,"
                    + "\"price_currency_code\":\"EUR\",\"subscriptionPeriod\":\"P1Y\"}"));
            BillingClient.addTestPurchase("subs", new Purchase("{\"productId\":\"activation_subscription_yearly_1\",\"purchaseToken\":\"paid\","
                    + "\"orderId\":\"GPA.paid\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"autoRenewing\":true,\"acknowledged\":true}", "paid"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        awaitEngines();
    }

    /**
     * The tests begin once the app's engines run (the store's products known, the gates in force).
     */
    public static void awaitEngines() {
        for (int i = 0; i < 200 && !QcmMaker.getInstance().getEngineInitializer().isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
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
