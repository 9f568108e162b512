/*
 * Lets a caller wait for an activity, but answers at once when one is already current. When a
 * non-null listener is attached and QcmMaker reports a current activity, the listener gets that
 * activity right away, the promise counts as done, and every callback queued on the handler is
 * dropped. In any other case, attaching and completing work as in DeferredPromise.
 */
package com.solrozo.qcm.monetizations.app.engines;

import promise.Promise;

import app.io2.DeferredPromise;

import android.app.Activity;
import android.os.Handler;

import com.solrozo.qcm.engines.QcmMaker;

 class ActivityAwaiter extends DeferredPromise {

    final Handler handler;

    boolean handled = false;

    ActivityAwaiter(Handler handler) {
        this.handler = handler;
    }

    @Override
    public boolean isDone() {
        return handled || super.isDone();
    }

    @Override
    public Promise addListener(Promise.PromiseListener listener) {
        final Activity activity = QcmMaker.getInstance().getCurrentActivity();
        if (listener != null && activity != null) {
            handled = true;
            // Clears every pending callback and message on the handler, so work queued there does
            // not run after this immediate answer.
            handler.removeCallbacksAndMessages(null);
            listener.onPromise(new Promise.PromiseResult(activity, null, 7));
        } else
            return super.addListener(listener);
        return this;
    }
}
