/*
 * Builds an error dialog with one button whose message names the source and the error's reason.
 */
package app.dialogs;

import app.dialog.AlertDialogFragment;
import app.dialog.AlertDialogFragment2;

import app.resources2.DrawableIds;
import app.resources2.StringIds2;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import callbacks.ResultCallback2;

/**
 * Tells that a QXT text could not be imported, and why.
 */
public final class QxtErrorDialog {

    private QxtErrorDialog() {}

    /**
     * The callback, when given, receives the button clicked.
     */
    public static AlertDialogFragment2 newInstance(FragmentActivity activity, Throwable error, Uri uri, ResultCallback2 callback) {
        // Without an uri the message names the file type; with one, it names the last segment of
        // the uri's path.
        String source = uri == null ? activity.getString(StringIds2.qxt_file_type) : uri.getLastPathSegment();
        // A missing error or a missing message leaves the reason empty rather than printing null.
        String reason = error == null || error.getMessage() == null ? "" : error.getMessage();
        return AlertDialogFragment.newInstance(activity, DrawableIds.ic_error, activity.getString(StringIds2.import_error_title),
                activity.getString(StringIds2.qxt_import_error_message, source, reason),
                new String[]{activity.getString(StringIds2.error_dialog_button)}, callback);
    }
}
