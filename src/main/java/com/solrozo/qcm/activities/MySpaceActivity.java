/*
 * Page-based home screen built on HomeActivity2, marked deprecated. A static launcher brings it to
 * the front at a chosen page. The options menu opens a workspace bottom sheet that can refresh the
 * first page's fragment. Page changes clear the file selection once the first page is left, and
 * the explorer menu item shows only on page 0 when the workspace is accessible.
 */
package com.solrozo.qcm.activities;

import promise.Promise;
import common.Refreshable;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.dialogs2.WorkspaceMenuBottomSheet;
import app.resources3.StringIds;

import com.solrozo.qcm.engines.QcmMaker;

import B9.OnboardingNavigation;
import L0.ActivityHost;
import scrolling.PageScroller;

@Deprecated
public class MySpaceActivity extends HomeActivity2 implements ActivityHost {


    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing instance above which other activities are
     * closed. page_index is added only when pageIndex is 0 or more. A positive delay, in
     * milliseconds, posts the start on the main looper; otherwise the activity starts at once on
     * the calling thread.
     */
    public static void startPageDelayed(final Activity context, final int pageIndex, final int delay) {

        final Intent intent = new Intent(context, MySpaceActivity.class);
        intent.setAction("action_goto_page");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (pageIndex >= 0) {
            intent.putExtra("page_index", pageIndex);
        }

        final Runnable startOp = new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
            }
        };

        if (delay > 0) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(startOp, delay);

        } else {
            startOp.run();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == StringIds.header_menu_explorer_tree) {

            WorkspaceMenuBottomSheet.createWithSections(this, new WorkspaceMenuBottomSheet.IndexMenuListener() {

                private void handleSelection(final Object target) {

                    final Fragment fragment = MySpaceActivity.this.getFragment(0);

                    if (fragment instanceof Refreshable) {
                        ((Refreshable) fragment).refresh(38);
                    }

                }

                @Override
                public boolean onIndexMenuClicked(DialogInterface dialogInterface, int which, Promise promise) {
                    // Only entry 2 of the sheet acts. When its promise completes, fragment 0 is
                    // refreshed with code 38 if it is Refreshable. Returning false in every case
                    // leaves the sheet's own handling in place.
                    if (which == 2) {
                        promise.thenOn(target -> handleSelection(target));
                    }
                    return false;
                }
            }, WorkspaceMenuBottomSheet.SECTION_OPEN_FILE | WorkspaceMenuBottomSheet.SECTION_ADD_DIRECTORY);
        }

        // The super call runs for every item, including the explorer item after the sheet is
        // opened.
        return super.onOptionsItemSelected(item);
    }


    /**
     * The welcome tour's accept moves the pager to the creation space, the project page.
     */
    @Override
    public void navigate(int destination, Bundle extras) {
        if (destination == OnboardingNavigation.CREATION_SPACE)
            getViewPager().setCurrentItem(PageScroller.PROJECT_PAGE, true);
    }

    @Override
    public void onPageSelected(int newPosition) {
        // Runs before the superclass updates the page, for any position other than 0.
        if (newPosition != 0) leaveFirstPage();
        super.onPageSelected(newPosition);
    }

    /**
     * The file list on page 0 drops its selection once another page is shown.
     */
    void leaveFirstPage() {
        getActiveAdapter().getSecondTab().clearSelection();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final MenuItem item = menu.findItem(StringIds.header_menu_explorer_tree);

        if (item != null) {
            // Re-evaluated each time the menu is prepared. Moving from page 0 to page 1 hides the
            // item once the menu is refreshed.
            item.setVisible(QcmMaker.getWorkspace().canAccessWorkspace() && getCurrentItem() == 0);
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
