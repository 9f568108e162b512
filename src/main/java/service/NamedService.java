package service;

import java.util.ArrayList;
import java.util.List;

import listeners.ProcessListener;
import processing.MemoryStore;
import processing.ProcessExecutor;
import processing.Promise;

/**
 * Runs processes on the executor of the memory store named after the service, and tells its
 * listeners when each one is enqueued, started and finished.
 */
public class NamedService {
    final String name;
    final List<ProcessListener> listeners = new ArrayList<>();
    final List<Promise> running = new java.util.concurrent.CopyOnWriteArrayList<>();

    public NamedService() {
        this(null);
    }

    public NamedService(String name) {
        this.name = name != null ? name : getClass().getName();
    }

    public ProcessExecutor getExecutor() {
        return MemoryStore.getInstance(name).getExecutor();
    }

    // The memory store the service runs its processes on.
    public MemoryStore getStore() {
        return MemoryStore.getInstance(name);
    }

    public <P extends Promise> P execute(P process, Object... args) {
        getExecutor().execute(process, args);
        announce(process, null);
        return process;
    }

    /**
     * Throws ExecutorException when a process runs under this id already.
     */
    public <P extends Promise> P executeNamed(String id, P process, Object... args) throws ProcessExecutor.ExecutorException {
        getExecutor().executeNamed(id, process, args);
        announce(process, id);
        return process;
    }

    private void announce(Promise process, String id) {
        running.add(process);
        for (ProcessListener listener : listeners()) {
            listener.onProcessEnqueued(process, id);
            listener.onProcessStarted(process, id);
        }
        process.whenDone(done -> {
            running.remove(process);
            for (ProcessListener listener : listeners()) {
                listener.onProcessStateChanged(process, id, process.getState());
                listener.onProcessFinished(process, id);
            }
        });
    }

    /**
     * The processes it runs that have not ended.
     */
    public Tasks getTasks() {
        return new Tasks(running);
    }

    public static class Tasks extends ArrayList<Promise> {
        Tasks(List<Promise> processes) {
            super(processes);
        }

        /**
         * Those of that type.
         */
        public <T> List<T> filter(Class<T> type) {
            List<T> list = new ArrayList<>();
            for (Promise process : this)
                if (type.isInstance(process))
                    list.add(type.cast(process));
            return list;
        }
    }

    private synchronized List<ProcessListener> listeners() {
        return new ArrayList<>(listeners);
    }

    public synchronized void register(ProcessListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public synchronized void unregister(ProcessListener listener) {
        listeners.remove(listener);
    }
}
