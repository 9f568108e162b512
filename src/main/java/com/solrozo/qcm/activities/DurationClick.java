/*
 * Opens the time picker for the session duration. The summary's extras decide whether the picker
 * starts in per-question mode, the picked value goes to a DurationPickerCallback, and the picker's
 * help link goes to MoreInfoLinkListener.
 */
package com.solrozo.qcm.activities;

import android.view.View;

import app.dialogs2.TimePickerDialog;
import adapters.PropertyAdapter.RowHolder;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;

class DurationClick implements View.OnClickListener
{
    final ConfigRowBinder listener;
    final QSummary.Config config;
    final QSummary summary;
    final RowHolder row;

    DurationClick(ConfigRowBinder listener, QSummary.Config config, QSummary summary, RowHolder row)
    {
        this.listener = listener;
        this.config = config;
        this.summary = summary;
        this.row = row;
    }

	@Override
	public void onClick(View v)
    {
        int compute = 0;
        long duration = config.getDuration();
        // A positive stored per-question value selects per-question mode, while the default of -1
        // for an absent key keeps total mode.
        int computedDuration = summary.getExtras().getInt(QcmMaker.DurationConstants.computeDurationKey, -1);
        int questionCount = config.getMaxQuestionCountPerSession();
        // In per-question mode the picker starts from the duration of a single question
        if (computedDuration > 0)
        {
            // For example, 600000 ms over 10 questions gives 60000 ms per question; with no
            // positive question count, the stored per-question value is used instead.
            duration = questionCount > 0 ? duration / questionCount : computedDuration;
            compute = 1;
            // Integer division can give 0 (5 ms over 10 questions), and a negative total gives a
            // share of 0 or less; both are raised to 1 ms.
            if (duration <= 0L) {
                duration = 1L;
            }
        }
        // compute is the mode flag the picker starts with, and 1 is the same per-question value
        // that DurationPickerCallback tests in its result.
        TimePickerDialog.newInstance(listener.activity, compute, duration, new DurationPickerCallback(this))
                .setLinkClickListener(new MoreInfoLinkListener(this));
    }

}
