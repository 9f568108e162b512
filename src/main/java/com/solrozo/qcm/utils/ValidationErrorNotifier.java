/*
 * Posted by UploadThread when discarding a failed package throws ImportException, this reports
 * that exception and then onFinished(false) to the task's callback, and does nothing without one.
 */
package com.solrozo.qcm.utils;

import app.io2.ImportCallbacks;

class ValidationErrorNotifier implements Runnable {
    final UploadThread uploadThread;
    final ImportCallbacks.ImportException error;

    ValidationErrorNotifier(UploadThread uploadThread, ImportCallbacks.ImportException error) {
        this.uploadThread = uploadThread;
        this.error = error;
    }

    @Override
    public void run() {
        if (uploadThread.task.callback == null) {
            return;
        }
        uploadThread.task.callback.onError(error);
        uploadThread.task.callback.onFinished(false);
    }
}
