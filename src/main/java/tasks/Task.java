package tasks;

import android.os.Handler;
import android.os.Looper;

import listeners.TaskListener;
import process.ProcessTask;

/**
 * A task whose work, onExecute, ends it itself through notify*.
 */
public abstract class Task<T> extends ProcessTask<T> {
    TaskListener callback;
    int status;

    /**
     * The callback hears the start and the end of the task; set it before the task runs.
     */
    public void setCallback(TaskListener callback) {
        this.callback = callback;
        if (callback == null)
            return;
        thenOn(callback::onSuccess)
                .onError(callback::onError)
                .onFailed(callback::onFailure)
                .onCancel(ignored -> callback.onCanceled())
                .whenDone(done -> {
                    callback.onResponse(getState());
                    callback.onFinish();
                });
    }

    // How far the task has got, as a code of its own (200 once what it works on is found).
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    protected void dispatchState(int state, Object result, Throwable error) {
        if (state == STATE_RUNNING && callback != null)
            callback.onStart();
        super.dispatchState(state, result, error);
    }

    /**
     * Runs the runnable on the main thread, delayMillis after the task has ended.
     */
    public void runAfter(Runnable runnable, int delayMillis) {
        whenDone(done -> new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis));
    }

    public interface TaskCallback<T> extends PromiseListener<T> {
    }
}
