/*
 * Adapts a processing.Promise to the Promise interface, and provides static helpers that start a
 * process on an executor and wrap it. An executor left null becomes MemoryStore.getDefault().
 * executeWithFallback tries named stores along a chain given by a provider and ends with an
 * unnamed execute. whenComplete listeners get a PromiseResult built from the process's result, its
 * error or failure, and its state; onError listeners get the Throwable from onFailure.
 */
package app.io2;

import com.quasatro.core.interfaces.Provider;

import java.util.concurrent.Callable;

import promise.Promise;
import processing.MemoryStore;
import processing.ProcessExecutor;
import tasks.BackgroundTask;

public class ProcessPromise implements Promise {

    final processing.Promise process;

    public ProcessPromise(processing.Promise process) {
        if (process == null)
            throw new IllegalArgumentException("Given Process can't not be NULL");
        this.process = process;
    }

    /**
     * Also starts the process on the default executor, just like executeDefault.
     */
    public static ProcessPromise wrap(processing.Promise process, Object... args) {
        return execute(process, null, args);
    }

    public static ProcessPromise fromCallable(Callable callable) {
        return ProcessPromise.fromCallableOn(callable, null);
    }

    /**
     * The callable runs inside a BackgroundTask, and that task is itself the processing.Promise
     * being wrapped.
     */
    public static ProcessPromise fromCallableOn(Callable callable, ProcessExecutor executor) {
        if (executor == null)
            executor = MemoryStore.getDefault();
        BackgroundTask backgroundTask = BackgroundTask.create(callable);
        executor.execute(backgroundTask);
        return new ProcessPromise(backgroundTask);
    }


    public static ProcessPromise execute(processing.Promise process, ProcessExecutor executor, Object... args) {
        if (executor == null)
            executor = MemoryStore.getDefault();
        executor.execute(process, args);
        return new ProcessPromise(process);
    }

    public static ProcessPromise executeNamed(processing.Promise process, ProcessExecutor executor, Object[] args, String storeName) throws ProcessExecutor.ExecutorException {
        if (executor == null)
            executor = MemoryStore.getDefault();
        // Throws ExecutorException when the named store cannot run the process;
        // executeWithFallback catches it.
        executor.executeNamed(storeName, process, args);
        return new ProcessPromise(process);
    }

    /**
     * Example: store "a" fails and the provider maps "a" to "b"; then "b" fails and the provider
     * maps "b" to null, so the process is run with a plain execute on the same executor.
     */
    public static ProcessPromise executeWithFallback(processing.Promise process, ProcessExecutor executor, Object[] args, String storeName, Provider<String, String> fallbackStores) {
        try {
            return executeNamed(process, executor, args, storeName);
        } catch (ProcessExecutor.ExecutorException e) {
            String fallbackName = fallbackStores == null ? null : fallbackStores.get(storeName);
            if (fallbackName == null)
                return execute(process, executor, args);
            else
                return executeWithFallback(process, executor, args, fallbackName, fallbackStores);
        }
    }

    public static ProcessPromise executeDefault(processing.Promise process, Object... args) {
        return execute(process, null, args);
    }

    /**
     * The error slot takes getError when it is set, otherwise getFailure.
     */
    private static void notifyListener(PromiseListener listener, processing.Promise promise) {
        if (listener != null) {
            listener.onPromise(new PromiseResult(promise.getResult(), promise.getError() != null ? promise.getError() : promise.getFailure(), promise.getState()));
        }
    }

    @Override
    public boolean cancel() {
        return process != null && process.cancel();
    }

    @Override
    public boolean isDone() {
        return process != null && process.isDone();
    }

    @Override
    public boolean isFailed() {
        return process != null && process.isFailed();
    }

    @Override
    public Promise whenDone(PromiseListener listener) {
        process.whenDone(listener);
        return this;
    }

    @Override
    public Promise whenComplete(final PromiseListener listener) {
        // Completion is observed through whenDone, and the finished process is converted into a
        // PromiseResult for the listener.
        process.whenDone(promise -> notifyListener(listener, (processing.Promise) promise));
        return this;
    }

    @Override
    public <V> Promise thenOn(PromiseListener<V> listener) {
        // The listener goes straight to the process and receives the value in whatever form the
        // process delivers it.
        process.thenOn(listener);
        return this;
    }

    @Override
    public boolean removeListener(PromiseListener listener) {
        return process != null && process.removeListener(listener);

    }

    @Override
    public Promise onError(final PromiseListener listener) {
        process.onFailure(new processing.Promise.PromiseCallback() {


            // A null listener is ignored.
            public void handle(Throwable err) {
                if (listener != null)
                    listener.onPromise(err);
            }

            @Override
            public void onPromise(Object result) {
                // Precondition: onFailure delivers a Throwable; anything else throws
                // ClassCastException.
                handle((Throwable) result);
            }
        });
        return this;
    }
}
