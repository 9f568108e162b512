package app.dialogs2;

import app.io2.Triplet;
import callbacks.ResultCallback2;

/**
 * Hands the whole pick (uriRes: the document the user picked as the copy target, then its access) to
 * the copy callback, as PersistedUriCallback hands its Triplet.
 */
class CopyToWorkspaceRunnable implements Runnable {
    final ResultCallback2 onCopied;
    final Triplet uriRes;

    CopyToWorkspaceRunnable(ResultCallback2 onCopied, Triplet uriRes) {
        this.onCopied = onCopied;
        this.uriRes = uriRes;
    }

    @Override
    public void run() {
        if (onCopied != null) {
            onCopied.onComplete(uriRes);
        }
    }
}
