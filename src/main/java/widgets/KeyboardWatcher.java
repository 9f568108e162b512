package widgets;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import utils.Haptics;

/**
 * Tells its listener when the soft keyboard of a screen shows or hides, from the layout changes
 * of the screen's window between start and stop.
 */
public class KeyboardWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public static final int STATE_HIDDEN = 0;
    public static final int STATE_SHOWN = 1;

    /**
     * Told each time the keyboard state changes (STATE_HIDDEN or STATE_SHOWN).
     */
    public interface Listener {
        void onKeyboardStateChanged(int newState);
    }

    private final Listener listener;
    private Activity activity;
    private View root;
    private int state = -1;

    public KeyboardWatcher(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts watching the keyboard of the activity.
     */
    public void start(Activity activity) {
        stop();
        this.activity = activity;
        this.root = activity.getWindow().getDecorView();
        state = Haptics.isKeyboardShown(activity) ? STATE_SHOWN : STATE_HIDDEN;
        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void stop() {
        if (root != null) {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        root = null;
        activity = null;
    }

    @Override
    public void onGlobalLayout() {
        if (activity == null) {
            return;
        }
        int newState = Haptics.isKeyboardShown(activity) ? STATE_SHOWN : STATE_HIDDEN;
        if (newState != state) {
            state = newState;
            listener.onKeyboardStateChanged(newState);
        }
    }
}
