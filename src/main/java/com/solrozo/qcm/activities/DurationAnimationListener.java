/*
 * Update listener for the duration row's label fade. It switches the label text once, to
 * per-question or total duration, depending on the mode chosen in the picker.
 */
package com.solrozo.qcm.activities;

import android.animation.ValueAnimator;

import app.resources3.StringResources;

class DurationAnimationListener implements ValueAnimator.AnimatorUpdateListener
{
    private final DurationPickerCallback callback;
    private final boolean enabled;
    /**
     * This flag stops repeat updates: after 500 ms every frame passes the time check, so without
     * it the text would be set again on each frame.
     */
    private boolean selectApplied;

    DurationAnimationListener(DurationPickerCallback callback, boolean enabled)
    {
        this.callback = callback;
        this.enabled = enabled;
        this.selectApplied = false;
    }

    // Swaps the label once, halfway through the fade animation
    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        // Play time is counted from the start of the animation, which DurationPickerCallback sets
        // to 2000 ms.
        if (animation.getCurrentPlayTime() >= 500L)
        {
            if (!selectApplied)
            {
                callback.click.row.labelView.setText(enabled ? StringResources.durationPerQuestion : StringResources.durationTotal);
                selectApplied = true;
            }
        }
    }

}
