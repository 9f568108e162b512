/*
 * Row click handler that opens the boolean popup on the row's value view. It passes a
 * RandomModeCallback, which reads this object's listener, row and config fields and edits the
 * binder's property list.
 */
package com.solrozo.qcm.activities;

import android.view.View;

import adapters.PropertyAdapter.RowHolder;

import com.quasatro.core.entities.QSummary;

class RandomModeClick implements View.OnClickListener
{
    final ConfigRowBinder listener;
    final RowHolder row;
    final QSummary.Config config;

    RandomModeClick(ConfigRowBinder listener, RowHolder row, QSummary.Config config)
    {
        this.listener = listener;
        this.row = row;
        this.config = config;
    }

	@Override
	public void onClick(View v)
    {
        listener.activity.showBooleanPopup(row.valueView, new RandomModeCallback(this));
    }
}
