package processing;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs processes on its own threads. A process started under an id is kept under that id, and no
 * second process can start under the same id while the first one runs.
 */
public class ProcessExecutor {
    final ExecutorService service;
    final Map<String, Promise> processes = new HashMap<>();

    public ProcessExecutor() {
        this(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "process-executor");
            thread.setDaemon(true);
            return thread;
        }));
    }

    ProcessExecutor(ExecutorService service) {
        this.service = service;
    }

    /**
     * Runs the process untracked and returns it.
     */
    public <P extends Promise> P execute(P process, Object... args) {
        if (process.start())
            service.execute(() -> process.run(args));
        return process;
    }

    /**
     * Throws ExecutorException when a process runs under this id already.
     */
    public <P extends Promise> P executeNamed(String id, P process, Object... args) throws ExecutorException {
        synchronized (processes) {
            Promise running = processes.get(id);
            if (running != null && !running.isDone())
                throw new ExecutorException("A process is already running with id: " + id);
            processes.put(id, process);
        }
        return execute(process, args);
    }

    public Promise getProcess(String id) {
        synchronized (processes) {
            return processes.get(id);
        }
    }

    public <P> P getProcessAs(String id, Class<P> type) {
        Promise process = getProcess(id);
        return type.isInstance(process) ? type.cast(process) : null;
    }

    public boolean isRunning(String id) {
        Promise process = getProcess(id);
        return process != null && !process.isDone();
    }

    public boolean hasProcess(String id) {
        return getProcess(id) != null;
    }

    public static class ExecutorException extends Exception {
        public ExecutorException(String message) {
            super(message);
        }
    }
}
