/*
 * Forwards a tap on the row to the view with id rowAction inside that row, so the whole row
 * triggers the same handler as that control.
 */
package com.solrozo.qcm.activities;

import android.view.View;

import app.resources3.StringIds;
import adapters.PropertyAdapter.RowHolder;

class ForwardClick implements View.OnClickListener
{
    private final ConfigRowBinder listener;
    final RowHolder row;

    ForwardClick(ConfigRowBinder listener, RowHolder row)
    {
        this.listener = listener;
        this.row = row;
    }

	@Override
	public void onClick(View v)
    {
        row.itemView.findViewById(StringIds.rowAction).performClick();
    }
}
