/*
 * Applies the yes/no answer for smart choice. It shows enabled or disabled on the row, stores the
 * flag with setSmartChoiceEnable on the shared config and saves the activity asynchronously.
 */
package com.solrozo.qcm.activities;

import app.resources3.StringResources;

class SmartChoiceCallback implements callbacks.ResultCallback2
{
    private final SmartChoiceClick click;

    SmartChoiceCallback(SmartChoiceClick click)
    {
        this.click = click;
    }

    public void applySmartChoice(Boolean result)
    {
        click.row.valueView.setText(result ? StringResources.enabled : StringResources.disabled);
        click.config.setSmartChoiceEnable(result);
        click.listener.activity.saveAsync();
    }

    @Override
    public void onComplete(Object result)
    {
        applySmartChoice((Boolean) result);
    }
}
