/*
 * End-to-end Robolectric tests of ExerciseActivity. Each test writes a package of questions to a
 * temporary folder, then opens the activity on its URI, either directly with an ACTION_VIEW intent
 * or through the app's own launch path. It answers by ticking checkboxes or typing, and checks the
 * result dialog, the media players created, the analytics log or the retake state. Waiting is done
 * with idle(), which alternates real sleeps with main-looper steps. The controller field keeps the
 * last activity built so release() can tear it down, and release() also resets the QRunner
 * singleton and analytics so each test starts from the same state.
 */
package com.android.qmaker.exercise.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.media.MediaPlayer;
import android.view.MenuItem;
import android.widget.ListView;
import app.resources3.StringIds;
import app.dialogs2.RetakeDialog;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.utils.RetakeHelper;
import app.dialogs2.BaseRetakeDialog;
import java.time.Duration;

import app.exercise.page.ExercisePageFragment;
import com.android.quasatro.core.uis.views.OpenPropositionView;
import res.Ids;

@RunWith(RobolectricTestRunner.class)
public class ExerciseActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by open and launched; null when a test builds no activity, which release() allows for.
     */
    ActivityController<? extends ExerciseActivity> controller;

    @After
    public void release() {
        if (controller != null)
            controller.pause().stop().destroy();
        // QRunner is a shared instance, so it is released after each test.
        QRunner.getInstance().release();
        AnalyticsLogger.setEnabled(false);
    }

    /**
     * Two questions, "yes" right and "no" wrong in each, scored when submitted.
     */
    String writePackage(Qcm... qcms) throws Exception {
        QcmFile file = Quasatro.newQcmFile(new File(folder.getRoot(), "exam.qcm"));
        // Auto-correction is enabled, so submitting the last page shows a dialog whose message
        // starts with the marks.
        file.getConfig().setAutoCorrectionEnable(true);
        for (Qcm qcm : qcms)
            file.getQcmList().add(qcm);
        file.save();
        // The URI string is parsed back into the intent data by open, or passed to the browser by
        // launched.
        return file.getUriString();
    }

    /**
     * Passing null as the type gives the default checkbox question; "open" gives a typed-answer
     * question.
     */
    static Qcm qcm(String type, String question, Qcm.Proposition... propositions) {
        Qcm qcm = new Qcm();
        qcm.setType(type);
        qcm.getQuestion().setLabel(question);
        for (Qcm.Proposition proposition : propositions)
            qcm.getPropositions().add(proposition);
        return qcm;
    }

    static void idle(long millis) throws InterruptedException {
        // Each step sleeps 20 ms of real time and advances the looper clock by 100 ms, so
        // idle(1500) takes 75 steps: about 1.5 s real and 7.5 s of looper time.
        for (long waited = 0; waited < millis; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    <T extends ExerciseActivity> T open(Class<T> type, String uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // setup drives the activity through create, start and resume, and makes it visible.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controller = c;
        idle(1500);
        return c.get();
    }

    /**
     * Ticks the proposition at position on the shown page.
     */
    static void choose(ExercisePageFragment page, int position) {
        ViewGroup answers = (ViewGroup) page.findViewById(res.R.id.answer_container);
        RecyclerView list = (RecyclerView) answers.getChildAt(0);
        // The list must be measured and laid out by hand before its holders exist; AT_MOST lets it
        // take only the height it needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 2000);
        // Positions follow the order given to qcm(): in these tests 0 is "yes" and 1 is "no".
        CompoundButton box = list.findViewHolderForAdapterPosition(position).itemView.findViewById(res.R.id.checkbox);
        box.performClick();
    }

    @Test
    public void anExamIsAnsweredSubmittedAndScored() throws Exception {
        Qcm.Proposition yes = new Qcm.Proposition("yes", true), no = new Qcm.Proposition("no", false);
        ExerciseActivity activity = open(ExerciseActivity.class, writePackage(qcm(null, "One", yes, no), qcm(null, "Two", yes, no)));
        assertEquals(2, activity.getPageCount());
        assertTrue(activity.isRunnerRunning());
        // The counter is one-based: the first of two pages shows "1/2".
        assertEquals("1/2", ((TextView) activity.findViewById(Ids.page_counter)).getText().toString());

        // The first page is answered right; the second is answered wrong below, and the next
        // button on the last page submits, giving 1 of 2.
        choose(activity.getCurrentPageFragment(), 0);
        activity.findViewById(Ids.next_button).performClick();
        idle(500);
        assertEquals(1, activity.getCurrentPageIndex());
        choose(activity.getCurrentPageFragment(), 1);
        activity.findViewById(Ids.next_button).performClick();
        idle(1000);

        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(result);
        String message = shadowOf(result).getMessage().toString();
        assertTrue(message, message.startsWith("Marks: 1/2"));
        // No rating policy in the package: the default one is described.
        assertTrue(message, message.contains("Each right answer adds 1 mark(s)."));
    }

    @Test
    public void aQuestionsOwnSoundPlaysOnceTheQuestionIsReadAloud() throws Exception {
        String sound = Uri.fromFile(folder.newFile("question.mp3")).toString();
        // Registers the temporary file with ShadowMediaPlayer as a 60000 ms source, so a player
        // created on that URI can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(sound)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every player the app creates is collected, so the count below shows exactly one was made
        // for the question.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Qcm.Proposition yes = new Qcm.Proposition("yes", true), no = new Qcm.Proposition("no", false);
        Qcm one = qcm(null, "One", yes, no);
        one.getQuestion().setSoundUri(sound);
        ExerciseActivity activity = open(ExerciseActivity.class, writePackage(one, qcm(null, "Two", yes, no)));

        // the question is read aloud when its text is touched, then its own sound plays
        activity.getCurrentPageFragment().findViewById(res.R.id.question_label).performClick();
        idle(500);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // its controls, under the question, show it playing
        android.widget.ImageView control = activity.getCurrentPageFragment().findViewById(res.R.id.question_sound).findViewById(res.R.id.media_controls);
        // The control's drawable is compared by the resource id it was created from.
        assertEquals(app.graphics.Icons.playing, shadowOf(control.getDrawable()).getCreatedFromResId());
    }

    /**
     * Started as the app starts a play: the retake, score and analytics handling come with it.
     */
    ExerciseActivity launched(String uri) throws Exception {
        // The browser starts the activity through the application; getNextStartedActivity then
        // returns that intent, which builds the activity under test.
        QcmMaker.getInstance().createExerciseBrowser().setUri(Uri.parse(uri)).launch(RuntimeEnvironment.getApplication());
        idle(1000);
        ExerciseActivity activity = (controller = Robolectric.buildActivity(ExerciseActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup()).get();
        idle(1500);
        return activity;
    }

    @Test
    public void leavingThePlayerLogsItsQuizAsTheEventsItem() throws Exception {
        // analytics on, as the start-up turns it on when its check fails
        AnalyticsLogger.setEnabled(true);
        Qcm.Proposition yes = new Qcm.Proposition("yes", true), no = new Qcm.Proposition("no", false);
        ExerciseActivity activity = launched(writePackage(qcm(null, "One", yes, no)));
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        // Pausing the activity after confirming the exit lets the leave event be logged.
        controller.pause();
        String left = null;
        // Polls up to 100 times, 20 ms apart, for a FirebaseAnalytics log line of the
        // leave_exerciser event.
        for (int i = 0; i < 100 && left == null; i++, Thread.sleep(20))
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
                if (item.msg.startsWith("event leave_exerciser "))
                    left = item.msg;
        // The logged item_id must equal the id in the package summary.
        assertTrue(left, left.contains("item_id=" + activity.getPackage().getSummary().getId()));
    }

    @Test
    public void theWrongAnswersAreRetakenFromTheResultDialog() throws Exception {
        Qcm.Proposition yes = new Qcm.Proposition("yes", true), no = new Qcm.Proposition("no", false);
        ExerciseActivity activity = launched(writePackage(qcm(null, "One", yes, no), qcm(null, "Two", yes, no)));
        choose(activity.getCurrentPageFragment(), 0);
        activity.findViewById(Ids.next_button).performClick();
        idle(500);
        // The label of the second question, which is about to be answered wrong.
        String wrong = activity.getCurrentPageFragment().getExercise().getQuestion().getLabel();
        choose(activity.getCurrentPageFragment(), 1);
        activity.findViewById(Ids.next_button).performClick();
        idle(1000);

        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(result).getMessage().toString().startsWith("Marks: 1/2"));
        // The neutral button of the result dialog opens the RetakeDialog found below by its tag.
        result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(500);
        RetakeDialog retake = (RetakeDialog) activity.getSupportFragmentManager().findFragmentByTag("advanced_test_handler");
        // the retake mode entry opens its choices: wrong answers only
        RecyclerView rows = (RecyclerView) retake.findViewInDialog(StringIds.recyclerView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1000, 2000);
        // The row at position 1 is the retake mode entry; clicking its root opens a popup of
        // choices.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(StringIds.menuItemRoot).performClick();
        idle(300);
        // The popup's list is found by searching its content view, and the choice whose id is
        // retakeFailures is clicked.
        ListView choices = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < choices.getCount(); i++)
            if (((MenuItem) choices.getItemAtPosition(i)).getItemId() == StringIds.retakeFailures)
                choices.performItemClick(null, i, 0);
        // the dialog's Retake button, below the list
        ViewGroup content = (ViewGroup) rows.getParent();
        // The Retake button is the view right after the list in the same parent.
        content.getChildAt(content.indexOfChild(rows) + 1).performClick();
        idle(1000);

        // in exam mode the test goes on with the wrong answer cleared and the right one kept
        assertTrue(activity.isRunnerRunning());
        // Each exercise must be treated unless it is the one answered wrong.
        for (Exercise exercise : activity.getTestManager().getCurrentTest().getExercises())
            assertEquals(exercise.getQuestion().getLabel(), !wrong.equals(exercise.getQuestion().getLabel()), exercise.isTreated());
    }

    @Test
    public void aRetakeThatResetsTheTestHandsTheTestOn() throws Exception {
        Qcm.Proposition yes = new Qcm.Proposition("yes", true), no = new Qcm.Proposition("no", false);
        ExerciseActivity activity = launched(writePackage(qcm(null, "One", yes, no)));
        List<Object> retaken = new ArrayList<>();
        // The success callback collects whatever the retake hands on; it must be exactly the
        // current test.
        RetakeHelper.retake(activity, activity, null, BaseRetakeDialog.PlayMode.ADAPTIVELY).onSuccess(retaken::add);
        idle(1000);
        assertEquals(List.of(activity.getTestManager().getCurrentTest()), retaken);
    }

    /**
     * Searches depth first and returns the first ListView found, or null when there is none.
     */
    static ListView listIn(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    @Test
    public void anOpenAnswerIsTypedAndGradedByTheProposition() throws Exception {
        ExerciseActivity activity = open(ExerciseActivity.class, writePackage(
                qcm("open", "Capital of France", new Qcm.Proposition("Paris", true))));
        ViewGroup answers = (ViewGroup) activity.getCurrentPageFragment().findViewById(res.R.id.answer_container);
        OpenPropositionView field = (OpenPropositionView) answers.getChildAt(0);
        // The typed text differs from "Paris" in case and in surrounding spaces, and the expected
        // 1/1 shows that it is still graded right.
        field.getEditText().setText(" paris ");
        activity.findViewById(Ids.next_button).performClick();
        idle(1000);

        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Marks: 1/1"));
    }
}
