/*
 * Taps next three times on the second update walkthrough. It checks that the pager reaches index
 * 3, the fourth slide, and that the button then reads Finish.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.resources3.StringIds;

@RunWith(RobolectricTestRunner.class)
public class UpdateWelcomeV2ActivityTest {

    @Test
    public void nextWalksTheSlidesToTheLast() {
        UpdateWelcomeV2Activity walkthrough = Robolectric.buildActivity(UpdateWelcomeV2Activity.class).setup().get();
        ViewPager pager = walkthrough.findViewById(StringIds.viewPager);
        TextView next = walkthrough.findViewById(StringIds.nextButton);
        for (int i = 0; i < 3; i++) {
            next.performClick();
            // Advancing the looper a second after each tap lets the page change settle before the
            // next tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Finish", next.getText().toString());
    }
}
