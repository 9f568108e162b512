/*
 * Resolves the deferred promise with the first activity that starts, then clears every callback
 * queued on the handler and unregisters itself, so it reacts only once.
 */
package com.solrozo.qcm.monetizations.app.engines;

import callbacks.ActivityLifecycleAdapter;

import app.io2.DeferredPromise;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

/**
 *
 * Listen for the first activity to start
 *
 */
class ActivityStartListener implements ActivityLifecycleAdapter {
    final DeferredPromise deferred;
    final Handler handler;
    final Application application;

    ActivityStartListener(DeferredPromise deferred, Handler handler, Application application) {
        this.deferred = deferred;
        this.handler = handler;
        this.application = application;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Skips resolving a deferred that is already done; an ActivityAwaiter, for example,
        // reports done once it has answered a listener directly.
        if (!deferred.isDone())
            deferred.resolve(activity);
        handler.removeCallbacksAndMessages(null);
        application.unregisterActivityLifecycleCallbacks(this);
    }
}
