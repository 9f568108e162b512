/*
 * Tests for the OnboardingManager singleton: a tour class is registered by group and name, marked
 * unfinished, then started on a FragmentActivity with arguments and a listener. Tour records each
 * start, and turns every dispatched event into notifyFinished, so manager.notifyEvent ends the
 * running tour; the listener records the finish reason and payload. Results collect in the static
 * heard list. Registrations, completion marks and postponement live in the manager and in static
 * state that outlasts a test, which is why each test marks its tour unfinished first and the
 * second test resets the postponement.
 */
package com.android.qmaker.core.uis.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.utils.PayLoad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnboardingManagerTest {

    /**
     * Static, so the Tour instances the manager builds from the registered class name can reach
     * it.
     */
    static final List<String> heard = new ArrayList<>();

    public static class Tour extends Onboarding {
        @Override
        protected void onStarted(FragmentActivity activity) {
            // getIntVariable(0) reads the first argument given to start: 7, then 8, then 9 in the
            // first test.
            heard.add("started " + getGroup() + "/" + getName() + " " + getExecutionPayLoad().getIntVariable(0));
        }

        @Override
        protected void onEventDispatched(int event, Bundle data) {
            // The event number becomes the finish reason, and "step" becomes the payload string
            // the listener reads back.
            notifyFinished(event, "step");
        }
    }

    final Onboarding.OnboardingListener listener = new Onboarding.OnboardingListener() {
        public void onPrepare(Onboarding onboarding) {
        }

        public void onPrepared(Onboarding onboarding) {
        }

        public void onOnboardingStarted(Onboarding onboarding) {
        }

        public void onOnboardingFinished(Onboarding onboarding, int reason, PayLoad data) {
            heard.add("finished " + reason + " " + data.getStringVariable(0));
        }
    };

    @Test
    public void aTourRegisteredByNamePlaysUntilDoneThenOnlyWhenForced() {
        heard.clear();
        OnboardingManager manager = OnboardingManager.getInstance();
        manager.register("test", "tour", Tour.class.getName());
        // Clears any completion recorded earlier, so the unforced start below is not refused.
        OnboardingManager.markUnfinished("test", "tour");
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();

        // A name that was never registered is refused even when the start is forced.
        assertFalse(manager.start(activity, "test", "unknown", true));
        assertTrue(manager.start(activity, "test", "tour", false, new Object[]{7}, listener));
        assertTrue(manager.isShowing(activity));
        // a second tour waits for the first one on the same activity
        assertFalse(manager.start(activity, "test", "tour", true));

        // quit (4) is not recorded: the tour plays again
        manager.notifyEvent(activity, 4, null);
        assertFalse(manager.isShowing(activity));
        assertFalse(OnboardingManager.isCompleted("test", "tour"));
        assertTrue(manager.start(activity, "test", "tour", false, new Object[]{8}, listener));
        // done (2) is recorded: only a forced start plays it again
        manager.notifyEvent(activity, 2, null);
        assertTrue(OnboardingManager.isCompleted("test", "tour"));
        assertFalse(manager.start(activity, "test", "tour", false));
        // A forced start with a single int argument and no listener, so no finish can be recorded
        // for it.
        assertTrue(manager.start(activity, "test", "tour", true, 9));
        // the activity's end stops the tour without a finish
        controller.pause().stop().destroy();
        assertFalse(manager.isShowing(activity));

        // The log holds three starts and two finishes; the destroyed activity adds no finish after
        // "started test/tour 9".
        assertEquals("[started test/tour 7, finished 4 step, started test/tour 8, finished 2 step, started test/tour 9]", heard.toString());
    }

    @Test
    public void postponedToursPlayOnlyWhenForced() {
        OnboardingManager manager = OnboardingManager.getInstance();
        manager.register("test", "later", Tour.class.getName());
        OnboardingManager.markUnfinished("test", "later");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // While a 180000 ms postponement is set, an unforced start is refused and a forced one
        // still plays.
        manager.postpone(180000L);
        assertFalse(manager.start(activity, "test", "later", false));
        assertTrue(manager.start(activity, "test", "later", true, 1));
        // The manager is a singleton, so the postponement is cleared to keep it from reaching
        // later tests.
        manager.postpone(0);
    }
}
