package app.dialogs2;

import app.io2.Triplet;
import callbacks.ResultCallback2;

/**
 * Hands the document the user picked as the copy target (uriRes.first) to the copy callback.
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
