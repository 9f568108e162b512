package premium;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import app.dialog.AlertDialogFragment2;
import app.dialogs2.MessageDialog2;
import app.io2.DeferredPromise;
import callbacks.ResultCallback2;
import promise.Promise;

import com.solrozo.qcm.maker.R;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;

/**
 * Asks a user on the ads-based plan how to leave the ads: choice 0 turns the ads suggestions off
 * (the reward configuration then suggests no ad), choice 1 opens the store to go premium. The
 * caller's callback sees the choice first and may block it; otherwise the choice is applied and
 * the promise handed to the callback settles when the plan changed.
 */
public class PremiumChoiceDialog {

    /**
     * Told of the choice (0 ads off, 1 go premium) before it is applied; returns true to block it.
     * The promise succeeds once the choice changed the plan.
     */
    public interface ChoiceCallback {
        boolean onChoice(DialogInterface dialog, int index, Promise subscriptionChanged);
    }

    final FragmentActivity activity;
    final ChoiceCallback callback;
    AlertDialogFragment2 dialog;
    final Handler handler = new Handler(Looper.getMainLooper());

    PremiumChoiceDialog(FragmentActivity activity, ChoiceCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Shows the choice.
     */
    public static PremiumChoiceDialog createWithCallback(FragmentActivity activity, ChoiceCallback callback) {
        PremiumChoiceDialog choice = new PremiumChoiceDialog(activity, callback);
        choice.dialog = MessageDialog2.showDialog(activity, null,
                activity.getString(R.string.premium_choice_title),
                activity.getString(R.string.premium_choice_message),
                new String[]{
                        activity.getString(R.string.premium_choice_ads_off),
                        activity.getString(R.string.go_premium),
                        activity.getString(R.string.close)},
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            choice.choose(0);
                        else if (which == DialogInterface.BUTTON_NEGATIVE)
                            choice.choose(1);
                    }
                });
        return choice;
    }

    void choose(int index) {
        DeferredPromise changed = new DeferredPromise();
        if (callback != null && callback.onChoice(dialog, index, changed))
            return;
        if (index == 0) {
            Monetizer.applyRewardConfig(Monetizer.getRewardConfiguration().toBuilder()
                    .setRewardedAdSuggestionIntervalMillisec(-1)
                    .setInterstitialAdSuggestionIntervalMillisec(-1)
                    .build());
            changed.resolve(Monetizer.getMonetizationState());
        } else {
            Monetizer.openBillingProducts(activity);
        }
    }

    /**
     * The two choices stay disabled for that many seconds after the dialog shows, counting down
     * on the first one, so the user reads before choosing.
     */
    public PremiumChoiceDialog setTimeoutSeconds(int seconds) {
        dialog.setShowListener(d -> startCountdown(seconds));
        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
            startCountdown(seconds);
        return this;
    }

    void startCountdown(int seconds) {
        Button adsOff = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button premium = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (adsOff == null)
            return;
        boolean waiting = seconds > 0;
        adsOff.setEnabled(!waiting);
        if (premium != null)
            premium.setEnabled(!waiting);
        String label = activity.getString(R.string.premium_choice_ads_off);
        adsOff.setText(waiting ? label + " (" + seconds + ")" : label);
        if (waiting)
            handler.postDelayed(() -> startCountdown(seconds - 1), 1000);
    }
}
