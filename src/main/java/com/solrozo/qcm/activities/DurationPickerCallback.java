/*
 * Applies a duration chosen in the time picker. It converts the value to milliseconds, stores the
 * total on the config, shows either the per-question or the total value on the row, and records or
 * clears the per-question extra that DurationClick reads next time. It then animates the row label
 * through DurationAnimationListener and saves asynchronously.
 */
package com.solrozo.qcm.activities;

import android.view.animation.CycleInterpolator;

import app.dialogs2.TimePickerDialog;
import res.StringRes;
import results.PackageResult;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.utils.ToolKits;

class DurationPickerCallback implements callbacks.ResultCallback2
{
    /**
     * This field is package-visible so DurationAnimationListener can reach the row label.
     */
    final DurationClick click;

    DurationPickerCallback(DurationClick click)
    {
        this.click = click;
    }

    public void applyDuration(PackageResult result)
    {
        TimePickerDialog.TimeValue value = (TimePickerDialog.TimeValue) result.second;
        QSummary summary = click.listener.holder.getSummary();
        QSummary.Config config = summary.getConfig();
        long duration = value.toMillis();
        // The picker returns its mode flag in first and the chosen time in second, and a flag of 1
        // means per-question.
        int computeDuration = ((Integer) result.first);
        boolean computeDurationChecked = computeDuration == 1;
        // In per-question mode the stored duration is the picked value times the question count
        if (duration < 0L) {
            config.setDuration(duration);
        } else {
            // For example, 60000 ms per question with 10 questions stores 600000 ms; a count of 0
            // or less is treated as one question.
            config.setDuration(computeDurationChecked ? duration * (config.getMaxQuestionCountPerSession() > 0 ? config.getMaxQuestionCountPerSession() : 1) : duration);
        }
        if (config.getDuration() < 0L) {
            click.row.valueView.setText(click.listener.activity.getString(StringRes.noTimeLimit));
        } else {
            // In per-question mode the row shows the picked per-question time, not the stored
            // total.
            click.row.valueView.setText(ToolKits.timeToString(computeDurationChecked ? duration : config.getDuration()));
        }
        if (computeDurationChecked) {
            // This stores the per-question time for DurationClick; a negative value here is not
            // positive, so DurationClick will then open in total mode.
            summary.putExtra(QcmMaker.DurationConstants.computeDurationKey, duration);
        } else {
            summary.getExtras().remove(QcmMaker.DurationConstants.computeDurationKey);
        }

        // The label fades through a one-cycle interpolator over 2000 ms while the listener swaps
        // its text.
        click.row.labelView
                .animate().alpha(0F)
                .setInterpolator(new CycleInterpolator(1f))
                .setDuration(2000L)
                .setUpdateListener(new DurationAnimationListener(this, computeDurationChecked))
                .start();
        click.listener.activity.saveAsync();
    }

    @Override
    public void onComplete(Object result)
    {
        applyDuration((PackageResult) result);
    }
}
