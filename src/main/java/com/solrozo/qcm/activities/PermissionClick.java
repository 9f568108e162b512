/*
 * Row click handler for the protection row that opens the boolean popup on the row's value view.
 * It passes a PermissionCallback, which reads this object's listener, row and property fields.
 */
package com.solrozo.qcm.activities;

import android.view.View;

import adapters.PropertyAdapter.RowHolder;

import com.android.qmaker.core.entities.Property;

class PermissionClick implements View.OnClickListener
{
    final ConfigRowBinder listener;
    final RowHolder row;
    final Property property;

    PermissionClick(ConfigRowBinder listener, RowHolder row, Property property)
    {
        this.listener = listener;
        this.row = row;
        this.property = property;
    }

	@Override
	public void onClick(View v)
    {
        listener.activity.showBooleanPopup(row.valueView, new PermissionCallback(this));
    }
}
