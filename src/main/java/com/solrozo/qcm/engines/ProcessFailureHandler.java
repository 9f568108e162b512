/*
 * Promise failure listener that lets a held editor request continue regardless of the error.
 */
package com.solrozo.qcm.engines;

import promise.Promise;

import com.android.qmaker.core.app.editor.EditorHooks;

class ProcessFailureHandler implements Promise.PromiseListener {
    final QcmMaker.EnsureEngineStartedProcess process;
    final EditorHooks.Request request;

    ProcessFailureHandler(QcmMaker.EnsureEngineStartedProcess process, EditorHooks.Request request) {
        this.process = process;
        this.request = request;
    }

    public void cancelLoad(Throwable t) {
        // The throwable is ignored and proceed is called for any failure. A non-Throwable value
        // fails the cast in onPromise.
        request.proceed();
    }

    @Override
    public void onPromise(Object o) {
        cancelLoad((Throwable) o);
    }
}
