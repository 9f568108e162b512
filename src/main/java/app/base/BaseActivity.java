package app.base;

import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * An activity built in steps once its layout is set: setContentView finds the views, sets up the
 * action bar, lets the subclass configure it (title, drawer), then sets the listeners and loads
 * the data.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private View contentView;
    private final ActionBarConfig actionBarConfig = new ActionBarConfig();

    protected void findViews() {}

    protected void setupActionBar() {}

    protected void configureActionBar(ActionBarConfig config) {}

    protected void setListeners() {}

    protected void initData() {}

    /**
     * Inflates the layout, then runs the steps in order: findViews, setupActionBar,
     * configureActionBar (whose choices are applied at once), setListeners and initData.
     */
    @Override
    public void setContentView(int layoutResID) {
        contentView = getLayoutInflater().inflate(layoutResID, null);
        super.setContentView(contentView);

        findViews();
        setupActionBar();
        configureActionBar(actionBarConfig);
        actionBarConfig.apply();
        setListeners();
        initData();
    }

    /**
     * The root of the layout set through setContentView; null before.
     */
    public View getContentView() {
        return contentView;
    }

    public ActionBarConfig getActionBarConfig() {
        return actionBarConfig;
    }

    /**
     * With homeAsUp, the home button opens and closes the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && actionBarConfig.homeAsUp && actionBarConfig.getDrawerLayout() != null) {
            if (actionBarConfig.isDrawerOpen())
                actionBarConfig.closeDrawer();
            else
                actionBarConfig.openDrawer();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * What the subclass chooses for the action bar and the drawer of its layout.
     */
    public class ActionBarConfig {
        int drawerId;
        int drawerLockMode = DrawerLayout.LOCK_MODE_UNLOCKED;
        DrawerLayout.DrawerListener drawerListener;
        DrawerLayout drawerLayout;
        CharSequence title;
        boolean homeAsUp = true;

        public void setDrawerId(int drawerId) {
            this.drawerId = drawerId;
            drawerLayout = null;
        }

        public void setDrawerListener(DrawerLayout.DrawerListener drawerListener) {
            this.drawerListener = drawerListener;
        }

        public void setDrawerLockMode(int drawerLockMode) {
            this.drawerLockMode = drawerLockMode;

            if (getDrawerLayout() != null)
                drawerLayout.setDrawerLockMode(drawerLockMode);
        }

        public void setHomeAsUp(boolean homeAsUp) {
            this.homeAsUp = homeAsUp;
        }

        /**
         * Shown on the action bar at once when it exists.
         */
        public void setTitle(CharSequence title) {
            this.title = title;

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null)
                actionBar.setTitle(title);
        }

        public CharSequence getTitle() {
            return title;
        }

        /**
         * The drawer of the id set; null without one.
         */
        public DrawerLayout getDrawerLayout() {
            if (drawerLayout == null && drawerId != 0)
                drawerLayout = findViewById(drawerId);

            return drawerLayout;
        }

        public boolean isDrawerOpen() {
            DrawerLayout drawer = getDrawerLayout();

            return drawer != null && (drawer.isDrawerOpen(Gravity.START) || drawer.isDrawerOpen(Gravity.END));
        }

        /**
         * Opens the first drawer of the layout, on whichever side it sits.
         */
        public void openDrawer() {
            DrawerLayout drawer = getDrawerLayout();

            if (drawer == null)
                return;

            for (int i = 0; i < drawer.getChildCount(); i++) {
                View child = drawer.getChildAt(i);

                if (((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
                    drawer.openDrawer(child);
                    return;
                }
            }
        }

        public void openDrawerAt(int gravity) {
            DrawerLayout drawer = getDrawerLayout();

            if (drawer != null)
                drawer.openDrawer(gravity);
        }

        public void closeDrawer() {
            DrawerLayout drawer = getDrawerLayout();

            if (drawer != null)
                drawer.closeDrawers();
        }

        void apply() {
            DrawerLayout drawer = getDrawerLayout();

            if (drawer != null) {
                drawer.setDrawerLockMode(drawerLockMode);

                if (drawerListener != null)
                    drawer.addDrawerListener(drawerListener);
            }

            if (title != null)
                setTitle(title);
        }
    }
}
