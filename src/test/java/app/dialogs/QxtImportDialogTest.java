/*
 * Robolectric tests that write QXT text to a temp file, give its URI to QxtImportDialog as a
 * picker result, and check what reaches the callback. When all questions are valid, the list of
 * Qcm arrives at once and no "QDialog" fragment appears. Otherwise a QaImportDialog lists the
 * faulty questions, and only its positive button imports them. A cancelled pick shows a toast and
 * imports nothing.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.Qcm;
import com.solrozo.qcm.maker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A QXT text picked from the import invite becomes the questions handed to the project.
 */
@RunWith(RobolectricTestRunner.class)
public class QxtImportDialogTest {

    private final FragmentActivity activity;
    {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }
    /**
     * Receives whatever the dialog imports, and the tests cast its first entry to a List of Qcm.
     */
    private final List<Object> imported = new ArrayList<>();

    /**
     * Returns the review dialog, or null when the import went straight to the callback.
     */
    private QaImportDialog pick(String qxt) throws Exception {
        File file = File.createTempFile("questions", ".qxt");
        Files.write(file.toPath(), qxt.getBytes("UTF-8"));
        QxtImportDialog dialog = QxtImportDialog.newInstance(activity, imported::add);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Stops as soon as either outcome shows (a callback entry or the review fragment), or else
        // after 300 rounds of 10 ms.
        for (int i = 0; i < 300 && imported.isEmpty() && activity.getSupportFragmentManager().findFragmentByTag("QDialog") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (QaImportDialog) activity.getSupportFragmentManager().findFragmentByTag("QDialog");
    }

    @Test
    public void validQuestionsAreHandedOverAtOnce() throws Exception {
        // Propositions are indexed from 0, so index 2 of the second question is Blue, which is
        // marked with an asterisk.
        assertEquals(null, pick("What is 2 + 2?\n* 4\n- 5\n\nWhich are colours?\n* Red\n- Table\n* Blue\n"));
        List<Qcm> qcms = (List<Qcm>) imported.get(0);
        assertEquals(2, qcms.size());
        assertEquals("What is 2 + 2?", qcms.get(0).getQuestion().getLabel());
        assertTrue(qcms.get(1).getProposition(2).getTruth());
    }

    @Test
    public void dashedPropositionsTakeTheirTruthFromTheColonLine() throws Exception {
        // Every proposition here is dashed, and the ": ab" line makes the first two, 2 and 3, true
        // while 4 stays false. The lines starting with ">" become comments, so comment 1 is the
        // second of them.
        assertEquals(null, pick("Which are primes?\n- 2\n- 3\n- 4\n> Two is even.\n> Four is 2 x 2.\n: ab\n"));
        Qcm qcm = ((List<Qcm>) imported.get(0)).get(0);
        assertEquals(3, qcm.getPropositionCount());
        assertEquals("3", qcm.getProposition(1).getLabel());
        assertEquals("4", qcm.getProposition(2).getLabel());
        assertTrue(qcm.getProposition(0).getTruth() && qcm.getProposition(1).getTruth());
        assertFalse(qcm.getProposition(2).getTruth());
        assertEquals("Four is 2 x 2.", qcm.getComment(1).getLabel());
    }

    @Test
    public void anInvalidQuestionIsReviewedAndImportedOnlyWhenForced() throws Exception {
        // The second question has only dashed propositions and no colon line, so it is held back
        // for review and the callback is not called.
        QaImportDialog review = pick("What is 2 + 2?\n* 4\n- 5\n\nCapital of Peru?\n- Quito\n- Bogota\n");
        assertNotNull(review);
        assertTrue(imported.isEmpty());
        // The summary names each faulty question by "#" plus its 1-based position, followed by its
        // label.
        assertEquals("#2: Capital of Peru?", review.summaryView().getText().toString());
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Forcing the import brings in both questions, the invalid one included.
        assertEquals(2, ((List) imported.get(0)).size());
    }

    @Test
    public void aCancelledPickImportsNothing() throws Exception {
        QxtImportDialog dialog = QxtImportDialog.newInstance(activity, imported::add);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled result that carries no intent at all.
        dialog.onActivityResult(11, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text is read from the first child of the toast's view.
        assertEquals("No file selected", ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString());
        assertTrue(imported.isEmpty());
    }
}
