/*
 * Starts HomeActivity and MySpaceActivity under Robolectric and checks that each shows its
 * workspace list; for the home screen it also checks that the list is visible and that the first
 * header view of the navigation drawer holds the view with id z2.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.resources3.StringIds;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void homeShowsTheWorkspaceListWithTheDrawerAndItsProfileHeader() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling the main looper runs the work posted during setup before the views are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(StringIds.recycler_view);
        assertNotNull(list);
        assertEquals(View.VISIBLE, list.getVisibility());
        NavigationView drawer = home.findViewById(StringIds.l3);
        assertNotNull(drawer.getHeaderView(0).findViewById(StringIds.z2));

        // the two-workspace home, with its drawer's subject menu filled from the page
        MySpaceActivity mySpace = Robolectric.buildActivity(MySpaceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(mySpace.findViewById(StringIds.recycler_view));
    }
}
