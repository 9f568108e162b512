/*
 * Runs a startup chain of asynchronous checks: engine startup, feedback state, billing setup,
 * billing products, trial preparation, licence refund lookup, price fetch and finally the
 * monetization engine. Each step is started from the previous step's completion callback, usually
 * whatever its outcome, and records success or failure per class into a shared
 * StartupReport.Builder. The chain ends in finish(), which sets the finished flag and publishes
 * the built report; an optional positive delay argument schedules the same finish as a timeout,
 * and most steps return early once isFinished() is true. When another instance of this task is
 * already running, this one mirrors that instance's outcome instead of repeating the checks.
 */
package app.licence;

import promise.Promise;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.feedback.FeedbackManager;
import app.io2.DeferredPromise;
import app.io2.PromiseFactory2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.activities.DialogActivity;
import com.solrozo.qcm.activities.SplashActivity;
import com.solrozo.qcm.activities.UriRoutingActivity;
import com.solrozo.qcm.activities.WelcomeActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.MonetizationManager;
import com.solrozo.qcm.monetizations.core.PremiumAccessManager;
import com.solrozo.qcm.monetizations.core.SecureStore;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import errors.LicenceException;

import premium.dialogs.PremiumDialogs;

import helpers.ActivityLauncher;
import startup.StartupReport;

import tasks.ManagedTask;

/**
 * Completion is tracked both by the base task and by the local finished flag, so a finish
 * triggered by the timeout is visible at once to every guard in the chain.
 */
public class LicenceRefundTask extends ManagedTask {


    /**
     * Created fresh in onExecute; the notify helpers dereference it directly, so they must only
     * run after execution has started.
     */
    private StartupReport.Builder listener;
    /**
     * Posted to the main thread in onExecute when a positive delay is given and removed again in
     * cancelPendingCheck; if it fires first, the report holds only the steps recorded so far.
     */
    private final Runnable timeoutTask = () -> finish();

    /**
     * Set only inside finish(), and ORed into isCompleted and isFinished so later steps and
     * callbacks stop once it is true.
     */
    boolean finished = false;
    /**
     * Taken from the first execution argument; stays null when no argument is passed.
     */
    Long delay;

    /**
     * Holds the time of the last refund lookup under the key last_refund_check_time.
     */
    DefaultPreferences store = new DefaultPreferences();

    /** Class to store data into a default preferences */
    static class DefaultPreferences extends SecureStore {

        /**
         * Every override below only delegates to SecureStore; declaring getAsync here lets the
         * enclosing task call the protected method.
         */
        protected DefaultPreferences() {
            super(QcmMaker.getInstance(), "DEFAULT");
        }

        @Override
        public Promise putAsync(String key, Object value) {
            return super.putAsync(key, value);
        }

        @Override
        public boolean getBoolean(String key) {
            return super.getBoolean(key);
        }

        @Override
        public double getDouble(String key) {
            return super.getDouble(key);
        }

        @Override
        public int getInt2(String key) {
            return super.getInt2(key);
        }

        @Override
        public long getLong(String key) {
            return super.getLong(key);
        }

        @Override
        public String getString2(String key) {
            return super.getString2(key);
        }

        @Override
        public Object getValue(String key, Class aClass) {
            return super.getValue(key, aClass);
        }

        @Override
        protected Promise getAsync(String key, Class aClass) {
            return super.getAsync(key, aClass);
        }
    }

    @Override
    public boolean isCompleted() {
        return super.isCompleted() || finished;
    }

    @Override
    public boolean isFinished() {
        return super.isFinished() || finished;
    }



    /**
     * A licence found revoked is shown on the current FragmentActivity, unless that screen is a
     * dialog, splash, routing, welcome or billing screen; then the default activity is launched as
     * a secondary screen and the details appear once it is ready.
     */
    private void showRefundDialog(Entitlement licence) {
        QcmMaker maker = QcmMaker.getInstance();
        FragmentActivity activity = maker.getActivityOfType(FragmentActivity.class);
        // Show the dialog on the default activity when the current one is a dialog,
        // splash, routing, welcome or billing screen
        if(activity != null && (activity.getClass() == DialogActivity.class
                || activity.getClass()== SplashActivity.class
                || activity.getClass() == UriRoutingActivity.class
                || activity.getClass() == WelcomeActivity.class
                || activity.getClass() == BillingProductActivity.class)) {
            ActivityLauncher.runWhenActivityReady(maker, QcmMaker.getDefaultActivityClass(),
                    (target, i) -> showLicenceOnActivity(licence, target, i),
                    ActivityLauncher.LAUNCH_FLAG_SECONDARY, 1000L);
        } else {
            PremiumDialogs.showLicenceDetails(activity, licence);
        }
    }


    /**
     * Callback for ActivityLauncher; the cast requires the default activity class to be a
     * FragmentActivity.
     */
    private static void showLicenceOnActivity(Entitlement licence, Activity activity, int i) {
        PremiumDialogs.showLicenceDetails((FragmentActivity) activity, licence);
    }

    /**
     * Chooses the revocation route by licence: the billing licence, matched by identity, is
     * revoked locally as an activation; "consumable" and "inapp" licences go through
     * revokePurchaseLicence; any other licence, for example a "subs" one that is not the billing
     * licence, is rejected with UnsupportedOperationException.
     */
    private Promise revokeLicence(LicenceManager manager, Entitlement licence, String reason, HashMap data) {
        if(licence == manager.getBillingLicence()) {
            if(manager.revokeLocally(Entitlement.TYPE_ACTIVATION, reason, data))
                return PromiseFactory2.resolve(null);
            else return PromiseFactory2.reject(new LicenceException("Unable to revoke the submitted licence",
                    licence));
        } else if(Objects.equals(licence.type, "consumable")
                || Objects.equals(licence.type, "inapp")) {
            return (Promise) manager.revokePurchaseLicence(reason, data);

        }
        return PromiseFactory2.reject(new UnsupportedOperationException("The submitted licence can't be revoked"));
    }


    /**
     * First step of the chain; waits for the engine and continues in onMakerLoaded whether it
     * started or failed.
     */
    private void observeLicenceState() {
        QcmMaker maker = QcmMaker.getInstance();
        maker.ensureEngineStarted()
                .onFinally(result -> onMakerLoaded((Promise.PromiseResult) result));
    }

    private void onMakerLoaded(Promise.PromiseResult result) {
        reportResult(QcmMaker.class, result);
        checkConsentStatus();
    }

    /**
     * Fetches the feedback state only while it is pending or required; otherwise continues at once
     * and records success. An exception is recorded as a FeedbackManager failure and the chain
     * still continues.
     */
    private void checkConsentStatus() {
        try {
            FeedbackManager consentManager = FeedbackManager.getInstance();
            if (consentManager != null && (consentManager.getState() == FeedbackManager.STATE_PENDING ||
                    consentManager.getState() == FeedbackManager.STATE_REQUIRED))
                consentManager.fetchState().onFinally(this::onSubscriptionResult);
            else {
                checkSubscriptionStatus();
                notifySuccess(FeedbackManager.class);
            }
        } catch (Exception e) {
            notifyResult(FeedbackManager.class, e);
            checkSubscriptionStatus();
        }
    }


    /**
     * Starts the next step before reporting, so the billing check is already under way when this
     * result is recorded.
     */
    private void onSubscriptionResult(Promise.PromiseResult result) {
        checkSubscriptionStatus();
        reportResult(FeedbackManager.class, result);
    }


    /**
     * The anonymous listener routes onPromise into onResult, so the product check runs and the
     * billing result is recorded however initialization ended.
     */
    private void checkSubscriptionStatus() {
        if (isFinished())
            return;
        BillingManager.ensureInitialized(QcmMaker.getInstance()).onFinally(
                new Promise.PromiseListener() {
                    public void onResult(Promise.PromiseResult result) {
                       checkBillingProducts();
                       reportResult(BillingManager.class, result);
                    }

                    @Override
                    public void onPromise(Object result) {
                       onResult((Promise.PromiseResult) result);
                    }
                }
        );
    }

    /**
     * Queries "subs" and "inapp" products only when none are loaded yet; otherwise the trial step
     * runs straight away.
     */
    private void checkBillingProducts() {
        if (isFinished())
            return;
        try {
            BillingProductManager manager = BillingProductManager.getInstance();
            if (!manager.hasProducts()) {
                manager.queryProducts("subs", "inapp")
                        .whenDone(task -> onBillingError((processing.Promise) task));
            } else {
                requestFeatureUsageCheck();
                notifySuccess(BillingProductManager.class);
            }
        } catch (Exception e) {
            requestFeatureUsageCheck();
            notifyResult(BillingProductManager.class, e);
        }
    }


    /**
     * Runs after the product query completes whatever its result; a null getFailure() is recorded
     * as success by notifyResult.
     */
    private void onBillingError(processing.Promise task) {
        requestFeatureUsageCheck();
        notifyResult(BillingProductManager.class, task.getFailure());
    }

    /**
     * Prepares the trial only when a trial strategy is requested and the trial state is ready or
     * none, or, with the on-feature-usage strategy, its flags lack the FLAG_COMPLETE bit;
     * otherwise the refund check follows directly.
     */
    private void requestFeatureUsageCheck() {
        if (isFinished())
            return;
        try {
            final boolean delay = Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_FEATURE_USAGE);
            TrialManager trialManager = Monetizer.getBillingState();
            // Prepare the trial when it is ready or unset, or when it is requested on feature usage and not complete
            if (Monetizer.isTrialStrategyRequested() && (trialManager.getState() == TrialManager.STATE_READY
                    || trialManager.getState() == TrialManager.STATE_NONE
                    || (delay && (trialManager.getFlags() & TrialManager.FLAG_COMPLETE) != TrialManager.FLAG_COMPLETE))) {
                // Passes 1 to prepare only for the on-feature-usage strategy when the trial was
                // never fetched and no ad activation is required; every other case passes 0.
                final boolean forceTrialLaunch =  delay && !trialManager.wasFetched() && !Monetizer.isTrialAdsActivationRequired();
                trialManager.prepare(forceTrialLaunch ? 1 : 0)
                        .whenDone(this::onPurchaseResult);
            } else {
                checkLicenceRefunds();
                notifySuccess(TrialManager.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkLicenceRefunds();
            notifyResult(TrialManager.class, e);
        }
    }

    /**
     * The preparation result is ignored; the trial step is always recorded as a success here.
     */
    private void onPurchaseResult(Object result) {
        checkLicenceRefunds();
        notifySuccess(TrialManager.class);
    }

    /**
     * While the licence manager is initializing or uninitialized, the refund lookup waits for its
     * licence task; runAction ignores that task's result and runs the lookup either way.
     */
    private void checkLicenceRefunds() {
        if (isFinished())
            return;
        try {
            LicenceManager manager = QcmMaker.getInstance().getMonetizer();
            Runnable pack = () -> checkLastRefund(manager);
            if (manager.getState() == LicenceManager.STATE_INITIALIZING
                    || manager.getState() == LicenceManager.STATE_UNINITIALIZED) {
                manager.getLicenceTask().onFinally(result -> runAction(pack, (Promise.PromiseResult) result));
            } else pack.run();
        } catch (Exception e) {
            checkTrialStatus();
            notifyResult(LicenceManager.class, e);
        }
    }

    /**
     * With no licence or a "trial" licence there is nothing to look up, so the chain moves on to
     * the trial-status step and records success.
     */
    private void checkLastRefund(LicenceManager manager) {
        Entitlement licence = manager.getCurrentLicence();
        if (licence == null || "trial".equals(licence.type)) {
            checkTrialStatus();
            notifySuccess(LicenceManager.class);
            return;
        }
        // Read the time of the last refund check
        store.getAsync("last_refund_check_time", Long.class)
                .thenOn(result -> checkRefundIfStale(manager, licence, (Long) result))
                .onError(error -> onLicenceError((Throwable) error))
                .onFinally(result -> onRefundsChecked((Promise.PromiseResult) result));
    }

    /**
     * Example: a last check 10 minutes ago gives 600000 ms, below the 900000 ms limit, so no
     * lookup runs. The chain continues right away without waiting for a lookup, which finishes in
     * the background.
     */
    private void checkRefundIfStale(LicenceManager manager, Entitlement licence, Long result) {
        // Look for a revocation at most once every 15 minutes
        if (System.currentTimeMillis() - result > 15 * 60 * 1000) {
            checkRevocationRecord(manager, licence).thenOn(a -> onRefundResult(licence, (Boolean) a));
        }
        checkTrialStatus();
    }

    private static void runAction(Runnable pack, Promise.PromiseResult result) {
        pack.run();
    }

    /**
     * The timestamp is written only when the lookup resolves, true or false, so a rejected,
     * cancelled or timed-out lookup is tried again on the next run.
     */
    private void onRefundResult(Entitlement licence, Boolean aBoolean) {
        store.putAsync("last_refund_check_time", System.currentTimeMillis());
        if (aBoolean) {
            showRefundDialog(licence);
        }
    }

    /**
     * A failed read of the stored time or a failed staleness check still lets the chain continue.
     */
    private void onLicenceError(Throwable error) {
        checkTrialStatus();
    }

    /**
     * Records the LicenceManager result once the stored-time read has settled, whether it
     * succeeded or not.
     */
    private void onRefundsChecked(Promise.PromiseResult result) {
        reportResult(LicenceManager.class, result);
    }

    /**
     * The price request completes the trial-status step; onTrialResult continues the chain.
     */
    private void checkTrialStatus() {
        if (isFinished())
            return;
        try {
            PremiumAccessManager premiumManager = PremiumAccessManager.getInstance();
            premiumManager.getPriceAsPromise().onFinally(this::onTrialResult);
        } catch (Exception e) {
            e.printStackTrace();
            checkPurchaseHistory();
            notifyResult(PremiumAccessManager.class, e);
        }
    }

    /**
     * The next step runs only while the task is still running, so a finish or cancel in the
     * meantime stops the chain here.
     */
    private void onTrialResult(Promise.PromiseResult result) {
        if (isRunning())
            checkPurchaseHistory();
        reportResult(PremiumAccessManager.class, result);
    }

    /**
     * Last step; if starting the engine throws, the task finishes immediately and the failure is
     * still added to the builder.
     */
    private void checkPurchaseHistory() {
        if (isFinished())
            return;
        try {
            MonetizationManager.getInstance()
                    .startEngine()
                    .onFinally(this::onCouponResult);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            notifyResult(MonetizationManager.class, e);
        }

    }

    /**
     * Finishing before reporting means the published report is built before the
     * MonetizationManager result is added to it.
     */
    private void onCouponResult(Promise.PromiseResult result) {
        if (isRunning())
            finish();
        reportResult(MonetizationManager.class, result);
    }

    /**
     * Run by the 15 second timeout: detaching the listener stops a late reply from being processed
     * after the promise is cancelled.
     */
    private static void removeListenerAndCancel(Query query, ValueEventListener revocationListener, DeferredPromise promise) {
        query.removeEventListener(revocationListener);
        promise.cancel();
    }

    /**
     * Resolves true when a revocation record for the licence's order id was found, the licence
     * revoked and the record marked consumed; resolves false when there is no record; cancels on a
     * database cancel or timeout. A missing orderId extra becomes the string "null" through
     * String.valueOf.
     */
    private Promise checkRevocationRecord(LicenceManager manager, Entitlement licence) {
        if (licence == null)
            return PromiseFactory2.reject(new LicenceException("The submitted licence for revocation is Null"));
        DeferredPromise promise = new DeferredPromise();
        String orderId = String.valueOf(licence.getExtra("orderId"));
        final Handler handler = new Handler(Looper.getMainLooper());
        final ValueEventListener revocationListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A reply arrived, so the pending timeout is cleared before the snapshot is
                // handled.
                handler.removeCallbacksAndMessages(null);
                HashMap data = null;
                if (snapshot.exists()) {
                    // The snapshot value maps record keys to records; only the first record is
                    // used, matching the query's limit of one.
                    Iterator iterator = ((HashMap) snapshot.getValue()).values().iterator();
                    if (iterator.hasNext()) {
                        Object value = iterator.next();
                        if (value != null && value instanceof HashMap)
                            data = (HashMap) value;
                    }
                    // Without a reason the licence is revoked with "refunded", while the logged
                    // event name uses the raw value, for example lc_revoke_refund_null.
                    Object reason = data.get("reason");
                    revokeLicence(manager, licence, reason != null ? reason.toString() : "refunded", data)
                            .thenOn(v -> consumeRefund(reason, snapshot, promise, (Void) v))
                            .onError(error -> promise.reject((Throwable) error))
                            .onCancel(v -> cancelPromise(promise, (Void) v));
                } else promise.resolve(false);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                handler.removeCallbacksAndMessages(null);
                promise.cancel();
            }

            private static void resolveWithTrue(DeferredPromise promise, Void vo) {
                promise.resolve(true);
            }

            private static void cancelPromise(DeferredPromise promise, Void vo) {
                promise.cancel();
            }

            // Logs the refund, then writes consumedAt on the first child; the promise resolves
            // true only after that write succeeds, and false when there is no child.
            private static void consumeRefund(Object reason, DataSnapshot snapshot, DeferredPromise promise, Void v) {
                QcmMaker.getUserStorage().logSimpleEvent("lc_revoke_refund_" + reason);
                Iterable children = snapshot.getChildren();
                if (children.iterator().hasNext())
                    ((DataSnapshot) children.iterator().next()).child("consumedAt")
                            .getRef().setValue(System.currentTimeMillis())
                            .addOnSuccessListener(vo -> resolveWithTrue(promise, vo))
                            .addOnFailureListener(promise::reject)
                            .addOnCanceledListener(promise::cancel);
                else promise.resolve(false);
            }
        };
        // Matches revocation records by orderId and takes at most one.
        Query query = FirebaseDatabase.getInstance().getReference("activations/revocations")
                .orderByChild("orderId")
                .equalTo(orderId).limitToFirst(1);
        // The timeout is armed before the listener is attached, so it is already pending when the
        // first reply arrives.
        handler.postDelayed(() -> removeListenerAndCancel(query, revocationListener, promise), 15000);
        query.addListenerForSingleValueEvent(revocationListener);
        return promise;
    }

    /**
     * The other running instance succeeded, so this one finishes with its own report.
     */
    private void onRemoteResult(StartupReport result) {
        finish();
    }

    /**
     * Failures and errors of the followed instance are passed on only if this task has not already
     * finished, for example through its timeout.
     */
    private void onFailure(Throwable throwable) {
        if (!isFinished())
            notifyFailed(throwable);
    }

    private void onException(Throwable e) {
        if (!isFinished())
            notifyError(e);
    }

    /**
     * A cancelled instance cancels this one too, unless it has already finished.
     */
    private void onSuccess(Void vo) {
        if (!isFinished())
            cancel();
    }

    /**
     * A null result is recorded as a success.
     */
    private void reportResult(Class aClass, Promise.PromiseResult result) {
        notifyResult(aClass, result != null ? result.getError() : null);
    }

    private void notifyResult(Class aClass, Throwable error) {
        if (error != null)
            listener.addFailure(aClass, error);
        else listener.addSuccess(aClass);
    }

    private void notifySuccess(Class aClass) {
        listener.addSuccess(aClass);
    }

    /**
     * Safe to call more than once: only the first call publishes, and the builder check covers a
     * finish before onExecute has created it.
     */
    private void finish() {
        if (!isFinished()) {
            finished = true;
            notifySucceed(listener != null ? listener.build() : null);
        }
    }

    public Long getDelay() {
        return delay;
    }

    /**
     * Sets up the report, arms the optional timeout, then either follows another running instance
     * or starts the chain.
     */
    @Override
    protected void onExecute(PromiseArgs promiseArgs) {
        listener = new StartupReport.Builder();
        // The timeout is scheduled only for a positive delay; a zero or negative value leaves the
        // task without one.
        if(promiseArgs.size() > 0 && (delay = promiseArgs.getLong(0)) > 0)
            QcmMaker.postToMainDelayed(timeoutTask, delay);
        // The running list includes this task, so two or more entries mean another task is active;
        // only the first other entry is checked, and if it is of a different type the full chain
        // runs.
        List<ManagedTask> promises = getManager().getRunningTasks();
        // Follow an instance that is already running instead of checking twice
        if(promises.size() >= 2) {
            List<ManagedTask> others = promises.stream().filter(promise -> promise != this).collect(Collectors.toList());
            ManagedTask promise = others.stream().findFirst().orElse(null);
            if(promise instanceof LicenceRefundTask) {
                LicenceRefundTask pendingV2Creation = (LicenceRefundTask) promise;
                pendingV2Creation.thenOn(this::onRemoteResult)
                        .onFailed(this::onFailure)
                        .onError(this::onException)
                        .onCancel(this::onSuccess);
                return;
            }
        }
        observeLicenceState();
    }

    /**
     * Removes the timeout so it cannot fire after the task has ended; the arguments are not used.
     */
    protected void cancelPendingCheck(int code, StartupReport value, Exception exception) {
        QcmMaker.removeFromMain(timeoutTask);
    }

    /**
     * Called when the task ends, whether it finished, failed or was cancelled, so the timeout is
     * always removed.
     */
    @Override
    protected void onFinished(int code, Object value, Throwable exception) {
        cancelPendingCheck(code, (StartupReport) value, (Exception) exception);
    }
}
