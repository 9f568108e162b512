/*
 * Builds an error dialog for an unregistered payment, with Retry and Cancel buttons, and notes
 * when it was shown. On the positive button it reads the payment options' validity. If that window
 * has passed since the dialog appeared, it shows the failure message as a toast instead of
 * retrying.
 */
package billing;

import android.os.SystemClock;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import java.util.concurrent.Callable;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.resources3.LayoutIds;
import app.resources3.StringResources;

/**
 * Dialogs of the store's payments.
 */
public class BillingDialogs {

    /**
     * Tells that a payment was not registered and offers to retry it while the payment options'
     * validity lasts (no limit for -1); retry gives the retried process.
     */
    public static AlertDialogFragment2 showRetryDialog(FragmentActivity activity, Throwable error, Callable retry, Callable options) {
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so the
        // elapsed time stays correct.
        final long shownAt = SystemClock.elapsedRealtime();
        String message = activity.getString(StringResources.licence_purchase_failed_message);
        if (error.getMessage() != null)
            message += "<br/><br/>" + error.getMessage();
        return DialogUtils.buildMessageDialog(activity, LayoutIds.ic_error, activity.getString(StringResources.licence_purchase_failed_title), message,
                new String[]{activity.getString(StringResources.action_retry), activity.getString(StringResources.action_cancel)},
                (dialog, which) -> {
                    // -1 is DialogInterface.BUTTON_POSITIVE, the Retry button; Cancel leads to
                    // nothing here.
                    if (which != -1)
                        return;
                    try {
                        long validity = ((Monetizer.PaymentOptions) options.call()).getValidity();
                        // With a day's validity (86,400,000 ms), a retry 25 hours after the dialog
                        // was shown gets the toast; a validity of -1 always retries.
                        if (validity >= 0 && SystemClock.elapsedRealtime() - shownAt > validity)
                            ToastUtils.makeToastFromResource(activity, StringResources.licence_purchase_failed_message, Toast.LENGTH_SHORT).show();
                        else
                            retry.call();
                    } catch (Exception e) {
                        // A failure of options or retry is only printed.
                        e.printStackTrace();
                    }
                });
    }
}
