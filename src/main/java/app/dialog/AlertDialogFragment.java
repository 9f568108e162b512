/*
 * Builds and shows an alert dialog in one call, setting its icon, title, message and up to three
 * buttons, then passes the clicked button's result code to one completion listener. The dialog is
 * shown before its title, message and button texts are applied.
 */
package app.dialog;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import callbacks.ResultCallback2;

import utils.ResourceUtils;
import utils.ResourceChecker;

import res.DrawableRes;

public class AlertDialogFragment extends AlertDialogFragment2 {
    public static AlertDialogFragment newInstance(FragmentActivity hostActivity, Object icon, String title, String message, String[] buttons, ResultCallback2 completionListener){
        AlertDialogFragment dialog = new AlertDialogFragment();

        dialog.completionListener = completionListener;

        // A null icon falls back to the default drawable. Any value whose string form is numeric
        // is used as a resource id, and anything else is shown as content text.
        if(icon == null)
            dialog.setIconResource(DrawableRes.default_icon);
        else{
            String iconStr = icon.toString();
            if(ResourceChecker.isNumeric(iconStr)){
                dialog.setIconResource(ResourceUtils.toInt(icon));
            }
            else
                dialog.setContentText(ResourceUtils.asString(icon));
        }
        dialog.setInputVisible(false);

        dialog.showDialog(hostActivity, "QDialog");

        dialog.setTitle(title);
        dialog.setMessage(message);

        // Button texts map by position, so {"OK","Cancel"} sets the positive and negative buttons
        // and leaves neutral unset. Entries past the third are ignored.
        if(buttons != null){
            if(buttons.length > 0) dialog.setPositiveButtonText(buttons[0]);
            if(buttons.length > 1) dialog.setNegativeButtonText(buttons[1]);
            if(buttons.length > 2) dialog.setNeutralButtonText(buttons[2]);
        }

        return dialog;
    }

    ResultCallback2 completionListener;

    @Override
    protected void onButtonClicked(DialogInterface dialog, int result) {
        super.onButtonClicked(dialog, result);
        // The base handler runs first. Then the listener, read once into a local, gets the same
        // result code.
        ResultCallback2 completionListener = this.completionListener;
        if(completionListener !=null){
            completionListener.onComplete(result);
        }
    }
}
