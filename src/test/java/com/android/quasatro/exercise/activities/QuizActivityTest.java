/*
 * Robolectric tests that launch QuizActivity through an ACTION_VIEW intent carrying the URI of a
 * two-question quiz package written to a temporary folder. idle advances the main looper while
 * real time passes, giving the runner time to prepare and start. QRunner is a singleton obtained
 * through getInstance and is shared by every test. After each test, the activity is torn down, the
 * recorder is unregistered and the runner is released, so no state carries over to the next test.
 * The tests cover the ambiance-sound menu item, immediate correction with the running score, and
 * the gesture controller letting go of the runner when the screen is recreated.
 */
package com.android.quasatro.exercise.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.engines.QRunner;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.maker.QuizFiles;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.exercise.page.ExercisePageFragment;
import res.Ids;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stays null if a test fails before building the activity, which is why release checks it.
     */
    ActivityController<QuizActivity> controller;
    /**
     * Names of the runner callbacks, in the order they arrived.
     */
    final List<String> steps = new ArrayList<>();
    QRunner.StateListener recorder;

    @After
    public void release() {
        // Walks the activity back down through pause, stop and destroy before the shared runner is
        // released.
        if (controller != null)
            controller.pause().stop().destroy();
        QRunner.getInstance().unregisterStateListener(recorder);
        QRunner.getInstance().release();
    }

    String writePackage() throws Exception {
        return writePackage(null);
    }

    String writePackage(String ambianceSound) throws Exception {
        // 30 seconds a question.
        QcmFile file = QuizFiles.twoQuestions(new File(folder.getRoot(), "quiz.qcm"), 60000);
        // null leaves the quiz without an ambiance sound.
        file.getSummary().setSoundUri(ambianceSound);
        // Caps a session at two questions, which is why the score starts at "0/2".
        file.getConfig().setMaxQuestionCountPerSession(2);
        file.save();
        return file.getUriString();
    }

    @Test
    public void aQuizWithAnAmbianceSoundOffersItsSoundItem() throws Exception {
        // The sound file is empty, so its media info is registered with ShadowMediaPlayer: a
        // duration of 60000 ms and no preparation delay, which lets the player prepare it.
        String sound = Uri.fromFile(folder.newFile("ambiance.mp3")).toString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(sound)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Robolectric.buildActivity(QuizActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(writePackage(sound)))).setup();
        idle(1500);
        // Once preparation has had time, the menu is rebuilt, and the looper is idled again so the
        // rebuild runs.
        controller.get().invalidateOptionsMenu();
        idle(200);
        androidx.appcompat.widget.Toolbar toolbar = controller.get().findViewById(res.R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(res.R.id.action_ambiance_sound).isVisible());
    }

    /**
     * Each round sleeps 20 ms of real time, so other threads can progress, then advances the main
     * looper by 100 ms. For example, idle(1500) runs 75 rounds and moves the looper about 7.5 s.
     */
    static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void choose(ExercisePageFragment page, int position) {
        // Takes the first child of the answer container as the proposition list.
        ViewGroup answers = (ViewGroup) page.findViewById(res.R.id.answer_container);
        RecyclerView list = (RecyclerView) answers.getChildAt(0);
        // Measures the list at exactly 1000 wide and at most 2000 high, then lays it out, so view
        // holders exist before they are looked up by adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 2000);
        CompoundButton box = list.findViewHolderForAdapterPosition(position).itemView.findViewById(res.R.id.checkbox);
        box.performClick();
    }

    @Test
    public void aRightAnswerIsCorrectedAtOnceAndCountsInTheRunningScore() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(writePackage()));
        controller = Robolectric.buildActivity(QuizActivity.class, intent).setup();
        idle(1500);
        QuizActivity activity = controller.get();
        assertTrue(activity.isRunnerRunning());
        TextView score = activity.getSupportActionBar().getCustomView().findViewById(Ids.scoreText);
        assertEquals("0/2", score.getText().toString());

        QRunner.getInstance().registerStateListener(recorder = new QRunner.DefaultStateListener() {
            @Override
            public boolean onRunnerPaused(QPackage qPackage, com.quasatro.core.entities.Test test) {
                steps.add("paused");
                return false;
            }

            @Override
            public boolean onRunnerResume(QPackage qPackage, com.quasatro.core.entities.Test test) {
                steps.add("resumed");
                return false;
            }
        }, 0);
        ExercisePageFragment first = activity.getCurrentPageFragment();
        // Position 0 is the right answer, as the test's name says.
        choose(first, 0);
        idle(500);

        // Corrected at once and counted; after the pause the countdown moves on to the next one.
        assertEquals("1/2", score.getText().toString());
        assertTrue(first.isCorrectionMode());
        assertEquals(List.of("paused", "resumed"), steps);
        assertEquals(1, activity.getCurrentPageIndex());
        assertTrue(activity.isRunnerRunning());
    }

    @Test
    public void theGesturesOfATurnedScreenStopFollowingTheRunner() throws Exception {
        controller = Robolectric.buildActivity(QuizActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(writePackage()))).setup();
        idle(1500);
        // Keeps the controller of the first activity instance, so its flag can still be read after
        // the activity is rebuilt.
        QuizActivity.GestureController gestures = controller.get().gestureController;
        assertTrue(gestures.registered);
        controller.recreate();
        idle(500);
        // After recreate, the old controller is no longer registered.
        assertFalse(gestures.registered);
    }
}
