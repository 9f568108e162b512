/*
 * Row click handler that opens the activity's boolean popup on the row's value view. It passes a
 * SmartChoiceCallback, which reads this object's listener, row and config fields.
 */
package com.solrozo.qcm.activities;

import android.view.View;

import adapters.PropertyAdapter.RowHolder;

import com.quasatro.core.entities.QSummary;

class SmartChoiceClick implements View.OnClickListener
{
    final ConfigRowBinder listener;
    final RowHolder row;
    final QSummary.Config config;

    SmartChoiceClick(ConfigRowBinder listener, RowHolder row, QSummary.Config config)
    {
        this.listener = listener;
        this.row = row;
        this.config = config;
    }

	@Override
	public void onClick(View v)
    {
        listener.activity.showBooleanPopup(row.valueView, new SmartChoiceCallback(this));
    }
}
