/*
 * Builds confirm popups over an activity and counts holds that lock its screen orientation. The
 * first hold on an activity saves its requested orientation and locks it; later holds only add to
 * a per-activity count. The release that brings the count to zero restores the saved orientation.
 * register and unregister are the same hold and release under dialog names. showConfirmDialog
 * builds the popup's views in code and wires its buttons.
 */
package utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

import helpers.OrientationUtil;

/**
 * Confirm popups over an activity, and holds that keep an activity in its orientation while a
 * dialog or a tour is on it (the first hold locks, the last release puts the orientation back).
 */
public final class DialogHelper {

    public interface ConfirmAction {
        void onConfirm(PopupWindow window);
    }

    /**
     * Weak keys let finished activities be collected with their counts and saved orientations.
     */
    private static final Map<Activity, Integer> holds = new WeakHashMap<>();
    private static final Map<Activity, Integer> savedOrientations = new WeakHashMap<>();

    private DialogHelper() {
    }

    public static void hold(Activity activity) {
        if (activity == null) {
            return;
        }
        Integer count = holds.get(activity);
        if (count == null) {
            // The orientation is saved before locking, so the last release can restore what the
            // activity asked for, not the locked value.
            savedOrientations.put(activity, activity.getRequestedOrientation());
            OrientationUtil.lockScreenOrientation(activity);
        }
        holds.put(activity, count == null ? 1 : count + 1);
    }

    public static void release(Activity activity) {
        if (activity == null) {
            return;
        }
        Integer count = holds.get(activity);
        // A release with no hold before it does nothing, so extra releases cannot restore an
        // orientation twice.
        if (count == null) {
            return;
        }
        // After three holds the count is 3. Two releases bring it to 1, and only the third
        // restores the orientation.
        if (count > 1) {
            holds.put(activity, count - 1);
            return;
        }
        holds.remove(activity);
        Integer saved = savedOrientations.remove(activity);
        if (saved != null) {
            activity.setRequestedOrientation(saved);
        }
    }

    // A dialog registers itself on its activity while it is attached: a hold under its name.
    public static void register(Activity activity) {
        hold(activity);
    }

    public static void unregister(Activity activity) {
        release(activity);
    }

    /**
     * With a confirm action the popup offers cancel (the click listener, also run when the popup is
     * dismissed otherwise) and OK (the action); without one, a single OK runs the click listener.
     */
    public static void showConfirmDialog(Activity activity, String title, String message,
                                         final View.OnClickListener clickListener, final ConfirmAction confirmAction) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels: at density 2 this is 32.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundColor(Color.WHITE);
        TextView titleView = new TextView(activity);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setText(title);
        content.addView(titleView);
        TextView messageView = new TextView(activity);
        messageView.setText(message);
        content.addView(messageView);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        content.addView(buttons);

        // The last argument makes the popup focusable, so it takes key events such as back.
        final PopupWindow window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Set by either button before dismissing, so the dismiss listener can tell a button answer
        // from the popup being closed any other way.
        final boolean[] answered = {false};
        if (confirmAction != null) {
            addButton(buttons, android.R.string.cancel, v -> {
                answered[0] = true;
                // dismiss runs the dismiss listener at once, and answered is already true, so the
                // cancel listener is called only once.
                window.dismiss();
                if (clickListener != null) clickListener.onClick(v);
            });
            addButton(buttons, android.R.string.ok, v -> {
                answered[0] = true;
                window.dismiss();
                // The action gets the popup after it has been dismissed.
                confirmAction.onConfirm(window);
            });
            window.setOnDismissListener(() -> {
                // A popup closed without a button counts as cancel; the listener receives the
                // content view, since no button was clicked.
                if (!answered[0] && clickListener != null) clickListener.onClick(content);
            });
        } else {
            // In this branch no dismiss listener is set, so closing the popup other than through
            // OK runs nothing.
            addButton(buttons, android.R.string.ok, v -> {
                window.dismiss();
                if (clickListener != null) clickListener.onClick(v);
            });
        }
        // The decor view serves only as the anchor for the popup, so the activity's window must
        // already be attached.
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private static void addButton(LinearLayout buttons, int text, View.OnClickListener listener) {
        Button button = new Button(buttons.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        buttons.addView(button);
    }
}
