/*
 * Runs an app integrity check through IntegrityService and reacts to the outcome on the given
 * activity. When the service is available the result is fetched asynchronously: an invalid result
 * opens the failure dialog, while a null result or a fetch error shows a missing-data toast and
 * logs an analytics event. When the service is unavailable, the failure dialog opens at once and
 * the caller gets a rejected promise. The failure dialog cannot be cancelled, logs which button
 * was pressed, and finishes the activity when it is dismissed.
 */
package com.solrozo.qcm.utils;

import promise.Promise;

import app.feedback.FeedbackManager;
import feedback.IntegrityService;
import app.io2.DelegatingPromise;
import app.io2.PromiseFactory2;
import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.resources3.LayoutIds;
import app.resources3.StringResources;

import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.DownloadToOpenActivity;
import com.solrozo.qcm.engines.QcmMaker;

public abstract class IntegrityChecker {

    /**
     * Callers get a DelegatingPromise built on the fetch promise when the service is available,
     * and an already rejected promise otherwise. The handlers attached here react to the result
     * whatever the caller chains on afterwards.
     */
    public static Promise checkIntegrity(final FragmentActivity context) {

        if (IntegrityService.isAvailable()) {
            final Promise res = IntegrityService.getInstance().fetch();
            res.thenOn(new Promise.PromiseCallback<IntegrityService.Result>() {
                @Override
                public void onPromise(@NonNull IntegrityService.Result pResult) {
                    handleIntegrityResult(context, pResult);
                }
            })
                    .onError(new Promise.PromiseCallback<Throwable>() {
                        @Override
                        public void onPromise(Throwable pResult) {
                            Toast.makeText(context, StringResources.message_integrity_data_missing, Toast.LENGTH_LONG).show();
                            AnalyticsLogger.getInstance(context).logSystemEvent("integrity_data_null");
                            Log.d("i_check", "i_data_null_2");
                        }
                    });

            return new DelegatingPromise(res);
        } else {
            showIntegrityFailure(context);
            AnalyticsLogger.getInstance(context).logSystemEvent("integrity_null_manager");
            // The rejection lets callers' error handlers see that no service instance was
            // reachable; the dialog and analytics event above have already been triggered.
            return PromiseFactory2.reject(new IllegalStateException("Unable to found a running instance for the <#I__Manager>"));
        }

    }


    /**
     * Three outcomes: a non-null invalid result shows the failure dialog; a null result with a
     * live activity shows a toast and logs "integrity_data_null"; anything else, such as a valid
     * result or a null result after the activity began finishing, only writes a debug log.
     */
    private static void handleIntegrityResult(final FragmentActivity context, @Nullable IntegrityService.Result pResult) {
        if (pResult != null && !pResult.isValid())
            showIntegrityFailure(context);
        else if (pResult == null && context != null && !context.isFinishing()) {
            ToastUtils.makeToastFromResource(context, StringResources.message_integrity_data_missing, Toast.LENGTH_LONG).show();
            AnalyticsLogger.getInstance(context).logSystemEvent("integrity_data_null");
        } else {
            Log.d("i_check", "i_data_s");
        }
    }

    /**
     * A null activity returns without any effect. Otherwise the "app_nok" user property is set
     * before the dialog is built, so it is recorded even if building the dialog yields nothing.
     */
    private static void showIntegrityFailure(final FragmentActivity context) {
        if (context == null)
            return;

        AnalyticsLogger.getInstance(context).setStringUserProperty("app_nok", "true");
        final AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog(context,
                LayoutIds.integrity_failure,
                context.getString(StringResources.title_integrity_failure),
                context.getString(StringResources.message_integrity_failure),
                new String[]{context.getString(StringResources.action_integrity_store),
                        context.getString(StringResources.action_integrity_download),
                        context.getString(StringResources.action_integrity_close)
                }, new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 dialog, int which) {
                        // The DialogInterface button constants are negative (positive -1, negative
                        // -2, neutral -3), so Math.abs turns them into event names such as
                        // "integrity_failure_1".
                        AnalyticsLogger.getInstance(context).logSystemEvent("integrity_failure_" + Math.abs(which));
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ToastUtils.makeToastFromResource(context, StringResources.message_opening_store, Toast.LENGTH_LONG)
                                    .show();
                            FeedbackManager.rateFromNavigation(context, false);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            ToastUtils.makeToastFromResource(context, StringResources.message_downloading, Toast.LENGTH_LONG).
                                    show();
                            String updateLink = "https://apk-mirror.example/latest-apks/";
                            // The address built from the package name is handed to the remote
                            // configuration, and the URI it returns is what DownloadToOpenActivity
                            // downloads.
                            final Uri toDownload = QcmMaker.getInstance().getRemoteConfiguration().getRawApkDownloadUri(updateLink + context.getPackageName() + "-storage-unlocked.apk");
                            DownloadToOpenActivity.downloadFile(context, toDownload);
                        } else
                            ToastUtils.makeToastFromResource(context, StringResources.action_integrity_close, Toast.LENGTH_LONG)
                                    .show();
                    }
                });

        // buildMessageDialog may return null, in which case no dismiss listener is attached and
        // the activity is not finished from here.
        if (dialog != null) {
            dialog.setDismissListener((new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Whichever way the dialog is dismissed, the current activity ends, so the app
                    // does not continue on this screen after a failed check.
                    context.finish();
                }
            }));
            // Turning off cancel and outside-touch dismissal means the user has to pick one of the
            // three buttons.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside2(false);
            dialog.setLockOrientation(true);
        }
    }
}
