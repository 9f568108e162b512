/*
 * Checks DialogHelper's confirm popup and its orientation holds under Robolectric. showConfirm
 * shows the popup, idles the main looper and takes the latest PopupWindow from the app's shadow;
 * button reads the row that is the content view's last child, where index 0 is cancel and 1 is
 * confirm. hold and register each lock the activity's requested orientation, and unregister and
 * release undo them.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> calls = new ArrayList<>();

    private PopupWindow showConfirm(boolean withAction) {
        DialogHelper.showConfirmDialog(activity, "Icon", "Change the icon?",
                v -> calls.add("cancelled"), withAction ? window -> calls.add(window) : null);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    private static Button button(PopupWindow window, int index) {
        ViewGroup content = (ViewGroup) window.getContentView();
        return (Button) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(index);
    }

    @Test
    public void theConfirmChoiceReachesItsActionWithThePopup() {
        PopupWindow window = showConfirm(true);
        // Confirm passes the popup itself to the action, closes it, and does not run the cancel
        // listener.
        button(window, 1).performClick();
        assertEquals(1, calls.size());
        assertSame(window, calls.get(0));
        assertFalse(window.isShowing());
    }

    @Test
    public void cancelOrDismissRunsTheListenerAndAPopupWithoutActionRunsItOnOk() {
        showConfirm(true);
        button(shadowOf(activity.getApplication()).getLatestPopupWindow(), 0).performClick();
        // Dismissing the popup directly also runs the cancel listener, so the test ends with three
        // cancelled entries: cancel button, dismiss and the single button.
        showConfirm(true).dismiss();
        PopupWindow single = showConfirm(false);
        assertEquals(1, ((ViewGroup) button(single, 0).getParent()).getChildCount());
        button(single, 0).performClick();
        assertEquals(List.of("cancelled", "cancelled", "cancelled"), calls);
    }

    @Test
    public void holdsKeepTheOrientationUntilTheLastRelease() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        DialogHelper.hold(activity);
        DialogHelper.register(activity);
        // Two holds are active here and the orientation is locked; undoing one with unregister
        // keeps the lock, and undoing the last with release restores UNSPECIFIED.
        int locked = activity.getRequestedOrientation();
        assertFalse(locked == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        DialogHelper.unregister(activity);
        assertEquals(locked, activity.getRequestedOrientation());
        DialogHelper.release(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // A release with nothing held leaves the orientation as it is.
        DialogHelper.release(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
