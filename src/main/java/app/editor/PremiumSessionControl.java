package app.editor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.maker.R;

import premium.Sessions;

/**
 * The premium-points session of the question editor: while the editor is open, an item of its
 * toolbar shows the points left, refreshed every few seconds (sooner while a tour explains it), and
 * the points spent in the editor count on this page.
 */
public class PremiumSessionControl extends ScreenHost.HostedPage implements EditorActivity.MenuContributor {

    static final int DEFAULT_REFRESH_DELAY = 5000;

    final int sessionMenuItemId = View.generateViewId();
    final Handler handler = new Handler(Looper.getMainLooper());
    int refreshDelay = DEFAULT_REFRESH_DELAY;
    Sessions.Session session;
    double shownPoints = Double.NaN;
    final Runnable refresher = this::refresh;

    public PremiumSessionControl(ScreenHost host) {
        super(host);
    }

    /**
     * The editor the session runs in.
     */
    @Override
    public EditorActivity getScreen() {
        return (EditorActivity) super.getScreen();
    }

    public int getSessionMenuItemId() {
        return sessionMenuItemId;
    }

    public Sessions.Session getSession() {
        return session;
    }

    /**
     * The points left.
     */
    public double getPoints() {
        return getPointsBalance();
    }

    /**
     * How often (ms) the points shown are checked; applies from now.
     */
    public void setRefreshDelay(int delayMillis) {
        this.refreshDelay = Math.max(100, delayMillis);
        handler.removeCallbacks(refresher);
        if (isAttached())
            handler.postDelayed(refresher, refreshDelay);
    }

    void refresh() {
        EditorActivity editor = getScreen();
        if (!isAttached() || editor == null)
            return;
        if (getPoints() != shownPoints)
            editor.invalidateOptionsMenu();
        handler.postDelayed(refresher, refreshDelay);
    }

    @Override
    void onAttachHost(Activity host) {
        session = Sessions.open("editor");
        ((EditorActivity) host).addMenuContributor(this);
        host.invalidateOptionsMenu();
        handler.postDelayed(refresher, refreshDelay);
    }

    @Override
    void onDetachHost(Activity host) {
        handler.removeCallbacks(refresher);
        ((EditorActivity) host).removeMenuContributor(this);
        if (session != null)
            session.close();
    }

    /**
     * The points item shows while the session sells features for points.
     */
    @Override
    public void onPrepareMenu(Menu menu) {
        if (menu == null)
            return;
        MenuItem item = menu.findItem(sessionMenuItemId);
        if (!isActive()) {
            if (item != null)
                item.setVisible(false);
            return;
        }
        EditorActivity editor = getScreen();
        if (item == null) {
            item = menu.add(Menu.NONE, sessionMenuItemId, Menu.NONE, editor.getString(R.string.txt_premium_point_left));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        shownPoints = getPoints();
        item.setVisible(true);
        item.setTitle(editor.getString(R.string.txt_premium_point_left) + ": " + (int) shownPoints);
    }

    @Override
    public void onScoreChanged(double before, double after, int source) {
        EditorActivity editor = getScreen();
        if (editor != null)
            editor.invalidateOptionsMenu();
    }
}
