/*
 * One-shot drawer listener that DrawerOrRunTask attaches while the drawer is open. When the drawer
 * closes, it detaches itself and requests feedback with the task's activity, request code and
 * permissions; opening, sliding and state changes are ignored.
 */
package app.feedback;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

class DrawerCloseListener implements DrawerLayout.DrawerListener {
    final DrawerOrRunTask task;

    DrawerCloseListener(DrawerOrRunTask task) {
        this.task = task;
    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Removing the listener keeps a later close from firing the request a second time. The
        // parent check guards the cast when the drawer view is not a direct child of a
        // DrawerLayout.
        if (drawerView.getParent() instanceof DrawerLayout) {
            ((DrawerLayout) drawerView.getParent()).removeDrawerListener(this);
        }
        FeedbackManager.requestFeedback(task.activity, task.requestCode, task.permissions);
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }
}
