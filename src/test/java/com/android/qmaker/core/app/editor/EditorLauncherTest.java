package com.android.qmaker.core.app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Pair;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.solrozo.qcm.engines.QcmMaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.io2.ImportCallbacks;

@RunWith(RobolectricTestRunner.class)
public class EditorLauncherTest {
    final QcmMaker app = QcmMaker.getInstance();

    static Qcm qcm(String question, String... propositions) {
        Qcm qcm = new Qcm();
        qcm.getQuestion().setLabel(question);
        for (String p : propositions)
            qcm.getPropositions().add(new Qcm.Proposition(p.substring(1), p.startsWith("*")));
        return qcm;
    }

    QcmFile quiz(String title, Qcm... qcms) {
        QcmFile file = Quasatro.newQcmFile(new File(app.getFilesDir(), "quiz.qcm"));
        file.getSummary().setTitle(title);
        file.getSummary().setDescription("Capitals");
        file.getSummary().setKnowledgeLevel(new KnowledgeLevel("beginner"));
        file.getSummary().getConfig().setRatingPolicyDefinition(SimpleRatingPolicy.createDefinitionAllOrMinus(1, 1));
        for (Qcm qcm : qcms)
            file.getQcmList().add(qcm);
        return file;
    }

    @Before
    public void forgetTheHooksOfEarlierTestsApps() {
        // Each test's app adds its package checks to the static hooks, as the one app of a process
        // does; an earlier test's app would hold the start on its own open screen.
        shadowOf(Looper.getMainLooper()).idle();
        while (EditorHooks.listeners.size() > 1) {
            EditorHooks.listeners.remove(0);
            EditorHooks.priorities.remove(0);
        }
    }

    @Test
    public void aPreparedFileOpensInTheQuestionEditorOrTheScreenItIsSentTo() {
        QcmFile file = quiz("Geography");
        List<Object> events = new ArrayList<>();

        EditorLauncher.Session session = app.getEditorManager().prepare(file).launch(app);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.qmaker.creator.activities.EditorActivity", intent.getComponent().getClassName());
        assertEquals(file.getUriString(), intent.getDataString());
        assertSame(intent, ((Pair) session.getData()).first);

        Bundle extras = new Bundle();
        extras.putBoolean("checkup_enable", true);
        EditorLauncher launcher = app.getEditorManager().prepare(file).withExtras(extras).withActivity(Activity.class);
        launcher.start(app);
        // a listener added once the launch is asked for is still told
        launcher.addListener(event -> events.add(((Pair) event.getResponse().getData()).second));
        shadowOf(Looper.getMainLooper()).idle();
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("checkup_enable", false));
        assertEquals(List.of(file), events);
    }

    @Test
    public void aCheckupTellsRepairIssuesOfTheSummaryFromQuestionsTheEditorCanFix() throws Exception {
        ImportCallbacks.checkup(quiz("Geography", qcm("Capital of Peru?", "*Lima", "-Quito")));

        try {
            ImportCallbacks.checkup(quiz("Geography", qcm("Capital of Peru?", "*Lima"), qcm("Capital of Chile?", "-Lima", "-Quito")));
            fail();
        } catch (ImportCallbacks.CheckupException e) {
            assertEquals(1, e.getIssueCount());
            assertFalse(e.containsIssue(ImportCallbacks.RepairIssue.class));
            assertTrue(e.getIssue(0) instanceof ImportCallbacks.OpenableIssue);
            assertEquals("Question 2 needs a question and a right answer.", e.getDisplayMessage(app));
        }

        try {
            ImportCallbacks.checkup(quiz(" ", qcm("", "*Lima")));
            fail();
        } catch (ImportCallbacks.CheckupException e) {
            assertEquals(2, e.getIssueCount());
            assertTrue(e.containsIssue(ImportCallbacks.RepairIssue.class));
            assertEquals(ImportCallbacks.CheckupError.CODE_MISSING_TITLE, e.getIssue(0).getCode());
            assertNull(e.getIssue(2));
            assertEquals("Give the quiz a title.\nQuestion 1 needs a question and a right answer.", e.getDisplayMessage(app));
        }
    }
}
