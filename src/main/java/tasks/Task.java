package tasks;

import android.os.Handler;
import android.os.Looper;

import process.ProcessTask;

/**
 * A task whose work, onExecute, ends it itself through notify*.
 */
public abstract class Task<T> extends ProcessTask<T> {

    /**
     * Runs the runnable on the main thread, delayMillis after the task has ended.
     */
    public void runAfter(Runnable runnable, int delayMillis) {
        whenDone(done -> new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis));
    }

    public interface TaskCallback<T> extends PromiseListener<T> {
    }
}
