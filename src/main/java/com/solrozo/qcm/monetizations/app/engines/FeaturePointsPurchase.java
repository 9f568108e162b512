/*
 * Runs off the main thread and turns feature points into a time-limited activation pass. It reads
 * the per-unit point cost from the "featurePointCost" bundle, or uses a default decoded by
 * SecureStore, and refuses when the PremiumAccessManager balance is below it. It then requests a
 * purchase of that amount and, on success, creates an activation licence that expires a decoded
 * number of days from now. The worker thread blocks on a latch for up to 30 seconds; the latch is
 * released by the licence result or by a purchase error.
 */
package com.solrozo.qcm.monetizations.app.engines;

import promise.Promise;

import app.io2.ValueHolder;

import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.PremiumAccessManager;
import com.solrozo.qcm.monetizations.core.SecureStore;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.quasatro.core.utils.Bundle;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import utils.ResourceUtils;

import tasks.BackgroundTask;

import tasks.Task;

/**
 * Spends feature points on a pass and returns the entitlement created for it.
 */
 class FeaturePointsPurchase extends BackgroundTask {
    @SneakyThrows
    @Override
    protected Entitlement doInBackground(Task.PromiseArgs params) {
        // The bundle may be absent, and the key may be missing from it; either way the decoded
        // default cost is used.
        final Bundle cost = Monetizer.monetizationConfiguration.getBundle("featurePointCost");
        final int pointCost = ResourceUtils.toInt(SecureStore.decodeObfuscated("1N6TA="));
        final int quantity = ResourceUtils.toInt(SecureStore.decodeObfuscated("2MQ4=="));
        final int pointPerUnit = cost != null
                ? cost.getInt(SecureStore.decodeObfuscated("4dGVt3cG92yY4XJ5X2zF8fZGF5X2x9pY2VuY2U="), pointCost)
                : pointCost;
        String productId = SecureStore.decodeObfuscated("IcHJlbWl1bCS1w8b2ludHM=");

        // The check is written as a negated >=, so a NaN balance is refused too; @SneakyThrows
        // lets this checked exception escape doInBackground.
        if (!(PremiumAccessManager.getInstance().getBalance() >= (double) pointPerUnit))
            throw new IllegalAccessException();
        final CountDownLatch latch = new CountDownLatch(1);
        final ValueHolder<Entitlement> ret = new ValueHolder<>();
        PremiumAccessManager.getInstance().requestPurchase((double) pointPerUnit)
                .thenOn(aDouble -> purchasePass(quantity, productId, ret, latch, aDouble))
                .onError(new Task.PromiseCallback() {

                    @Override
                    public void onPromise(Object o) {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable throwable) {
                        latch.countDown();
                    }
                });
        // The await result is ignored: after a timeout, execution falls through to the
        // empty-result check.
        latch.await(30, TimeUnit.SECONDS);
        if (ret.isEmpty())
            throw null;
        return ret.getValue();
    }

    private void purchasePass(int quantity, String productId, ValueHolder<Entitlement> ret, CountDownLatch latch, Double aDouble) {
        Calendar cal = new GregorianCalendar();
        // The pass expires quantity days after the current date and time.
        cal.add(Calendar.DATE, quantity);
        LicenceManager.getInstance().createLicenceWithDate(Entitlement.TYPE_ACTIVATION
                        , AppLinkUtils.base64Decode("cmV3YXJkZWQ=")
                        , "pm_pass_d_" + quantity
                        , cal.getTime()
                        , new PassLicenceHandler(this, productId))
                .whenComplete(entitlementPromiseResult -> storeResult(ret, latch, entitlementPromiseResult));
    }

    private static void storeResult(ValueHolder<Entitlement> ret, CountDownLatch latch, Promise.PromiseResult entitlementPromiseResult) {
        // The result is read as a map keyed by entitlement type, and the activation entry is
        // taken; a null result stores null.
        ret.setValue(entitlementPromiseResult.getResult() != null
                ? ((HashMap<String, Entitlement>) entitlementPromiseResult.getResult()).get(Entitlement.TYPE_ACTIVATION)
                : null);
        // Released whether or not an entitlement was found, so the waiting thread resumes without
        // waiting out the full timeout.
        latch.countDown();
    }
}
