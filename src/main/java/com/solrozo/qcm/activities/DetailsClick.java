/*
 * Opens the activity's duration popup on the tapped view, using the summary currently held by the
 * binder's holder.
 */
package com.solrozo.qcm.activities;

import android.view.View;

class DetailsClick implements View.OnClickListener
{
    private final ConfigRowBinder listener;

    DetailsClick(ConfigRowBinder listener)
    {
        this.listener = listener;
    }

	@Override
	public void onClick(View v)
    {
        ProjectViewerActivity.showDurationPopup(listener.activity, v, listener.holder.getSummary());
    }
}
