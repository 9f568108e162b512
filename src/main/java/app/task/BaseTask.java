package app.task;

import tasks.Task;

/**
 * Base of the file manager's scans: tasks, so pages keep them as their load task.
 */
public abstract class BaseTask<T> extends Task<T> {
}
