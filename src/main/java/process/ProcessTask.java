package process;

import processing.Promise;

/**
 * A process run as a task: the base of the tasks that listeners and queues hand around.
 */
public abstract class ProcessTask<T> extends Promise<T> {
}
