/*
 * Completes the enabling of permission protection after the unlock dialog opened by
 * PermissionCallback. It updates the row from the dialog's success flag and saves. On success it
 * keeps the owner password in the activity intent, where PermissionCallback looks for it when
 * protection is later removed.
 */
package com.solrozo.qcm.activities;

import android.content.Intent;

import app.resources3.StringResources;
import results.PackageResult;

class OwnerPasswordCallback implements callbacks.ResultCallback2
{
    private final PermissionCallback callback;

    OwnerPasswordCallback(PermissionCallback callback)
    {
        this.callback = callback;
    }

    public void applyPermissionResult(PackageResult result)
    {
        // Once the activity is finishing, all work is skipped, so no view or save is touched on a
        // closing screen.
        if (callback.click.listener.activity.isFinishing()) {
            return;
        }

        // result.second is the success flag, so a failed or cancelled dialog leaves the row
        // showing disabled.
        callback.click.property.value = callback.click.listener.activity.getString(((Boolean) result.second).booleanValue() ? StringResources.enabled : StringResources.disabled);
        callback.click.row.valueView.setText(callback.click.property.value);
        callback.click.listener.activity.saveAsync();
        Intent intent = callback.click.listener.activity.getIntent();
        if (((Boolean) result.second).booleanValue()) {
            intent.putExtra("ownerPassword", (String) result.first);
            // setIntent makes the added extra visible to later getIntent calls.
            callback.click.listener.activity.setIntent(intent);
        }
    }

    @Override
    public void onComplete(Object result)
    {
        applyPermissionResult((PackageResult) result);
    }
}
