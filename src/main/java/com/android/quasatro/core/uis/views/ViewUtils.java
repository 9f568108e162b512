package com.android.quasatro.core.uis.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.quasatro.core.entities.Qcm;

/**
 * View helpers: guards against repeated taps, sizes from resources, colours derived from ids and
 * lookups in toolbars.
 */
public final class ViewUtils {

    // Colours given to items (packages) by their id.
    private static final int[] PALETTE = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA,
            0xFFFB8C00, 0xFF00897B, 0xFF3949AB, 0xFF6D4C41};

    private ViewUtils() {
    }

    // The view takes no tap for that long, so a double tap can't start the action twice.
    public static void disableFor(final View view, int millis) {
        view.setEnabled(false);
        view.postDelayed(() -> view.setEnabled(true), millis);
    }

    // Shows the view pressed for that long.
    public static void highlight(final View view, int millis) {
        view.setPressed(true);
        view.postDelayed(() -> view.setPressed(false), millis);
    }

    // The listener runs when the view is tapped that many times in a row, taps less than
    // a second apart.
    public static void setClickArea(View view, final View.OnClickListener listener, final int clicks) {
        view.setOnClickListener(new View.OnClickListener() {
            int count;
            long last;

            @Override
            public void onClick(View v) {
                long now = SystemClock.uptimeMillis();
                count = now - last < 1000 ? count + 1 : 1;
                last = now;
                if (count >= clicks) {
                    count = 0;
                    listener.onClick(v);
                }
            }
        });
    }

    // Width then height of the screen, in pixels.
    public static Pair<Integer, Integer> getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }

    public static void setTextSize(TextView view, int dimenRes) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimension(dimenRes));
    }

    // A dimension resource in dp.
    public static int resolveDimension(Context context, int dimenRes) {
        return Math.round(context.getResources().getDimension(dimenRes) / context.getResources().getDisplayMetrics().density);
    }

    public static int getDimenPixels(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    // The same id always gets the same colour.
    public static int getColorFor(Context context, String id) {
        return PALETTE[Math.floorMod(id == null ? 0 : id.hashCode(), PALETTE.length)];
    }

    public static int getAlphaColor(Context context, String id, float alpha) {
        int color = getColorFor(context, id);
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    // The image shows with the scale type chosen for the entity (quasatro_image_scale_type),
    // fitted and centred when none was.
    public static void bindEntity(ImageView view, Qcm.QcmEntity entity) {
        String scaleType = entity.getExtras().getString("quasatro_image_scale_type", null);
        view.setScaleType(scaleType != null ? ImageView.ScaleType.valueOf(scaleType) : ImageView.ScaleType.FIT_CENTER);
    }

    // The toolbar itself or the first one inside the view.
    public static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar toolbar = findToolbar(group.getChildAt(i));
                if (toolbar != null) {
                    return toolbar;
                }
            }
        }
        return null;
    }

    // The view that shows the item in the toolbar, or the toolbar when the item is in the
    // overflow menu.
    public static View findMenuItemView(Toolbar toolbar, MenuItem item) {
        View view = toolbar.findViewById(item.getItemId());
        return view != null ? view : toolbar;
    }

    // Runs the action once the view has a size (at once when it has one), on the handler when
    // one is given, posted to the view when post is true, else in place.
    public static void runWhenLaidOut(final View view, final Handler handler, final boolean post, final Runnable action) {
        final Runnable run = () -> {
            if (handler != null) {
                handler.post(action);
            } else if (post) {
                view.post(action);
            } else {
                action.run();
            }
        };
        if (ViewCompat.isLaidOut(view) && view.getWidth() > 0) {
            run.run();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() > 0) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    run.run();
                }
            }
        });
    }
}
