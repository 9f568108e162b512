/*
 * Continues a trial sync started from a tip click: once that promise yields, it asks the monetizer
 * to refresh licences, then shows a toast and recreates the listener's WelcomeActivity so the
 * screen is rebuilt from the new state.
 */
package com.solrozo.qcm.activities;

import android.widget.Toast;

import promise.Promise;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.TrialInfo;

import java.util.HashMap;

class LicenceRefreshCallback implements Promise.PromiseCallback {
    final TrialRefreshListener listener;

    LicenceRefreshCallback(final TrialRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPromise(Object res) {
        // The cast assumes the sync promise yields a TrialInfo; refreshLicences does not use the
        // value.
        refreshLicences((TrialInfo) res);
    }

    void refreshLicences(TrialInfo res) {
        QcmMaker.getInstance().getMonetizer().refreshLicences().thenOn(LicenceRefreshCallback.this::onLicencesRefreshed);
    }

    private void onLicencesRefreshed(HashMap hashMap) {
        Toast.makeText(listener.activity, "Licences refreshed", Toast.LENGTH_LONG).show();
        listener.activity.recreate();
    }
}
