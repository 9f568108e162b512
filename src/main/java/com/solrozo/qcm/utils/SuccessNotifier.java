/*
 * Posted by UploadThread after a successful share, this passes the shared package to onSuccess and
 * then calls onFinished(true), and does nothing without a callback.
 */
package com.solrozo.qcm.utils;

class SuccessNotifier implements Runnable {
    final UploadThread uploadThread;

    SuccessNotifier(UploadThread uploadThread) {
        this.uploadThread = uploadThread;
    }

    @Override
    public void run() {
        if (uploadThread.task.callback == null) {
            return;
        }
        uploadThread.task.callback.onSuccess(uploadThread.task.packageToShare);
        uploadThread.task.callback.onFinished(true);
    }
}
