package com.solrozo.qcm.monetizations.app.uis.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.solrozo.qcm.monetizations.app.engines.LicenceStoreManager;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.SkuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import app.dialog.AlertDialogFragment2;
import app.io2.PromiseFactory2;
import promise.Promise;

@RunWith(RobolectricTestRunner.class)
public class ActivationCodeShopActivityTest {

    @After
    public void forgetTheLicenceStore() {
        ReflectionHelpers.setStaticField(LicenceStoreManager.class, "instance", null);
    }

    @Test
    public void theCodesOfABoughtPackAreShownAndCopiedToTheClipboard() {
        // the test plays the licence server, which answers the pack's codes (its stand-in refuses)
        ReflectionHelpers.setStaticField(LicenceStoreManager.class, "instance", new LicenceStoreManager() {
            @Override
            public Promise purchaseLicence(SkuItem item, BillingManager.PurchaseInfo purchase, PendingCallback pending) {
                return PromiseFactory2.resolve(List.of("AB12CD34", "EF56GH78"));
            }
        });
        ActivationCodeShopActivity shop = Robolectric.buildActivity(ActivationCodeShopActivity.class).setup().get();
        // the store confirms the purchase of a pack to the shop's billing callback
        new PurchaseCallback(shop, null).onSuccess(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        AlertDialogFragment2 codes = null;
        for (Fragment f : shop.getSupportFragmentManager().getFragments())
            if (f instanceof AlertDialogFragment2 && ((AlertDialogFragment2) f).getTitleView().getText().toString().equals("Your activation codes"))
                codes = (AlertDialogFragment2) f;
        codes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) shop.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("AB12CD34\nEF56GH78", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
