package app.dialog;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import callbacks.ResultCallback2;
import utils.ResourceChecker;
import utils.ResourceUtils;

/**
 * A dialog asking for a text: the callback gets the typed text when the positive button is
 * pressed. The input may be required (the button waits for a text) and the dialog may stay open
 * after the press.
 */
public class InputDialog extends AlertDialogFragment2 {

    private static final String REQUIRED_INPUT = "(?s).*\\S.*";

    ResultCallback2 callback;
    boolean keepOpen = false;

    public InputDialog() {
        addShowListener(dialog -> applyKeepOpen());
    }

    /**
     * An unshown dialog; a null icon shows none, buttons map by position: positive, negative,
     * neutral.
     */
    public static InputDialog create(Object icon, String title, String message, String inputText, String hint, String[] buttons, ResultCallback2 callback) {
        InputDialog dialog = new InputDialog();
        dialog.callback = callback;
        if (icon != null && ResourceChecker.isNumeric(icon.toString())) {
            dialog.setIconResource(ResourceUtils.toInt(icon));
        } else if (icon != null) {
            dialog.setContentText(icon.toString());
        }
        dialog.setTitle(title);
        if (message != null) {
            dialog.setMessage(message);
        }
        dialog.setInputVisible(true);
        dialog.setInputText(inputText);
        dialog.setInputHint(hint);
        dialog.setButtonTexts(buttons);
        return dialog;
    }

    // A shown dialog with one button.
    public static InputDialog create(FragmentActivity activity, String title, String hint, String inputText, String positiveText, ResultCallback2 callback) {
        return createInputDialog(activity, null, title, null, inputText, hint, new String[]{positiveText}, callback);
    }

    public static InputDialog createInputDialog(FragmentActivity activity, Object icon, String title, String message, String inputText, String hint, String[] buttons, ResultCallback2 callback) {
        InputDialog dialog = create(icon, title, message, inputText, hint, buttons, callback);
        dialog.showDialog(activity);
        return dialog;
    }

    public static InputDialog showInput(FragmentActivity activity, String title, String message, String inputText, String hint, String[] buttons, ResultCallback2 callback) {
        return createInputDialog(activity, null, title, message, inputText, hint, buttons, callback);
    }

    // A shown dialog with OK and Cancel.
    public static InputDialog show(FragmentActivity activity, String title, String message, String inputText, String hint, ResultCallback2 callback) {
        return showInput(activity, title, message, inputText, hint,
                new String[]{activity.getString(android.R.string.ok), activity.getString(android.R.string.cancel)}, callback);
    }

    // With a required input the positive button is enabled only while some text is typed.
    public InputDialog setInputRequired(boolean required) {
        inputRegex = required ? REQUIRED_INPUT : null;
        if (required && getInputView() != null) {
            updateInputValidation();
        } else if (getInputView() != null) {
            // No text is needed any more: the watcher goes and the button is enabled.
            getInputView().removeTextChangedListener(inputWatcher);
            if (getButton(DialogInterface.BUTTON_POSITIVE) != null)
                getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
        return this;
    }

    public InputDialog withCancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    // An open dialog stays open after its positive button is pressed.
    public InputDialog setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
        applyKeepOpen();
        return this;
    }

    public InputDialog setAutoDismiss(boolean autoDismiss) {
        return setKeepOpen(!autoDismiss);
    }

    private void applyKeepOpen() {
        Button positive = getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setOnClickListener(v -> {
                if (keepOpen) {
                    handleButtonPress(DialogInterface.BUTTON_POSITIVE, false);
                } else {
                    onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE && callback != null) {
            callback.onComplete(getInputText());
        }
    }
}
