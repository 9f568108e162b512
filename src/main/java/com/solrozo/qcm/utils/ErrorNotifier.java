/*
 * Posted by UploadThread after a failed share, this reports the error and then onFinished(false)
 * to the task's callback, and does nothing when no callback was given.
 */
package com.solrozo.qcm.utils;

class ErrorNotifier implements Runnable {
    final UploadThread uploadThread;
    final Exception error;

    ErrorNotifier(UploadThread uploadThread, Exception error) {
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
