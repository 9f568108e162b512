/*
 * Runs tasks through ProcessPromise and watches which listeners fire and on which thread. settle
 * polls isDone and then drains the main looper, where the first test shows whenComplete runs. A
 * successful callable reaches thenOn and whenComplete but not onError, and a listener added after
 * completion is called at once. A throwing callable reaches only onError and is not reported as
 * failed. Cancelling a blocked BackgroundTask lets only its cancel listener run and leaves its
 * result null.
 */
package app.io2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import promise.Promise;
import tasks.BackgroundTask;

/**
 * The promise chain as the app uses it: a task run by the default executor, seen through
 * ProcessPromise.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessPromiseTest {

    /**
     * Polls up to 500 times at 10 ms, about 5 s, and stops as soon as the promise is done. It then
     * idles the main looper so the listeners posted there run before the assertions.
     */
    static void settle(Promise promise) throws InterruptedException {
        for (int i = 0; i < 500 && !promise.isDone(); i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runsInTheBackgroundAndCallsBackOnTheMainThread() throws Exception {
        List<Object> calls = new ArrayList<>();
        Promise promise = ProcessPromise.fromCallable(() -> Thread.currentThread().getName())
                .thenOn(value -> calls.add(value))
                .onError(error -> calls.add(error))
                .whenComplete(result -> calls.add(Looper.myLooper() == Looper.getMainLooper()));

        settle(promise);

        // On success the list holds thenOn's value and whenComplete's main-looper flag, and
        // onError adds nothing. The list itself is the failure message if the count differs.
        assertEquals(calls.toString(), 2, calls.size());
        // The callable returns the name of the thread it ran on, so a name different from the test
        // thread's shows it ran elsewhere.
        assertNotEquals(Thread.currentThread().getName(), calls.get(0));
        assertEquals(true, calls.get(1));
        assertTrue(promise.isDone());
        assertFalse(promise.isFailed());

        // A listener added after the end is called at once.
        List<Promise.PromiseResult> late = new ArrayList<>();
        // Registered after completion, the listener runs before this call returns, so late can be
        // read on the next line without idling.
        promise.whenComplete(result -> late.add((Promise.PromiseResult) result));
        // The raw state code of the completed chain; the result is the same thread name thenOn
        // received.
        assertEquals(255, late.get(0).getState());
        assertEquals(calls.get(0), late.get(0).getResult());
    }

    @Test
    public void aThrowingTaskFailsTheChain() throws Exception {
        IllegalStateException failure = new IllegalStateException("no file");
        List<Object> calls = new ArrayList<>();
        Promise promise = ProcessPromise.fromCallable(() -> {
            throw failure;
        }).thenOn(value -> calls.add("then")).onError(error -> calls.add(error));
        List<Promise.PromiseResult> results = new ArrayList<>();
        promise.whenComplete(result -> results.add((Promise.PromiseResult) result));

        settle(promise);

        // thenOn is skipped, and onError receives the very instance the callable threw.
        assertEquals(1, calls.size());
        assertSame(failure, calls.get(0));
        // an error (the task threw), not a failure
        assertFalse(promise.isFailed());
        // A thrown task leaves a state code that differs from the successful chain's, with the
        // thrown exception as its error.
        assertEquals(111, results.get(0).getState());
        assertSame(failure, results.get(0).getError());
    }

    @Test
    public void cancelStopsTheListeners() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        BackgroundTask<String> task = new BackgroundTask<String>() {
            @Override
            protected String doInBackground(PromiseArgs args) throws Exception {
                // Holds the worker on the latch so cancel runs while the task is still in
                // progress.
                release.await();
                return "late";
            }
        };
        List<Object> calls = new ArrayList<>();
        Promise promise = ProcessPromise.wrap(task).thenOn(value -> calls.add(value));
        task.onCancel(ignored -> calls.add("cancelled"));

        // The first cancel on the running task returns true. Releasing the latch then lets
        // doInBackground return "late", and the 100 ms sleep plus the looper idle give any late
        // delivery a chance to appear; only the cancel listener's entry does.
        assertTrue(promise.cancel());
        release.countDown();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls.size());
        assertEquals("cancelled", calls.get(0));
        assertTrue(task.isCancelled());
        assertNull(task.getResult());
        // Cancelling an already cancelled promise returns false.
        assertFalse(promise.cancel());
    }
}
