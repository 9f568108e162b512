package app.thread;

import processing.Promise;

/**
 * A process whose work runs on a thread of its own: the thread ends the process (setResult,
 * failWith, notifyError, cancel); one that returns without it completes the process with no
 * result. Cancelling interrupts the thread.
 */
public abstract class ThreadTask<T> extends Promise<T> {

    private volatile Thread thread;

    protected abstract Thread createThread(PromiseArgs args);

    @Override
    protected void onExecute(PromiseArgs args) throws Exception {
        Thread worker = createThread(args);
        thread = worker;
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            worker.interrupt();
            cancel();
            return;
        }
        complete();
    }

    @Override
    protected void onCancel() {
        Thread worker = thread;
        if (worker != null)
            worker.interrupt();
    }
}
