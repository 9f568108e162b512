package app.dialogs2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.dialog.AlertDialogFragment2;
import app.dialog.InputDialog;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.maker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProjectViewerTest {

    static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    static <T> T shown(ProjectViewerActivity viewer, Class<T> type) {
        T found = null;
        for (Fragment f : viewer.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) found = type.cast(f);
        assertNotNull(type.getSimpleName() + " shown", found);
        return found;
    }

    @Test
    public void aNewProjectIsEditedThroughItsViewsAndSaved() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "quiz.qcm");
        QcmFile qcm = FilePickerDialog.buildQcmFile(RuntimeEnvironment.getApplication(), "quiz", Uri.fromFile(file));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectViewerActivity.class).setData(Uri.parse(qcm.getUriString()));
        ProjectViewerActivity viewer = Robolectric.buildActivity(ProjectViewerActivity.class, intent).setup().get();
        idle();

        viewer.findViewById(R.id.description).performClick();
        idle();
        InputDialog description = shown(viewer, InputDialog.class);
        description.getInputView().setText("Sums and products");
        description.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        viewer.findViewById(R.id.subject_layout).performClick();
        idle();
        SubjectChooserDialog chooser = shown(viewer, SubjectChooserDialog.class);
        ((EditText) chooser.getDialog().findViewById(R.id.title_input)).setText("Algebra");
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SubjectIconDialog subject = shown(viewer, SubjectIconDialog.class);
        subject.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        QcmFile saved = Quasatro.read(qcm.getUriString());
        assertEquals("Sums and products", saved.getSummary().getDescription());
        assertEquals("Algebra", saved.getSummary().getSubject().getTitle());
    }
}
