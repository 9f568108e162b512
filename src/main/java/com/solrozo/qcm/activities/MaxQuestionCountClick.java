/*
 * Opens a one-line numeric input dialog filled with the config's current maximum question count
 * per session. The entered text goes to a MaxQuestionCountCallback built from this click, which
 * reads its listener, row and config fields.
 */
package com.solrozo.qcm.activities;

import android.text.InputType;
import android.view.View;

import app.dialog.InputDialog;
import app.resources3.StringResources;
import adapters.PropertyAdapter.RowHolder;

import com.quasatro.core.entities.QSummary;

class MaxQuestionCountClick implements View.OnClickListener
{
    final ConfigRowBinder listener;
    final RowHolder row;
    final QSummary.Config config;

    MaxQuestionCountClick(ConfigRowBinder listener, RowHolder row, QSummary.Config config)
    {
        this.listener = listener;
        this.row = row;
        this.config = config;
    }

	@Override
	public void onClick(View v)
    {
        InputDialog dv = InputDialog.show(listener.activity, listener.activity.getString(StringResources.maxQuestionCountTitle), null,
                null, listener.activity.getString(StringResources.maxQuestionCountHint), new MaxQuestionCountCallback(this));
        // Concatenation gives the current limit as decimal text, so 20 becomes "20" and the user
        // edits the value instead of retyping it.
        dv.setInputText(config.getMaxQuestionCountPerSession() + "");
        // This limits the keyboard to numbers, which matches the callback's integer conversion of
        // the entered text.
        dv.setInputType(InputType.TYPE_CLASS_NUMBER);
        dv.setInputHint(listener.activity.getString(StringResources.maxQuestionCountHint));
        dv.setInputMaxLines(1);
    }
}
