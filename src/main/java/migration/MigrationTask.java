package migration;

import android.os.Handler;
import android.os.Looper;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import data.DataManager;
import tasks.BackgroundTask;

/**
 * Moves the quizzes of the app's first versions (DataManager.getLegacyItems) into the workspace
 * folder, one after the other, on a background thread; it may be paused between two of them. The
 * callback hears each step on the main thread. A quiz that cannot be written stays where it was and
 * is listed in the result; an error outside the quizzes aborts the migration.
 */
public class MigrationTask extends BackgroundTask<MigrationTask.Result> {
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final File destination;
    final Callback callback;
    boolean paused;

    public MigrationTask(File destination, Callback callback) {
        this.destination = destination;
        this.callback = callback;
        onSuccess(callback::onSuccess);
        onError(callback::onAborted);
        onCancel(ignored -> callback.onCancelled());
    }

    @Override
    protected Result doInBackground(PromiseArgs args) throws Exception {
        mainHandler.post(callback::onStarted);
        List<QPackage> items = DataManager.getInstance().getLegacyItems();
        mainHandler.post(() -> callback.onItemCount(items.size()));
        Result result = new Result();
        destination.mkdirs();
        for (int i = 0; i < items.size() && waitWhilePaused(); i++) {
            QPackage item = items.get(i);
            QPackage migrated = null;
            try {
                File target = new File(destination, new File(java.net.URI.create(item.getUriString()).getPath()).getName());
                if (target.exists())
                    throw new IOException(target.getName() + " exists already in the workspace");
                migrated = ((QcmFile) item).saveAs(target.toURI().toString());
            } catch (Exception e) {
                result.failures.add(item);
                result.details.append(item.getUriString()).append(": ").append(e.getMessage()).append('\n');
                mainHandler.post(() -> callback.onError(e));
            }
            final QPackage processed = migrated;
            final int index = i;
            mainHandler.post(() -> callback.onItemProcessed(items, processed, index, items.size()));
        }
        return result;
    }

    // Waits while paused; false once the task no longer runs (cancelled).
    synchronized boolean waitWhilePaused() throws InterruptedException {
        while (paused && isRunning())
            wait();
        return isRunning();
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    @Override
    protected void onCancel() {
        resume();
    }

    /**
     * Heard on the main thread: the start, the number of quizzes, each quiz processed (migrated is
     * its copy in the workspace, or null when it failed), the error of a quiz, then the result, the
     * error that aborted the migration or its cancel.
     */
    public interface Callback {
        void onItemCount(int count);

        void onItemProcessed(List<QPackage> list, QPackage migrated, int processed, int capacity);

        void onError(Throwable e);

        void onSuccess(Object result);

        void onStarted();

        void onAborted(Throwable exception);

        void onCancelled();
    }

    /**
     * The quizzes that could not be migrated, and for each a line saying why.
     */
    public static class Result {
        final List<QPackage> failures = new ArrayList<>();
        final StringBuilder details = new StringBuilder();

        public boolean hasFailures() {
            return !failures.isEmpty();
        }

        public List<QPackage> getError() {
            return failures;
        }

        public String getDetails() {
            return details.toString();
        }
    }
}
