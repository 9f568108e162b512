package com.solrozo.qcm.engines;

import play.PlayRequest;

import promise.Promise;
import engine.TestHost;

import android.app.Activity;

import app.dialogs2.BaseRetakeDialog;
import app.dialogs2.TestRetakeHelper;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.utils.RetakeHelper;
import com.quasatro.core.entities.CopySheet;

import tasks.ActivityTasks;

/**
 * Hooks retake and score handling into the target exercise activity. It re-arms itself each time
 * it runs, so it is always scheduled for that activity class.
 */
class ExerciseStartTask implements ActivityTasks.Task {
    final QcmMaker maker;
    final PlayRequest.Entry entry;
    final BaseRetakeDialog.PlayMode playMode;
    final Runnable startAction;

    ExerciseStartTask(QcmMaker maker, PlayRequest.Entry entry, BaseRetakeDialog.PlayMode playMode) {
        this.maker = maker;
        this.entry = entry;
        this.playMode = playMode;
        startAction = () -> {
            bindEngineEvents(entry);
        };
    }

    /**
     * Schedules for both ON_START and ON_DESTROY, so onRun sees either state.
     */
    private void bindEngineEvents(PlayRequest.Entry entry) {
        ActivityTasks.schedule(maker, entry.getTarget().getActivityClass(), this, ActivityTasks.ON_START);
        ActivityTasks.schedule(maker, entry.getTarget().getActivityClass(), this, ActivityTasks.ON_DESTROY);
    }

    private static void finishActivity(ExerciseActivity activity, Void aVoid) {
        activity.pauseCurrentPage();
    }

    /**
     * close is true only when the page was settled. On a successful retake, the current page is
     * then paused.
     */
    private static void startTask(ExerciseActivity a, BaseRetakeDialog.PlayMode m, boolean close) {
        Promise promise = RetakeHelper.retake(a, a, null, m);
        if (close) {
            promise.onSuccess(aVoid -> finishActivity(a, (Void) aVoid));
        }
    }

    /**
     * Always returns true. When the page is settled but finishCurrentPage returns false, no retake
     * is started.
     */
    private boolean openDrawerIfNeeded(ExerciseActivity activity, BaseRetakeDialog.PlayMode m, TestHost e) {
        boolean settled = activity.isPageSettled();
        final Runnable task = () -> startTask(activity, m, settled);

        if (settled) {
            // Defer the retake until the drawer has been closed
            if (activity.finishCurrentPage()) {
                activity.addDrawerListener(new DrawerCloseCallback(this, task, activity));
            }
        } else {
            task.run();
        }

        return true;
    }

    private static Object runSheet(ExerciseActivity a, BaseRetakeDialog.PlayMode p, TestHost e, CopySheet s) {
        return TestRetakeHelper.createRetakeDialog(a, e, s, p);
    }

    @Override
    public void onRun(Activity activity, int state) {
        // A finishing activity ends the task. A destroy without finishing re-arms it for the next
        // instance.
        if (state == ActivityTasks.ON_DESTROY) {
            if (activity.isFinishing()) {
                ActivityTasks.cancel(this);
                return;
            }

            startAction.run();
        } else {
            ExerciseActivity a = (ExerciseActivity) activity;
            a.addResetListenerDefault(e -> openDrawerIfNeeded(a, playMode, e));
            a.addScoreListener((e, s) -> runSheet(a, playMode, e, s), 0);
            startAction.run();
        }
    }
}
