/*
 * Gates editor launches behind a monetization event. Once attached, the module listens to editor
 * hooks; before an EditorActivity start it sends an "editor_launched" event through a
 * FragmentActivity host. When the event is taken, it schedules a task on the host's class that
 * shows a message and then calls event.proceed(), and it returns true.
 */
package com.solrozo.qcm.monetizations.app.engines;

import android.app.Activity;
import android.app.Application;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.app.editor.EditorHooks;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.MonetizationManager;

import app.resources3.StringResources;

import tasks.ActivityTasks;

public class EditorLaunchMonetization extends MonetizationManager.Module implements EditorHooks.Listener {

    /**
     * Event key passed to sendEvent; it is not final, so any code can reassign it.
     */
    public static String editorLaunchedKey="editor_launched";

    @Override
    public boolean onBeforeStart(final EditorHooks.Request event) {

        // Returns false when no FragmentActivity is available, since there is no host to send the
        // event through.
        final FragmentActivity host=(FragmentActivity) QcmMaker.getInstance().getActivityOfType(FragmentActivity.class);
        if(host==null)
            return false;

        // Because of the short-circuit &&, sendEvent runs only for EditorActivity targets.
        if (event.getTargetClass() == EditorActivity.class && sendEvent(host, editorLaunchedKey, event)) {
            // Resume the editor launch once the host activity is back
            ActivityTasks.schedule(QcmMaker.getInstance(), host.getClass(), new ActivityTasks.Task() {

                @Override
                public void onRun(Activity activity, int requestCode) {
                    ToastUtils.makeToastFromResource(host, StringResources.editorLaunchMessage, Toast.LENGTH_SHORT).show();
                    // The held launch resumes only here, after the toast.
                    event.proceed();
                }
            }, ActivityTasks.DEFAULT_MODE);
            return true;
        }
            return false;
    }

    @Override
    public void onAttach(MonetizationManager manager, Application application) {
        // Listening starts only after the manager attaches this module.
        EditorHooks.addListener(this, 1);
    }
}
