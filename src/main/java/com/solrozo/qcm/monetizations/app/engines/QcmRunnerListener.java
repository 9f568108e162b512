/*
 * Monetization module that registers itself as a QRunner state listener when attached. Of its
 * callbacks, only reset and start do anything, and every callback returns false. On reset, it
 * sends a "test_reset" event to the current FragmentActivity and records whether the event was
 * handled. The next start then pauses the runner if it was, and clears the flag.
 */
package com.solrozo.qcm.monetizations.app.engines;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.MonetizationManager;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;

public class QcmRunnerListener extends MonetizationManager.Module implements QRunner.StateListener {

    /**
     * Set by onResetRunner and consumed by the next onStartRunning.
     */
    boolean resetRequested = false;

    @Override
    public boolean onRunnerPrepare(String filePath) {
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunCanceled(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerPaused(QPackage qPackage, Test test) {
        return false;
    }

    /**
     * Pauses the run that follows a handled reset request.
     */
    @Override
    public boolean onStartRunning(QPackage qPackage, Test test) {
        if (resetRequested)
            QRunner.getInstance().pause();
        // Cleared on every start, so one handled reset pauses at most one following run.
        resetRequested = false;
        return false;
    }

    @Override
    public boolean onFinishRunning(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onResetRunner(QPackage qPackage, Test test) {
        // remember whether the reset event was handled
        resetRequested = sendEvent(QcmMaker.getInstance().getActivityOfType(FragmentActivity.class), "test_reset", qPackage, test);
        return false;
    }

    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult runner) {
        return false;
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int questionIndex) {
        return false;
    }

    @Override
    public void onAttach(MonetizationManager monetizationManager, Application application) {
        // Registration happens only on attach; before that, no runner state reaches this module.
        QRunner.getInstance().registerStateListener(QcmRunnerListener.this);
    }
}
