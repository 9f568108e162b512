/*
 * Runs a billing purchase for the SKU and SKU type passed as extras, without a layout of its own.
 * The static launchers build the intent and refuse to start without both values. onCreate obtains
 * the BillingManager, connecting first if needed, then calls startPurchase. The flow callback
 * shows toasts, maps the response to an activity result when a caller awaits one, and finishes. On
 * success it follows the success URI or navigates onward, and on failure it follows the failure
 * URI. startForPromise turns one run of this activity into a promise by watching its lifecycle and
 * listening for BillingManager results.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import promise.Promise;

import app.dialog.ProgressDialogFragment;
import app.feedback.FeedbackManager;
import app.io2.DeferredPromise;
import app.resources3.StringResources;
import toolkit.ActivityWatcher;
import tasks.Task;
import utils.StringUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.BillingManager;

public class PurchaseActivity extends AppCompatActivity {

    /**
     * Intent extra keys shared by the launchers and onCreate.
     */
    public static String SKU_TYPE_EXTRA = "sku_type",
        REQUEST_CODE_EXTRA = "request_code",
        ON_FAILURE_EXTRA = "on_failure",
        SKU_EXTRA = "sku",
        ON_SUCCESS_EXTRA = "on_success";
    BillingManager billingManager;

    /**
     * Opens the failure callback URI through the app link handler when one was supplied; otherwise
     * nothing happens beyond the caller's toast.
     */
    private void handleFailure(Throwable throwable) {
        String failureUri = getIntent().getStringExtra(ON_FAILURE_EXTRA);
        if(!StringUtils.isEmpty(failureUri)){
            QcmMaker.getLinkHandler()
              .open(this, failureUri);
        }
    }

    /**
     * The success URI takes priority. Without one, navigation happens only for a plain start (no
     * calling activity) and only when either the current activity or the last resumed activity
     * class is unknown. In that case the user gets onboarding if the welcome step should show,
     * otherwise the home screen.
     */
    private void handleSuccess(BillingManager.PurchaseInfo purchaseInfo) {
        String successUri = getIntent().getStringExtra(ON_SUCCESS_EXTRA);
        if (!StringUtils.isEmpty(successUri)) {
            QcmMaker.getLinkHandler()
          .open(this, successUri);
        } else if (getCallingActivity() == null) {
            final Activity lastActivity = QcmMaker.getInstance().getCurrentActivity();
            final Class previousActivity = QcmMaker.getInstance().getLastResumedActivityClass();
            if (lastActivity == null || previousActivity == null) {
                if(OnboardingManager.shouldShow("onboarding_group", "welcome")){
                    QcmMaker.startOnboardingWithDefaults(this, "activated_licence");
                }else{
                    QcmMaker.openHomeScreen(this);
                }
            }
        }
    }

    /**
     * Launches the subscription flow. The progress dialog is created here but shown only when the
     * flow reports onStart. Cancelling the dialog cancels the returned task.
     */
    private void startPurchase(String sku, String skuType){
        ToastUtils.makeToastFromResource(this, StringResources.purchase_preparing, Toast.LENGTH_SHORT).show();
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(StringResources.purchase_processing));
        Task promise = QcmMaker.getInstance().getBillingManager().launchSubscriptionFlow(this, sku,  skuType, new BillingManager.PurchaseCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onResponse(int code) {
                progressDialog.dismiss();
                // A result is set only when this activity was started for a result. Code 255
                // becomes RESULT_OK, 95 becomes RESULT_CANCELED, and any other code is passed
                // through as the result code. The activity finishes in every case.
                if (getCallingActivity() != null) {
                    if (code == 255) {
                        setResult(RESULT_OK);
                    } else if (code == 95) {
                        setResult(RESULT_CANCELED);
                    } else {
                        setResult(code);
                    }
                }
                finish();
            }

            @Override
            public void onFailure(Throwable throwable) {
                ToastUtils.makeToast(PurchaseActivity.this, "failure:" + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                handleFailure(throwable);
                throwable.printStackTrace();
            }

            @Override
            public void onCanceled() {
                ToastUtils.makeToastFromResource(PurchaseActivity.this, StringResources.purchase_cancelled,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBillingError(BillingManager.BillingException error) {
                ToastUtils.makeToast(PurchaseActivity.this, "error: "+error.getResponseCode()+", "+error.getMessage(), Toast.LENGTH_SHORT).show();
                handleFailure(error);
                error.printStackTrace();

            }

            // Success handling for plain starts only; when started for a result, the caller learns
            // of the outcome through the result set in onResponse.
            public void onPurchaseSuccess(BillingManager.PurchaseInfo info) {
                ToastUtils.makeToast(PurchaseActivity.this, "success", Toast.LENGTH_SHORT).show();
                FeedbackManager.getInstance().markFeedbackShown();
                if (getCallingActivity() == null) {
                    handleSuccess(info);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Errors routed here must be BillingManager.BillingException instances, as the
                // cast requires.
                onBillingError((BillingManager.BillingException) throwable);
            }

            @Override
            public void onSuccess(Object info) {
                onPurchaseSuccess((BillingManager.PurchaseInfo) info);
            }
        });
        // Also schedules a dismissal of the progress dialog through runAfter with a 200 delay.
        promise.runAfter(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        }, 200);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                promise.cancel();
            }
        });

    }

    /**
     * Plain start with no callbacks; the request code -1 makes launch use startActivity rather
     * than startActivityForResult.
     */
    public static boolean start(Activity activity, String sku, String skuType) {
        return launch(activity, sku, skuType, null, null, -1);
    }

    public static boolean startWithCallbacks(Activity activity, String sku, String skuType, String successCallbackUri,  String failureCallbackUri) {
        return launch(activity, sku, skuType, successCallbackUri, failureCallbackUri, -1);
    }

    /**
     * The watcher is registered before the activity is started, so the STATE_CREATED event of the
     * launched instance is observed. The promise resolves with the first purchase result reported
     * while that instance lives. It is cancelled when the instance pauses while finishing, and
     * rejected if launch refuses the arguments.
     */
    public static Promise startForPromise(final Activity activity, String sku, String skuType) {
        DeferredPromise promise = new DeferredPromise();
        // Resolves with the purchase reported while the started PurchaseActivity is alive
        ActivityWatcher.watch(activity.getApplication(), PurchaseActivity.class, new ActivityWatcher.Callback() {
            BillingManager.ResultListener2 resultListener;

            // Resolves the promise and detaches the listener, so later BillingManager results do
            // not resolve it again.
            private void completeWith(DeferredPromise promise, BillingManager.PurchaseInfo purchaseInfo) {
                promise.resolve(purchaseInfo);
                BillingManager.getInstance().removeResultListener(resultListener);
                resultListener = null;
            }

            @Override
            public void onRun(Activity startedActivity, int eventCode) {
                // Only the first creation event attaches a listener; the callback then
                // re-registers itself for pause events on the same activity class.
                if (resultListener == null && eventCode == ActivityWatcher.STATE_CREATED) {
                    resultListener = purchaseInfo -> completeWith(promise, purchaseInfo);
                    BillingManager.getInstance().addResultListener(resultListener);
                    ActivityWatcher.watch(startedActivity.getApplication(), PurchaseActivity.class, this, ActivityWatcher.STATE_PAUSED);
                } else if (eventCode == ActivityWatcher.STATE_PAUSED && startedActivity.isFinishing()) {
                    if (resultListener != null) {
                        BillingManager.getInstance().removeResultListener(resultListener);
                    }
                    promise.cancel();
                    ActivityWatcher.unwatch(this);
                }
            }
        }, ActivityWatcher.STATE_CREATED);
        if (!start(activity, sku, skuType)) {
            promise.reject(new IllegalStateException("Unable to start the PurchaseActivity"));
        }
        return promise;
    }

    /**
     * Returns false and starts nothing unless both sku and skuType are non-empty. For example, an
     * empty skuType returns false even with a valid sku. Callback URIs are added only when
     * non-empty. A requestCode of 0 or more is stored as an extra and used with
     * startActivityForResult.
     */
    public static boolean launch(Activity activity, String sku, String skuType, String successCallbackUri, String failureCallbackUri, int requestCode){
        Intent intent = new Intent(activity, PurchaseActivity.class);
        if (!TextUtils.isEmpty(sku)) {
            intent.putExtra(SKU_EXTRA, sku);
            if (!TextUtils.isEmpty(skuType)) {
                intent.putExtra(SKU_TYPE_EXTRA, skuType);
                if (!TextUtils.isEmpty(successCallbackUri)) {
                    intent.putExtra(ON_SUCCESS_EXTRA, successCallbackUri);
                }
                if (!TextUtils.isEmpty(failureCallbackUri)) {
                    intent.putExtra(ON_FAILURE_EXTRA, failureCallbackUri);
                }
                if (requestCode >= 0) {
                    intent.putExtra(REQUEST_CODE_EXTRA, requestCode);
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivity(intent);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sku = getIntent().getStringExtra(SKU_EXTRA);
        String skuType = getIntent().getStringExtra(SKU_TYPE_EXTRA);
        billingManager = QcmMaker.getInstance().getBillingManager();
        final ProgressDialogFragment progress;
        // Three paths: no billing manager shows a toast and finishes, a connected manager starts
        // the purchase right away, and otherwise a progress dialog stays up while connect() runs.
        if (billingManager == null) {
            ToastUtils.makeToastFromResource(this, StringResources.billing_unavailable, Toast.LENGTH_LONG).show();
            finish();
        } else if (billingManager.isConnected()) {
                startPurchase(sku, skuType);
        }else{
            progress = ProgressDialogFragment.showProgress(this, getString(StringResources.purchase_preparing));
            final Promise connectedTask = billingManager.connect();
            connectedTask.onSuccess(
                        new Promise.PromiseListener<BillingManager>() {
                            @Override
                            public void onPromise(BillingManager result) {
                                startPurchase(sku, skuType);
                            }
                        }
                ).onError(
                        new Promise.PromiseListener<Throwable>() {
                            @Override
                            public void onPromise(Throwable error) {
                                ToastUtils.makeToastFromResource(PurchaseActivity.this, StringResources.billing_unavailable, Toast.LENGTH_LONG).show();
                            }
                        }
                ).onCancel(
                        new Promise.PromiseListener<Void>(){
                            @Override
                            public void onPromise(Void v) {
                                progress.dismiss();
                                ToastUtils.makeToastFromResource(PurchaseActivity.this, StringResources.purchase_cancelled, Toast.LENGTH_LONG).show();
                            }
                        }
                ).onFinally(
                        new Promise.PromiseListener<Promise.PromiseResult>(){
                            @Override
                            public void onPromise(Promise.PromiseResult result) {
                                progress.dismiss();
                            }
                        }
                );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
