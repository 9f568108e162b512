/*
 * Checks launches built from app.createExerciseBrowser(): each launch(app) starts an activity for
 * a package and returns a promise, and the tests read the started intent from the Robolectric
 * shadow of the app. Launch listeners run before the start, the request's own ones first and then
 * any registered with PlayRequest.register, and they can change the intent, claim the launch or
 * cancel it. A package given by uri is read from disk first, so those cases poll the main looper,
 * and a read failure goes to the error listener and rejects the promise.
 */
package play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.ConstantKeyProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import promise.Promise;

@RunWith(RobolectricTestRunner.class)
public class PlayRequestTest {
    final QcmMaker app = QcmMaker.getInstance();
    final List<String> calls = new ArrayList<>();
    /**
     * Registered globally in some tests; tearDown removes it so it does not hear launches of later
     * tests.
     */
    final PlayRequest.LaunchListener everyLaunch = launch -> calls.add("global");

    @After
    public void tearDown() {
        PlayRequest.unregister(everyLaunch);
    }

    /**
     * Saves the package to disk, which launches by uri need since they read the file first.
     */
    QcmFile written(String name) throws Exception {
        QcmFile file = Quasatro.newQcmFile(new File(app.getFilesDir(), name));
        Quasatro.save(file);
        return file;
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aPackageOpensInItsScreenWithItsKeyAndExtrasAfterTheListenersSawIt() throws Exception {
        QcmFile quiz = Quasatro.newQcmFile(new File(app.getFilesDir(), "quiz.qcm"));
        Bundle extras = new Bundle();
        extras.putString("play_setting_configurator_name", "default");
        PlayRequest.register(everyLaunch);
        Object[] launched = new Object[1];

        // The extras bundle, the key from the key provider under userPassword and the extra set by
        // the own listener all end up on the intent, whose data is the package uri.
        Promise promise = app.createExerciseBrowser().setPackage(quiz).setActivityClass(Activity.class)
                .setMode(PlayRequest.Mode.PREVIEWER).putExtras(extras).setKeyProvider(new ConstantKeyProvider("pass"))
                .addLaunchListener(launch -> {
                    calls.add("own");
                    launch.getIntent().putExtra("from_shortcut", true);
                    return false;
                })
                .launch(app);
        promise.thenOn(launch -> launched[0] = launch);

        Intent intent = nextStarted();
        assertEquals(Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals(quiz.getUriString(), intent.getDataString());
        assertEquals("pass", intent.getStringExtra("userPassword"));
        assertEquals("default", intent.getStringExtra("play_setting_configurator_name"));
        assertTrue(intent.getBooleanExtra("from_shortcut", false));
        // The own listener ran before the global one.
        assertEquals(List.of("own", "global"), calls);
        assertSame(quiz, ((PlayRequest.Launch) launched[0]).getPackage());
    }

    @Test
    public void aListenerCanClaimOrCancelALaunch() throws Exception {
        QcmFile quiz = Quasatro.newQcmFile(new File(app.getFilesDir(), "quiz.qcm"));
        PlayRequest.register(everyLaunch);

        app.createExerciseBrowser().setPackage(quiz).setActivityClass(Activity.class)
                .addLaunchListener(launch -> true).launch(app);
        assertTrue(calls.isEmpty());
        assertEquals(quiz.getUriString(), nextStarted().getDataString());

        boolean[] cancelled = new boolean[1];
        app.createExerciseBrowser().setPackage(quiz).setActivityClass(Activity.class)
                .addLaunchListener(launch -> {
                    // cancel() inside a listener stops the start, so nothing is started, and the
                    // promise reports through onCancel.
                    launch.cancel();
                    return false;
                }).launch(app)
                .onCancel(ignored -> cancelled[0] = true);
        assertNull(nextStarted());
        assertTrue(cancelled[0]);
    }

    @Test
    public void aPackageGivenByUriIsReadFirstAndAnUnreadableOneIsReported() throws Exception {
        QcmFile quiz = written("read.qcm");
        app.createExerciseBrowser().setUri(Uri.parse(quiz.getUriString())).setActivityClass(Activity.class).launch(app);
        Intent intent = null;
        // Polls up to 100 times with 20 ms sleeps, idling the main looper each round, until the
        // read finishes and the activity starts.
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            intent = nextStarted();
        }
        assertEquals(quiz.getUriString(), intent.getDataString());

        PlayRequest.PlayError[] error = new PlayRequest.PlayError[1];
        Throwable[] rejected = new Throwable[1];
        // missing.qcm is never written, so reading it fails with UNREADABLE_PACKAGE, the promise
        // is rejected through onError and no activity starts.
        app.createExerciseBrowser().setUri(Uri.fromFile(new File(app.getFilesDir(), "missing.qcm")))
                .setActivityClass(Activity.class)
                .setErrorListener((e, cause) -> {
                    error[0] = e;
                    return true;
                })
                .launch(app).onError(e -> rejected[0] = (Throwable) e);
        for (int i = 0; i < 100 && rejected[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(PlayRequest.PlayError.UNREADABLE_PACKAGE, error[0]);
        assertFalse(rejected[0] == null);
        assertNull(nextStarted());
    }
}
