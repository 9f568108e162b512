package jobs;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import processing.MemoryStore;
import processing.ProcessExecutor;
import promise.Promise;
import tasks.BackgroundTask;

/**
 * Runs jobs in the background, one after another within a group, each under its key in the
 * default memory store while it runs, so that it can be found and awaited by that key.
 */
public final class KeyedJobs {

    static final Map<String, Promise> lastOfGroup = new HashMap<>();

    private KeyedJobs() {
    }

    /**
     * The job starts once the job submitted before it in the group has ended.
     */
    public static <T> BackgroundTask<T> submit(String group, Callable<T> job, Object[] args, final String key) {
        final BackgroundTask<T> task = BackgroundTask.create(job);
        Promise previous;
        synchronized (lastOfGroup) {
            previous = lastOfGroup.put(group, task);
        }
        Runnable start = () -> {
            try {
                MemoryStore.getDefault().executeNamed(key, task, args);
            } catch (ProcessExecutor.ExecutorException e) {
                task.notifyError(e);
            }
        };
        if (previous == null || previous.isDone())
            start.run();
        else
            previous.whenDone(done -> start.run());
        return task;
    }
}
