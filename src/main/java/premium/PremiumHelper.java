package premium;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.solrozo.qcm.maker.R;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.dialog.AlertDialogFragment2;
import callbacks.ResultCallback2;
import premium.dialogs.LicenceDialogs;
import premium.dialogs.PremiumDialogs;

/**
 * What the welcome (trial/licence) screen shows about the licence: the time left, a note on a
 * licence earned with ads, the licence overview, and the expiry notices.
 */
public final class PremiumHelper {
    /** formatRemaining flag: show the days. */
    public static final int SHOW_DAYS = 0x1;
    /** formatRemaining flag: show the hours. */
    public static final int SHOW_HOURS = 0x4;
    /** formatRemaining flag: show the minutes. */
    public static final int SHOW_MINUTES = 0x10;

    private PremiumHelper() {
    }

    /**
     * The time left, "2 days 3 hours 5 minutes", in the units the flags ask for (SHOW_DAYS,
     * SHOW_HOURS, SHOW_MINUTES; 21 asks for the three). Units worth zero are left out; when all
     * are, the smallest unit asked for is shown as zero.
     */
    public static String formatRemaining(Context context, long remainingMillis, int flags) {
        long left = Math.max(0, remainingMillis);
        List<String> parts = new ArrayList<>();
        int smallest = 0;
        if ((flags & SHOW_DAYS) != 0) {
            long days = TimeUnit.MILLISECONDS.toDays(left);
            left -= TimeUnit.DAYS.toMillis(days);
            if (days > 0)
                parts.add(quantity(context, R.plurals.trial_days, days));
            smallest = R.plurals.trial_days;
        }
        if ((flags & SHOW_HOURS) != 0) {
            long hours = TimeUnit.MILLISECONDS.toHours(left);
            left -= TimeUnit.HOURS.toMillis(hours);
            if (hours > 0)
                parts.add(quantity(context, R.plurals.remaining_hours, hours));
            smallest = R.plurals.remaining_hours;
        }
        if ((flags & SHOW_MINUTES) != 0) {
            long minutes = TimeUnit.MILLISECONDS.toMinutes(left);
            if (minutes > 0)
                parts.add(quantity(context, R.plurals.remaining_minutes, minutes));
            smallest = R.plurals.remaining_minutes;
        }
        if (parts.isEmpty() && smallest != 0)
            parts.add(quantity(context, smallest, 0));
        return android.text.TextUtils.join(" ", parts);
    }

    private static String quantity(Context context, int plural, long count) {
        return context.getResources().getQuantityString(plural, (int) count, (int) count);
    }

    /**
     * A note on the licence in force when it was earned by watching ads (its time left, with a
     * link to the licence overview); null for any other licence or none.
     */
    public static String getNotice(Context context) {
        Entitlement licence = LicenceManager.getInstance2().getCurrentLicence();
        if (licence == null || !"rewarded".equals(licence.type) || licence.isExpired())
            return null;
        return context.getString(R.string.rewarded_licence_notice,
                formatRemaining(context, licence.getRemainingMillis(), SHOW_DAYS | SHOW_HOURS | SHOW_MINUTES));
    }

    /**
     * Shows the overview of the licence in force (plan, expiry, days left).
     */
    public static AlertDialogFragment2 openLicenceInfo(FragmentActivity activity) {
        AlertDialogFragment2 dialog = LicenceDialogs.createLicenceDialog(activity, LicenceManager.getInstance2().getCurrentLicence());
        dialog.showDialog(activity);
        return dialog;
    }

    /**
     * Shows the notice that the last licence has expired, with the way to premium.
     */
    public static AlertDialogFragment2 showExpiredDialog(FragmentActivity activity, Entitlement lastLicence) {
        // The expiration dialog explains the last known licence, which is lastLicence: its title
        // names that licence's plan.
        AlertDialogFragment2 dialog = PremiumDialogs.createExpirationDialog(activity);
        if (lastLicence != null)
            dialog.setTitle(activity.getString(R.string.licence_expired_plan_title, lastLicence.sku));
        return dialog;
    }

    /**
     * Shows that the licence expires soon: its plan, expiry date and days left.
     */
    public static AlertDialogFragment2 showExpiringDialog(FragmentActivity activity, Entitlement licence) {
        AlertDialogFragment2 dialog = LicenceDialogs.createLicenceDialog(activity, licence);
        dialog.setTitle(activity.getString(R.string.licence_expiring_title));
        dialog.showDialog(activity);
        return dialog;
    }

    /**
     * Runs Play's in-app review flow. Once it is over (or could not start), the callback gets the
     * licence now in force; with no licence in force it is not called.
     */
    public static void requestInAppReview(FragmentActivity activity, ResultCallback2<Entitlement> callback) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(request -> {
            if (request.isSuccessful() && !activity.isFinishing()) {
                ReviewInfo info = request.getResult();
                manager.launchReviewFlow(activity, info).addOnCompleteListener(flow -> notifyLicence(callback));
            } else {
                notifyLicence(callback);
            }
        });
    }

    private static void notifyLicence(ResultCallback2<Entitlement> callback) {
        Entitlement licence = LicenceManager.getInstance2().getValidLicence();
        if (licence != null && callback != null)
            callback.onComplete(licence);
    }
}
