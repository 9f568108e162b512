package app.widget;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Watches the soft keyboard over a window's root view and tells the listener whether the
 * overlay should show: View.VISIBLE while the keyboard is hidden, View.GONE while it is shown.
 */
public class OverlayHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface OverlayListener {
        void onVisibilityChanged(int visibility);
    }

    private final View root;
    private OverlayListener listener;
    private int lastVisibility = -1;

    public OverlayHelper(View root) {
        this.root = root;
    }

    // Reports the current state at once, then every change.
    public void start(OverlayListener listener) {
        stop();
        this.listener = listener;
        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
        onGlobalLayout();
    }

    public void stop() {
        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        listener = null;
        lastVisibility = -1;
    }

    @Override
    public void onGlobalLayout() {
        if (listener == null) {
            return;
        }
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
        boolean keyboardShown = insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
        int visibility = keyboardShown ? View.GONE : View.VISIBLE;
        if (visibility != lastVisibility) {
            lastVisibility = visibility;
            listener.onVisibilityChanged(visibility);
        }
    }
}
