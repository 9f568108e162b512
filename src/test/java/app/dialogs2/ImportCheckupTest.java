package app.dialogs2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.solrozo.qcm.maker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * A quiz is checked before it is imported; a faulty one is not imported and shows its issues.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportCheckupTest {
    FragmentActivity activity;

    @Before
    public void setUp() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    static Qcm qcm(String question, String... propositions) {
        Qcm qcm = new Qcm();
        qcm.getQuestion().setLabel(question);
        for (String p : propositions)
            qcm.getPropositions().add(new Qcm.Proposition(p.substring(1), p.startsWith("*")));
        return qcm;
    }

    QcmFile quiz(String title, Qcm... qcms) {
        QcmFile file = Quasatro.newQcmFile(new File(activity.getFilesDir(), "quiz.qcm"));
        file.getSummary().setTitle(title);
        file.getSummary().setDescription("Capitals");
        file.getSummary().setKnowledgeLevel(new KnowledgeLevel("beginner"));
        file.getSummary().getConfig().setRatingPolicyDefinition(SimpleRatingPolicy.createDefinitionAllOrMinus(1, 1));
        for (Qcm qcm : qcms)
            file.getQcmList().add(qcm);
        return file;
    }

    // Imports the file; gives the error dialog its checkup ends with.
    MessageDialog importFile(QcmFile file) throws Exception {
        QcmImportDialog.newInstance(activity, file, false, null);
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
                if (fragment instanceof MessageDialog)
                    return (MessageDialog) fragment;
            Thread.sleep(10);
        }
        throw new AssertionError("no error dialog");
    }

    @Test
    public void aFaultyQuizIsNotImportedAndShowsWhatTheEditorMustFix() throws Exception {
        MessageDialog dialog = importFile(quiz("Geography", qcm("Capital of Peru?", "*Lima"), qcm("Capital of Chile?", "-Lima", "-Quito")));
        assertEquals("Question 2 needs a question and a right answer.", dialog.getMessageView2().getText().toString());
        assertEquals(activity.getString(R.string.open_label), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.dismiss();

        dialog = importFile(quiz(" ", qcm("", "*Lima")));
        assertEquals("Give the quiz a title.\nQuestion 1 needs a question and a right answer.", dialog.getMessageView2().getText().toString());
    }
}
