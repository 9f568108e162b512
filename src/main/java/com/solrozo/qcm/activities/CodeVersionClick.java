/*
 * Opens a one-line numeric input dialog filled with the config's current code version. The entered
 * text is returned to a CodeVersionCallback built from this click, which reads its listener, row
 * and config fields.
 */
package com.solrozo.qcm.activities;

import android.text.InputType;
import android.view.View;

import app.dialog.InputDialog;
import app.resources3.StringResources;
import adapters.PropertyAdapter.RowHolder;

import com.quasatro.core.entities.QSummary;

class CodeVersionClick implements View.OnClickListener
{
    final ConfigRowBinder listener;
    final RowHolder row;
    final QSummary.Config config;

    CodeVersionClick(ConfigRowBinder listener, RowHolder row, QSummary.Config config)
    {
        this.listener = listener;
        this.row = row;
        this.config = config;
    }

    @Override
    public void onClick(View v)
    {
        InputDialog dv = InputDialog.show(listener.activity, listener.activity.getString(StringResources.codeVersionTitle), null,
                null, listener.activity.getString(StringResources.codeVersionHint), new com.solrozo.qcm.activities.CodeVersionCallback(this));
        // String concatenation turns the int into decimal text, so 3 becomes "3" and the user
        // edits the value instead of retyping it.
        dv.setInputText(config.getCodeVersion() + "");
        // This limits the keyboard to numbers, which matches the callback's integer conversion.
        dv.setInputType(InputType.TYPE_CLASS_NUMBER);
        dv.setInputHint(listener.activity.getString(StringResources.codeVersionHint));
        dv.setInputMaxLines(1);
    }
}
