/*
 * The unpaid tests run the plain QcmMaker application, so no activation purchase exists and the
 * trial-expiry dialog must appear. The paid test keeps the application configured for the tests
 * and follows the splash to the default activity. idle drives 20 rounds of 100 ms looper time plus
 * 50 ms real sleep, so background checks can post their results. The TemporaryFolder rule gives
 * each test a fresh folder for its quiz file.
 */
package com.solrozo.qcm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.SplashActivity;
import com.solrozo.qcm.activities.StartingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.maker.PaidQcmMaker;
import com.solrozo.qcm.maker.QuizFiles;
import com.solrozo.qcm.maker.R;
import com.solrozo.qcm.monetizations.core.LicenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.dialog.AlertDialogFragment2;

/**
 * The app starts with its gates in force: past the trial's end date an unpaid user meets the
 * trial-expiry dialog on every screen but the splash, while a paid one passes the start-up check.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    @Config(application = QcmMaker.class)
    public void anUnpaidStartIsBlockedByTheTrialExpiryDialogThatClosesTheScreen() throws Exception {
        // The engines are awaited before the splash is built, so its checks see them finished. The
        // splash itself shows no dialog and only routes on.
        PaidQcmMaker.awaitEngines();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        Intent next = shadowOf(splash).getNextStartedActivity();

        // Robolectric does not start the splash's next intent, so it is followed by hand. The
        // terms screen's gate dialog is tagged QDialog and keeps the screen open while it shows.
        StartingActivity terms = Robolectric.buildActivity(StartingActivity.class, next).setup().get();
        idle();
        AlertDialogFragment2 dialog = (AlertDialogFragment2) terms.getSupportFragmentManager().findFragmentByTag("QDialog");
        assertTrue(dialog.isDialogShowing());
        assertEquals(terms.getString(R.string.trial_expiry_message), dialog.getMessageText());
        assertFalse(terms.isFinishing());

        // Dismissing the gate dialog is what finishes the screen, so an unpaid user cannot go past
        // it.
        dialog.dismiss();
        idle();
        assertTrue(terms.isFinishing());
    }

    @Test
    @Config(application = QcmMaker.class)
    public void anUnpaidColdStartByAViewIntentMeetsTheTrialExpiryDialog() throws Exception {
        // a package opened from another app starts the previewer before the engines have run
        QcmFile file = QuizFiles.twoQuestions(new File(folder.getRoot(), "quiz.qcm"), 60000);
        file.save();
        // Here the screen is built before the engines are awaited, the reverse of the first test,
        // so the gate must appear once they finish.
        PreviewerActivity previewer = Robolectric.buildActivity(PreviewerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(file.getUriString()))).setup().get();
        PaidQcmMaker.awaitEngines();
        idle();
        // the previewer's tour shows its own dialog beside it
        boolean met = false;
        // Every fragment is checked instead of one tag, because the tour's dialog may be present
        // too. met turns true if any showing dialog carries the trial-expiry message.
        for (Fragment f : previewer.getSupportFragmentManager().getFragments())
            met |= f instanceof AlertDialogFragment2 && ((AlertDialogFragment2) f).isDialogShowing()
                    && previewer.getString(R.string.trial_expiry_message).equals(((AlertDialogFragment2) f).getMessageText());
        assertTrue(met);
    }

    @Test
    public void aPaidStartReachesHomeWithNoFlagOfTheStartUpCheck() throws Exception {
        // Marking the access terms accepted in the StartingActivity store lets the splash route
        // straight to the default activity.
        QcmMaker.getInstance().getCacheStore("StartingActivity").putBoolean("access_term_accepted", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(QcmMaker.getDefaultActivityClass().getName(), next.getComponent().getClassName());

        android.app.Activity home = Robolectric.buildActivity(QcmMaker.getDefaultActivityClass(), next).setup().get();
        // the check the app's start runs ends: a success forgets the start-up state, a flag would
        // keep it and revoke the licence
        for (int i = 0; i < 100 && AppInitializer.isInstantiated(); i++)
            idle();
        assertFalse(AppInitializer.isInstantiated());
        assertTrue(LicenceManager.getInstance2().hasValidLicence());
        assertFalse(home.isFinishing());
        // Either no dialog or only a closed one may be left over the home screen.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
