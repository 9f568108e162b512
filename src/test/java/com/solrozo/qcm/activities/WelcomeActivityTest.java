/*
 * Covers the welcome screen's plan button and two licence notices that appear on home after
 * startup. The notice tests first seed either the billing client's test purchases or the licence
 * manager's last known licence. startedOnHome then marks the terms as accepted, runs the splash
 * into home, and finds the notice dialog by its title. The ads test also checks that an expired
 * ad-earned licence turns on Monetizer's ads truce.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.dialog.AlertDialogFragment2;
import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void theWelcomeScreenOffersThePlans() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        welcome.findViewById(ViewIds.v1).performClick();
        assertEquals(BillingProductActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Starts the app; the licence notice the launcher queues shows on home.
     */
    static AlertDialogFragment2 startedOnHome(String title) throws InterruptedException {
        // Setting the acceptance flag first makes the splash start home instead of the terms
        // screen, as StartingActivityTest shows.
        QcmMaker.getInstance().getCacheStore("StartingActivity").putBoolean("access_term_accepted", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FragmentActivity home = (FragmentActivity) Robolectric.buildActivity(QcmMaker.getDefaultActivityClass(),
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // Ten rounds of 200 ms looper time and 20 ms real sleep, 2 s and about 0.2 s, give the
        // queued notice time to show. Returns null when no dialog carries the given title.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof AlertDialogFragment2 && title.equals(((AlertDialogFragment2) f).getTitleView().getText().toString()))
                return (AlertDialogFragment2) f;
        return null;
    }

    @Test
    public void aLicenceEndingInDaysIsAnnouncedOnHomeWithItsPlanAndTimeLeft() throws Exception {
        // the yearly plan, bought 362.5 days ago and not renewed
        BillingClient.clearTestPurchases();
        // The purchase time is 362 × 24 + 12 hours ago, 362.5 days. With autoRenewing false, the
        // yearly plan is left close to its end.
        BillingClient.addTestPurchase("subs", new Purchase("{\"productId\":\"activation_subscription_yearly_1\",\"purchaseToken\":\"p1\","
                + "\"orderId\":\"GPA.p1\",\"purchaseTime\":" + (System.currentTimeMillis() - TimeUnit.HOURS.toMillis(362 * 24 + 12))
                + ",\"autoRenewing\":false,\"acknowledged\":true}", "sig-p1"));
        LicenceManager.getInstance2().reset();

        String message = startedOnHome("Your licence expires soon").getMessageView().getText().toString();
        // The expected day count comes from the licence itself, so the check does not hard-code
        // how the remaining time is rounded.
        long daysLeft = LicenceManager.getInstance2().getCurrentLicence().getRemainingTime(TimeUnit.DAYS);
        assertTrue(message, message.contains("activation_subscription_yearly_1") && message.contains(daysLeft + " days left"));
    }

    /**
     * The Config annotation runs this test with QcmMaker as the application.
     */
    @Test
    @Config(application = QcmMaker.class)
    public void anEndedAdsRewardIsAnnouncedOnHomeAndHoldsAdsBack() throws Exception {
        // an earlier session's licence earned by watching ads, ended two days ago
        long day = TimeUnit.DAYS.toMillis(1), now = System.currentTimeMillis();
        // The entitlement spans from five days ago to two days ago. putAsync stores it in the
        // background, so the loop polls up to 50 × 20 ms, about one second, until
        // getLastKnownLicence returns it.
        LicenceManager.getInstance2().putAsync("lst_knw_alc", new Entitlement(Entitlement.TYPE_ACTIVATION, "rewarded", "P3D", "sig",
                false, now - 5 * day, now - 2 * day, false, new HashMap<>()));
        for (int i = 0; i < 50 && LicenceManager.getInstance2().getLastKnownLicence() == null; i++)
            Thread.sleep(20);
        // No truce holds before home shows the expiry notice, so the later check shows the notice
        // turned it on.
        assertFalse(Monetizer.hasAdsTruce());

        AlertDialogFragment2 notice = startedOnHome("Licence P3D expired");
        assertTrue(notice.getMessageView().getText().toString().contains("Your premium licence is no longer active."));
        assertTrue(Monetizer.hasAdsTruce());
    }
}
