package com.solrozo.qcm.activities;

import android.view.View;

import adapters.RowAdapter.RowHolder;

import com.quasatro.core.entities.QSummary;

/**
 * Row click that opens the yes/no popup; RandomModeCallback applies the answer.
 */
class RandomModeClick implements View.OnClickListener
{
    final ProjectViewerListener listener;
    final RowHolder row;
    final QSummary.Config config;

    RandomModeClick(ProjectViewerListener listener, RowHolder row, QSummary.Config config)
    {
        this.listener = listener;
        this.row = row;
        this.config = config;
    }

	@Override
	public void onClick(View v)
    {
        listener.activity.showBooleanPopup(row.value, new RandomModeCallback(this));
    }
}
