package async;

import processing.Promise;

/**
 * A task handled as a promise.
 */
public abstract class TaskPromise<T> extends Promise<T> {
}
