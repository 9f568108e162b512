/*
 * Receives the package produced by an export to the workspace: when shared is set the activity
 * reloads itself on the new package's URI, otherwise it shows the activity's confirmation dialog
 * for the copy.
 */
package com.solrozo.qcm.activities;

import android.util.Log;

import com.quasatro.core.io.QPackage;

import callbacks.ResultCallback2;

class PackageOpenCallback implements ResultCallback2<QPackage> {
    final PreviewerActivity activity;
    final boolean shared;

    PackageOpenCallback(PreviewerActivity activity, boolean shared) {
        this.activity = activity;
        this.shared = shared;
    }

    @Override
    public void onComplete(QPackage movedTo) {
        if (shared) {
            Log.d("PreviewerActivity", "moved_to=" + movedTo);
            activity.openPath(movedTo.getUriString());
        } else
            activity.confirmRemove(movedTo);
    }
}
