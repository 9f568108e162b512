/*
 * Opens the editor on the URI the user picked (the Triplet's first element) after a toast says the
 * editor is opening. When the picker asks for it, the picker's activity finishes once
 * ProjectViewerActivity is ready.
 */
package app.dialogs2;

import android.net.Uri;
import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;

import app.io2.Triplet;
import app.resources3.StringResources;

import helpers.ActivityLauncher;

class ShowMessageRunnable implements Runnable {
    final FileAccessCallback callback;
    final Triplet result;

    ShowMessageRunnable(FileAccessCallback callback, Triplet result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        ToastUtils.makeToast(callback.picker.fragmentActivity, callback.picker.fragmentActivity.getString(StringResources.message_opening_editor), Toast.LENGTH_SHORT).show();
        callback.picker.editorProvider.createEditor().forActivity(ProjectViewerActivity.class).setSourceUri(((Uri) result.first));
        // The result promise is fetched but not observed here.
        callback.picker.editorProvider.getResultPromise();
        // All state is read through callback.picker, so this runnable uses the same activity and
        // editor factory as the listener that opened the picker.
        if (callback.picker.finishOnSuccess) {
            ActivityLauncher.runWhenActivityReady(QcmMaker.getInstance(), ProjectViewerActivity.class, () -> callback.picker.fragmentActivity.finish(), ActivityLauncher.LAUNCH_FLAG_SECONDARY, 500);
        }
    }
}
