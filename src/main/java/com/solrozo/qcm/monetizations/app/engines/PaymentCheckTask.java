/*
 * Credits the premium reward once per installation record in Firebase. The record sits under a
 * root decoded by SecureStore, keyed by TrialManager's instance id. A single read runs with a
 * 15-second timeout held on a main-looper handler. If the record exists, a reward amount is
 * credited. Otherwise the task first writes the record and picks the amount from the write's
 * outcome and from whether a rewarded-ads suggestion is pending. Timeouts and read cancellations
 * fail the task.
 */
package com.solrozo.qcm.monetizations.app.engines;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.os.Handler;
import android.os.Looper;

import com.solrozo.qcm.monetizations.core.PremiumAccessManager;
import com.solrozo.qcm.monetizations.core.RewardManager;
import com.solrozo.qcm.monetizations.core.SecureStore;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;

import utils.ResourceUtils;

import tasks.Task;

class PaymentCheckTask extends Task {

    /**
     * Set at the start of onExecute; requestCheck and onTimeout both rely on it being assigned.
     */
    DatabaseReference databaseRef;

    private static void failWith(PaymentCheckTask paymentCheckTask, Throwable error) {
        paymentCheckTask.notifyFailed(error);
    }

    private void finishRequest(Void aVoid) {
        notifySucceed(null);
    }

    /**
     * Removes the read listener before failing, so a late answer cannot start a credit after the
     * timeout.
     */
    private void onTimeout(ValueEventListener valueListener) {
        databaseRef.removeEventListener(valueListener);
        notifyFailed(new SocketTimeoutException("The request took too many time to complete."));
    }

    private void onCheckResult(DatabaseError error, DatabaseReference ref) {
        if (error != null) {
            checkPurchase("1M3g==");
        } else {
            checkPurchase(Monetizer.isRewardedAdsSuggestionPending() ? "4MzA=2" : "2MTFU=");
        }
    }

    private void onBalanceChecked(double availableBalance, Double blingVal) {
        // Returns the earlier balance when the new balance exceeds it, otherwise 0: earlier 5 and
        // new 8 give 5, earlier 5 and new 5 give 0; Math.max floors the result at 0.
        notifySucceed(Math.max(blingVal - availableBalance > 0 ? availableBalance : 0 , 0));
    }

    void requestCheck() {
        // The record holds the current time and the number 264, under two keys decoded by
        // SecureStore.
        databaseRef.setValue(new LinkedHashMap<String, Object>() {
                    {
                        put(SecureStore.decodeObfuscated("1d5GltZX7N0YW1w"), System.currentTimeMillis());
                        put(SecureStore.decodeObfuscated("5dmVyc42lvb2kN4vZGU5="), 264);
                    }
                }
                , (error, ref) -> onCheckResult(error, ref));
    }

    @Override
    protected void onExecute(Task.PromiseArgs promiseArgs) {
        // Main-looper handler that holds only the timeout; both listener callbacks clear it before
        // acting.
        final Handler handler = new Handler(Looper.getMainLooper());
        databaseRef = FirebaseDatabase.getInstance()
                .getReference(SecureStore.decodeObfuscated("7L3Jld2F2yZ7HMvd2Vs5Y29tZ5Q=="))
                .child(TrialManager.getInstance().resolveInstanceId());
        final ValueEventListener valueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                handler.removeCallbacksAndMessages(null);
                if (dataSnapshot.exists()) {
                    checkPurchase("3Mg=2=");
                } else
                    requestCheck();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                handler.removeCallbacksAndMessages(null);
                notifyFailed(error.toException());
            }
        };
        databaseRef.addListenerForSingleValueEvent(valueListener);

        // Fails the task if neither listener callback has run within 15 seconds.
        handler.postDelayed(() -> onTimeout(valueListener), 15_000L);
    }

    /**
     * s is decoded by SecureStore and parsed as the amount to credit to the premium reward.
     */
    void checkPurchase(String s) {
        final RewardManager rewardManager = RewardManager.getInstance();
        // The balance is captured before the credit so onBalanceChecked can compare it with the
        // new one.
        final double availableBalance = rewardManager.getRewardAmount(PremiumAccessManager.PREMIUM_REWARD_KEY);
        rewardManager.addRewardForUnit(PremiumAccessManager.PREMIUM_REWARD_KEY, ResourceUtils.toDouble(SecureStore.decodeObfuscated(s))
                , SecureStore.decodeObfuscated(
                                "3d2V5sY29t2ZQ4=="
                        ))
                .thenOn(aDouble -> onBalanceChecked(availableBalance, (Double) aDouble))
                .onError(throwable1 -> PaymentCheckTask.failWith(PaymentCheckTask.this, (Throwable) throwable1))
                .whenDone(aVoid -> finishRequest((Void) aVoid));
    }

}
