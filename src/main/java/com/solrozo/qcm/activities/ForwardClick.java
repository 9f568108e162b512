package com.solrozo.qcm.activities;

import android.view.View;

import app.resources3.StringIds;
import adapters.RowAdapter.RowHolder;

class ForwardClick implements View.OnClickListener
{
    private final ProjectViewerListener listener;
    final RowHolder row;

    ForwardClick(ProjectViewerListener listener, RowHolder row)
    {
        this.listener = listener;
        this.row = row;
    }

	@Override
	public void onClick(View v)
    {
        // Forwards a click on the row to its action view, so both run the same handler.
        row.container.findViewById(StringIds.rowAction).performClick();
    }
}
