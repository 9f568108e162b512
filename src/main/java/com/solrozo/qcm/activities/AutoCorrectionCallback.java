/*
 * Receives the yes/no answer from the boolean popup opened by AutoCorrectionClick, shows enabled
 * or disabled on the row, stores the flag in the shared config and saves the activity
 * asynchronously.
 */
package com.solrozo.qcm.activities;

import app.resources3.StringResources;

class AutoCorrectionCallback implements callbacks.ResultCallback2
{
    private final com.solrozo.qcm.activities.AutoCorrectionClick click;

    AutoCorrectionCallback(com.solrozo.qcm.activities.AutoCorrectionClick click)
    {
        this.click = click;
    }

    public void applyAutoCorrection(Boolean result)
    {
        click.row.valueView.setText(result ? StringResources.enabled : StringResources.disabled);
        click.config.setAutoCorrectionEnable(result);
        click.listener.activity.saveAsync();
    }

    @Override
    public void onComplete(Object result)
    {
        // The popup delivers a Boolean as Object, and unboxing it in applyAutoCorrection throws if
        // null arrives.
        applyAutoCorrection((Boolean) result);
    }
}
