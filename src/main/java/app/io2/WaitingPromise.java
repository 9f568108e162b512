package app.io2;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.utils.Pair;

import java.util.concurrent.Callable;

import promise.Promise;
import async.WaitingDialog;
import utils.DialogHelper;
import toolkit.ProgressHelper;

/**
 * Static helpers that tie WaitingDialog display to a Promise's lifetime; an instance only carries
 * the fields that applyFields passes on.
 */
public class WaitingPromise {

    Runnable onFinished;
    Triplet<WaitingDialog, String, Long> shortWaitingDelayTriplet;
    Triplet<WaitingDialog, String, Long> longWaitingDelayTriplet;

    private static Promise wrapPromise(Promise promise) {
        return promise;
    }

    private static Promise wrapCallablePromise(Promise promise) {
        return promise;
    }

    /**
     * Same as createPromiseWithDialog with stopPromiseOnExit set, so the DialogHelper progress is
     * always shown here.
     */
    public static Promise createPromise(FragmentActivity activity,
                                        Callable<Promise> taskMaker,
                                        @Nullable Triplet<WaitingDialog, String, Long> shortWaitingUIMessageDelayTriplet,
                                        @Nullable Triplet<WaitingDialog, String, Long> longWaitingUIMessageDelayTriplet,
                                        @Nullable Runnable callback) {
        return createPromiseWithDialog(activity, taskMaker, shortWaitingUIMessageDelayTriplet, longWaitingUIMessageDelayTriplet, callback, true);
    }

    /**
     * Creates a decoratedPromise. this method should be called on the main thread
     * <br>
     * 1. Check if the promise is failed, if so return a DecodingPromise with the failed promise<br>
     * 2. Wait shortWaitingUIMessageDelay in millis then show shortWaitingProgressDialog with shortWaitingUIMessageDelayMsg if not null<br>
     * &nbsp;&nbsp;&nbsp; Hide shortWaitingProgressDialog once promise is done<br>
     * 3. Wait longWaitingUIMessageDelay (millis) then hide shortWaitingProgressDialog and show longWaitingProgressDialog with longWaitingUIMessageDelayMsg if not null<br>
     * 4. Call callback::run when promise is done<br>
     *
     * @param activity Activity context
     * @param taskMaker    The not null promise to associate this assistant to
     * @param shortWaitingUIMessageDelayTriplet A Triplet containing the following information<br>
     *                                          A shortWaitingProgressDialog which hide the UI during starting task  maybe null. <br>
     *                                          NB: a message cannot be given without a dialog.
     *                                          A message displayed on shortWaitingProgressDialog during all starting task maybe null<br>
     *                                          A delay after which the shortWaitingProgressDialog will be shown if promise is not done
     * @param longWaitingUIMessageDelayTriplet  A Triplet containing the following information<br>
     *                                          A longWaitingProgressDialog that allow user dismiss the dialog when it take too time to finish  maybe null. <br>
     *                                          NB: a message cannot be given without a dialog.
     *                                          A message displayed on longWaitingProgressDialog during the lest of all task maybe null<br>
     *                                          A delay after which the longWaitingProgressDialog will be shown if promise is not done
     * @param callback      An optional callback to be called when Promise is done
     * @param stopPromiseOnExit whether a progress is shown through DialogHelper while the promise runs, hidden one second after it is done
     * @return a DecodingPromise pairing the payload with whether the long waiting step was reached
     */
    public static Promise createPromiseWithDialog(FragmentActivity activity,
                                                  Callable<Promise> taskMaker,
                                                  @Nullable Triplet<WaitingDialog, String, Long> shortWaitingUIMessageDelayTriplet,
                                                  @Nullable Triplet<WaitingDialog, String, Long> longWaitingUIMessageDelayTriplet,
                                                  @Nullable Runnable callback,
                                                  boolean stopPromiseOnExit) {
        // Only a null taskMaker throws; a taskMaker that throws is turned into a promise further
        // down instead.
        if (taskMaker == null)
            throw new IllegalArgumentException("Unable to retrieve the task promise");

        WaitingDialog shortWaitingProgressDialog = shortWaitingUIMessageDelayTriplet != null ? shortWaitingUIMessageDelayTriplet.first : null;
        String shortWaitingUIMessageDelayMsg = shortWaitingUIMessageDelayTriplet != null ? shortWaitingUIMessageDelayTriplet.second : null;
        // A missing triplet or a null delay gives 0, which shows the short dialog at once instead
        // of posting it.
        long shortWaitingUIMessageDelay = shortWaitingUIMessageDelayTriplet != null && shortWaitingUIMessageDelayTriplet.third != null ? shortWaitingUIMessageDelayTriplet.third : 0;

        // Only a message without a dialog is rejected; a dialog with a null message is accepted.
        if (shortWaitingProgressDialog == null && shortWaitingUIMessageDelayMsg != null)
            throw new IllegalArgumentException("Both value on shortWaitingUIMessageDelayTriplet should be either not null or null");

        WaitingDialog longWaitingProgressDialog = longWaitingUIMessageDelayTriplet != null ? longWaitingUIMessageDelayTriplet.first : null;
        String longWaitingUIMessageDelayMsg = longWaitingUIMessageDelayTriplet != null ? longWaitingUIMessageDelayTriplet.second : null;
        long longWaitingUIMessageDelay = longWaitingUIMessageDelayTriplet != null && longWaitingUIMessageDelayTriplet.third != null ? longWaitingUIMessageDelayTriplet.third : 0;

        if (longWaitingProgressDialog == null && longWaitingUIMessageDelayMsg != null)
            throw new IllegalArgumentException("Both value on longWaitingUIMessageDelayTriplet should be either not null or null");

        Promise promise;

        // Exceptions from taskMaker are passed to PromiseFactory2.fromException, so the caller
        // still receives a promise to observe.
        try {
            promise = taskMaker.call();
        } catch (Exception e) {
            e.printStackTrace();
            promise = PromiseFactory2.reject(e);
        }

        // Starts false and is set true only by onPromiseDone, i.e. when the long step is reached.
        // E.g. short 500 ms and long 3000 ms: the long step runs about 3500 ms after this call,
        // unless cleanup cancelled it first.
        final ParcelableValueHolder completeIndicatorHolder = new ParcelableValueHolder(false);

        //we don't handle further if this promise has failed
        if (!promise.isFailed()) {
            /*
             * Show a progress while the promise runs when asked to.
             */
            if (stopPromiseOnExit) ProgressHelper.begin(activity);
            // A new main-looper handler per call, so removeCallbacksAndMessages(null) in
            // cleanupWaiting clears only the posts of this call.
            final Handler mHandler = new Handler(Looper.getMainLooper());

            // Effectively-final copies so the lambdas below can capture them.
            final Promise finalPromise = promise;
            final WaitingDialog finalShortWaitingProgressDialog = shortWaitingProgressDialog;
            final WaitingDialog finalLongWaitingProgressDialog = longWaitingProgressDialog;
            final String finalLongWaitingUIMessageDelayMsg = longWaitingUIMessageDelayMsg;
            final String finalShortWaitingUIMessageDelayMsg = shortWaitingUIMessageDelayMsg;
            final long finalLongWaitingUIMessageDelay = longWaitingUIMessageDelay;

            //Runs after the long waiting delay: hides the short dialog and shows the long one
            final Runnable onPromiseDoneHandler = () -> onPromiseDone(completeIndicatorHolder, finalShortWaitingProgressDialog, finalLongWaitingProgressDialog, finalPromise, activity, finalLongWaitingUIMessageDelayMsg);

            //Shows the short dialog, then schedules the long waiting step
            final Runnable longWaitingRunnable = () -> showLongWait(finalPromise, finalShortWaitingProgressDialog, activity, finalShortWaitingUIMessageDelayMsg, finalLongWaitingUIMessageDelay, mHandler, onPromiseDoneHandler);

            //Starts after the short waiting delay, or at once without it
            if (shortWaitingUIMessageDelay > 0)
                mHandler.postDelayed(longWaitingRunnable, shortWaitingUIMessageDelay);
            else longWaitingRunnable.run();

            // Cancels pending dialog steps, runs callback and dismisses dialogs; it does nothing
            // of that once the activity is finishing.
            final Runnable finalCallback = () -> cleanupWaiting(mHandler, activity, callback, finalShortWaitingProgressDialog, finalLongWaitingProgressDialog, stopPromiseOnExit);

            //Now will cleanup ui when promise is done on failure or not
            promise.whenDone(ignored -> finalCallback.run());
            promise.whenComplete(ignored -> finalCallback.run());
        }

        // A failed promise is wrapped too; its flag stays false. The flag is read when the payload
        // is decoded, and it is never null, so the unboxing cannot fail.
        return new DecodingPromise(promise, payloadOfT -> new Pair<Object, Boolean>(payloadOfT, (boolean) (Boolean) completeIndicatorHolder.getValue()));
    }

    /**
     * Short dialog only, no long step and no callback.
     */
    public static Promise promiseFromTask(FragmentActivity activity, processing.Promise promiseProvider, Triplet<WaitingDialog, String, Long> shortWaitingUIMessageDelayTriplet) {
        return promiseFromTaskWithCallback(activity, promiseProvider, shortWaitingUIMessageDelayTriplet, null, null);
    }

    public static Promise promiseFromTaskWithLongWait(FragmentActivity activity, processing.Promise promiseProvider, Triplet<WaitingDialog, String, Long> shortWaitingUIMessageDelayTriplet, Triplet<WaitingDialog, String, Long> longWaitingUIMessageDelayTriplet) {
        return promiseFromTaskWithCallback(activity, promiseProvider, shortWaitingUIMessageDelayTriplet, longWaitingUIMessageDelayTriplet, null);
    }

    /**
     * The ProcessPromise is built inside taskMaker, so an exception from its constructor becomes a
     * returned promise rather than a thrown one.
     */
    public static Promise promiseFromTaskWithCallback(FragmentActivity activity, processing.Promise promiseProvider, Triplet<WaitingDialog, String, Long> shortWaitingUIMessageDelayTriplet, Triplet<WaitingDialog, String, Long> longWaitingUIMessageDelayTriplet, Runnable callback) {
        Promise promise = createPromise(activity, new Callable<Promise>() {
            @Override
            public Promise call() throws Exception {
                return new ProcessPromise(promiseProvider);
            }
        }, shortWaitingUIMessageDelayTriplet, longWaitingUIMessageDelayTriplet, callback);
        return promise;
    }

    public static Promise attachPromise(FragmentActivity activity, Promise promise, Triplet<WaitingDialog, String, Long> shortWaitingUIMessageDelayTriplet) {
        return attachPromiseWithCallback(activity, promise, shortWaitingUIMessageDelayTriplet, null, null);
    }

    public static Promise attachPromiseWithLongWait(FragmentActivity activity, Promise promise, Triplet<WaitingDialog, String, Long> shortWaitingUIMessageDelayTriplet, Triplet<WaitingDialog, String, Long> longWaitingUIMessageDelayTriplet) {
        return attachPromiseWithCallback(activity, promise, shortWaitingUIMessageDelayTriplet, longWaitingUIMessageDelayTriplet, null);
    }

    public static Promise attachPromiseWithCallback(final FragmentActivity activity, final Promise promise, Triplet<WaitingDialog, String, Long> shortWaitingUIMessageDelayTriplet, Triplet<WaitingDialog, String, Long> longWaitingUIMessageDelayTriplet, Runnable callback) {
        // The promise already exists, so this taskMaker only hands it back and cannot throw.
        return createPromise(activity, () -> wrapPromise(promise), shortWaitingUIMessageDelayTriplet, longWaitingUIMessageDelayTriplet, callback);
    }

    public static Promise attachPromiseWithCallbackFlag(final FragmentActivity activity, final Promise promise, Triplet<WaitingDialog, String, Long> shortWaitingUIMessageDelayTriplet, Triplet<WaitingDialog, String, Long> longWaitingUIMessageDelayTriplet, Runnable callback, boolean stopOnExit) {
        // Like attachPromiseWithCallback, but the caller chooses whether the DialogHelper progress
        // is shown.
        return createPromiseWithDialog(activity, () -> wrapCallablePromise(promise), shortWaitingUIMessageDelayTriplet, longWaitingUIMessageDelayTriplet, callback, stopOnExit);
    }

    /**
     * Runs when the long delay elapses before cleanup removed it: records that the long step was
     * reached and swaps the short dialog for the long one.
     */
    private static void onPromiseDone(ParcelableValueHolder completeIndicatorHolder,
                                      final WaitingDialog finalShortWaitingProgressDialog,
                                      final WaitingDialog finalLongWaitingProgressDialog,
                                      final Promise finalPromise,
                                      final FragmentActivity activity,
                                      final String finalLongWaitingUIMessageDelayMsg) {
        completeIndicatorHolder.setValue(true);

        if (finalShortWaitingProgressDialog != null && finalShortWaitingProgressDialog.isShowing())
            finalShortWaitingProgressDialog.dismiss();

        // The long dialog is not shown again if already showing, nor for a promise that has failed
        // meanwhile.
        if (finalLongWaitingProgressDialog != null && !finalLongWaitingProgressDialog.isShowing() && !finalPromise.isFailed()) {
            finalLongWaitingProgressDialog.show(activity, finalLongWaitingUIMessageDelayMsg, finalPromise);
        }
    }

    private static void showLongWait(Promise finalPromise, WaitingDialog finalShortWaitingProgressDialog, FragmentActivity activity, String finalShortWaitingUIMessageDelayMsg, long finalLongWaitingUIMessageDelay, Handler mHandler, Runnable onPromiseDoneHandler) {
        // A promise that failed before the short delay elapsed gets neither dialog nor a long
        // step.
        if (!finalPromise.isFailed()) {
            if (finalShortWaitingProgressDialog != null)
                finalShortWaitingProgressDialog.show(activity, finalShortWaitingUIMessageDelayMsg, finalPromise);

            // A zero or negative long delay never schedules the long step, so the long dialog
            // never appears and the flag stays false.
            if (finalLongWaitingUIMessageDelay > 0)
                mHandler.postDelayed(onPromiseDoneHandler, finalLongWaitingUIMessageDelay);
        }
    }

    /**
     * hideProgress is skipped once the activity is finishing.
     */
    private static void finishDialog(FragmentActivity activity) {
        if (!activity.isFinishing()) {
            ProgressHelper.end(activity);
        }
    }

    private static void cleanupWaiting(Handler mHandler, FragmentActivity activity, Runnable callback, WaitingDialog shortWaitingProgressDialog, WaitingDialog longWaitingProgressDialog, boolean stopOnExit) {
        // Drops the pending short and long steps and any 1-second hide posted earlier on this
        // handler.
        mHandler.removeCallbacksAndMessages(null);

        // When the activity is finishing, neither the callback nor the dismissals run.
        if (!activity.isFinishing()) {
            if (callback != null) callback.run();
            if (shortWaitingProgressDialog != null && shortWaitingProgressDialog.isShowing())
                shortWaitingProgressDialog.dismiss();
            if (longWaitingProgressDialog != null && longWaitingProgressDialog.isShowing())
                longWaitingProgressDialog.dismiss();

            // Posted after removeCallbacksAndMessages above, so this pass does not cancel its own
            // hide.
            if (stopOnExit) {
                /*
                 * Hide the progress one second later.
                 */
                mHandler.postDelayed(() -> finishDialog(activity), 1000);
            }
        }
    }

    public WaitingPromise() {

    }

    /**
     * Returns this for chaining; longWaitingDelayTriplet and onFinished have no setter here and
     * stay null unless set within the package.
     */
    public WaitingPromise setShortWaitingDelayTriplet(Triplet<WaitingDialog, String, Long> shortWaitingDelayTriplet) {
        this.shortWaitingDelayTriplet = shortWaitingDelayTriplet;
        return this;
    }

    /**
     * Goes through createPromise, so the DialogHelper progress is shown.
     */
    public Promise applyFields(FragmentActivity activity, Promise promise) {
        return attachPromiseWithCallback(activity, promise, this.shortWaitingDelayTriplet, this.longWaitingDelayTriplet, this.onFinished);
    }
}
