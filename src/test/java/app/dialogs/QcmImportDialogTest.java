/*
 * Robolectric test that saves a one-question .qcm file to a temp file, hands its URI to
 * QcmImportDialog as a picker result, and checks the ImportResult passed to the callback. pick()
 * polls the looper because the callback may come after onActivityResult returns.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.creator.entities.ImportResult;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.maker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Questions picked from another quiz (.qcm) through the import options reach the project as an
 * ImportResult tagged with their source.
 */
@RunWith(RobolectricTestRunner.class)
public class QcmImportDialogTest {

    private final FragmentActivity activity;
    private final List<Object> imported = new ArrayList<>();
    {
        // Sets the app theme on the activity before setup() creates it, as the other dialog tests
        // do.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    private ImportResult pick(int requestCode, Uri uri) throws Exception {
        QcmImportDialog dialog = QcmImportDialog.newInstance(activity, imported::add, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the dialog a picker result directly, with the file URI as the intent data, instead
        // of launching a real picker.
        dialog.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(uri));
        // Polls for up to 300 rounds of 10 ms, about 3 s, and idles the looper each round so
        // posted work runs; if nothing arrives, get(0) fails with an index error.
        for (int i = 0; i < 300 && imported.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (ImportResult) imported.get(0);
    }

    @Test
    public void theQuestionsOfAnotherQuizAreImported() throws Exception {
        QcmFile quiz = Quasatro.newQcmFile(File.createTempFile("other", ".qcm"));
        Qcm qcm = new Qcm();
        qcm.getQuestion().setLabel("What is 2 + 2?");
        qcm.getPropositions().add(new Qcm.Proposition("4", true));
        quiz.getQcmList().add(qcm);
        quiz.save();
        ImportResult result = pick(10, Uri.parse(quiz.getUriString()));
        assertEquals("qcm", result.sourceType);
        assertEquals("What is 2 + 2?", result.qcmList.get(0).getQuestion().getLabel());
    }
}
