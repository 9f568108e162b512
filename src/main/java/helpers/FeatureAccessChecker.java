package helpers;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.io.QPackage;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.maker.R;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.io2.FeatureSet;
import app.resources3.LayoutIds;
import app.resources3.StringResources;
import callbacks.ResultCallback2;
import qcmdialogs.CompatibilityDialog;
import results.PackageResult;

/**
 * Checks the features a package declares (its summary's used features) against those this build
 * reads before the package is opened. A package needing a feature this build does not know, or a
 * newer version of it, is refused: a dialog says so and offers the app's store page. When every
 * such feature is optional the dialog also offers to open the package anyway.
 */
public final class FeatureAccessChecker {

    /**
     * The user asked to open the package anyway (only offered when every unknown feature is
     * optional).
     */
    public static final int CHOICE_OPEN_ANYWAY = DialogInterface.BUTTON_POSITIVE;
    /**
     * The user asked for the app's store page, to get a version that reads the package.
     */
    public static final int CHOICE_UPDATE = DialogInterface.BUTTON_NEGATIVE;
    /**
     * The dialog was closed without a choice.
     */
    public static final int CHOICE_CLOSED = 0;

    private FeatureAccessChecker() {
    }

    /**
     * The features this build reads: the compatibility patch flag the project viewer manages.
     */
    static FeatureSet getSupportedFeatures() {
        return FeatureSet.of(CompatibilityDialog.FLAG);
    }

    /**
     * Checks the package. When it uses features unknown to this build, a dialog is shown on the
     * activity and the callback later gets the choice (CHOICE_*) with the FeatureSet.FeatureDiff
     * of the unknown features; the returned check is then not allowed. When it uses none, the
     * callback gets CHOICE_OPEN_ANYWAY with the empty diff at once. A package without a summary
     * declares no feature and is allowed.
     */
    public static Check check(FragmentActivity activity, QcmMaker.OpenMode mode, QPackage qPackage,
                              final ResultCallback2<PackageResult> callback) {
        if (qPackage == null || qPackage.getSummary() == null)
            return new Check(null);
        final FeatureSet.FeatureDiff diff = getSupportedFeatures().diffAgainst(qPackage);
        if (diff.isEmpty()) {
            // nothing to ask: the caller goes on as if the package were opened anyway
            report(callback, CHOICE_OPEN_ANYWAY, diff);
            return new Check(diff);
        }

        final boolean openable = !diff.hasRequired();
        String message = activity.getString(openable ? R.string.feature_check_optional_message
                : R.string.feature_check_required_message);
        String[] buttons = openable
                ? new String[]{activity.getString(StringResources.action_open_anyway),
                activity.getString(StringResources.action_update), activity.getString(StringResources.action_close)}
                : new String[]{activity.getString(StringResources.action_update), activity.getString(StringResources.action_close)};
        AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog(activity, LayoutIds.iconBuildTools,
                activity.getString(R.string.feature_check_title), message, buttons,
                new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 d, int which) {
                        report(callback, toChoice(openable, which), diff);
                    }
                });
        dialog.setCancelListener(d -> report(callback, CHOICE_CLOSED, diff));
        return new Check(diff);
    }

    /**
     * The choice behind a button: with the open-anyway button the buttons are open anyway,
     * update, close; without it, update and close.
     */
    static int toChoice(boolean openable, int which) {
        if (openable) {
            if (which == DialogInterface.BUTTON_POSITIVE)
                return CHOICE_OPEN_ANYWAY;
            return which == DialogInterface.BUTTON_NEGATIVE ? CHOICE_UPDATE : CHOICE_CLOSED;
        }
        return which == DialogInterface.BUTTON_POSITIVE ? CHOICE_UPDATE : CHOICE_CLOSED;
    }

    private static void report(ResultCallback2<PackageResult> callback, int choice, FeatureSet.FeatureDiff diff) {
        if (callback != null)
            callback.onComplete(PackageResult.of(Integer.valueOf(choice), diff));
    }

    /**
     * The outcome of a check: allowed when the package uses no feature unknown to this build.
     */
    public static final class Check {
        final FeatureSet.FeatureDiff diff;

        Check(FeatureSet.FeatureDiff diff) {
            this.diff = diff;
        }

        public boolean isAllowed() {
            return diff == null || diff.isEmpty();
        }

        /**
         * The features this build does not read; null when the package declares none.
         */
        public FeatureSet.FeatureDiff getDiff() {
            return diff;
        }
    }
}
