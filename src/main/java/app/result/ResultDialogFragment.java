/*
 * Builds the end-of-test result dialog. buildResultMessage assembles marks, duration, an optional
 * footer, the rating policy description and the correction mode into one text. createDialog wraps
 * that text in a non-cancelable AlertDialog with finish, restart and correction buttons. The show
 * and dismiss listeners lock the screen orientation while the dialog is visible and restore it
 * afterwards through the static savedOrientation. showDialog creates and shows the dialog, then
 * adjusts its buttons when it is used for review instead of finishing.
 */
package app.result;

import data.DataManager;

import engine.LocalMarksPolicy;
import engine.TestHost;

import app.io2.AppUtils;
import app.io2.PolicyDescriber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.MarksPolicyDefinition;
import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.quasatro.core.utils.ToolKits;

import res.Strings;

import exercise.api.SettingsProvider;

import helpers.OrientationUtil;
import utils.ResourceUtils;
import utils.StringUtils;

public class ResultDialogFragment extends DialogFragment {


    /**
     * 0 means no orientation is waiting to be restored. restoreOrientation resets the field to 0
     * after applying it, and lockOrientation overwrites it on each show.
     */
    static int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    /**
     * The restart button is added only when there are no settings or the sound flag is set. The
     * correction button is added only when there are no settings or the vibration flag is set.
     * Correction mode 1 labels that button show_answers, and every other mode labels it
     * show_correction.
     */
    public static AlertDialog createDialog(final Activity activity, final TestHost host, CopySheet copySheet, boolean finishActivityOnPositiveButton) {
        TestManager manager = host.getTestManager();
        Test test = manager.getCurrentTest();
        int correctionMode = test.getQuestionnaire().getSummary().getConfig().getShowCorrectionMode();
        ExerciseActivity.Settings2 settings = null;
        String message = buildResultMessage(activity, test, copySheet, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);


        if(activity instanceof SettingsProvider){
            settings = ((SettingsProvider)activity).getSettings();
        }

        builder.setTitle(Strings.result_title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(Strings.finish, (dialog, which) -> onFinishClicked(host, dialog, which));
        if(settings == null || settings.isSoundFlagSet())
            builder.setNeutralButton(Strings.restart, (dialog,which)-> onNeutralClicked(manager, activity,  dialog, which));
        if(settings == null || settings.isVibrationFlagSet())
            builder.setNegativeButton(correctionMode != 1 ? Strings.show_correction : Strings.show_answers,(dialog,which) -> onNegativeClicked(host, dialog, which));

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> onDialogShown(activity, dialog1));
        dialog.setOnDismissListener(dialog12 -> onDialogDismissed(activity, dialog12));
        dialog.setCanceledOnTouchOutside(false);

        // When the positive button is not meant to finish the activity, the dialog becomes
        // cancelable. The button fetched as BUTTON_NEUTRAL is hidden, and the negative one is
        // relabelled review.
        if(!finishActivityOnPositiveButton) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
            Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            if (positiveButton != null)
                positiveButton.setVisibility(View.GONE);
            if (negativeButton != null)
                negativeButton.setText(Strings.review);
        }
        return dialog;
    }

    public static String getResultMessage(Activity activity, TestManager manager, String footerMessage){
        return buildResultMessage(activity, manager.getCurrentTest(), manager.getTestCopySheet(), footerMessage);
    }

    /**
     * The text starts with "<marks label>: gmarks/gmax", for example 12 of 20 reached marks,
     * followed by the elapsed duration. A non-empty footer comes next, then the policy section,
     * then the correction section if the mode is not 0.
     */
    public static String buildResultMessage(Context ctx, Test test, CopySheet copySheet, String footerMessage){

        Rating rating = copySheet.getRating();
        int mode = test.getQuestionnaire().getSummary().getConfig().getShowCorrectionMode();
        final boolean showCorrection = mode != 0;

        long dur = test.getElapsedTime();
        String gmarks = ResourceUtils.format(rating.getReachedMarks());
        String gmax = ResourceUtils.format(rating.getMaximumMarks());
        String message = ctx.getString(Strings.marks)+": "+gmarks+"/"+gmax+"\n"
                + ctx.getString(Strings.duration)+": "+ ToolKits.timeToString(dur);

        RatingPolicyDefinition md = test.getQuestionnaireConfig().getRatingPolicyDefinition();

        if(!StringUtils.isEmpty(footerMessage))
            message+="\n\n"+footerMessage;

        // Without a rating policy, the message says so and describes the registry's default
        // policy. The registry entry is cast to LocalMarksPolicy.
        if(md == null){
            message += "\n\n"+ctx.getString(Strings.no_rating_policy);
            message+="\n"+ctx.getString(Strings.default_rating_policy);
            LocalMarksPolicy marksPolicyDefinition = (LocalMarksPolicy) DataManager.getInstance().getMarksPolicyRegistry().get(MarksPolicyDefinition.DEFAULT.getDescription());
            String rsfPolicyDescription = marksPolicyDefinition.getDescription();
            message+="\n\n"+ctx.getString(Strings.rating_policy)+":\n"+rsfPolicyDescription;
        }
        else{
            String descr = md.getDescription();
            // For a simple policy, its embedded description replaces descr when descr is non-empty
            // and the policy prefers it. Otherwise, a text is generated when the type version is
            // below 2 or the policy has no description. In all other cases the definition's own
            // description stays.
            if(SimpleRatingPolicy.TYPE_NAME.equals(md.getType())){
                SimpleRatingPolicy srp = new SimpleRatingPolicy(md);
                boolean delegateDescription = srp.shouldPreferEmbeddedDescription();
                if (!StringUtils.isEmpty(descr) && delegateDescription) {
                    descr = srp.getDescription();
                } else if (srp.getTypeVersionNumber() < 2 || StringUtils.isEmpty(srp.getDescription())) {
                    descr = PolicyDescriber.describe(ctx, srp);
                }
            }
            else if("marks_policy_compat".equals(md.getType())) {
                // Compat policies are looked up in the registry by title, and the title itself is
                // the fallback text.
                MarksPolicyDefinition marksPolicyDefinition = (LocalMarksPolicy) DataManager.getInstance().getMarksPolicyRegistry().get(md.getTitle());
                descr = marksPolicyDefinition != null ? marksPolicyDefinition.getDescription() : md.getTitle();
            }

            if(StringUtils.isEmpty(descr))
                descr = ctx.getString(Strings.no_description);

            message += "\n\n"+ctx.getString(Strings.rating_policy)+":\n"+descr;
        }

        // Mode 1 adds the hint that correction is shown now. Any other non-zero mode adds the hint
        // that it is shown later.
        if(showCorrection){
            String correctionLabel = AppUtils.getCorrectionModeLabel(ctx, mode);
            message+="\n\n"+ctx.getString(Strings.correction_mode)+": "+correctionLabel;
            if(mode == 1)
                message+="\n"+ctx.getString(Strings.correction_now_hint);
            else
                message+="\n"+ctx.getString(Strings.correction_later_hint);
        }


        return message;
    }



    /**
     * The dialog is cancelled before the host finishes, so the dismiss listener restores the
     * orientation.
     */
    private static void onFinishClicked(TestHost host, DialogInterface dialog, int which) {
        dialog.cancel();
        host.finish();
    }

    /**
     * A started test is reset in place. Otherwise a toast explains the test never started and the
     * activity is finished.
     */
    private static void onNeutralClicked(TestManager manager, Activity activity, DialogInterface dialog, int which) {
        dialog.cancel();
        if(manager.wasTestStarted()){
            manager.resetTest(true);
        }
        else {
            ToastUtils.makeToastFromResource(activity, Strings.test_not_started, Toast.LENGTH_LONG);
            activity.finish();
        }
    }

    private static void onNegativeClicked(TestHost host, DialogInterface dialog, int which) {
        dialog.cancel();
        if (host != null)
            host.requestCorrection();
    }

    private static void onDialogShown(Activity act, DialogInterface dialogInterface) {
        lockOrientation(act);
    }

    private static void onDialogDismissed(Activity act, DialogInterface dialogInterface) {
        restoreOrientation(act);
    }

    /**
     * Applies the orientation request saved at show time and clears it, so a second dismiss does
     * nothing.
     */
    static void restoreOrientation(Activity activity) {
        if (savedOrientation != 0) {
            activity.setRequestedOrientation(savedOrientation);
            savedOrientation = 0;
        }
    }

    // locks the screen to its current orientation and remembers the previous request
    static int lockOrientation(Activity activity) {
        // Rotations 0 and 180 lock portrait, and rotations 90 and 270 lock landscape. The request
        // in effect before locking is what restoreOrientation puts back.
        int prevOrientation = activity.getRequestedOrientation();
        WindowManager wm = activity.getWindowManager();
        switch (wm.getDefaultDisplay().getRotation())
        {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                OrientationUtil.lockPortrait(activity);
                break;

            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                OrientationUtil.lockLandscape(activity);
                break;
        }
        savedOrientation = prevOrientation;
        return prevOrientation;
    }

    /**
     * The dialog is shown only if the activity exists and is not finishing. After show, getButton
     * returns the created buttons, so this block hides the positive button and relabels the
     * negative one for review.
     */
    public static AlertDialog showDialog(Activity activity, TestHost asker, CopySheet copySheet, boolean finishOnPositiveButton) {
        AlertDialog dialog = createDialog(activity, asker, copySheet,finishOnPositiveButton);

        if(activity != null && !activity.isFinishing())
            dialog.show();

        if(!finishOnPositiveButton) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            if (positiveButton != null)
                positiveButton.setVisibility(View.GONE);
            if (negativeButton != null)
                negativeButton.setText(Strings.review);
        }
        return dialog;
    }

    /**
     * Only delegates to the DialogFragment default. The dialog itself comes from the static
     * helpers above.
     */
    @Override
    public Dialog onCreateDialog(Bundle b){
        return super.onCreateDialog(b);
    }
}
