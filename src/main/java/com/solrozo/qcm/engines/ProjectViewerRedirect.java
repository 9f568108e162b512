/*
 * Task tied to a previewer host that finishes the host once a paused project-viewer activity is
 * finishing. A pause that is not a finish re-arms the task, after a one-second delay, for the next
 * ProjectViewerActivity pause. It keeps polling this way until the viewer closes.
 */
package com.solrozo.qcm.engines;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.activities.ProjectViewerActivity;

import tasks.ActivityTasks;

class ProjectViewerRedirect implements ActivityTasks.Task {
    final PackageOpenListener listener;
    final FragmentActivity host;

    ProjectViewerRedirect(PackageOpenListener l, FragmentActivity a) {
        listener = l;
        host = a;
    }

    private void launchProjectViewer() {
        ActivityTasks.schedule(listener.process.maker, ProjectViewerActivity.class, this, ActivityTasks.ON_PAUSE);
    }

    @Override
    public void onRun(Activity activity, int state) {
        if (activity.isFinishing()) {
            // Skips finish when the host is already finishing.
            if (!host.isFinishing()) {
                host.finish();
            }
        } else {
            Log.d("qcmmaker_app", "plan ProjectActivity pausing");
            QcmMaker.postToMainDelayed(() -> launchProjectViewer(), 1000);
        }
    }
}
