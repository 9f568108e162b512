/*
 * Checks that the document the user picked is the file the editor expects. checkGrantedUri
 * dismisses the hint dialog, builds a comparison key for the expected URI (picker.uri) and for the
 * picked URI (the Triplet's first element), and compares the two keys. On a match it logs the
 * grant and ShowMessageRunnable opens the editor on the picked URI. On a mismatch, a wrong-file
 * dialog lets the user pick again or open the file anyway through WrongFileClickListener.
 */
package app.dialogs2;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.io2.Triplet;
import app.io2.UriUtils;

import callbacks.ResultCallback2;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QcmFile;

import app.resources3.LayoutIds;
import app.resources3.StringResources;

import java.util.Objects;

class FileAccessCallback implements ResultCallback2 {
    final FilePickerClickListener picker;
    final AlertDialogFragment2 dialog;
    final String fileName;
    final int buttonId;

    FileAccessCallback(FilePickerClickListener picker, AlertDialogFragment2 dialog, String fileName, int buttonId) {
        this.picker = picker;
        this.dialog = dialog;
        this.fileName = fileName;
        this.buttonId = buttonId;
    }

    public void checkGrantedUri(Triplet result) {

        if (dialog != null && dialog.isDialogShowing()) {
            dialog.dismiss();
        }

        // Each key starts as the document id for a document URI and as null otherwise. Two
        // non-document URIs therefore match as null == null, while one document URI and one plain
        // URI never match.
        String name1 = UriUtils.isDocumentUri(picker.uri) ? DocumentsContract.getDocumentId(picker.uri) : null;
        String name2 = UriUtils.isDocumentUri((Uri) result.first) ? DocumentsContract.getDocumentId((Uri) result.first) : null;

        // for such uris, display name and size are compared instead of the document ids
        if (UriUtils.isDocumentUri(picker.uri)) {

            // The key becomes the display name joined to the size. For example, "quiz.qcm" and
            // "2048" give "quiz.qcm2048", so a file with the same name and size matches even under
            // a different id. The picked URI is queried only when the expected URI is a document
            // URI.
            Cursor cursor = picker.fragmentActivity.getContentResolver().query(picker.uri, new String[]{"_display_name", "_size"}, null, null, null);

            // With no row, the key set above (document id or null) is kept. One side may then
            // compare it against name plus size and fail to match.
            if (cursor.moveToFirst()) {
                name1 = cursor.getString(0) + cursor.getString(1);
            }
            cursor.close();
            cursor =picker.fragmentActivity.getContentResolver().query(((Uri) result.first), new String[]{"_display_name", "_size"}, null, null, null);
            if (cursor.moveToFirst()) {
                name2 = cursor.getString(0) + cursor.getString(1);
            }
            cursor.close();
        }

        boolean matches = Objects.equals(name1, name2);
        // The same runnable serves both the match path and the "open anyway" button of the
        // wrong-file dialog.
        Runnable runnable = new ShowMessageRunnable(this, result);

        if (matches) {
            QcmMaker.getUserStorage().logPackageAction(picker.file, "edit_grant_target_file_access", picker.fragmentActivity.getClass().getSimpleName());
            runnable.run();
        } else {
            StringBuilder message = new StringBuilder();
            // The message reads: the wrong-file text, a space, the expected-file text holding
            // fileName, a blank line, then the hint.
            message.append(picker.fragmentActivity.getString(StringResources.message_wrong_file_picked)).append(" ").append(picker.fragmentActivity.getString(StringResources.message_expected_file, fileName));
            message.append("\n\n").append(picker.fragmentActivity.getString(StringResources.message_wrong_file_hint));

            AlertDialogFragment2 errorDialog = DialogUtils.buildMessageDialog(picker.fragmentActivity, LayoutIds.wrong_file_picked,
                    picker.fragmentActivity.getString(StringResources.title_wrong_file_picked), message.toString(), new String[]{picker.fragmentActivity.getString(StringResources.action_pick_again), picker.fragmentActivity.getString(StringResources.action_open_anyway)},
                    new WrongFileClickListener(this, runnable));


            QcmFile file = picker.file;
            FragmentActivity fragmentActivity = picker.fragmentActivity;
            // Cancelling the wrong-file dialog only logs an event; neither the picker nor the
            // editor is opened.
            errorDialog.addCancelListener((d) -> {
                QcmMaker.getUserStorage().logPackageAction(file, "edit_wrong_file_picked_4", fragmentActivity.getClass().getSimpleName());
            });
        }

    }

    @Override
    public void onComplete(Object result) {
        checkGrantedUri(((Triplet) result));
    }
}
