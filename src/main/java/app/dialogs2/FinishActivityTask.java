/*
 * Runnable that finishes the activity held by the given EditCopyPromiseCallback, for example after
 * that callback's delayed post.
 */
package app.dialogs2;

class FinishActivityTask implements Runnable {
    final EditCopyPromiseCallback promiseCallback;

    FinishActivityTask(EditCopyPromiseCallback promiseCallback) {
        this.promiseCallback = promiseCallback;
    }

    @Override
    public void run() {
        promiseCallback.fragmentActivity.finish();
    }
}
