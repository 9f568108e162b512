package app.task;

import processing.Promise;

/**
 * Base of the file manager's scans.
 */
public abstract class BaseTask<T> extends Promise<T> {
}
