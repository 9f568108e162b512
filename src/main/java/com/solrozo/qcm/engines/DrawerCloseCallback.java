/*
 * Runs a deferred action once the drawer is closing, then unregisters itself from the activity. It
 * fires when the slide offset drops below a quarter of the first offset seen, or on
 * onDrawerClosed, whichever comes first.
 */
package com.solrozo.qcm.engines;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.qmaker.exercise.activities.ExerciseActivity;

class DrawerCloseCallback implements DrawerLayout.DrawerListener {
    final ExerciseStartTask task;
    final Runnable action;
    final ExerciseActivity activity;
    /**
     * First slide offset seen. It stays null until the first onDrawerSlide call and then fixes the
     * reference for the threshold.
     */
    Float initialSlide;
    boolean dismissed;

    DrawerCloseCallback(ExerciseStartTask task, Runnable action, ExerciseActivity activity) {
        this.task = task;
        this.action = action;
        this.activity = activity;
        this.dismissed = false;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (initialSlide == null) {
            initialSlide = slideOffset;
        }

        // Once the drawer has slid below a quarter of its first offset, treat it as closed
        if (slideOffset < initialSlide / 4.0f) {
            // For example, a first offset of 0.8 gives a threshold of 0.2. The flag stops
            // onDrawerClosed from running the action a second time.
            dismissed = true;
            this.action.run();
            activity.removeDrawerListener(this);
        }
    }

    @Override
    public void onDrawerOpened(View view) {

    }

    @Override
    public void onDrawerClosed(View view) {
        // Fallback when no slide fell below the threshold, for example when the first offset was 0
        // so the threshold of 0 is never crossed.
        if (!dismissed) {
            action.run();
            activity.removeDrawerListener(this);
        }
    }

    @Override
    public void onDrawerStateChanged(int i) {

    }
}
