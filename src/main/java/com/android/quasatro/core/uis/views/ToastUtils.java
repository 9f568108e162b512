/*
 * Static helpers that build, show and track toasts, accepting either Toast.LENGTH_SHORT,
 * Toast.LENGTH_LONG or a duration in milliseconds. Millisecond values of 7000 or more map to
 * LENGTH_LONG and 4000 to 6999 to LENGTH_SHORT, while smaller ones are kept and cancelled manually
 * after that many milliseconds. A native toast is used when the predicate asks for it, on API 30
 * and below, or when the app targets below 31; otherwise a custom-view toast is built. Shown
 * toasts are kept in a shared queue so cancelAll can dismiss them, and defaultProvider is the
 * global fallback predicate.
 */
package com.android.quasatro.core.uis.views;

import res.DrawableRes;
import app.io2.Triplet;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.quasatro.core.interfaces.Provider;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ToastUtils {

    /**
     * Concurrent because toast callbacks add and remove entries while cancelAll iterates; the
     * contains check before each add keeps one entry per toast.
     */
    static final ConcurrentLinkedQueue<Toast> activeToasts = new ConcurrentLinkedQueue<>();
    /**
     * Fallback predicate for calls that pass null; a true answer requests a native toast.
     */
    static Provider<Context, Boolean> defaultProvider;

    /**
     * Builds a toast showing a padded TextView over the toast background. Its show decides per
     * call whether to delegate to a native toast, and its cancel cancels that delegate if one
     * exists, else itself.
     */
    private static Toast createToast(Context context, String message, int style, Triplet<Integer, Integer, Integer> layoutParams, Provider<Context, Boolean> useNativeToastPredicate) {
        if (useNativeToastPredicate == null)
            useNativeToastPredicate = defaultProvider;

        final Provider<Context, Boolean> pr = useNativeToastPredicate;
        LinearLayout ll = new LinearLayout(context);
        final TextView tv = new TextView(context);
        tv.setText(message);
        tv.setPadding(40, 32, 40, 32);

        // This overload of setTextAppearance requires API 23 or higher.
        tv.setTextAppearance(android.R.style.TextAppearance_Small);
        tv.setTextColor(Build.VERSION.SDK_INT >= 31 ? Color.BLACK : Color.WHITE);
        ll.setBackgroundResource(DrawableRes.toastBackground);
        ll.addView(tv);
        ll.setElevation(10);

        Toast toast = new Toast(context) {
            Toast delegate;

            @Override
            public void cancel() {
                activeToasts.remove(this);
                if (delegate != null)
                    delegate.cancel();
                else
                    super.cancel();
            }

            @Override
            public void show() {
                if (!activeToasts.contains(this))
                    activeToasts.add(this);
                // The predicate is evaluated at show time, so its answer then, not at creation,
                // decides native versus custom.
                if (pr != null && pr.get(context)) {
                    delegate = Toast.makeText(context, message, style);
                    delegate.show();
                } else
                    super.show();
            }
        };

        toast.setDuration(style);

        // Default placement is bottom, x 0, y one sixth of the window height, e.g. 2400 px gives
        // 400. The context must be an Activity or the cast throws.
        if (layoutParams == null) {
            int height = Build.VERSION.SDK_INT >= 30 ? ((Activity) context).getWindowManager().getCurrentWindowMetrics().getBounds().height() : ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
            layoutParams = new Triplet<>(Gravity.BOTTOM, 0, height / 6);
        }
        // Missing offsets count as 0.
        toast.setGravity(layoutParams.first, layoutParams.second != null ? layoutParams.second : 0, layoutParams.third != null ? layoutParams.third : 0);
        // Replaces the duration set above, so the custom-view toast always uses LENGTH_SHORT;
        // style still reaches the native delegate in show.
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(ll);
        return toast;
    }

    /**
     * Each cancel removes its toast from the queue during iteration, which ConcurrentLinkedQueue's
     * iterators tolerate.
     */
    public static void cancelAll() {
        for (Toast toast : activeToasts) {
            toast.cancel();
        }
    }

    /**
     * Maps the duration as described, e.g. 8000 becomes LENGTH_LONG, 5000 becomes LENGTH_SHORT,
     * and 2500 stays 2500 and is flagged for manual cancel.
     */
    public static Toast createTimedToast(Context context, String text, int duration, Triplet<Integer, Integer, Integer> layoutParams, Provider<Context, Boolean> useNativeToastPredicate) {
        Toast toast = null;
        int style = duration;
        boolean cancelWithCustomToast = false;
        // Durations given in milliseconds are mapped to a Toast length; short ones are cancelled manually
        if (style != Toast.LENGTH_SHORT && style != Toast.LENGTH_LONG) {
            if (style >= 7000) {
                style = Toast.LENGTH_LONG;
            } else if (style >= 4000) {
                style = Toast.LENGTH_SHORT;
            } else {
                cancelWithCustomToast = true;
            }
        }
        try {
            toast = createToast(context, text, style, layoutParams, useNativeToastPredicate);
        } catch (Exception e) {
            toast = Toast.makeText(context, text, style);
        }
        if (cancelWithCustomToast && toast != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            // Toast.Callback needs API 30, so this cancel is scheduled only there, e.g. 2500 ms
            // after the toast appears.
            if (Build.VERSION.SDK_INT >= 30) {
                final Toast finalToast = toast;
                final int durationFinal = duration;
                toast.addCallback(new Toast.Callback() {
                    @Override
                    public void onToastShown() {
                        handler.postDelayed(finalToast::cancel, durationFinal);
                    }
                });
            }
        }
        return toast;
    }

    public static Toast makeToastFromResource(Context context, @StringRes int text, int duration) {
        return makeToast(context, context.getString(text), duration);
    }

    /**
     * The make helpers all end here with default placement and the default predicate, and none of
     * them shows the toast.
     */
    public static Toast makeToast(Context context, String text, int duration) {
        return createTrackedToast(context, text, duration, null, null);
    }

    public static Toast makeText(Context context, @StringRes int text, int duration) {
        return makeToastFromResource(context, text, duration);
    }

    public static Toast makeMessage(Context context, String text, int duration) {
        return makeToast(context, text, duration);
    }

    /**
     * Chooses native versus custom as described; the native path maps 7000 or more to LENGTH_LONG,
     * 4000 to 6999 to LENGTH_SHORT and passes smaller values through unchanged. Returns without
     * showing.
     */
    public static Toast createTrackedToast(Context context, String text, int duration, Triplet<Integer, Integer, Integer> layoutParams, Provider<Context, Boolean> useNativeToastPredicate) {
        if (useNativeToastPredicate == null)
            useNativeToastPredicate = defaultProvider;
        Toast toast;
        if (useNativeToastPredicate != null && useNativeToastPredicate.get(context) || Build.VERSION.SDK_INT <= 30 || (Build.VERSION.SDK_INT >= 31 && context.getApplicationContext().getApplicationInfo().targetSdkVersion < 31))
            toast = Toast.makeText(context, text, duration >= 7000 ? Toast.LENGTH_LONG : duration >= 4000 ? Toast.LENGTH_SHORT : duration);
        else
            toast = createTimedToast(context, text, duration, layoutParams, useNativeToastPredicate);
        // Callbacks need API 30: showing adds the toast to the queue and hiding removes it,
        // keeping cancelAll limited to visible toasts.
        if (toast != null && Build.VERSION.SDK_INT >= 30) {
            final Toast trackedToast = toast;
            toast.addCallback(new Toast.Callback() {
                @Override
                public void onToastHidden() {
                    activeToasts.remove(trackedToast);
                }

                @Override
                public void onToastShown() {
                    if (!activeToasts.contains(trackedToast))
                        activeToasts.add(trackedToast);
                }
            });
        }
        return toast;
    }

    /**
     * Global setting read by every later call that passes a null predicate.
     */
    public static void setDefaultProvider(final Provider<Context, Boolean> provider) {
        defaultProvider = provider;
    }

    public static Toast showToastFromResource(Context context, @StringRes int text, int duration) {
        return showToast(context, context.getString(text), duration);
    }

    public static Toast showToast(Context context, String text, int duration) {
        return showToastWithOptions(context, text, duration, null, null);
    }

    public static Toast showToastWithOptions(Context context, String text, int duration, Triplet<Integer, Integer, Integer> layoutParams, Provider<Context, Boolean> useNativeToastPredicate) {
        Toast toast = createTrackedToast(context, text, duration, layoutParams, useNativeToastPredicate);
        toast.show();
        // Below API 30 there is no callback, so short millisecond durations under 4000 are
        // cancelled from the main thread after that many milliseconds.
        if (Build.VERSION.SDK_INT < 30 && duration != Toast.LENGTH_SHORT && duration != Toast.LENGTH_LONG && duration < 4000)
            new Handler(Looper.getMainLooper()).postDelayed(() -> toast.cancel(), duration);
        return toast;
    }

}
