/*
 * Opens the terms of service screen and checks that its text begins with the app name and has no
 * $appname placeholder left in it.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.resources3.StringIds;

@RunWith(RobolectricTestRunner.class)
public class TOSActivityTest {

    @Test
    public void showsTheTermsWithTheAppName() {
        TOSActivity activity = Robolectric.buildActivity(TOSActivity.class).setup().get();
        String text = ((TextView) activity.findViewById(StringIds.contentText)).getText().toString();
        assertTrue(text, text.startsWith("Terms of service of QCM Maker"));
        assertFalse(text, text.contains("$appname"));
    }
}
