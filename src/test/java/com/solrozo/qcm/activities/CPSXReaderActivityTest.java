/*
 * Takes a one-question exam in ExerciseActivity to get its copy sheet, packs that sheet into a
 * password-protected copy of the package, and checks that CPSXReaderActivity opens the file and
 * starts ExerciseActivity to replay the sheet. The exam controller lives in a field so release can
 * tear it down after each test, together with the shared QRunner. idle lets background work finish
 * by sleeping real time while also advancing the paused main looper.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.quasatro.survey.core.io.CPSXFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import app.exercise.page.ExercisePageFragment;
import res.Ids;

@RunWith(RobolectricTestRunner.class)
public class CPSXReaderActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Kept in a field so release can destroy the exam activity even when a test fails midway.
     */
    ActivityController<ExerciseActivity> exam;

    @After
    public void release() {
        if (exam != null)
            exam.pause().stop().destroy();
        // QRunner is a singleton, so it is released after each test to keep one session from
        // reaching into the next.
        QRunner.getInstance().release();
    }

    static void idle(long millis) throws InterruptedException {
        // Each 20 ms of real sleep lets background threads run, and the main looper is advanced
        // 100 ms so posted and delayed tasks fire; idle(1500) loops 75 times.
        for (long waited = 0; waited < millis; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void choose(ExercisePageFragment page, int position) {
        // The answer list is the first child of the answer container; measuring and laying it out
        // at 1000 by up to 2000 pixels makes the recycler bind its rows, so a view holder exists
        // for the position.
        RecyclerView list = (RecyclerView) ((ViewGroup) page.findViewById(res.R.id.answer_container)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 2000);
        ((CompoundButton) list.findViewHolderForAdapterPosition(position).itemView.findViewById(res.R.id.checkbox)).performClick();
    }

    /**
     * A one-question exam taken for a result: the copy sheet it hands back when it ends.
     */
    String takeExam(File packageFile) throws Exception {
        exam = Robolectric.buildActivity(ExerciseActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(packageFile)));
        // A calling activity is set so the exam has a caller to return its result to, which is
        // where the copy sheet is read from.
        shadowOf(exam.get()).setCallingActivity(new ComponentName("com.solrozo.qcm.maker", "Caller"));
        exam.setup();
        idle(1500);
        // Ticks the answer at position 1 and moves on; with a single question this is the end of
        // the exam.
        choose(exam.get().getCurrentPageFragment(), 1);
        exam.get().findViewById(Ids.next_button).performClick();
        idle(1000);
        return shadowOf(exam.get()).getResultIntent().getStringExtra(CopySheet.TAG);
    }

    @Test
    public void aCopySheetHandedBackByAnExamIsReadBackFromItsLockedFile() throws Exception {
        QcmFile qcm = Quasatro.newQcmFile(folder.newFile("exam.qcm"));
        Qcm question = new Qcm();
        question.getQuestion().setLabel("One");
        question.getPropositions().add(new Qcm.Proposition("yes", true));
        question.getPropositions().add(new Qcm.Proposition("no", false));
        qcm.getQcmList().add(question);
        qcm.save();
        String copySheet = takeExam(new File(folder.getRoot(), "exam.qcm"));

        // the copy sheet file: the package played, with the copy sheet, locked with a password
        File file = new File(folder.getRoot(), "sheet.cpsx");
        // The sheet file starts as a byte copy of the played package, which is protected and saved
        // before the copy sheet entry is added.
        Files.copy(new File(folder.getRoot(), "exam.qcm").toPath(), file.toPath());
        QcmFile sheet = Quasatro.read(file);
        sheet.protect("secret");
        sheet.save();
        // The zip file system writes the copy sheet straight into the archive as a plain entry,
        // after the package save.
        try (FileSystem zip = FileSystems.newFileSystem(file.toPath(), (ClassLoader) null)) {
            Files.write(zip.getPath(CPSXFile.ENTRY_COPY_SHEET), copySheet.getBytes(StandardCharsets.UTF_8));
        }

        // the reader opens it with its password and hands the copy sheet to the player
        CPSXReaderActivity reader = Robolectric.buildActivity(CPSXReaderActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/cpsx").putExtra("decryption_password", "secret")).setup().get();
        idle(1500);

        // The reader must start the player with the restored copy sheet in its extras; its failure
        // count must match the sheet handed back by the exam, and it holds one sheet.
        Intent review = shadowOf(reader).getNextStartedActivity();
        assertEquals(ExerciseActivity.class.getName(), review.getComponent().getClassName());
        CopySheet restored = CopySheet.from(review.getStringExtra("copysheet_state_to_restore"));
        assertEquals(CopySheet.from(copySheet).getRating().getFailureCount(), restored.getRating().getFailureCount());
        assertEquals(1, restored.getSheetCount());

        // the player shows it; once closed, the reader lets go of the runner and of the read file
        String read = review.getData().toString();
        // The QSystem resolved for the played URI while the player is open; a different instance
        // afterwards shows the reader let go of the one it held.
        QSystem system = Quasatro.resolveQSystem(read);
        ActivityController<ExerciseActivity> player = Robolectric.buildActivity(ExerciseActivity.class, review).setup();
        idle(1500);
        assertEquals(1, player.get().getPageCount());
        player.get().finish();
        // Runs the player through the rest of its lifecycle so it releases what it opened before
        // the check.
        player.pause().stop().destroy();
        idle(200);
        assertNotSame(system, Quasatro.resolveQSystem(read));
    }
}
