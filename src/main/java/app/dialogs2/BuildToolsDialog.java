/*
 * Shows a confirmation dialog about build tools for a package and reports the user's choice to a
 * ResultCallback2 as one integer. newInstance sets everything up before showing: a mode of 1 picks
 * the build message, a "remember choice" checkbox and a composite positive label. While that
 * checkbox is ticked the negative button is disabled. On a click, the clicked button and the
 * checkbox state are packed into the result. Tapping a link in the message opens an info dialog
 * with build tools details.
 */
package app.dialogs2;

import app.dialog.AlertDialogFragment2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.io.QPackage;

import callbacks.ResultCallback2;

import app.feedback.FeedbackManager;

import app.resources3.LayoutIds;
import app.resources3.StringResources;

import links.LinkDialog;

import utils.Haptics;

public class BuildToolsDialog extends AlertDialogFragment2 implements LinkDialog.LinkClickListener {

    ResultCallback2 completionListener;
    QPackage pkg;
    /**
     * Only the value 1 changes behaviour. It selects the build message, shows the checkbox and
     * builds the positive label from three strings. Any other value shows the plain message and
     * passes a null positive label.
     */
    int mode;

    private void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
        // Ticking the remember-choice box disables the negative button, so a remembered choice can
        // only come from the positive button; unticking enables it again.
        getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!isChecked);
    }


    public static BuildToolsDialog newInstance(final FragmentActivity activity, QPackage pkg, int mode, ResultCallback2 completionListener) {
        final BuildToolsDialog dialog = new BuildToolsDialog();
        dialog.completionListener = completionListener;
        dialog.pkg = pkg;
        dialog.mode = mode;
        // This suffix is added to the title only when a package is given. With a null pkg the
        // title is just the build tools string.
        final String buildToolsVersion = pkg != null ? "(9.3/" + pkg.getSummary().getConfig().getBuildToolsVersion() + ")" : "";
        dialog.setIconResource(LayoutIds.ic_build_tools);
        dialog.setTitle(activity.getString(StringResources.build_tools) + buildToolsVersion);
        dialog.setInputVisible(false);
        dialog.setHideKeyboardOnShow(false);
        dialog.setMessage(activity.getString(mode == 1 ? StringResources.build_tools_build_message : StringResources.build_tools_message));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCheckboxVisible(mode == 1);
        dialog.setLabelClickToggles(true);
        dialog.setCheckboxText(activity.getString(StringResources.remember_choice));
        // Both arrays hold two entries, so only the positive and negative setters below run. In
        // the non-build mode the first entry is null.
        final String[] buttons = mode == 1 ?
                new String[]{activity.getString(StringResources.build_action) + " " + activity.getString(StringResources.and_label) + " " + activity.getString(StringResources.confirm), activity.getString(StringResources.not_now)} :
                new String[]{null, activity.getString(StringResources.not_now)};

        if (buttons.length > 0) {
            dialog.setPositiveButtonText(buttons[0]);
        }

        if (buttons.length > 1) {
            dialog.setNegativeButtonText(buttons[1]);
        }

        if (buttons.length > 2) {
            dialog.setNeutralButtonText(buttons[2]);
        }

        dialog.showDialog(activity, "QDialog");

        return dialog;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        final Activity activity = getActivity();
        // Nothing is reported when the fragment has no activity or the activity is finishing, so
        // in that case the callback never fires.
        if (activity != null && !activity.isFinishing()) {
            if (which == Dialog.BUTTON_NEGATIVE) {
                ToastUtils.makeToastFromResource(activity, StringResources.not_now, Toast.LENGTH_SHORT).show();
                // A decline shows a short toast and calls FeedbackManager before the callback
                // receives the result.
                FeedbackManager.rateFromNavigation(activity, false);
            }

            if (completionListener != null) {
                final boolean alwaysChecked = getCheckBox().isChecked();
                // The checkbox state is combined with the clicked button
                final int result = Math.abs(which) | (alwaysChecked ? 6 : 8);
                completionListener.onComplete(result);
            }
        }
    }

    /**
     * -1 marks the message colour as not yet captured; onViewsReady reads it from the message
     * view.
     */
    int defaultTextColor = -1;

    @Override
    protected void onViewsReady(View layout) {
        super.onViewsReady(layout);
        if (defaultTextColor < 0) {
            defaultTextColor = getMessageView().getCurrentTextColor();
        }
    }

    @Override
    protected void onBeforeShow(View view) {
        super.onBeforeShow(view);
        final CompoundButton compoundButton = getCheckBox();
        if(compoundButton != null) {
            compoundButton.setOnCheckedChangeListener((v, checked) -> onCheckedChange(v, checked));
        }
    }

    @Override
    public void onLinkClicked(String linkName, LinkDialog.LinkType linkType, String s) {
        // The details are shown only when isDetached() returns false.
        if (!isDetached()) {
            // A haptic tick on the input view comes before the info dialog opens.
            Haptics.performHaptic(getInputView());
            MessageDialog2.showInfo(getActivity(), LayoutIds.ic_info, getString(StringResources.about_build_tools), getString(StringResources.build_tools_details));
        }
    }

    @Override
    public void onLongClick(String linkName) {

    }
}
