/*
 * Checks ActivityWatcher.watch: the callback hears only activities of the watched class and only
 * the states in the bit mask given, and hears nothing after unwatch.
 */
package toolkit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityWatcherTest {

    public static class Watched extends Activity {
    }

    @Test
    public void theCallbackHearsTheWatchedStatesOfItsClassUntilUnwatched() {
        List<String> heard = new ArrayList<>();
        ActivityWatcher.Callback callback = (activity, state) -> heard.add(activity.getClass().getSimpleName() + " " + state);
        // The mask ORs two state flags, so resume and other states are not reported.
        ActivityWatcher.watch(RuntimeEnvironment.getApplication(), Watched.class, callback,
                ActivityWatcher.STATE_CREATED | ActivityWatcher.STATE_PAUSED);

        ActivityController<Watched> controller = Robolectric.buildActivity(Watched.class).setup();
        // A plain Activity is not of the watched class, so its lifecycle adds nothing.
        Robolectric.buildActivity(Activity.class).setup();
        controller.pause();
        ActivityWatcher.unwatch(callback);
        // After unwatch the second pause is not heard, leaving one created and one paused entry.
        controller.resume().pause();

        assertEquals("[Watched " + ActivityWatcher.STATE_CREATED + ", Watched " + ActivityWatcher.STATE_PAUSED + "]", heard.toString());
    }
}
