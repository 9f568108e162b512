/*
 * Exercises the store screen for an unpaid user when no product is listed. open puts a rewarded ad
 * unit into the monetization configuration and builds the screen for a page SKU; progressShown and
 * adsPageText read its state. Each test's purchases are cleared afterwards so none leaks into the
 * next test. One test walks the code and ads pages and an ad request; the other records a no-ads
 * purchase before opening.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.pages.MonetizationFragment;
import com.solrozo.qcm.monetizations.app.uis.pages.PassCodeProductPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.dialog.ProgressDialogFragment;
import resources.R;

@RunWith(RobolectricTestRunner.class)
public class BillingProductActivityTest {

    static BillingProductActivity open(String sku) {
        // the ad unit that the remote configuration gives at start
        Monetizer.getMonetizationConfiguration().put("rewardedAdUnitId", "rewarded-unit");
        // The page_sku extra picks the page the screen opens on: pass_code gives the code page,
        // ads the ads page.
        Intent intent = new Intent(QcmMaker.getInstance(), BillingProductActivity.class).putExtra("page_sku", sku);
        BillingProductActivity store = Robolectric.buildActivity(BillingProductActivity.class, intent).setup().get();
        // One second of looper time lets the pages and their first queries settle before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return store;
    }

    static boolean progressShown(BillingProductActivity store) {
        // Any attached ProgressDialogFragment counts as the wait being shown, whether or not its
        // dialog is visible.
        for (Fragment f : store.getSupportFragmentManager().getFragments())
            if (f instanceof ProgressDialogFragment)
                return true;
        return false;
    }

    static String adsPageText(BillingProductActivity store, int id) {
        // Reads from the current page's view, so the pager must already be on the page that holds
        // that id.
        return ((TextView) store.getCurrentFragment().getView().findViewById(id)).getText().toString();
    }

    @After
    public void forgetPurchases() {
        BillingClient.clearTestPurchases();
    }

    @Test
    @Config(application = QcmMaker.class)
    public void anUnpaidUserGetsTheCodeAndAdsPagesAndAdsReportNoFill() {
        // With the plain QcmMaker application no activation purchase exists, so the ads page
        // describes the editor as restricted.
        BillingProductActivity store = open("pass_code");
        // the store stand-in has no product: the activation code and ads pages are built
        assertTrue(store.getCurrentFragment() instanceof PassCodeProductPage);
        store.viewPager.setCurrentItem(1);
        assertTrue(store.getCurrentFragment() instanceof MonetizationFragment);
        assertTrue(adsPageText(store, R.id.mnz_description).contains("Restricted editor access"));

        // watching an ad waits for it, and the no fill closes the wait
        store.actionButton.performClick();
        // Committing pending transactions at once lets the progress fragment be found before any
        // looper time passes.
        store.getSupportFragmentManager().executePendingTransactions();
        assertTrue(progressShown(store));
        // The second of looper time delivers the no-fill answer, which removes the progress
        // fragment and leaves the button reading Watch ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(progressShown(store));
        assertEquals("Watch ad", store.actionButton.getText().toString());
    }

    @Test
    @Config(application = QcmMaker.class)
    public void theNoAdsPurchaseFreesFromAdsButNotTheEditor() throws Exception {
        // The acknowledged in-app purchase is recorded before the screen opens, so the first query
        // finds it. The ads button then reads No ads, while the description still restricts the
        // editor because no-ads is not an activation.
        BillingClient.addTestPurchase("inapp", new Purchase("{\"productId\":\"request_no_ads\",\"purchaseToken\":\"t2\","
                + "\"orderId\":\"GPA.t2\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"acknowledged\":true}", "sig2"));
        BillingProductActivity store = open("ads");
        assertEquals("No ads", adsPageText(store, R.id.mnz_ads_button));
        assertTrue(adsPageText(store, R.id.mnz_description).contains("Restricted editor access"));
    }
}
