/*
 * Runs asynchronous work in per-key sequential queues, builds request processes that can be reused
 * through a named cache, shows a delayed snackbar or waiting dialog around a pending promise, and
 * keeps a registry of file savers. Each queue holds suppliers. The head supplier stays in the
 * queue while its promise runs, and when that promise settles, onTaskDone removes it and
 * drainQueue starts the next. As a result, work sharing a key runs one at a time in submission
 * order. enqueueOn, the runAsync variants, loadQuestionnaire and enqueueSequential all use the
 * same queues map, so equal keys are serialized across all of these entry points.
 */
package app.editor.rating;

import async.WaitingDialog;
import promise.Promise;

import app.io2.DecodingPromise;
import app.io2.DeferredPromise;
import app.io2.ParcelableValueHolder;
import app.io2.PromiseFactory2;
import app.io2.ProcessPromise;

import data.DataManager;
import toolkit.ProgressHelper;
import tasks.BackgroundTask;
import suppliers.PromiseSupplier;
import requests.PackageRequest;
import requests.QuestionnaireRequest;
import processing.MemoryStore;
import processing.ProcessExecutor;
import process.ProcessTask;
import com.android.qmaker.core.app.editor.EditorContext;
import com.solrozo.qcm.engines.QcmMaker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Pair;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class TaskRunner {
    /**
     * Delegates to saveFile and is registered under "default" in the saver registry.
     */
    public static final FileSaver defaultSaver = (Context context, QcmFile file, String saveAs, boolean overwriteIfExists) -> saveFile(context, file, saveAs, overwriteIfExists);
    /**
     * Seeded through an instance initializer, so "default" resolves from the first lookup.
     */
    final static ConcurrentHashMap saverRegistry = new ConcurrentHashMap<String, FileSaver>() {
        {
            put("default", TaskRunner.defaultSaver);
        }
    };
    /**
     * Maps a key to its ConcurrentLinkedQueue. Entries are created on demand by computeIfAbsent
     * and stay in the map after their queue empties.
     */
    static ConcurrentHashMap queues = new ConcurrentHashMap();
    public static FileSaver findSaver(String key) {
        // The emptiness check also keeps null away from ConcurrentHashMap.get, which throws
        // NullPointerException on a null key. Unknown keys return null.
        return TextUtils.isEmpty(key) ? null : (FileSaver) saverRegistry.get(key);
    }

    public static FileSaver findSaverOrDefault(String key, FileSaver saver) {
        FileSaver found = findSaver(key);
        return found != null ? found : saver;
    }

    private static Promise enqueueTask(ProcessTask task, Object[] inputs, ConcurrentLinkedQueue queue, String cacheStoreId, Provider targetProvider) {
        // The add and the size check both happen under the queue's lock, so only the caller that
        // finds the queue empty starts the drain. If a task is already running, the new supplier
        // waits until onTaskDone reaches it.
        synchronized (queue) {
            queue.add((PromiseSupplier) (()-> runQueued(task, inputs, cacheStoreId, targetProvider)));
            if (queue.size() == 1) drainQueue(queue);
        }
        // The returned promise tracks the task object rather than the supplier, so the caller gets
        // it before the task actually starts.
        return new ProcessPromise(task);
    }

    private static Promise enqueuePromise(PromiseSupplier promiseSupplier, ConcurrentLinkedQueue q) {
        // Returned to the caller at once. It is forwarded to the supplier's promise only when the
        // queue reaches this entry.
        DeferredPromise outerPromise = new DeferredPromise();
        synchronized (q) {
            q.add((PromiseSupplier) () -> resolveInto(promiseSupplier, outerPromise));
            if (q.size() == 1) drainQueue(q);
        }
        return outerPromise;
    }

    public static PackageRequest buildRequest(QPackage pkg, String key, String password,
                                              long encOut, String cfKey, boolean useCache,
                                              PromiseSupplier promiseSupplier,
                                              List listeners)
            throws ProcessExecutor.ExecutorException {
        return buildRequestCached(pkg, key, password, encOut, cfKey, useCache, promiseSupplier, listeners, null);
    }

    public static PackageRequest buildRequestCached(QPackage pkg, String key, String password,
                                                long encOut, String cfKey, boolean useCache,
                                                PromiseSupplier promiseSupplier, List listeners,
                                                PromiseSupplier promiseSupplier2)
            throws ProcessExecutor.ExecutorException {
        ProcessExecutor executor = MemoryStore.getDefault();

        // A process already registered under cfKey is reused only when useCache is set. Otherwise
        // a new request is always started.
        if (useCache && cfKey != null) {
            PackageRequest cached = executor.getProcessAs(cfKey, PackageRequest.class);
            if (cached != null) return cached;
        }

        PackageRequest request = new PackageRequest();
        if (cfKey != null) {
            // Named execution registers the request under cfKey, so later cached calls can find
            // it.
            executor.executeNamed(cfKey, request, pkg, key, password, encOut, promiseSupplier, listeners, promiseSupplier2);
        } else {
            executor.execute(request, pkg, key, password, encOut, promiseSupplier, listeners, promiseSupplier2);
        }
        return request;
    }

    public static PackageRequest buildRequestWithFlag(QPackage pkg, String key, String password,
                                              long encOut, String cfKey, boolean useCache, boolean extra)
            throws ProcessExecutor.ExecutorException {
        // The supplier yields the boxed flag, and no listeners are passed.
        return buildRequest(pkg, key, password, encOut, cfKey, useCache,
                () -> boxBoolean(extra), null);
    }


    public static Promise runWithSnackbar(final FragmentActivity activity,
                               final WaitingDialog dialog,
                               View view,
                               long displayDelay ,
                               int duration,
                               Callable callable,
                               String message,
                               String actionObj,
                               final Runnable dismissedAction) {

        // A null callable is rejected before any progress UI is started.
        if (callable == null)
            return PromiseFactory2.reject(
                    new IllegalArgumentException("Unable to retrieve the task promised task. The submitted callable can't be Null!"));

        Promise promiseTask;

        try {
            // Exceptions thrown by call become a rejected promise, so the snackbar, dialog and
            // finally handling below still run.
            promiseTask = (Promise) callable.call();
        } catch (Exception e) {
            e.printStackTrace();
            promiseTask = PromiseFactory2.reject(e);
        }

        final Promise promise = promiseTask;

        ProgressHelper.begin(activity);
        // Set to true only when the waiting dialog is shown after a timeout. Its value is returned
        // alongside the result.
        final ParcelableValueHolder cancelled = new ParcelableValueHolder(Boolean.FALSE);

        Handler handler;
        final Snackbar snackbar;
        final BaseTransientBottomBar.BaseCallback<Snackbar> callback = new BaseTransientBottomBar.BaseCallback<Snackbar>() {

            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // Only a natural timeout dismissal escalates to the dialog; swipe or action
                // dismissals do not. Nothing happens once the promise is done or the activity is
                // finishing.
                if (event == DISMISS_EVENT_TIMEOUT && dialog != null && !promise.isDone() && !activity.isFinishing()) {
                    cancelled.setValue(Boolean.TRUE);
                    dialog.show(activity, actionObj, promise);
                }
            }
        };

        if (view == null) {
            handler = new Handler(Looper.getMainLooper());
            snackbar = null;
        }
        else {
            // Falls back to the main looper when the view has no handler, for example when it is
            // not attached.
            handler = view.getHandler() != null ? view.getHandler() : new Handler(Looper.getMainLooper());
            snackbar = Snackbar.make(view, message, duration);
        }

        final Runnable newRunnable = new Runnable() {
            @Override
            public void run() {
                if (snackbar != null) {
                    snackbar.addCallback(callback);
                    snackbar.show();
                } else {
                    // Without a view there is no snackbar, so the dialog check runs as soon as the
                    // runnable fires.
                    callback.onDismissed(null, BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT);
                }
            }
        };

        // With a positive delay, a task that finishes first removes the runnable, so neither the
        // snackbar nor the dialog appears. A zero or negative delay runs the runnable immediately
        // on the calling thread.
        if (displayDelay > 0)
            handler.postDelayed(newRunnable, displayDelay);
        else {
            newRunnable.run();
        }

        promiseTask.onFinally(new Promise.PromiseListener<Promise.PromiseResult>() {
            @Override
            public void onPromise(Promise.PromiseResult result) {
                if (snackbar != null) {
                    // Removing the callback stops a later snackbar timeout from opening the dialog
                    // after the work has finished.
                    snackbar.removeCallback(callback);
                }
                handler.removeCallbacks(newRunnable);
                // All UI cleanup, including ProgressHelper.end, is skipped when the activity is
                // finishing.
                if (!activity.isFinishing()) {

                    if (dismissedAction != null) {
                        dismissedAction.run();
                    }

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ProgressHelper.end(activity);

                }
            }
        });

        // Wraps the result as a Pair of the value and the dialog-shown flag. For example, a task
        // that finishes within displayDelay yields Pair(value, false).
        return new DecodingPromise(promise, new Decoder() {
            @Override
            public Pair decode(Object input) {
                return new Pair<>(input, (Boolean) cancelled.getValue());
            }
        });
    }

    public static Promise loadQuestionnaire(Context context,
                                            EditorContext editor,
                                            Questionnaire mf,
                                            String password,
                                            String cfKey,
                                            boolean useCache,
                                            String cname,
                                            String documentId,
                                            boolean bindSrc,
                                            List promiseCompletionListeners) {

        // Short-circuit if cached
        ProcessExecutor executor = TaskRunner.getFileManager().getExecutor();
        // The cache lookup uses the executor of the shared store returned by getFileManager.
        if (useCache && cfKey != null) {
            QuestionnaireRequest cached = executor.getProcessAs(cfKey, QuestionnaireRequest.class);
            if (cached != null) {
                return new ProcessPromise(cached);
            }
        }

        // Not cached — proceed normally
        String editorUriString = editor.getQPackage().getUriString();
        QuestionnaireRequest task = new QuestionnaireRequest();
        // These inputs are passed positionally to the queued execution, so their order must stay
        // as it is.
        Object[] inputs = {context, editor, mf, password, cname, documentId, bindSrc, promiseCompletionListeners};
        return enqueueOn(editorUriString, task, inputs, cfKey, null);
    }

    public static Promise enqueueOn(final String key, final ProcessTask task, Object[] inputs, String cacheStoreId, Provider targetProvider) {
        // computeIfAbsent creates the queue atomically, so concurrent first callers for a key
        // share a single queue.
        ConcurrentLinkedQueue q = (ConcurrentLinkedQueue) queues.computeIfAbsent(key, k -> new ConcurrentLinkedQueue());
        return enqueueTask(task, inputs, q, cacheStoreId, targetProvider);
    }

    public static Promise runAsync(String namespace, Callable promiseSupplier, Object... inputs) {
        return runAsyncWithProvider(namespace, promiseSupplier, inputs, null, null);
    }

    public static Promise runAsyncWithTag(String namespace, Callable promiseSupplier, Object[] inputs, String cacheStoreId) {
        return runAsyncWithProvider(namespace, promiseSupplier, inputs, cacheStoreId, null);
    }

    public static Promise runAsyncWithProvider(String namespace, Callable promiseSupplier, Object[] inputs, String cacheStoreId, Provider targetProvider) {
        // The Callable is wrapped as a BackgroundTask and queued like any other process task.
        return enqueueOn(namespace, BackgroundTask.create(promiseSupplier), inputs, cacheStoreId, targetProvider);
    }

    public static Promise enqueueSequential(String namespace, PromiseSupplier promiseSupplier) {
        // Uses the same map as enqueueOn, so a namespace equal to a package URI also waits behind
        // questionnaire loads for that package.
        ConcurrentLinkedQueue q = (ConcurrentLinkedQueue) queues.computeIfAbsent(namespace, k -> new ConcurrentLinkedQueue());
        return enqueuePromise(promiseSupplier, q);
    }

    public static Locale currentLocale() {
        return QcmMaker.getLocale();
    }

    public static MemoryStore getFileManager() {
        // Looked up by this class's canonical name, so every caller in this class uses the same
        // named store.
        return MemoryStore.getInstance(TaskRunner.class.getCanonicalName());
    }

    public static List getLanguages() {
        return DataManager.getLanguages();
    }

    private static Promise runQueued(ProcessTask task, Object[] inputs, String cacheStoreId, Provider targetProvider) {
        // Runs on the shared store's executor; cacheStoreId and targetProvider are passed through
        // unchanged.
        return ProcessPromise.executeWithFallback(task, getFileManager().getExecutor(), inputs, cacheStoreId, targetProvider);
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static Promise resolveInto(PromiseSupplier promiseSupplier, DeferredPromise outerPromise) {
        Promise inner = (Promise) promiseSupplier.get();
        // Returns the inner promise so the queue waits on it, while outerPromise mirrors it for
        // the original caller.
        outerPromise.forwardTo(inner);
        return inner;
    }

    private static Boolean boxBoolean(boolean value) { return value; }

    private static void onTaskDone(ConcurrentLinkedQueue q, PromiseSupplier task, Promise.PromiseResult result) {
        synchronized (q) {
            // Removes the finished head supplier before starting the next one. The result is not
            // inspected, so a failed task does not stop the queue.
            q.remove(task);
            drainQueue(q);
        }
    }

    private static void saveFile(Context context, QcmFile mf, String saveAs, boolean overwriteIfExists) throws IOException {
        if (TextUtils.isEmpty(saveAs)) {
            // An empty target saves in place and honors overwriteIfExists. A non-empty target
            // saves to that location, and the flag is not used.
            mf.save(overwriteIfExists);
        } else {
            mf.saveAs(saveAs);
        }
    }

    private static void drainQueue(ConcurrentLinkedQueue q) {
        if (q.isEmpty()) return;
        // Peeks without removing, so the entry stays at the head and the size checks in the
        // enqueue methods see the queue as busy.
        PromiseSupplier nextTask = (PromiseSupplier) q.iterator().next();
        Promise started;
        try {
            started = (Promise) nextTask.get();
        } catch (Exception e) {
            started = PromiseFactory2.reject(e);
        }
        // Exceptions and null results both become rejected promises, so onFinally always fires and
        // the queue keeps moving.
        if (started == null) started = PromiseFactory2.reject(new NullPointerException("Queued supplier returned no promise"));
        // When the promise settles, onTaskDone removes this supplier and starts the next one.
        started.onFinally(r -> onTaskDone(q, nextTask, r));
    }

    /**
     * Contract for entries in the saver registry; I/O failures propagate to the caller.
     */
    public interface FileSaver {
        void save(Context ac, QcmFile mf, String uri, boolean overwrite) throws IOException;
    }
}
