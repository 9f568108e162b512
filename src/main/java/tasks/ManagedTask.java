package tasks;

import java.util.ArrayList;
import java.util.List;

import processing.Promise;

/**
 * A process whose running instances its manager lists, so that a new one can follow one already
 * running instead of doing the same work twice. onFinished is called when it ends.
 */
public abstract class ManagedTask extends Promise<Object> {
    static final List<Manager> managers = new ArrayList<>();

    final Manager manager;

    public ManagedTask() {
        manager = Manager.of(getClass());
        manager.add(this);
    }

    public Manager getManager() {
        return manager;
    }

    public boolean isFinished() {
        return isDone();
    }

    public boolean isCompleted() {
        return isFinished();
    }

    /**
     * Called on the main thread once the task has ended, with its state, result and error.
     */
    protected void onFinished(int code, Object value, Throwable exception) {
    }

    @Override
    protected void dispatchState(int state, Object result, Throwable error) {
        if (isDone()) {
            manager.remove(this);
            onFinished(state, result, error);
        }
        super.dispatchState(state, result, error);
    }

    /**
     * The tasks of one class that are not done.
     */
    public static class Manager {
        final Class type;
        final List<ManagedTask> tasks = new ArrayList<>();

        Manager(Class type) {
            this.type = type;
        }

        static Manager of(Class type) {
            synchronized (managers) {
                for (Manager manager : managers)
                    if (manager.type == type)
                        return manager;
                Manager manager = new Manager(type);
                managers.add(manager);
                return manager;
            }
        }

        synchronized void add(ManagedTask task) {
            tasks.add(task);
        }

        synchronized void remove(ManagedTask task) {
            tasks.remove(task);
        }

        public synchronized List<ManagedTask> getRunningTasks() {
            List<ManagedTask> running = new ArrayList<>();
            for (ManagedTask task : tasks)
                if (task.isRunning())
                    running.add(task);
            return running;
        }
    }
}
