package com.android.quasatro.core.uis.views;

import android.os.SystemClock;
import android.view.View;

/**
 * Hidden switches: a listener that runs only once a view was clicked a number of times in a row,
 * each click following the previous one within {@link #MAX_INTERVAL_MILLIS}.
 */
public final class MultiClickDetector implements View.OnClickListener {

    /**
     * The longest pause between two clicks of one series.
     */
    public static final long MAX_INTERVAL_MILLIS = 500;

    final View.OnClickListener listener;
    final int clicks;
    int count;
    long lastClickAt;

    MultiClickDetector(View.OnClickListener listener, int clicks) {
        this.listener = listener;
        this.clicks = Math.max(1, clicks);
    }

    /**
     * Sets on the view a click listener that calls listener at every clicks-th quick click.
     */
    public static MultiClickDetector attach(View view, View.OnClickListener listener, int clicks) {
        MultiClickDetector detector = new MultiClickDetector(listener, clicks);
        view.setOnClickListener(detector);
        return detector;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        count = now - lastClickAt <= MAX_INTERVAL_MILLIS ? count + 1 : 1;
        lastClickAt = now;
        if (count >= clicks) {
            count = 0;
            listener.onClick(v);
        }
    }
}
