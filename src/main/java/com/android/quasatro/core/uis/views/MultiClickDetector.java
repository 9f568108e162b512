package com.android.quasatro.core.uis.views;

import android.os.SystemClock;
import android.view.View;

/**
 * Calls a listener when a view is tapped a given number of times in a row, each tap coming less
 * than half a second after the previous one (a hidden switch).
 */
public final class MultiClickDetector implements View.OnClickListener {
    static final long MAX_INTERVAL_MILLIS = 500L;

    private final View.OnClickListener listener;
    private final int count;
    private int taps;
    private long lastTapAt;

    private MultiClickDetector(View.OnClickListener listener, int count) {
        this.listener = listener;
        this.count = count;
    }

    /** Sets the view's click listener to one that calls the listener on every count-th quick tap. */
    public static MultiClickDetector attach(View view, View.OnClickListener listener, int count) {
        MultiClickDetector detector = new MultiClickDetector(listener, count);
        view.setOnClickListener(detector);
        return detector;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        taps = now - lastTapAt <= MAX_INTERVAL_MILLIS ? taps + 1 : 1;
        lastTapAt = now;
        if (taps >= count) {
            taps = 0;
            listener.onClick(v);
        }
    }
}
