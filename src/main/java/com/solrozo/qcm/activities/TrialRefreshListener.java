/*
 * Tip-click handler that starts a trial sync and passes its result to a LicenceRefreshCallback
 * holding this listener; nothing happens when TrialManager has no instance.
 */
package com.solrozo.qcm.activities;

import android.view.View;

import com.solrozo.qcm.monetizations.core.TrialManager;

import tips.TipView;

class TrialRefreshListener implements TipView.TipListener {
    final WelcomeActivity activity;

    TrialRefreshListener(final WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTipClicked(View v) {
        TrialManager tm = TrialManager.getInstance();
        if (tm != null)
            tm.createSyncTask(3).thenOn(new LicenceRefreshCallback(this));
    }
}
