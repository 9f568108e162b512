/*
 * Applies the per-session question limit typed into the input dialog. The row shows the text as
 * entered, the config receives its ResourceUtils.toInt conversion, and the activity then saves
 * asynchronously.
 */
package com.solrozo.qcm.activities;

import utils.ResourceUtils;

class MaxQuestionCountCallback implements callbacks.ResultCallback2
{
    private final MaxQuestionCountClick click;

    MaxQuestionCountCallback(MaxQuestionCountClick click)
    {
        this.click = click;
    }

    public void applyMaxQuestionCount(String result)
    {
        click.row.valueView.setText(result);
        click.config.setMaxQuestionCountPerSession(ResourceUtils.toInt(result));
        click.listener.activity.saveAsync();
    }

    @Override
    public void onComplete(Object result)
    {
        applyMaxQuestionCount((String) result);
    }
}
