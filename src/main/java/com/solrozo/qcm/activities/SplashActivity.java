package com.solrozo.qcm.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.solrozo.qcm.engines.QcmMaker;

/**
 * The launcher. It shows nothing and decides where the app starts: the terms screen
 * (StartingActivity) until the terms are accepted, the trial/licence screen when
 * WelcomeActivity.shouldLaunch opens it, else the home screen. The gates skip this screen so the
 * app can start; every screen it opens is gated as usual.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The gates are in force once the engines run: the next screen opens then.
        QcmMaker.getInstance().getEngineInitializer().initialize(result -> openNext());
    }

    void openNext() {
        // StartingActivity writes access_term_accepted in its own store once the start succeeded.
        boolean termsAccepted = QcmMaker.getInstance().getCacheStore("StartingActivity")
                .getBoolean("access_term_accepted", false);
        if (!termsAccepted) {
            startActivity(new Intent(this, StartingActivity.class));
        } else if (!WelcomeActivity.shouldLaunch(this)) {
            // shouldLaunch opens the welcome screen itself when it returns true.
            QcmMaker.openHomeScreen(this);
        }
        finish();
    }
}
