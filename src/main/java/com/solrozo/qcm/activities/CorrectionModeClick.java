/*
 * Row click handler that opens the activity's order popup on the row's value view. The chosen
 * Integer mode is handled by a CorrectionModeCallback, which reads this object's listener, row and
 * config fields.
 */
package com.solrozo.qcm.activities;

import android.view.View;

import adapters.PropertyAdapter.RowHolder;

import com.quasatro.core.entities.QSummary;

class CorrectionModeClick implements View.OnClickListener
{
    final ConfigRowBinder listener;
    final RowHolder row;
    final QSummary.Config config;
    CorrectionModeClick(ConfigRowBinder listener, RowHolder row, QSummary.Config config)
    {
        this.listener = listener;
        this.row = row;
        this.config = config;
    }

	@Override
	public void onClick(View v)
    {
        listener.activity.showOrderPopup(row.valueView, new com.solrozo.qcm.activities.CorrectionModeCallback(this));
    }
}
