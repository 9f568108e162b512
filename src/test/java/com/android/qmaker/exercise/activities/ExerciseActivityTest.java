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
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.exercise.page.ExercisePageFragment;
import com.android.quasatro.core.uis.views.OpenPropositionView;
import res.Ids;

@RunWith(RobolectricTestRunner.class)
public class ExerciseActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    ActivityController<? extends ExerciseActivity> controller;

    @After
    public void release() {
        if (controller != null)
            controller.pause().stop().destroy();
        QRunner.getInstance().release();
    }

    /**
     * Two questions, "yes" right and "no" wrong in each, scored when submitted.
     */
    String writePackage(Qcm... qcms) throws Exception {
        QcmFile file = Quasatro.newQcmFile(new File(folder.getRoot(), "exam.qcm"));
        file.getConfig().setAutoCorrectionEnable(true);
        for (Qcm qcm : qcms)
            file.getQcmList().add(qcm);
        file.save();
        return file.getUriString();
    }

    static Qcm qcm(String type, String question, Qcm.Proposition... propositions) {
        Qcm qcm = new Qcm();
        qcm.setType(type);
        qcm.getQuestion().setLabel(question);
        for (Qcm.Proposition proposition : propositions)
            qcm.getPropositions().add(proposition);
        return qcm;
    }

    static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    <T extends ExerciseActivity> T open(Class<T> type, String uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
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
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 2000);
        CompoundButton box = list.findViewHolderForAdapterPosition(position).itemView.findViewById(res.R.id.checkbox);
        box.performClick();
    }

    @Test
    public void anExamIsAnsweredSubmittedAndScored() throws Exception {
        Qcm.Proposition yes = new Qcm.Proposition("yes", true), no = new Qcm.Proposition("no", false);
        ExerciseActivity activity = open(ExerciseActivity.class, writePackage(qcm(null, "One", yes, no), qcm(null, "Two", yes, no)));
        assertEquals(2, activity.getPageCount());
        assertTrue(activity.isRunnerRunning());
        assertEquals("1/2", ((TextView) activity.findViewById(Ids.page_counter)).getText().toString());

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
    public void anOpenAnswerIsTypedAndGradedByTheProposition() throws Exception {
        ExerciseActivity activity = open(ExerciseActivity.class, writePackage(
                qcm("open", "Capital of France", new Qcm.Proposition("Paris", true))));
        ViewGroup answers = (ViewGroup) activity.getCurrentPageFragment().findViewById(res.R.id.answer_container);
        OpenPropositionView field = (OpenPropositionView) answers.getChildAt(0);
        field.getEditText().setText(" paris ");
        activity.findViewById(Ids.next_button).performClick();
        idle(1000);

        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Marks: 1/1"));
    }
}
