/*
 * Sends view intents to the app's file viewer and checks which screen it hands each one to: a
 * package behind a content URI goes to the previewer, an exam link carrying a package id goes to
 * the player with that indexed package's URI, and a link without an id starts nothing and shows a
 * toast. followed first checks that the system resolves the intent to FileViewerActivity, then
 * runs it, lets it work and expects it to finish.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import data.DataManager;

@RunWith(RobolectricTestRunner.class)
public class FileViewerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    QcmFile writePackage() throws Exception {
        QcmFile file = Quasatro.newQcmFile(folder.newFile("quiz.qcm"));
        Qcm qcm = new Qcm();
        qcm.getQuestion().setLabel("One");
        qcm.getPropositions().add(new Qcm.Proposition("yes", true));
        file.getQcmList().add(qcm);
        file.save();
        return file;
    }

    /**
     * The screen the system picks for the intent, and the one that screen starts in turn.
     */
    Intent followed(Intent intent) throws Exception {
        // Resolving through the package manager checks that the manifest routes the intent to the
        // viewer, not only that the viewer copes when started directly.
        String handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(FileViewerActivity.class.getName(), handler);
        FileViewerActivity viewer = Robolectric.buildActivity(FileViewerActivity.class, intent).setup().get();
        // Real sleep plus looper time so the viewer's background work completes before its
        // finishing state is read.
        idle(1500);
        assertTrue(viewer.isFinishing());
        return shadowOf(viewer).getNextStartedActivity();
    }

    @Test
    public void aQcmFileOpensInThePreviewer() throws Exception {
        // A file name with an extra dot still goes to the previewer, and the data string is passed
        // on unchanged.
        Intent opened = followed(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.files/docs/a.b.qcm")));
        assertEquals(PreviewerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("content://com.example.files/docs/a.b.qcm", opened.getDataString());
    }

    @Test
    public void anExamLinkOfTheAppPlaysThePackageOfItsId() throws Exception {
        QcmFile file = writePackage();
        // The package is indexed first because the link carries only the summary id, and the
        // player must receive the package's own URI.
        DataManager.getInstance().indexPackage(file);
        Intent opened = followed(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.qcmfile.com/player-exam/" + file.getSummary().getId())));
        assertEquals(ExerciseActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(file.getUriString(), opened.getDataString());
    }

    @Test
    public void aLinkOfTheAppWithoutAnIdClosesWithANotice() throws Exception {
        // getNextStartedActivity returns null when nothing was started, so the viewer only
        // finishes and shows the notice.
        assertNull(followed(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.qcmfile.com/player-exam"))));
        assertEquals("Unsupported link", ShadowToast.getTextOfLatestToast());
    }
}
