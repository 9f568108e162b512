/*
 * Checks the QcmMaker application and its shared services under Robolectric. It covers the running
 * instance and its installed database, and tracking of the current resumed activity. It also
 * checks the workspace mode read from two settings flags and user passwords kept in memory or on
 * disk with an expiry. Last, it checks that the engine start process removes old cache files and
 * records when it ran.
 */
package com.solrozo.qcm.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class QcmMakerTest {

    @Test
    public void theAppStartsAsQcmMakerWithItsDatabaseInstalled() {
        QcmMaker app = (QcmMaker) RuntimeEnvironment.getApplication();
        assertSame(app, QcmMaker.getInstance());
        // A non-empty quasatro.db file and a true db_integrity_state flag are both expected right
        // after startup.
        assertTrue(app.getDatabasePath("quasatro.db").length() > 0);
        assertTrue(app.getCacheStore().getBoolean("db_integrity_state", false));
    }

    @Test
    public void theCurrentActivityIsTheLastResumedOneStillAlive() {
        QcmMaker app = QcmMaker.getInstance();
        ActivityController<FragmentActivity> first = Robolectric.buildActivity(FragmentActivity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();

        // The last resumed activity is current, while getActivityOfType still finds the earlier
        // one by class.
        assertSame(second.get(), app.getCurrentActivity());
        assertSame(first.get(), app.getActivityOfType(FragmentActivity.class));

        // Destroying the second activity makes the first current again, while its class stays
        // recorded as the last resumed.
        second.pause().stop().destroy();
        assertSame(first.get(), app.getCurrentActivity());
        assertEquals(Activity.class, app.getLastResumedActivityClass());
        first.pause().stop().destroy();
        // Once both activities are destroyed no current activity remains.
        assertNull(app.getCurrentActivity());
    }

    @Test
    public void theWorkspaceModeIsTheOneCheckedOnTheSettingsPage() {
        // With neither flag written, the mode counts as unset and defaults to SINGLE.
        assertFalse(QcmMaker.isWorkspaceModeSet());
        assertEquals(QcmMaker.WorkspaceMode.SINGLE, QcmMaker.getWorkspaceMode());

        // commit writes synchronously, so the next reads see dual_tab true and single_tab false
        // and report DUAL.
        PreferenceManager.getDefaultSharedPreferences(QcmMaker.getInstance()).edit()
                .putBoolean("dual_tab", true).putBoolean("single_tab", false).commit();
        assertTrue(QcmMaker.isWorkspaceModeSet());
        assertEquals(QcmMaker.WorkspaceMode.DUAL, QcmMaker.getWorkspaceMode());
    }

    @Test
    public void passwordsAreRememberedAcrossRestartsOnlyWhenAskedAndUntilTheyExpire() {
        QcmMaker app = QcmMaker.getInstance();
        File dir = app.getFilesDir();
        QcmFile kept = Quasatro.newQcmFile(new File(dir, "kept.qcm"));
        QcmFile once = Quasatro.newQcmFile(new File(dir, "once.qcm"));
        QcmFile expired = Quasatro.newQcmFile(new File(dir, "expired.qcm"));

        // The third argument decides whether a password survives a new provider of the same name:
        // kept, saved with true, does, and once, saved with false, does not. A null lifetime sets
        // no expiry, 60_000 ms keeps typed for a minute, and 0 makes expired unreadable at once.
        app.getUserPasswordProvider().putExpiring(kept, "secret", true, null);
        app.getUserPasswordProvider().putExpiring(once, "typed", false, 60_000L);
        app.getUserPasswordProvider().putExpiring(expired, "old", true, 0L);

        assertEquals("typed", app.getUserPasswordProvider().getPassword(once));
        assertNull(app.getUserPasswordProvider().getPassword(expired));
        // A new provider under user_passwords stands for a restart and sees only what was
        // persisted. The owner provider keeps a separate store, so it has nothing for kept.
        PasswordProvider afterRestart = new PasswordProvider(app, "user_passwords");
        assertEquals("secret", afterRestart.getPassword(kept));
        assertNull(afterRestart.getPassword(once));
        assertNull(app.getOwnerPasswordProvider().getPassword(kept));

        // Removing by URI string deletes the persisted entry, which a third provider confirms.
        afterRestart.remove(kept.getUriString());
        assertNull(new PasswordProvider(app, "user_passwords").getPassword(kept));
    }

    @Test
    public void theEngineStartCleansCacheFilesThreeDaysOldAndRecordsIt() throws Exception {
        QcmMaker app = QcmMaker.getInstance();
        File stale = new File(app.getCacheDir(), "old/stale.tmp");
        File fresh = new File(app.getCacheDir(), "old/fresh.tmp");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile() && fresh.createNewFile());
        // The stale file is four days old and the fresh one two days, on either side of the
        // three-day age the test expects as the cut-off.
        stale.setLastModified(System.currentTimeMillis() - 4 * 24L * 3600000);
        fresh.setLastModified(System.currentTimeMillis() - 2 * 24L * 3600000);
        // Zeroing the record lets the loop below tell the run has finished once the value turns
        // positive.
        app.getCacheStore().putLong("last_environment_regularization_time", 0);

        // The process runs on MemoryStore's default executor, off the test thread, so the test
        // polls up to 500 × 10 ms, about five seconds.
        processing.MemoryStore.getDefault().execute(new QcmMaker.EnsureEngineStartedProcess(app));
        for (int i = 0; i < 500 && app.getCacheStore().getLong("last_environment_regularization_time", 0) == 0; i++)
            Thread.sleep(10);

        assertFalse(stale.exists());
        // Only the stale file goes; the fresh file and the folder they share remain.
        assertTrue(fresh.exists() && fresh.getParentFile().isDirectory());
        assertTrue(app.getCacheStore().getLong("last_environment_regularization_time", 0) > 0);
    }
}
