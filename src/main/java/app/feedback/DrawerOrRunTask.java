/*
 * Runs the wrapped runnable only while the given activity is in the foreground and has window
 * focus. If that activity holds a DrawerLayout that is open, the runnable is not run. For every
 * key except gplay_vote and gplay_rate_5_stars, a DrawerCloseListener is added so feedback is
 * requested once the drawer closes.
 */
package app.feedback;

import android.app.Activity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.engines.QcmMaker;

import drawer.DrawerLayoutHolder;

import java.util.Objects;

class DrawerOrRunTask implements Runnable {
    final FragmentActivity activity;
    final String key;
    final int requestCode;
    final String[] permissions;
    final Runnable r;

    DrawerOrRunTask(FragmentActivity activity, String key, int requestCode, String[] permissions, Runnable r) {
        this.activity = activity;
        this.key = key;
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.r = r;
    }


    @Override
    public void run() {
        Activity foreground = QcmMaker.getInstance().getCurrentActivity();
        // If another activity is in front, or this one has lost focus, the task does nothing at
        // all.
        if (foreground == activity && activity.hasWindowFocus()) {
            if (activity instanceof DrawerLayoutHolder) {
                DrawerLayout drawer = ((DrawerLayoutHolder) activity).getDrawerLayout();
                if (drawer != null && drawer.isOpen()) {
                    // For the two Play-vote keys, an open drawer drops the request without adding
                    // a listener.
                    if (!Objects.equals(key, "gplay_vote") && !Objects.equals(key, "gplay_rate_5_stars")) {
                        drawer.addDrawerListener(new DrawerCloseListener(this));
                    }
                    return;
                }
            }
            r.run();
        }
    }
}
