/*
 * Follows a first launch. The splash finishes and starts the terms screen. The start button there
 * does nothing until the terms box is ticked and a network with internet capability is reported.
 * It then starts home and stores access_term_accepted in the StartingActivity cache store. A
 * second splash, built after that flag is stored, no longer starts the terms screen.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solrozo.qcm.engines.QcmMaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.resources3.StringIds;

@RunWith(RobolectricTestRunner.class)
public class StartingActivityTest {

    @Test
    public void theAppStartsOnTheTermsAndGoesHomeOnceTheyAreAccepted() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        assertEquals(StartingActivity.class.getName(), next.getComponent().getClassName());

        StartingActivity start = Robolectric.buildActivity(StartingActivity.class, next).setup().get();
        // refused while the terms are not ticked
        start.onStartButtonClicked(null);
        // An unticked box shows as an error on the terms view, and no activity is started.
        assertNotNull(((TextView) start.findViewById(StringIds.termsErrorView)).getError());
        assertNull(shadowOf(start).getNextStartedActivity());

        ((CheckBox) start.findViewById(StringIds.termsCheckBox)).setChecked(true);
        // and without a network
        start.onStartButtonClicked(null);
        // The looper is idled so any posted start would show up; none may appear without a
        // network.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(start).getNextStartedActivity());

        ConnectivityManager network = start.getSystemService(ConnectivityManager.class);
        // Gives the active network internet capability in the shadow connectivity manager, the
        // condition the third click needs before going home.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
        start.onStartButtonClicked(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(QcmMaker.getDefaultActivityClass().getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // The false default means the assertion fails if the key was never written.
        assertTrue(QcmMaker.getInstance().getCacheStore("StartingActivity").getBoolean("access_term_accepted", false));

        // from now on the splash goes past the terms
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next = shadowOf(splash).getNextStartedActivity();
        assertFalse(StartingActivity.class.getName().equals(next.getComponent().getClassName()));
    }
}
