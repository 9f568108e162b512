/*
 * Checks the order in which a Task reports to its TaskListener: a task whose onExecute calls
 * notifyFailed yields onStart, onFailure with the error, onResponse with a state, then onFinish,
 * and never onSuccess.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import listeners.TaskListener;
import processing.MemoryStore;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    @Test
    public void theCallbackHearsTheStartThenTheEndOfTheTask() throws Exception {
        List<Object> calls = new ArrayList<>();
        Task<String> task = new Task<String>() {
            @Override
            protected void onExecute(PromiseArgs args) {
                // The message is the first argument given to execute, refused, which is what
                // onFailure records.
                notifyFailed(new IllegalStateException(args.getString(0)));
            }
        };
        task.setCallback(new TaskListener() {
            public void onStart() {
                calls.add("start");
            }

            public void onSuccess(Object result) {
                calls.add("success");
            }

            public void onFailure(Throwable failure) {
                calls.add(failure.getMessage());
            }

            public void onResponse(int state) {
                calls.add(state);
            }

            public void onFinish() {
                calls.add("finish");
            }
        });

        MemoryStore.getDefault().execute(task, "refused");
        // Polls up to 500 times at 10 ms, then idles the main looper so callbacks posted there
        // have run.
        for (int i = 0; i < 500 && !task.isDone(); i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();

        // The state passed to onResponse for this failure is 111, between the failure message and
        // finish.
        assertEquals(Arrays.asList("start", "refused", 111, "finish"), calls);
    }
}
