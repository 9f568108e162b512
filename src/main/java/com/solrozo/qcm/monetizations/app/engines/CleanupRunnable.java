/*
 * Wraps a runnable so that running it releases its Cleaner token and then does the wrapped work.
 */
package com.solrozo.qcm.monetizations.app.engines;

import cleanup.Cleaner;

class CleanupRunnable implements Runnable {
    final Cleaner.Token token;
    final Runnable runnable;

    CleanupRunnable(Cleaner.Token token, Runnable runnable) {
        this.token = token;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        // The token is released before the work starts, so it is freed even if the wrapped
        // runnable throws.
        Cleaner.release(token);
        runnable.run();
    }
}
