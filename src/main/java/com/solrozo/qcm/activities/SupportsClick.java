/*
 * Opens the activity's supported-orders menu on the row's value view and passes the chosen string
 * to a SupportsCallback built from this click.
 */
package com.solrozo.qcm.activities;

import android.view.View;

import adapters.PropertyAdapter.RowHolder;

class SupportsClick implements View.OnClickListener
{
    final ConfigRowBinder listener;
    final RowHolder row;

    SupportsClick(ConfigRowBinder listener, RowHolder row)
    {
        this.listener = listener;
        this.row = row;
    }

	@Override
	public void onClick(View v)
    {
        listener.activity.showSupportedOrdersMenu(row.valueView, new SupportsCallback(this));
    }
}
