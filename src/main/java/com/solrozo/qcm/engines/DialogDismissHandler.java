/*
 * Promise listener that dismisses the given progress dialog when its promise notifies it. The
 * result object is cast but otherwise ignored.
 */
package com.solrozo.qcm.engines;

import promise.Promise;

import app.dialog.ProgressDialogFragment;

class DialogDismissHandler implements Promise.PromiseListener {
    final QcmMaker.EnsureEngineStartedProcess process;
    final ProgressDialogFragment dialog;

    DialogDismissHandler(QcmMaker.EnsureEngineStartedProcess process, ProgressDialogFragment dialog) {
        this.process = process;
        this.dialog = dialog;
    }

    public void dismissDialog(Promise.PromiseResult result) {
        dialog.dismiss();
    }

    @Override
    public void onPromise(Object o) {
        // The cast throws ClassCastException if the promise delivers anything other than a
        // PromiseResult.
        dismissDialog((Promise.PromiseResult) o);
    }
}
