/*
 * Checks a named MemoryStore: putting a task under a key starts it and keeps it there, a second
 * put under that key while the first task runs throws ProcessExecutor.ExecutorException, and the
 * task stays retrievable by key after it succeeds.
 */
package processing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import tasks.BackgroundTask;

@RunWith(RobolectricTestRunner.class)
public class MemoryStoreTest {

    @Test
    public void keepsAProcessUnderItsKeyAndRefusesASecondOneWhileItRuns() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Blocks on the latch, so the task is still running when the second put is tried.
        BackgroundTask<String> task = new BackgroundTask<String>() {
            @Override
            protected String doInBackground(PromiseArgs args) throws Exception {
                release.await();
                return "licences";
            }
        };
        MemoryStore store = MemoryStore.getInstance("licences");
        assertFalse(store.contains("fetch"));

        store.put("fetch", task);
        assertTrue(store.contains("fetch"));
        assertSame(task, store.get("fetch", BackgroundTask.class));
        try {
            store.put("fetch", BackgroundTask.create(() -> "other"));
            fail("a running key must be refused");
        } catch (ProcessExecutor.ExecutorException expected) {
        }

        release.countDown();
        // Polls up to 500 times at 10 ms, about five seconds, for the task to end after release.
        for (int i = 0; i < 500 && !task.isDone(); i++)
            Thread.sleep(10);
        assertTrue(task.isSucceeded());
        // getInstance with the same name reaches the store that holds the finished task.
        assertSame(task, MemoryStore.getInstance("licences").get("fetch", BackgroundTask.class));
    }
}
