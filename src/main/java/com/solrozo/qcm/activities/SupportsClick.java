package com.solrozo.qcm.activities;

import android.view.View;

import adapters.RowAdapter.RowHolder;

class SupportsClick implements View.OnClickListener
{
    final ProjectViewerListener listener;
    final RowHolder row;

    SupportsClick(ProjectViewerListener listener, RowHolder row)
    {
        this.listener = listener;
        this.row = row;
    }

	@Override
	public void onClick(View v)
    {
        // Opens the supports popup on the row's value view.
        ProjectViewerActivity.showSupportsPopup(listener.activity, row.value, new SupportsCallback(this));
    }
}
