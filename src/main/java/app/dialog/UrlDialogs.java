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

    /**
     * A shown dialog with OK and Cancel asking for a web address, under the title, with the
     * current address (if any) typed in and the hint in the empty field; the callback gets the
     * typed address on OK, which waits for a text.
     */
    public static InputDialog show(FragmentActivity activity, int icon, String title, String url, String hint, ResultCallback2 callback) {
        InputDialog dialog = InputDialog.createInputDialog(activity, icon, title, null, url, hint,
                new String[]{activity.getString(android.R.string.ok), activity.getString(android.R.string.cancel)}, callback);
        dialog.setInputRequired(true);
        return dialog;
    }
}
