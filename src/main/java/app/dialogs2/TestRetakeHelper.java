package app.dialogs2;

import engine.TestHost;

import callbacks.ResultCallback2;

import app.dialog.MenuItemBottomSheetDialog;
import storage.PlaySettings;
import app.result.ResultDialogFragment;

import replay.ReplayStrings;

import app.log.EventLogger;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.utils.Rating;

/**
 * Helper for offering retake options after a test is completed.
 *
 * - Shows a simple retake menu
 * - Or an advanced retake dialog
 * - Or the result dialog, whose retake button opens one of them
 */
public abstract class TestRetakeHelper {

    /**
     * Show a simple retake handler menu. The callback, if any, is notified with the chosen retake mode.
     */
    public static MenuItemBottomSheetDialog createSimpleHandler(final FragmentActivity activity,
                                                                TestManager testManager,
                                                                final ResultCallback2<BaseRetakeDialog.RetakeMode> callback,
                                                                CopySheet copySheet) {
        RetakeMenuDialog d = new RetakeMenuDialog();
        d.setCopySheet(copySheet);
        d.setTestManager(testManager);
        if (callback != null) {
            d.addRetakeHandler((mode, dialog) -> {
                callback.onComplete(mode);
                return false;
            });
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // Showing after the state is saved would throw IllegalStateException. In that case the
        // dialog is returned without being shown.
        if (!fm.isStateSaved()) {
            d.show(fm, "simple_test_handler");
        }
        return d;
    }

    /**
     * Show an advanced retake handler. The callback, if any, is notified with the chosen retake mode.
     */
    public static MenuItemBottomSheetDialog createAdvancedHandler(final FragmentActivity activity,
                                                                  TestManager testManager,
                                                                  final ResultCallback2<BaseRetakeDialog.RetakeMode> callback,
                                                                  CopySheet copySheet) {
        RetakeDialog d = new RetakeDialog();
        d.setCopySheet(copySheet);
        d.setTestManager(testManager);
        if (callback != null) {
            d.addRetakeHandler((mode, dialog) -> {
                callback.onComplete(mode);
                return false;
            });
        }
        // The advanced handler always shows the reset menu.
        d.setResetMenuHidden(false);
        FragmentManager fm = activity.getSupportFragmentManager();
        if (!fm.isStateSaved()) {
            d.show(fm, "advanced_test_handler");
        }
        return d;
    }

    /**
     * Create the appropriate handler depending on mode and questionnaire flags.
     * The simple menu is shown when pmode is SIMPLE, or when pmode isn't ADVANCED and the
     * questionnaire has flag 8 set; otherwise the advanced handler is shown.
     */
    public static MenuItemBottomSheetDialog createHandler(final FragmentActivity activity,
                                                          TestManager testManager,
                                                          final ResultCallback2<BaseRetakeDialog.RetakeMode> callback,
                                                          CopySheet copySheet,
                                                          BaseRetakeDialog.PlayMode pmode) {
        // Bit 8 of the flags on the original questionnaire.
        boolean retakeAll = (PlaySettings.getFlags(testManager.getCurrentTest().getOriginalQuestionnaire())
                & 8) == 8;
        // ADVANCED always gives the advanced handler and SIMPLE the simple one. Any other mode,
        // including null, gives the simple handler only when bit 8 is set.
        if (pmode == BaseRetakeDialog.PlayMode.ADVANCED || (!retakeAll && pmode != BaseRetakeDialog.PlayMode.SIMPLE)) {
            // A null copy sheet falls back to the test manager's own sheet.
            return createAdvancedHandler(activity, testManager, callback, copySheet == null ? testManager.getTestCopySheet() : copySheet);
        } else {
            return createSimpleHandler(activity, testManager, callback, copySheet == null ? testManager.getTestCopySheet() : copySheet);
        }
    }

    /**
     * Shows the results dialog, whose retake button either resets the test or offers a retake handler.
     */
    public static AlertDialog createRetakeDialog(final FragmentActivity activity,
                                                 final TestHost testHost,
                                                 final CopySheet sheet,
                                                 final BaseRetakeDialog.PlayMode pMode) {
        return buildRetakeDialog(activity, testHost, sheet, pMode, true);
    }

    /**
     * Core implementation for building the retake/result flow dialog.
     * wantClose is handed to the result dialog.
     */
    public static AlertDialog buildRetakeDialog(final FragmentActivity activity,
                                                 final TestHost testHost,
                                                 final CopySheet sheet,
                                                 final BaseRetakeDialog.PlayMode pMode,
                                                 boolean wantClose) {
        final AlertDialog resultDialog = ResultDialogFragment.showDialog(activity, testHost, sheet, wantClose);
        boolean forceReplay = activity.getIntent().getBooleanExtra("force_allow_action_replay", false);
        final View retakeButton = resultDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (retakeButton != null) {
            retakeButton.setOnClickListener((v) -> {
                TestManager manager = testHost.getTestManager();
                Rating rating = sheet.getRating();
                // && binds tighter than ||. The test is reset directly when the mode is SIMPLE
                // with a total rating, or when there is no mode and the rating is total or has
                // zero successes.
                if (pMode == BaseRetakeDialog.PlayMode.SIMPLE && rating.isTotal() ||
                        (pMode == null && (rating.isTotal() || rating.getSuccessCount() == 0))) {
                    manager.resetTest(true);
                } else {
                    // Event arguments in order: host, sheet, mode, handler, activity.
                    Object[] eventArgs = new Object[5];
                    eventArgs[0] = testHost;
                    eventArgs[1] = sheet;
                    eventArgs[2] = pMode;
                    MenuItemBottomSheetDialog handler = TestRetakeHelper.createHandler(activity, testHost.getTestManager(), null, sheet, pMode);
                    eventArgs[3] = handler;
                    eventArgs[4] = activity;
                    // cancelling the handler brings the result dialog back
                    handler.addOnCancelListener(di -> resultDialog.show());
                    EventLogger.getInstance().log("test_retake_handler_shown", eventArgs);
                }
                // The result dialog is dismissed in both branches; only cancelling the handler
                // brings it back.
                resultDialog.dismiss();
            });

        }

        // Forced replay hides the retake button and relabels the negative button. The dialog can
        // be cancelled, but not by touching outside.
        if (forceReplay) {

            if (activity instanceof ExerciseActivity) {
                ((ExerciseActivity) activity).getDashBoard().setReplayEnabled(false);
            }

            TextView okButton = (TextView) resultDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            resultDialog.setCancelable(true);
            resultDialog.setCanceledOnTouchOutside(false);
            if (retakeButton != null)
                retakeButton.setVisibility(View.GONE);
            if (okButton != null)
                okButton.setText(ReplayStrings.replayLabel);
        }

        return resultDialog;
    }

}
