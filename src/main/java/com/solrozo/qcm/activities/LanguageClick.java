/*
 * Row click handler that opens the activity's language menu on the row's value view. It hands over
 * a LanguageCallback, which reads this object's listener, row and config fields.
 */
package com.solrozo.qcm.activities;

import android.view.View;

import adapters.PropertyAdapter.RowHolder;

import com.quasatro.core.entities.QSummary;

class LanguageClick implements View.OnClickListener
{
    final ConfigRowBinder listener;
    final RowHolder row;
    final QSummary.Config config;
    LanguageClick(ConfigRowBinder listener, RowHolder row, QSummary.Config config)
    {
        this.listener = listener;
        this.row = row;
        this.config = config;
    }

	@Override
	public void onClick(View v)
    {
        listener.activity.showLanguageMenu(row.valueView, new com.solrozo.qcm.activities.LanguageCallback(this));
    }
}
