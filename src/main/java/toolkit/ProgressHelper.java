/*
 * Shows a dimmed, clickable overlay with a centered spinner over an activity's content view while
 * work runs. Calls to begin and end are counted per activity: the first begin adds the overlay and
 * the end that brings the count back to zero removes it. All map and view changes run on the UI
 * thread through runOnUiThread.
 */
package toolkit;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A spinning progress over an activity's content that takes no touch while some work runs. Each
 * begin needs its end; the progress goes away at the last end.
 */
public final class ProgressHelper {

    /**
     * Weak keys let an activity that is gone be collected along with its overlay and count.
     */
    private static final Map<Activity, View> overlays = new WeakHashMap<>();
    private static final Map<Activity, Integer> counts = new WeakHashMap<>();

    private ProgressHelper() {
    }

    public static void begin(final Activity activity) {
        activity.runOnUiThread(() -> {
            Integer count = counts.get(activity);
            // The count goes up even when no overlay can be added, so each end still finds its
            // begin.
            counts.put(activity, count == null ? 1 : count + 1);
            ViewGroup content = activity.findViewById(android.R.id.content);
            // A later begin only raises the count. When the activity has no content view yet,
            // nothing is shown for this begin.
            if (overlays.containsKey(activity) || content == null) {
                return;
            }
            FrameLayout overlay = new FrameLayout(activity);
            overlay.setBackgroundColor(Color.argb(64, 0, 0, 0));
            // A clickable overlay consumes touches, so the content below cannot be used while it
            // is shown.
            overlay.setClickable(true);
            overlay.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            overlay.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // An overlay that leaves its window is dropped from the map, so a begin made
                    // while the count is still up builds a new overlay.
                    overlays.remove(activity);
                }
            });
            content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            overlays.put(activity, overlay);
        });
    }

    public static void end(final Activity activity) {
        activity.runOnUiThread(() -> {
            Integer count = counts.get(activity);
            // An end with no begin before it does nothing.
            if (count == null) {
                return;
            }
            // After two begins the count is 2. The first end lowers it to 1, and only the second
            // reaches the removal below.
            if (count > 1) {
                counts.put(activity, count - 1);
                return;
            }
            counts.remove(activity);
            View overlay = overlays.remove(activity);
            // An overlay that is already detached has no parent and is only dropped from the map.
            if (overlay != null && overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
        });
    }
}
