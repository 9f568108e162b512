/*
 * Runnable that hands its stored Triplet to a ResultCallback2 when run, and does nothing if the
 * callback is null.
 */
package app.dialogs2;

import callbacks.ResultCallback2;

import app.io2.Triplet;

class CompletionRunner implements Runnable {
    final ResultCallback2 callback;
    final Triplet result;

    CompletionRunner(ResultCallback2 callback, Triplet result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
