/*
 * A worker thread that performs one ShareTask's share, settles its promise, and then posts a
 * notifier to the handler so the callback runs on the handler's thread. Success posts
 * SuccessNotifier. A failure discards the package when deleteOnFailure is set and posts
 * ErrorNotifier, or posts ValidationErrorNotifier when the discard itself throws ImportException.
 */
package com.solrozo.qcm.utils;

import app.io2.ImportCallbacks;

import android.os.Handler;

class UploadThread extends Thread {
    final ShareTask task;
    final Handler handler;

    UploadThread(ShareTask task, Handler handler) {
        this.task = task;
        this.handler = handler;
    }

    @Override
    public void run() {
        Runnable runnable;
        try {
            ShareHelper.sharePackage(task.packageToShare, task.deleteOnFailure);
            task.deferred.resolve(task.packageToShare);
            runnable = new SuccessNotifier(this);
        } catch (Exception e) {
            try {
                if (task.deleteOnFailure) {
                    // The discard runs before the reject, so if it throws ImportException the
                    // promise is rejected with that exception and the original share error is not
                    // reported.
                    ImportCallbacks.discard(task.packageToShare);
                }
                task.deferred.reject(e);
                runnable = new ErrorNotifier(this, e);
            } catch (ImportCallbacks.ImportException e2) {
                e2.printStackTrace();
                task.deferred.reject(e2);
                runnable = new ValidationErrorNotifier(this, e2);
            }
        }
        // One notifier is posted on each path, and it runs on the thread whose Looper backs
        // handler, not on this worker.
        handler.post(runnable);
    }
}
