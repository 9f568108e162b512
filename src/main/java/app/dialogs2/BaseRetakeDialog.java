/*
 * Holds the test manager, the copy sheet and an ordered queue of retake handlers that the retake
 * dialogs share. The constructor points retakeListener at a dispatcher. The dispatcher offers the
 * chosen retake mode and its go-ahead promise factory to each queued handler in turn and stops at
 * the first that returns true. The copy sheet is filled from the test manager whenever
 * getCopySheet or either setter finds it null. A dialog shown without a test manager is cancelled
 * as soon as it is ready.
 */
package app.dialogs2;

import app.io2.AppUtils;
import app.io2.PromiseFactory;

import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BaseRetakeDialog extends MenuDialog {

    public BaseRetakeDialog() {
        retakeListener = (m, r) -> dispatchRetake(m, r);
    }

    /**
     * Returns false when the queue is empty or no handler claims the mode, so resetAndRetake or
     * startRetake go on to create the go-ahead promise themselves.
     */
    private boolean dispatchRetake(RetakeMode arg, PromiseFactory promiseFactory) {
        for (RetakeHandler handler : retakeHandlers) {
            if (handler.handle(arg, promiseFactory))
                return true;
        }
        return false;
    }

    public interface RetakeHandler {
        boolean handle(RetakeMode mode, PromiseFactory goAheadPromise);
    }

    public enum PlayMode {
        SIMPLE, ADVANCED, ADAPTIVELY, NONE;
    }

    public enum RetakeMode {ALL, FAILURE_ONLY, MISTAKE_ONLY, UNKNOWN}

    ConcurrentLinkedQueue<RetakeHandler> retakeHandlers = new ConcurrentLinkedQueue<>();
    protected RetakeHandler retakeListener;
    protected CopySheet copySheet;
    protected TestManager testManager;

    @Override
    protected void onDialogReady(FragmentActivity activity, Dialog dialog) {
        if (testManager == null)
            dialog.cancel();
    }

    public boolean addRetakeHandler(RetakeHandler retakeListener) {
        return insertRetakeHandler(retakeListener, -1);
    }

    public boolean insertRetakeHandler(RetakeHandler retakeListener, int pos) {
        return AppUtils.addToQueue(retakeHandlers, retakeListener, true, pos);
    }

    protected CopySheet getCopySheet() {
        if (copySheet == null && testManager != null)
            copySheet = testManager.getTestCopySheet();
        return copySheet;
    }

    protected TestManager getTestManager() {
        return testManager;
    }

    public BaseRetakeDialog setCopySheet(CopySheet copySheet) {
        if (copySheet == null && testManager != null) {
            copySheet = testManager.getTestCopySheet();
        }
        this.copySheet = copySheet;
        return this;
    }

    public BaseRetakeDialog setTestManager(TestManager testManager) {
        this.testManager = testManager;
        if (this.copySheet == null)
            this.copySheet = testManager.getTestCopySheet();
        return this;
    }
}
