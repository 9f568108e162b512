/*
 * Holds the package, delete flag, promise and callback for one share, and run starts an
 * UploadThread that performs the share off the calling thread and reports back through a Handler.
 */
package com.solrozo.qcm.utils;

import promises.CompletionCallback;

import app.io2.DeferredPromise;

import android.os.Handler;

import com.quasatro.core.io.QPackage;

class ShareTask implements Runnable {
    final QPackage packageToShare;
    final boolean deleteOnFailure;
    final DeferredPromise deferred;
    final CompletionCallback callback;

    ShareTask(QPackage packageToShare, boolean deleteOnFailure, DeferredPromise deferred, CompletionCallback callback) {
        this.packageToShare = packageToShare;
        this.deleteOnFailure = deleteOnFailure;
        this.deferred = deferred;
        this.callback = callback;
    }

    @Override
    public void run() {
        // new Handler() binds to the Looper of the thread calling run, so the notifiers later run
        // there; run must be called from a thread that has a Looper, such as the main thread.
        new UploadThread(this, new Handler()).start();
    }
}
