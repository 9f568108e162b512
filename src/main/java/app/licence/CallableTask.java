package app.licence;

import java.util.concurrent.Callable;

import tasks.BackgroundTask;

/**
 * Runs a callable (args: the callable) in the background; its value succeeds the task and is
 * handed to the result listener, if one is set.
 */
public class CallableTask extends BackgroundTask<Object> {

    /** Receives the callable's value. */
    public interface ResultListener {
        void onResult(Object result);
    }

    private ResultListener resultListener;

    public CallableTask setResultListener(ResultListener listener) {
        this.resultListener = listener;
        return this;
    }

    @Override
    protected Object doInBackground(PromiseArgs args) throws Exception {
        Object result = ((Callable) args.get(0)).call();
        if (resultListener != null) {
            resultListener.onResult(result);
        }
        return result;
    }
}
