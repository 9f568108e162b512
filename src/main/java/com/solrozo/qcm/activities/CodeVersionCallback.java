/*
 * Applies a code version typed into the input dialog. The raw text goes to the row,
 * ResourceUtils.toInt converts it for the config, and the activity then saves asynchronously.
 */
package com.solrozo.qcm.activities;

import utils.ResourceUtils;

class CodeVersionCallback implements callbacks.ResultCallback2
{
    private final com.solrozo.qcm.activities.CodeVersionClick click;

    CodeVersionCallback(com.solrozo.qcm.activities.CodeVersionClick click)
    {
        this.click = click;
    }

    public void applyCodeVersion(String result)
    {
        click.row.valueView.setText(result);
        // The row keeps the text as typed, while the config keeps its integer conversion.
        click.config.setCodeVersion(ResourceUtils.toInt(result));
        click.listener.activity.saveAsync();
    }

    @Override
    public void onComplete(Object result)
    {
        applyCodeVersion((String) result);
    }
}
