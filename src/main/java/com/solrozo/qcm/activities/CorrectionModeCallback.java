/*
 * Applies the correction mode picked in the activity's order popup. AppUtils turns the Integer
 * into a display label, the config stores it as the show-correction mode, and the activity saves
 * asynchronously.
 */
package com.solrozo.qcm.activities;

import app.io2.AppUtils;

class CorrectionModeCallback implements callbacks.ResultCallback2
{
    private final com.solrozo.qcm.activities.CorrectionModeClick click;

    CorrectionModeCallback(com.solrozo.qcm.activities.CorrectionModeClick click)
    {
        this.click = click;
    }

    public void applyCorrectionMode(Integer result)
    {
        // The row shows a readable label rather than the raw number.
        click.row.valueView.setText(AppUtils.getCorrectionModeLabel(click.listener.activity, result));

        click.config.setShowCorrectionMode(result);
        click.listener.activity.saveAsync();
    }

    @Override
    public void onComplete(Object result)
    {
        applyCorrectionMode((Integer) result);
    }
}
