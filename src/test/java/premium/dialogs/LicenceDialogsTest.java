package premium.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.maker.R;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.Entitlement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.dialog.AlertDialogFragment2;

@RunWith(RobolectricTestRunner.class)
public class LicenceDialogsTest {

    private final FragmentActivity activity = themed();

    private static FragmentActivity themed() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    @Test
    public void aSubscriptionOverviewTellsTheTimeLeftAndItsManageLinkOpensTheStorePage() {
        // the store opens its pages from the app it was set up with: this test's app
        org.robolectric.util.ReflectionHelpers.setStaticField(BillingManager.class, "instance", null);
        BillingManager.initializeWith(RuntimeEnvironment.getApplication(), "user-1");
        long expiresAt = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10) + 60000;
        Entitlement licence = new Entitlement("device", "activation", "activation_subscription_1y", "sig", true,
                System.currentTimeMillis(), expiresAt, false, null);
        AlertDialogFragment2 dialog = LicenceDialogs.createLicenceDialog(activity, licence);
        dialog.showDialog(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Spanned message = (Spanned) dialog.getMessageView().getText();
        assertTrue(message.toString(), message.toString().contains("activation_subscription_1y") && message.toString().contains("10 days left"));
        URLSpan link = message.getSpans(0, message.length(), URLSpan.class)[0];
        assertEquals("manage:activation_subscription_1y", link.getURL());

        LicenceDialogs.createLinkClickListener(activity, dialog).onLinkClicked("Manage", null, link.getURL());
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString(), opened.getDataString().endsWith("sku=activation_subscription_1y"));
        assertTrue(dialog.getDialog() == null || !dialog.getDialog().isShowing());
    }

    @Test
    public void theCopyChoiceOfTheBoughtCodesPutsThemAllOnTheClipboard() {
        AlertDialogFragment2 dialog = LicenceDialogs.showLicences(activity, List.of("AB12CD34", "EF56GH78"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(dialog.getMessageView().getText().toString().endsWith("AB12CD34\nEF56GH78"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("AB12CD34\nEF56GH78", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
