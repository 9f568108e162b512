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
        // Shows the questions menu (add, import, clear) anchored on the question count, for the
        // whole questionnaire (no section).
        listener.activity.showQuestionsMenu(v, null);
    }
}
