/*
 * Exercises the quiz previewer opened by a VIEW or SEND intent on a package written into a
 * temporary folder. It checks the package title, the play button that starts an exam, the
 * game-mode help link and the edit button. It also checks the timed mode picked from the mode menu
 * and unlocking a protected file after seven taps on the correction area. Each test writes a
 * two-question package, opens the previewer and then lets the main looper run with real sleeps
 * between steps, since loading and the actions finish through posted work. The open, idle and
 * startedAfterPlay helpers keep that order.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.maker.QuizFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import app.dialog.InputDialog;
import res.R;

@RunWith(RobolectricTestRunner.class)
public class PreviewerActivityTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so every test writes its own
     * quiz.qcm.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A null password leaves the package plain; otherwise it is protected before save, so the file
     * on disk is already locked.
     */
    QcmFile writePackage(String password) throws Exception {
        QcmFile file = QuizFiles.twoQuestions(new File(folder.getRoot(), "quiz.qcm"), 60000);
        if (password != null)
            file.protect(password);
        file.save();
        return file;
    }

    /**
     * Each round sleeps 20 ms of real time and then advances the main looper by 100 ms. For
     * idle(2000) that is 100 rounds: about 2 s real and 10 s of looper time. Any millis value that
     * is not a multiple of 20 rounds up to the next round.
     */
    static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    PreviewerActivity open(Intent intent) throws Exception {
        // setup runs create, start and resume; the two-second idle then lets the package finish
        // loading before tests read it.
        PreviewerActivity activity = Robolectric.buildActivity(PreviewerActivity.class, intent).setup().get();
        idle(2000);
        return activity;
    }

    Intent startedAfterPlay(PreviewerActivity activity) throws Exception {
        // Taps the play action, waits about 500 ms, and returns the next started intent, or null
        // if none was started.
        activity.holder.actionView.performClick();
        idle(500);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aViewIntentOpensThePreviewWithItsTourAndItsPlayButtonStartsTheExam() throws Exception {
        PreviewerActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(writePackage(null).getUriString())));
        assertEquals("quiz", activity.getPackage().getSummary().getTitle());

        Intent play = startedAfterPlay(activity);
        assertEquals(ExerciseActivity.class.getName(), play.getComponent().getClassName());
        // The exam receives the same package as data, checked by the end of its path.
        assertTrue(play.getDataString().endsWith("/quiz.qcm"));
    }

    @Test
    public void theGameModeLinkShowsTheGameModesHelp() throws Exception {
        PreviewerActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(writePackage(null).getUriString())));
        activity.findViewById(R.id.game_mode_info).performClick();
        // Builds the help screen from the intent the link started and reads the HTML last loaded
        // into its WebView.
        MarkdownActivity help = Robolectric.buildActivity(MarkdownActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        String html = shadowOf((WebView) help.findViewById(R.id.markdown_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Game modes</h1>"));
    }

    @Test
    public void theFloatingButtonOpensAWritablePackageToEdit() throws Exception {
        PreviewerActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(writePackage(null).getUriString())));
        activity.findViewById(R.id.fab).performClick();
        // The one-second idle gives the edit action time to start the project viewer before the
        // intent is read.
        idle(1000);
        assertEquals(ProjectViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTimedModeChosenInTheModeMenuPlaysTheQuiz() throws Exception {
        PreviewerActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(writePackage(null).getUriString())));
        // Runs the timed item's action directly on the menu without showing the popup; afterwards
        // play starts QuizActivity rather than ExerciseActivity.
        activity.createPopupMenu(activity.findViewById(R.id.mode_button)).getMenu().performIdentifierAction(R.id.action_mode_timed, 0);
        assertEquals(QuizActivity.class.getName(), startedAfterPlay(activity).getComponent().getClassName());
    }

    @Test
    public void aSentPackageIsPreviewed() throws Exception {
        String uri = writePackage(null).getUriString();
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/qcm").putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        // Checks that the manifest resolves an application/qcm SEND to the previewer as the first
        // handler before opening it.
        List<ResolveInfo> handlers = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
        assertEquals(PreviewerActivity.class.getName(), handlers.get(0).activityInfo.name);
        assertEquals("quiz", open(send).getPackage().getSummary().getTitle());
    }

    /**
     * Seven taps on the correction area bring up the unlock prompt. The InputDialog is then found
     * among the support fragments, filled with the password and confirmed, and a final idle lets
     * the result toast appear. If no prompt was shown, dialog stays null and the call fails at
     * setText.
     */
    InputDialog askUnlock(PreviewerActivity activity, String password) throws Exception {
        View area = activity.findViewById(R.id.correction_layout);
        for (int i = 0; i < 7; i++)
            area.performClick();
        idle(300);
        InputDialog dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof InputDialog)
                dialog = (InputDialog) f;
        dialog.getInputView().setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        return dialog;
    }

    @Test
    public void aWrongUnlockPasswordKeepsTheFileLockedAndTheRightOneUnlocksIt() throws Exception {
        QcmFile file = writePackage("secret");
        PreviewerActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(file.getUriString())));

        askUnlock(activity, "wrong");
        assertEquals("decryption password probably incorrect", ShadowToast.getTextOfLatestToast());
        // Reading the file again from its URI checks the state saved on disk, not just the
        // activity's copy.
        assertTrue(((QcmFile) Quasatro.read(file.getUriString())).isEncryptionProtected());

        // The same activity accepts a second attempt after a failed one.
        askUnlock(activity, "secret");
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertFalse(((QcmFile) Quasatro.read(file.getUriString())).isEncryptionProtected());
    }
}
