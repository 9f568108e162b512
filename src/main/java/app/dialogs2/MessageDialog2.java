/*
 * Shows a message dialog with up to three buttons and reports the pressed button to an optional
 * callback. build creates an unshown instance, picks the icon from its first argument and maps the
 * button labels. showDialog builds and shows it. The other static helpers either supply one
 * default button label from resources or pass the caller's labels on. onButtonClicked forwards the
 * button code to the callback after the base class handles the click.
 */
package app.dialogs2;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.dialog.AlertDialogFragment2;
import app.resources3.LayoutIds;
import app.resources3.StringResources;

import callbacks.ResultCallback2;
import utils.ResourceChecker;
import utils.ResourceUtils;

public class MessageDialog2 extends AlertDialogFragment2 {

    /**
     * Package-private and set by build or setCallback; it may stay null, in which case clicks are
     * not reported.
     */
    ResultCallback2 callback;

    /**
     * Does not show the dialog, so callers can adjust the instance before showing it.
     */
    public static MessageDialog2 build(Object iconURIOrResId,
                                       String title,
                                       String message,
                                       String[] buttons,
                                       ResultCallback2 callback) {
        MessageDialog2 dialog = new MessageDialog2();
        dialog.callback = callback;

        // Example: null gives the default message icon. A value whose text is numeric, such as
        // "42", is converted to a resource id. Anything else, such as a path string, goes to
        // setContentText instead of an icon.
        if (iconURIOrResId == null) dialog.setIconResource(LayoutIds.ic_message);
        else if (ResourceChecker.isNumeric(iconURIOrResId.toString())) {
            int iconResId = ResourceUtils.toInt(iconURIOrResId);
            dialog.setIconResource(iconResId);
        } else {
            String assetPath = ResourceUtils.asString(iconURIOrResId);
            dialog.setContentText(assetPath);
        }


        dialog.setInputVisible(false);
        dialog.setTitle(title);
        dialog.setMessage(message);

        // Labels map by index: 0 is positive, 1 negative and 2 neutral. Extra entries are ignored,
        // and a null or empty array sets no button text. Example: {"OK", "Cancel"} sets positive
        // and negative labels but no neutral one.
        if (buttons != null) {
            if (buttons.length > 0)
                dialog.setPositiveButtonText(buttons[0]);
            if (buttons.length > 1)
                dialog.setNegativeButtonText(buttons[1]);
            if (buttons.length > 2)
                dialog.setNeutralButtonText(buttons[2]);
        }

        return dialog;
    }


    /**
     * The int icon is boxed into the Object parameter, and its numeric text makes build take the
     * resource-id branch.
     */
    public static MessageDialog2 showInfo(FragmentActivity activity, int icon, String title, String message) {
        String[] buttons = new String[]{activity.getString(StringResources.message_button)};
        return showDialog(activity, icon, title, message, buttons, null);
    }

    public static MessageDialog2 showInfoWithCallback(FragmentActivity activity,
                                                      int icon,
                                                      String title,
                                                      String message,
                                                      ResultCallback2 callback) {
        String[] buttons = new String[]{activity.getString(StringResources.message_button)};
        return showDialog(activity, icon, title, message, buttons, callback);
    }

    public static MessageDialog2 showDialog(FragmentActivity activity,
                                            Object iconURIOrResId,
                                            String title,
                                            String message,
                                            String[] buttons,
                                            ResultCallback2 callback) {


        MessageDialog2 dialog = build(iconURIOrResId, title, message, buttons, callback);
        dialog.showDialog(activity, "QDialog");
        return dialog;
    }


    /**
     * Returns this so the call can be chained after build.
     */
    public MessageDialog2 setCallback(ResultCallback2 callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Passes a null icon, so build falls back to the default message icon.
     */
    public static MessageDialog2 showSimple(FragmentActivity activity, String title, String message) {
        String[] buttons = new String[]{activity.getString(StringResources.message_button)};
        return showDialog(activity, null, title, message, buttons, null);
    }

    public static MessageDialog2 showWithButtons(FragmentActivity activity,
                                                 String title,
                                                 String message,
                                                 String[] buttons,
                                                 ResultCallback2 callback) {

        return showDialog(activity, null, title, message, buttons, callback);
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        // The callback receives which unchanged, so it has to compare against the dialog's button
        // constants rather than an index into the buttons array.
        if (callback != null)
            callback.onComplete(which);
    }


}
