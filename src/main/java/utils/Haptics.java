/*
 * Thin wrappers over Android system services: a one-shot vibration and its cancel, a view's haptic
 * feedback, a package-manager feature check, and showing, hiding and detecting the soft keyboard.
 * Most methods return quietly on a null context, view or activity, but cancel, hasSystemFeature
 * and the activity of shouldFocus need non-null arguments. Keyboard visibility is read from the
 * decor view's root window insets. Hiding falls back from the focused view to the decor view,
 * since both share the window token.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Touch feedback (vibration, haptic feedback of a view) and the soft keyboard.
 */
public final class Haptics {

    private Haptics() {
    }

    public static void vibrate(Context context, long millis) {
        if (context == null) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // VibrationEffect exists from API 26, so older devices take the plain duration overload.
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(millis);
        }
    }

    public static void cancel(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    // The view's own haptic feedback, which follows the system's touch feedback setting.
    public static void performHaptic(View view) {
        if (view != null) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    public static void performHaptic(Activity activity) {
        if (activity != null) {
            // The decor view stands for the whole window when no particular view is at hand.
            performHaptic(activity.getWindow().getDecorView());
        }
    }

    public static boolean hasSystemFeature(Activity activity, String feature) {
        return activity.getPackageManager().hasSystemFeature(feature);
    }

    // true when the input already holds the focus, so it needs no request for it.
    public static boolean shouldFocus(Activity activity, EditText input) {
        return input != null && activity.getCurrentFocus() == input;
    }

    public static boolean isKeyboardShown(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Insets are null while the decor view is not attached, and that counts as hidden.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
    }

    public static void showKeyboard(Context context) {
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only an Activity has a focused view, so other contexts fall through to the toggle below.
        View focus = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
        if (focus != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // With no view to aim the keyboard at, the input method manager is asked to toggle it
            // with a forced show.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public static void hideSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        // Any view of the window gives the same window token, so the decor view serves when
        // nothing has focus.
        hideSoftKeyboard(focus != null ? focus : activity.getWindow().getDecorView());
    }
}
