package com.solrozo.qcm.activities;

import android.view.View;

import adapters.RowAdapter.RowHolder;

import com.quasatro.core.entities.QSummary;

class CorrectionModeClick implements View.OnClickListener
{
    final ProjectViewerListener listener;
    final RowHolder row;
    final QSummary.Config config;
    CorrectionModeClick(ProjectViewerListener listener, RowHolder row, QSummary.Config config)
    {
        this.listener = listener;
        this.row = row;
        this.config = config;
    }

	@Override
	public void onClick(View v)
    {
        // The order popup supplies the integer correction mode; CorrectionModeCallback applies it.
        listener.activity.showOrderPopup(row.value, new com.solrozo.qcm.activities.CorrectionModeCallback(this));
    }
}
