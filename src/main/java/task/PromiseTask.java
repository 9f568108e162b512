package task;

import processing.Promise;

/**
 * A process that ends as the given promise ends. Subclasses made without a promise end
 * themselves from onExecute.
 */
public class PromiseTask<T> extends Promise<T> {

    public PromiseTask() {
    }

    public PromiseTask(promise.Promise source) {
        source.onSuccess(value -> notifySucceed((T) value))
                .onError(this::notifyError)
                .onCancel(ignored -> cancel());
    }

    /**
     * Nothing to run: the source promise ends this task.
     */
    @Override
    protected void onExecute(PromiseArgs args) throws Exception {
    }
}
