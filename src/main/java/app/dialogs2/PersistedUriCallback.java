/*
 * Turns a storage-permission grant into a Triplet for the waiting callback. Its first element is
 * the file URI alternative if one exists, otherwise the package's parsed URI; 3 and PERSISTED fill
 * the other two elements.
 */
package app.dialogs2;

import callbacks.ResultCallback2;

import android.net.Uri;

import app.feedback.WorkspaceStorage;
import app.io2.FileAccess;
import app.io2.Triplet;

import com.quasatro.core.io.QPackage;

class PersistedUriCallback implements ResultCallback2 {
    final ResultCallback2 callback;
    final WorkspaceStorage.UriAlternatives uriAlternatives;
    final QPackage qPackage;

    PersistedUriCallback(ResultCallback2 callback, WorkspaceStorage.UriAlternatives uriAlternatives, QPackage qPackage) {
        this.callback = callback;
        this.uriAlternatives = uriAlternatives;
        this.qPackage = qPackage;
    }

    public void onGranted(Boolean result) {
        // A denied grant, or a null callback, leads to no call at all, so the waiting side is
        // never told about a refusal.
        if (result) {
            if (callback != null) {
                callback.onComplete(new Triplet(
                        uriAlternatives.hasFileUri() ? uriAlternatives.getFileUri() : Uri.parse(qPackage.getUriString()),
                        3,
                        FileAccess.PersistResult.PERSISTED
                ));
            }
        }
    }

    @Override
    public void onComplete(Object result) {
        onGranted(((Boolean) result));
    }
}
