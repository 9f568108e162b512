/*
 * Receives the result of the editor opened after a failed protection removal. It saves the
 * activity only when result.second reports success, so a failed retry changes nothing.
 */
package com.solrozo.qcm.activities;

import results.PackageResult;

class ProtectionRetryCallback implements callbacks.ResultCallback2
{
    private final com.solrozo.qcm.activities.PermissionCallback callback;

    ProtectionRetryCallback(com.solrozo.qcm.activities.PermissionCallback callback)
    {
        this.callback = callback;
    }

    public void refreshAfterUnlock(PackageResult result)
    {
        if (((Boolean) result.second).booleanValue()) {
            callback.click.listener.activity.saveAsync();
        }
    }

    @Override
    public void onComplete(Object result)
    {
        refreshAfterUnlock((PackageResult) result);
    }
}
