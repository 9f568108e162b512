package com.solrozo.qcm.activities;

import android.view.View;

import adapters.RowAdapter.RowHolder;

import com.quasatro.core.entities.QSummary;

class LanguageClick implements View.OnClickListener
{
    final ProjectViewerListener listener;
    final RowHolder row;
    final QSummary.Config config;
    LanguageClick(ProjectViewerListener listener, RowHolder row, QSummary.Config config)
    {
        this.listener = listener;
        this.row = row;
        this.config = config;
    }

	@Override
	public void onClick(View v)
    {
        // Opens the language popup on the value view; LanguageCallback applies the choice.
        listener.activity.showLanguagePopup(row.value, new com.solrozo.qcm.activities.LanguageCallback(this));
    }
}
