/*
 * Drives the first update welcome screen under Robolectric and checks where it leads. With no old
 * quizzes in the app's files it shows one slide and goes straight home. With one old quiz its next
 * button becomes a migrate button that starts the migration screen. That screen is then built from
 * the started intent and run until it starts the home activity. The test then checks that the quiz
 * file now sits in the workspace with its title intact. legacyQuiz writes the old quiz, and
 * nextStarted waits for an activity started from work done later.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.engines.QcmMaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.resources3.StringIds;
import data.DataManager;

@RunWith(RobolectricTestRunner.class)
public class MigrationActivityTest {

    /**
     * Writes a quiz titled Capitals into the qcm folder under the app's files directory, where the
     * migration looks for old quizzes. A new File for the same path is returned so the caller can
     * later check that the old path is gone.
     */
    static File legacyQuiz(String name) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "qcm");
        dir.mkdirs();
        QcmFile quiz = Quasatro.newQcmFile(new File(dir, name));
        quiz.setTitle("Capitals");
        quiz.save();
        return new File(dir, name);
    }

    /**
     * Polls up to 100 rounds of about 20 ms, roughly two seconds, and runs pending main-looper
     * tasks in each round. The real sleep gives work on other threads time to post the next
     * activity. Returns null if nothing was started in that time.
     */
    static Intent nextStarted(android.app.Activity activity) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    @Test
    public void withoutLegacyQuizzesTheUpdateWelcomeHasOneSlideAndGoesHome() {
        UpdateWelcomeV1Activity welcome = Robolectric.buildActivity(UpdateWelcomeV1Activity.class).setup().get();
        assertEquals(1, welcome.pagerAdapter.getCount());
        welcome.findViewById(StringIds.nextButton).performClick();
        assertEquals(QcmMaker.getDefaultActivityClass().getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // After the click the test expects 255 stored under update_state; 0 is only the fallback
        // when the key was never written.
        assertEquals(255, DataManager.getPreferences().getInt("update_state", 0));
    }

    @Test
    public void aLegacyQuizIsMovedToTheWorkspaceFromTheUpdateWelcome() throws Exception {
        File legacy = legacyQuiz("capitals.qcm");
        UpdateWelcomeV1Activity welcome = Robolectric.buildActivity(UpdateWelcomeV1Activity.class).setup().get();
        TextView next = welcome.findViewById(StringIds.nextButton);
        next.performClick();
        // Idling lets the pager and the button label settle after the first click, so the label
        // can be compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(welcome.getString(app.resources3.StringResources.migrate), next.getText().toString());
        // The second click, now on the migrate label, starts MigrationActivity instead of going
        // home.
        next.performClick();
        Intent migration = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MigrationActivity.class.getName(), migration.getComponent().getClassName());

        MigrationActivity activity = Robolectric.buildActivity(MigrationActivity.class, migration).setup().get();
        assertEquals(QcmMaker.getDefaultActivityClass().getName(), nextStarted(activity).getComponent().getClassName());
        // 100% is read only after home was started, so it reflects a finished migration.
        assertEquals("100%", ((TextView) activity.findViewById(StringIds.percent_text)).getText().toString());
        assertFalse(legacy.exists());
        File moved = new File(QcmMaker.getWorkspace().getWorkspaceDir(), "capitals.qcm");
        assertTrue(moved.exists());
        assertEquals("Capitals", Quasatro.read(moved).getTitle());
    }
}
