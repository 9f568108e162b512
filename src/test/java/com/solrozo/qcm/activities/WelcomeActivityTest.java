package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void theWelcomeScreenOffersThePlans() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        welcome.findViewById(ViewIds.v1).performClick();
        assertEquals(BillingProductActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
