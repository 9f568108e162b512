/*
 * A dialog fragment with a checkbox under the message, and optionally a second input under the
 * first. It reports the pressed button and the checkbox state to one callback as a single int. The
 * checkbox drives the buttons: the standard buttons not listed in toggledIds are disabled while it
 * is checked. When an error message is set, the listed buttons only act while the box is checked.
 * configureToggles and the setters take effect in onViewsReady, so they belong before the dialog
 * is shown. setIconVisible reapplies the settings to views that already exist.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import callbacks.ResultCallback2;
import res.DrawableRes;
import res.IdRes;
import utils.ResourceChecker;
import utils.ResourceUtils;

public class CheckBoxDialog extends AlertDialogFragment2 {

    ResultCallback2 completionCallback;
    CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private String errorMessage;
    int[] toggledIds = new int[0];

    /**
     * Both arguments are ignored, so any change of the box clears the error.
     */
    private void clearError(CompoundButton iv, boolean cv) {
        getCheckboxLabel().setError(null);
    }

    /**
     * The user's listener runs first, then the button states follow the new checked value.
     */
    private void dispatchCheckedChanged(CompoundButton cb, boolean checked) {
        if (checkedChangeListener != null)
            checkedChangeListener.onCheckedChanged(cb, checked);
        setToggledEnabled(checked);
    }

    /**
     * Used as the click handler of buttons in toggledIds when an error message is set. The label
     * is made focusable so that requestFocus can move to it. Installing clearError replaces any
     * listener given earlier through setCheckedChangeListener.
     */
    private void onRequiredButtonClicked(int whichButton, View v) {
        getCheckboxLabel().setFocusable(true);
        getCheckboxLabel().setFocusableInTouchMode(true);
        if (getCheckBox().isChecked())
            handleButtonPress(whichButton, true);
        else {
            getCheckboxLabel().setError(errorMessage);
            getCheckboxLabel().requestFocus();
            setCheckedChangeListener((iv, cv) -> clearError(iv, cv));
        }
    }

    public static CheckBoxDialog showCheckDialog(FragmentActivity a, Object icon, String title, String message,
        String label, String buttonTitles[]) {
        return showCheckDialogWithCallback(a, icon, title, message, label, buttonTitles, null);
    }

    public static CheckBoxDialog showCheckDialogWithCallback(FragmentActivity a, Object icon, String title,
        String message, String label, String buttonTitles[], ResultCallback2 callback) {
        CheckBoxDialog gd = new CheckBoxDialog();
        gd.completionCallback = callback;
        // A null icon falls back to the default icon. Text made only of digits is used as a
        // drawable resource id, and any other value is shown through setContentText.
        if (icon == null)
            gd.setIconResource(DrawableRes.default_dialog_icon);
        else if (ResourceChecker.isNumeric(icon.toString()))
            gd.setIconResource(ResourceUtils.toInt(icon));
        else
            gd.setContentText(ResourceUtils.asString(icon));
        gd.setInputVisible(false);
        gd.setHideKeyboardOnShow(false);
        gd.setCheckboxVisible(true);
        gd.setLabelClickToggles(true);
        gd.setTitle(title);
        gd.setMessage(message);
        gd.setCheckboxText(label);
        // Titles map by position: 0 is positive, 1 is negative and 2 is neutral. Further entries
        // are ignored, and a null or empty array sets no titles.
        if (buttonTitles != null) {
            if (buttonTitles.length > 0)
                gd.setPositiveButtonText(buttonTitles[0]);
            if (buttonTitles.length > 1)
                gd.setNegativeButtonText(buttonTitles[1]);
            if (buttonTitles.length > 2)
                gd.setNeutralButtonText(buttonTitles[2]);
        }
        gd.showDialog(a, "QDialog");
        return gd;
    }

    private void setToggledEnabled(boolean checked) {
        // With no listed ids nothing is touched, so every button stays enabled whatever the box
        // shows.
        if (toggledIds == null || toggledIds.length <= 0) return;
        int[] statics = new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL };
        // Listed ids are skipped. Example: toggledIds {BUTTON_POSITIVE} with checked true disables
        // the negative and neutral buttons and leaves the positive one as it is.
        outer:
        for (int id2 : statics) {
            for (int id : toggledIds)
                if (id2 == id) continue outer;
            View button = ((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(id2);
            // A button that does not exist comes back null and is skipped.
            if (button != null) button.setEnabled(!checked);
        }
    }

    public boolean isChecked2() {
        CompoundButton cb = getCheckBox();
        // Returns false before the checkbox view exists.
        return cb != null && cb.isChecked();
    }

    /**
     * Both values are only read in onViewsReady, so this call must come before the views are ready
     * to have an effect.
     */
    public CheckBoxDialog configureToggles(String errorMessage, int...ids) {
        this.errorMessage = errorMessage;
        toggledIds = ids;
        return this;
    }

    public CheckBoxDialog setToggledIds(int...toggledIds) {
        // Null becomes an empty array, so the loops over the ids see nothing.
        this.toggledIds = toggledIds == null ? new int[0] : toggledIds;
        return this;
    }

    public CheckBoxDialog setCheckedChangeListener(CompoundButton.OnCheckedChangeListener l) {
        checkedChangeListener = l;
        return this;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int whichButton) {
        super.onButtonClicked(dialog, whichButton);
        Activity a = getActivity();
        // The callback is skipped when the activity is gone or finishing.
        if (a != null && !a.isFinishing() && completionCallback != null) {
            // the neutral button is reported as 4, bit 8 marks a checked box
            int newWhichButton = whichButton == DialogInterface.BUTTON_NEUTRAL ? 4 : whichButton;
            int checkResult = getCheckBox().isChecked() ? 8 : 0;
            completionCallback.onComplete(checkResult | Math.abs(newWhichButton));
        }
    }

    @Override
    protected void onViewsReady(View v) {
        super.onViewsReady(v);
        applyIconAndExtraInput(v);
        final CompoundButton cb = getCheckBox();
        if (cb != null) {
            // The initial state is applied before the listener is attached, so a box that starts
            // checked already disables the buttons.
            setToggledEnabled(cb.isChecked());
            cb.setOnCheckedChangeListener((icb, cv) -> dispatchCheckedChanged(icb, cv));
            // Only with a non-empty error message do the listed buttons get their clicks routed
            // through onRequiredButtonClicked.
            if (!TextUtils.isEmpty(errorMessage))
                for (final int id : toggledIds)
                    getButton(id).setOnClickListener((v2) -> onRequiredButtonClicked(id, v2));
        }
    }

    /**
     * Input modes of setInputMode: plain text, or a password (hidden characters).
     */
    public static final int INPUT_MODE_TEXT = 0, INPUT_MODE_PASSWORD = 1;

    boolean iconVisible = true;
    String extraLabel, extraHint;

    /**
     * Shows or hides the dialog's icon.
     */
    public CheckBoxDialog setIconVisible(boolean visible) {
        // restore is true only on a change from hidden to visible. It is needed because
        // applyIconAndExtraInput can hide the icon but never shows it again. Before the views
        // exist, only the flag is stored, and onViewsReady applies it later.
        boolean restore = visible && !this.iconVisible;
        this.iconVisible = visible;
        View root = getDecorView2();
        if (root != null && restore && root.findViewById(IdRes.icon) != null)
            root.findViewById(IdRes.icon).setVisibility(View.VISIBLE);
        if (root != null)
            applyIconAndExtraInput(root);
        return this;
    }

    /**
     * The kind of text the input takes: INPUT_MODE_PASSWORD hides what is typed (in the extra
     * input too), INPUT_MODE_TEXT is plain text.
     */
    public CheckBoxDialog setInputMode(int mode, boolean instant) {
        setInputType(inputTypeOf(mode), instant);
        return this;
    }

    private static int inputTypeOf(int mode) {
        // Any mode other than INPUT_MODE_PASSWORD gives plain text.
        return mode == INPUT_MODE_PASSWORD
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT;
    }

    /**
     * A second input under the first one, with this label above it (e.g. the new password of a
     * password change). Its view id is IdRes.newPasswordInput; it takes the input type of the
     * first input.
     */
    public CheckBoxDialog setExtraLabel(String label) {
        this.extraLabel = label;
        return this;
    }

    /**
     * The hint of the second input (see setExtraLabel).
     */
    public CheckBoxDialog setExtraHint(String hint) {
        this.extraHint = hint;
        return this;
    }

    private void applyIconAndExtraInput(View root) {
        View icon = root.findViewById(IdRes.icon);
        if (icon != null && !iconVisible)
            icon.setVisibility(View.GONE);
        // The early return stops the second input from being added twice, since both onViewsReady
        // and setIconVisible call this method. It also skips the work when neither a label nor a
        // hint was set.
        if (extraLabel == null && extraHint == null || root.findViewById(IdRes.newPasswordInput) != null)
            return;
        EditText input = getInputView();
        if (input == null || !(input.getParent() instanceof ViewGroup))
            return;
        ViewGroup parent = (ViewGroup) input.getParent();
        // Example: with the first input at child 2, the label goes to 3 and the second input to 4.
        // Without a label, the second input goes to 3.
        int index = parent.indexOfChild(input) + 1;
        if (extraLabel != null) {
            TextView label = new TextView(root.getContext());
            label.setText(extraLabel);
            parent.addView(label, index++);
        }
        EditText extra = new EditText(root.getContext());
        extra.setId(IdRes.newPasswordInput);
        extra.setHint(extraHint);
        // The input type is copied from the first input once, at insertion, and the same layout
        // params object is reused.
        extra.setInputType(input.getInputType());
        parent.addView(extra, index, input.getLayoutParams());
    }
}
