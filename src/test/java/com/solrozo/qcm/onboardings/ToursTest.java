/*
 * Checks that the app's onboarding tours appear: on home after the update pages and their prompt,
 * on home and the personal space for a new user, on both viewers, and the creation intro of the
 * welcome tour. The helpers share the main looper. idle runs two seconds of it, while await also
 * sleeps and draws frames until a condition holds. targetShown looks for a TapTargetView among the
 * decor's direct children, and dialogShown reads the first alert dialog's message.
 */
package com.solrozo.qcm.onboardings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.activities.UpdateWelcomeV2Activity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.dialog.AlertDialogFragment2;
import app.resources3.StringIds;
import data.DataManager;

@RunWith(RobolectricTestRunner.class)
public class ToursTest {

    static void idle() {
        // idleFor runs every task due within the next two seconds of the paused clock, delayed
        // ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static boolean targetShown(FragmentActivity activity) {
        // Only the decor view's direct children are searched, so a target counts only when it is
        // added straight onto the decor.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof TapTargetView)
                return true;
        return false;
    }

    static String dialogShown(FragmentActivity activity) {
        // Gives the first AlertDialogFragment2's message, or null when there is none;
        // String.valueOf in answerThePrompt turns that null into the text null.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof AlertDialogFragment2)
                return ((AlertDialogFragment2) f).getMessageText();
        return null;
    }

    // runs the screen (its looper, its background work, its frames: a drawer opens as it is
    // drawn) until the condition holds, or 30 s have passed
    static boolean await(FragmentActivity activity, BooleanSupplier condition) throws InterruptedException {
        // One 480x800 canvas is reused for every frame; only the drawing matters, not the pixels.
        Canvas frame = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Each round sleeps 10 ms of real time for background threads and advances the looper 50
        // ms. The condition is checked once more after the loop, so a timeout returns false
        // instead of throwing.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(frame);
        }
        return condition.getAsBoolean();
    }

    static boolean targetShownOn(FragmentActivity activity) throws InterruptedException {
        return await(activity, () -> targetShown(activity));
    }

    // the home screen as the update pages open it, once walked through to Finish
    static HomeActivity homeAfterTheUpdatePages() {
        UpdateWelcomeV2Activity pages = Robolectric.buildActivity(UpdateWelcomeV2Activity.class).setup().get();
        TextView next = pages.findViewById(StringIds.nextButton);
        // Each of the four clicks is followed by idle so the page change settles. After the last
        // one the pages have started the intent that home is then built from.
        for (int i = 0; i < 4; i++) {
            next.performClick();
            idle();
        }
        return Robolectric.buildActivity(HomeActivity.class, shadowOf(pages).getNextStartedActivity()).setup().get();
    }

    // home's update prompt, answered with its (only) button
    static void answerThePrompt(HomeActivity home, String message) throws InterruptedException {
        // The prompt is matched by the start of its message. Its button is then found through the
        // fragment tagged message, so the matched dialog must be that fragment.
        assertTrue(await(home, () -> String.valueOf(dialogShown(home)).startsWith(message)));
        ((AlertDialogFragment2) home.getSupportFragmentManager().findFragmentByTag("message")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theUpdatePromptsContinueShowsTheSafOverviewTour() throws Exception {
        // Without storage changes, the prompt home shows announces a new version, and continuing
        // it starts the tour checked below.
        HomeActivity home = homeAfterTheUpdatePages();
        answerThePrompt(home, "A new version is available");
        assertTrue(targetShownOn(home));
    }

    @Test
    public void theRebasingPromptShowsTheRateUsLaterTour() throws Exception {
        // a user whose all-files access, known to the home screen, is then withdrawn
        Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        HomeActivity home = homeAfterTheUpdatePages();
        answerThePrompt(home, "Your quizzes are being moved to the new storage.");
        // the tour opens the drawer, then points at its items
        assertTrue(targetShownOn(home));
    }

    @Test
    public void theWelcomeToursPointAtTheFirstPlay() throws Exception {
        // the pages scanned the media folders a moment ago (Robolectric's media scanner never answers)
        DataManager.getPreferences().putLong("last_qcmfile_page_media_scan", System.currentTimeMillis());
        // Home and the personal space are built one after the other in this test, and each must
        // show a tap target within 30 s.
        assertTrue(targetShownOn(Robolectric.buildActivity(HomeActivity.class).setup().get()));
        assertTrue(targetShownOn(Robolectric.buildActivity(MySpaceActivity.class).setup().get()));
    }

    @Test
    public void theViewerToursPointAtTheirToolbarItems() throws Exception {
        // The saved quiz lives in the app's files folder, so the project viewer can open it by a
        // file Uri.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "quiz.qcm");
        QcmFile quiz = Quasatro.newQcmFile(file);
        quiz.setTitle("Quiz");
        quiz.save();
        // their overview tours were seen
        OnboardingManager.markFinished("project_viewer", "overview");
        OnboardingManager.markFinished("preview", "overview");
        // With both overview tours marked finished, each viewer's target must come from its other
        // tour.
        Intent project = new Intent(RuntimeEnvironment.getApplication(), ProjectViewerActivity.class).setData(Uri.fromFile(file));
        assertTrue(targetShownOn(Robolectric.buildActivity(ProjectViewerActivity.class, project).setup().get()));

        // the quiz opened from a link, served here
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The server answers any path with the saved file's bytes, sending the length first for a
        // fixed-length body. Port 0 lets the system choose a free port, which is read back for the
        // link.
        byte[] bytes = Files.readAllBytes(file.toPath());
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        Uri link = Uri.parse("http://localhost:" + server.getAddress().getPort() + "/quiz.qcm");
        assertTrue(targetShownOn(Robolectric.buildActivity(PreviewerActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get()));
        server.stop(0);
    }

    @Test
    public void theWelcomeTourV1sAcceptShowsTheCreationPage() throws Exception {
        // the pages scanned the media folders a moment ago; this user has played a quiz once, so
        // the tour the home screen starts goes on to the creation intro
        DataManager.getPreferences().putLong("last_qcmfile_page_media_scan", System.currentTimeMillis());
        DataManager.getStore("log_quiz_play_count").putInt("quiz", 1);
        MySpaceActivity home = Robolectric.buildActivity(MySpaceActivity.class).setup().get();
        // The result of await is not asserted; if the intro never shows, the next lines fail
        // through a null fragment or a different message.
        await(home, () -> "Create your first quiz here.".equals(dialogShown(home)));
        // The intro is found under the tag QDialog, unlike the update prompt's tag, message.
        AlertDialogFragment2 intro = (AlertDialogFragment2) home.getSupportFragmentManager().findFragmentByTag("QDialog");
        assertEquals("Create your first quiz here.", intro.getMessageText());
        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the intro moves the view pager to page 1, the creation page.
        assertEquals(1, home.getViewPager().getCurrentItem());
    }
}
