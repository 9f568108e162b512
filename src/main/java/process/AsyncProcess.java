package process;

import processing.Promise;

/**
 * A process whose work, onExecute, ends it later, from a callback.
 */
public abstract class AsyncProcess<T> extends Promise<T> {
}
