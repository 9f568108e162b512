package kit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import processing.Promise;
import task.PromiseTask;

/**
 * Work run later on the main thread, and processes settled in advance.
 */
public final class Tasks {

    public static final long DEFAULT_DELAY = 500;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private Tasks() {
    }

    // Runs the work after the delay; the owner class tags it in the main thread's queue.
    public static void schedule(Context context, Class<?> owner, Runnable work, long delayMillis) {
        handler.postAtTime(work, owner, SystemClock.uptimeMillis() + delayMillis);
    }

    // A process that has already failed with the error.
    public static Promise failed(Throwable error) {
        PromiseTask task = new PromiseTask();
        task.notifyError(error);
        return task;
    }
}
