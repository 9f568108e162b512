/*
 * Robolectric test, run with the QcmMaker application, that saves a faulty project to the
 * workspace and opens it in ProjectViewerActivity. It walks from the rating button through
 * RatingPolicyEditDialog to the unlock message and presses its Export file button. It then checks
 * that the resulting MessageDialog lists each fault on its own line.
 */
package app.dialogs2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.AlertDialogFragment2;
import app.dialogs.RatingPolicyEditDialog;
import app.editor.rating.EditorRatingPolicyRepository;

import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.maker.R;

import data.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * An unpaid user in the two-tabs workspace picks a scoring rule of his own on the project viewer;
 * the unlock options' "Export file" imports the project, whose checkup lists what to fix instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QcmMaker.class)
public class ImportCheckupTest {

    /**
     * Each of the 30 rounds sleeps 10 ms so background threads can post results, then advances the
     * looper 20 ms. That totals about 0.3 s of real time and 0.6 s of looper time.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * The first character of each proposition string is a marker that is dropped: "*" makes the
     * proposition true and any other character false, so "-Lima" becomes a false "Lima".
     */
    static Qcm qcm(String question, String... propositions) {
        Qcm qcm = new Qcm();
        qcm.getQuestion().setLabel(question);
        for (String p : propositions)
            qcm.getPropositions().add(new Qcm.Proposition(p.substring(1), p.startsWith("*")));
        return qcm;
    }

    /**
     * Returns the first added fragment of the given type, and fails the test if there is none.
     */
    static <T extends Fragment> T shown(ProjectViewerActivity viewer, Class<T> type) {
        for (Fragment f : viewer.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void theExportOfAFaultyProjectShowsWhatToFix() throws Exception {
        // Written with commit() before the viewer starts, so the viewer reads the dual_tab setting
        // at creation.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("dual_tab", true).commit();
        // a scoring rule of the user's own, made after the built-in ones
        EditorRatingPolicyRepository rules = new EditorRatingPolicyRepository(RuntimeEnvironment.getApplication());
        Thread.sleep(5);
        rules.save(SimpleRatingPolicy.createDefinitionAllOrNothing(2.0).buildUpon().setTitle("Strict").build());
        QcmFile project = DataManager.getWorkspace().createFile("Geography");
        // A title of a single space counts as missing, which gives the first line of the expected
        // message.
        project.getSummary().setTitle(" ");
        project.getSummary().setDescription("Capitals");
        project.getSummary().setKnowledgeLevel(new KnowledgeLevel("beginner"));
        project.getSummary().getConfig().setRatingPolicyDefinition(SimpleRatingPolicy.createDefinitionAllOrMinus(1, 1));
        // Question 1 has no label and question 2 has no true proposition, so each adds one line to
        // the checkup. Question 3 is complete and is not listed.
        project.getQcmList().add(qcm("", "*Lima"));
        project.getQcmList().add(qcm("Capital of Chile?", "-Lima", "-Quito"));
        project.getQcmList().add(qcm("Capital of Peru?", "*Lima"));
        project.save();
        ProjectViewerActivity viewer = Robolectric.buildActivity(ProjectViewerActivity.class,
                new Intent().setData(Uri.parse(project.getUriString()))).setup().get();
        idle();

        viewer.findViewById(R.id.rating).performClick();
        idle();
        RecyclerView rows = shown(viewer, RatingPolicyEditDialog.class).getRootView().findViewById(R.id.recycler_view);
        // Clicking the first rule row is what brings up the unlock message, which is looked up
        // below by its "message" tag.
        rows.getChildAt(0).performClick();
        idle();
        AlertDialogFragment2 unlock = (AlertDialogFragment2) viewer.getSupportFragmentManager().findFragmentByTag("message");
        Button export = unlock.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(viewer.getString(R.string.export_file), export.getText().toString());
        export.performClick();
        // Ten rounds of idle(), about 3 s of sleeping, give the export and its checkup time to
        // finish before the result dialog is looked up.
        for (int i = 0; i < 10; i++)
            idle();

        MessageDialog error = shown(viewer, MessageDialog.class);
        // The expected text numbers questions from 1 and separates the faults with newlines.
        assertEquals("Give the quiz a title.\nQuestion 1 needs a question and a right answer.\nQuestion 2 needs a question and a right answer.",
                error.getMessageView2().getText().toString());
        // in the viewer a quiz with no title is not offered to open
        assertEquals(viewer.getString(R.string.close_label), error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
