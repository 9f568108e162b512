/*
 * Handles a Boolean promise result: true reruns the project viewer's checkup and then reloads its
 * content, and false does nothing.
 */
package com.solrozo.qcm.activities;

import promise.Promise;

class ReloadCallback implements Promise.PromiseCallback<Boolean> {
    final ProjectViewerActivity activity;

    ReloadCallback(ProjectViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPromise(Boolean result) {
        if (result) {
            activity.runCheckup();
            activity.reloadContent();
        }
    }
}
