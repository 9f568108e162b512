/*
 * Warns the user when the device clock looks tampered with, and lets them open date settings,
 * re-check or close. checkClock reads a status from the TrialManager held by QcmMaker: a missing
 * manager or a positive status opens the clock dialog and returns false, and any other status goes
 * to the callback and returns true. The retry button leads to showClockMessage. That method shows
 * a service-unavailable dialog when the service is down, or else refreshes the time and calls
 * checkClock again. The loop ends once the status is no longer positive or the user picks another
 * button.
 */
package com.solrozo.qcm.monetizations.core;

import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.dialog.ProgressDialogFragment;
import app.resources3.LayoutIds;
import app.resources3.StringResources;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.utils.AppLinkUtils;

public abstract class ClockTamperDialogs {

    /**
     * Package-visible entry used by the dialog listeners to restart a check; it forwards unchanged
     * to showClockMessage.
     */
    static void retryClockCheck(FragmentActivity activity, TrialManager tm, int res, ResultCallback2 callback) {
        showClockMessage(activity, tm, res, callback);
    }

    static AlertDialogFragment2 createClockDialog(FragmentActivity activity, TrialManager tm, int res, ResultCallback2 callback) {
        return buildClockDialog(activity, tm, res, callback);
    }

    /**
     * Returns true only when the status is zero or negative; a false return means a dialog was
     * built and the callback will fire from a button, not from here.
     */
    public static boolean checkClock(FragmentActivity context, ResultCallback2 callback) {

        TrialManager tm = QcmMaker.getInstance().getMonetizationManager();

        if (tm == null) {
            // With no manager, res is -1, and since (-1 & 2) == 2 the boot-time reason text is
            // shown; the retry label is also null in this case.
            buildClockDialog(context, null, -1, callback);
            return false;
        }

        int message = tm.getStatus();
        // Only a positive status counts as tampering; the same value is later handed to the
        // callback on the success path.
        if (message > 0) {
            buildClockDialog(context, tm, message, callback);
            return false;
        }

        // On success the callback receives the non-positive status through QcmMaker.postToMain,
        // not inline.
        QcmMaker.postToMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onComplete(message);
            }
        });

        return true;
    }

    private static void showClockMessage(FragmentActivity activity, TrialManager tm, int res, ResultCallback2 callback) {

        // No time refresh is tried while the service is unreachable: the positive button re-enters
        // this method and any other button rebuilds the clock dialog.
        if (!AppLinkUtils.isServiceAvailable(activity)) {
            DialogUtils.buildMessageDialog(activity, LayoutIds.serviceUnavailable, activity.getString(StringResources.serviceUnavailableTitle), activity.getString(StringResources.serviceUnavailableMessage), new String[]{activity.getString(StringResources.retry), activity.getString(StringResources.cancel)}, new AlertDialogFragment2.ButtonClickListener() {
                @Override
                public void onClick(AlertDialogFragment2 dialog, int which) {

                    if (which == DialogInterface.BUTTON_POSITIVE)
                        retryClockCheck(activity, tm, res, callback);
                    else
                        createClockDialog(activity, tm, res, callback);

                }
            });
        } else {
            ProgressDialogFragment progress = ProgressDialogFragment.showProgress(activity, activity.getString(StringResources.checking));
            // The progress dialog is dismissed if the activity pauses, which is why it is checked
            // for showing before dismiss below.
            progress.setDismissOnPause(true);

            // Needs a non-null tm. The clock dialog offers retry only when tm is non-null.
            tm.refreshTime().whenComplete(new promise.Promise.PromiseListener() {
                public void onResult(promise.Promise.PromiseResult promise) {

                    if (progress != null && progress.isDialogShowing()) {
                        progress.dismiss();
                    }

                    // The status is re-read whatever the refresh result, so a still-positive
                    // status reopens the clock dialog and a cleared one reaches the callback.
                    checkClock(activity, callback);

                }

                @Override
                public void onPromise(Object o) {
                    onResult((promise.Promise.PromiseResult) o);
                }

            });
        }
    }

    private static AlertDialogFragment2 buildClockDialog(FragmentActivity activity, TrialManager tm, int res, ResultCallback2 callback) {

        AnalyticsLogger logger = AnalyticsLogger.getInstance(activity);

        // Bit 2 of res selects the reason: res 3 or 2 gives the boot-time text, res 1 the
        // clock-time text.
        String message = activity.getString((res & 2) == 2 ? StringResources.bootTimeReason : StringResources.clockTimeReason);

        message = activity.getString(StringResources.clockCorruptedMessage, message);

        AlertDialogFragment2.ButtonClickListener listener = new AlertDialogFragment2.ButtonClickListener() {
            @Override
            public void onClick(AlertDialogFragment2 dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Opening date settings reports -2 to the callback, a value distinct from any
                    // status that checkClock passes through.
                    activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                    if (callback != null) {
                        callback.onComplete(-2);
                    }
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    retryClockCheck(activity, tm, res, callback);
                } else {
                    // Closing keeps the tampered status: the callback receives res unchanged,
                    // after a long warning toast.
                    Toast.makeText(activity, StringResources.clockWarning, Toast.LENGTH_LONG).show();
                    if (callback != null) {
                        callback.onComplete(res);
                    }
                }

                // The event name joins res with the button's absolute value; with Android's
                // BUTTON_POSITIVE of -1, res 2 gives "clock_corrupted_21". Cancel below uses
                // suffix 4, which does not overlap the button values 1 to 3.
                logger.logSystemEvent("clock_corrupted_" + res + Math.abs(which));
            }
        };

        // The three labels are settings, retry and close; with no manager the retry slot is null.
        AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog(activity, LayoutIds.clockCorrupted, activity.getString(StringResources.clockCorruptedTitle), message,
                tm != null ? new String[]{activity.getString(StringResources.openSettings), activity.getString(StringResources.retry), activity.getString(StringResources.close)} :
                        new String[]{activity.getString(StringResources.openSettings), null, activity.getString(StringResources.close)}, listener);

        // buildMessageDialog may return null, so the dialog options and the cancel listener are
        // applied only to a real dialog.
        if (dialog != null) {
            dialog.setDismissOnStart(true);
            dialog.setLockOrientation(true);

            dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(activity, StringResources.clockWarning, Toast.LENGTH_LONG).show();
                    logger.logSystemEvent("clock_corrupted_" + res + "4");
                }
            });
        }

        // The user property is set every time this builds a dialog, even when the dialog is null.
        logger.setStringUserProperty("licence_hacker", "true");

        return dialog;
    }

}
