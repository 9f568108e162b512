/*
 * Callback contract told when a task starts, yields a result, has a TaskKey ready, or fails.
 */
package callbacks2;

public interface TaskCallback{

    void onStart();

    void onResult(Object object);

    void onKeyReady(TaskKey key);

    void onError(Throwable e);

}
