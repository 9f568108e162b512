package processing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import store.FlagStore;

/**
 * Named stores of processes, each with its own ProcessExecutor. A process put under a key runs at
 * once and stays readable under that key for as long as the application lives. As a FlagStore it
 * also keeps plain values in memory, apart from the processes.
 */
public class MemoryStore implements FlagStore<Object> {
    static final Map<String, MemoryStore> stores = new HashMap<>();
    static final String DEFAULT_NAME = "default";

    ProcessExecutor executor;
    final Map<String, Object> values = new HashMap<>();

    public static MemoryStore getInstance() {
        return getInstance(DEFAULT_NAME);
    }

    public static MemoryStore getInstance(String name) {
        synchronized (stores) {
            MemoryStore store = stores.get(name);
            if (store == null) {
                store = new MemoryStore();
                stores.put(name, store);
            }
            return store;
        }
    }

    public static ProcessExecutor getDefault() {
        return getInstance().getExecutor();
    }

    public synchronized ProcessExecutor getExecutor() {
        if (executor == null)
            executor = new ProcessExecutor();
        return executor;
    }

    public <P extends Promise> P execute(P process, Object... args) {
        return getExecutor().execute(process, args);
    }

    /**
     * Runs the process under the key. Throws ExecutorException while another process under that
     * key is still running.
     */
    public <P extends Promise> P put(String key, P process) throws ProcessExecutor.ExecutorException {
        return getExecutor().executeNamed(key, process);
    }

    public <P> P get(String key, Class<P> type) {
        return getExecutor().getProcessAs(key, type);
    }

    public boolean contains(String key) {
        return getExecutor().hasProcess(key);
    }

    @Override
    public synchronized Object get(String key) {
        return values.get(key);
    }

    // Returns the previous value.
    @Override
    public synchronized Object put(String key, Object value) {
        return values.put(key, value);
    }

    @Override
    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    @Override
    public synchronized Object remove(String key) {
        return values.remove(key);
    }

    @Override
    public synchronized int size() {
        return values.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public synchronized int clear() {
        int count = values.size();
        values.clear();
        return count;
    }

    @Override
    public synchronized Collection<Object> values() {
        return new ArrayList<>(values.values());
    }
}
