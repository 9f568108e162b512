/*
 * Checks how PromiseTask and ThreadTask end. failWith with a code calls only the onDoneWithCode
 * listeners for that code, then onFailed, and onFinished last though it was added first; a result
 * set after the failure leaves the task failed and calls no listener. A ThreadTask started through
 * MemoryStore.getDefault().execute ends with the result its thread set, or succeeds when the
 * thread ends without setting one.
 */
package processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.thread.ThreadTask;
import task.PromiseTask;

@RunWith(RobolectricTestRunner.class)
public class PromiseEndTest {

    @Test
    public void aCodedFailureReachesItsCodeListenersAndFinishedComesLast() {
        List<Object> calls = new ArrayList<>();
        PromiseTask<Object> scan = new PromiseTask<>();
        scan.onFinished(ignored -> calls.add("finished"))
                .onDoneWithCode(p -> calls.add("code -200"), -200)
                .onDoneWithCode(p -> calls.add("code -1"), -1)
                .onFailed(failure -> calls.add("failed"));
        // Code -200 matches only the first code listener, so the -1 one stays silent.
        scan.failWith(-200, true);
        scan.setResult("late");

        assertTrue(scan.isFailed());
        assertEquals(Arrays.asList("code -200", "failed", "finished"), calls);
    }

    @Test
    public void aThreadTaskEndsWithWhatItsThreadSetOrCompletes() throws Exception {
        ThreadTask<String> found = new ThreadTask<String>() {
            @Override
            protected Thread createThread(PromiseArgs args) {
                // args.getString(0) is the first extra argument given to execute, here Download.
                return new Thread(() -> setResult("files in " + args.getString(0)));
            }
        };
        ThreadTask<String> silent = new ThreadTask<String>() {
            @Override
            protected Thread createThread(PromiseArgs args) {
                return new Thread(() -> { });
            }
        };
        MemoryStore.getDefault().execute(found, "Download");
        MemoryStore.getDefault().execute(silent);
        for (int i = 0; i < 500 && !(found.isDone() && silent.isDone()); i++)
            Thread.sleep(10);
        // Idles the main looper so anything the tasks posted there has run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("files in Download", found.getResult());
        assertTrue(silent.isSucceeded());
    }
}
