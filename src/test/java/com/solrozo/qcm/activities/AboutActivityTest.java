/*
 * Builds the about screen through its Robolectric lifecycle and checks the exact text of its
 * version label, so the expected string must change whenever the shown version does.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.solrozo.qcm.maker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void theAboutScreenShowsTheManifestsVersion() {
        // setup runs create, start and resume, so the label is filled before it is read.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version Beta-0.26.4", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }
}
