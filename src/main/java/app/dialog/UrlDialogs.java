package app.dialog;

import androidx.fragment.app.FragmentActivity;

import callbacks.ResultCallback2;

/**
 * Asks for the web address of a media.
 */
public final class UrlDialogs {

    private UrlDialogs() {}

    /**
     * A shown dialog with the current address, if any, typed in; the callback gets the typed
     * address when the button is pressed, which waits for a text.
     */
    public static InputDialog createUrlDialog(FragmentActivity activity, int icon, String message, String url, String buttonText, ResultCallback2<String> callback) {
        InputDialog dialog = InputDialog.createInputDialog(activity, icon, null, message, url, null, new String[]{buttonText}, callback);
        dialog.setInputRequired(true);
        return dialog;
    }
}
