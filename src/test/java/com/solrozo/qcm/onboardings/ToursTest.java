package com.solrozo.qcm.onboardings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProfileActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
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

import app.dialog.AlertDialogFragment2;
import app.resources3.StringIds;
import data.DataManager;

@RunWith(RobolectricTestRunner.class)
public class ToursTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static boolean targetShown(FragmentActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof TapTargetView)
                return true;
        return false;
    }

    static String dialogShown(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof AlertDialogFragment2)
                return ((AlertDialogFragment2) f).getMessageText();
        return null;
    }

    // a tour its screen starts itself, once the screen's work (scans, deploys) has run
    static boolean targetShownOn(FragmentActivity activity) throws InterruptedException {
        for (int i = 0; i < 300 && !targetShown(activity); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return targetShown(activity);
    }

    // a tour started on its screen in place of the one the screen runs itself
    static <T extends FragmentActivity> T start(Class<T> screen, String group, String name) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        OnboardingManager.getInstance().dismiss(activity);
        assertTrue(OnboardingManager.getInstance().start(activity, group, name, true));
        idle();
        return activity;
    }

    @Test
    public void theHomeToursPointAtTheirTargets() {
        assertTrue(targetShown(start(HomeActivity.class, "home", "saf_overview")));

        HomeActivity home = start(HomeActivity.class, "home", "rate_us_later");
        // the tour opens the drawer; its opening ends at once here (no animation frames)
        ((DrawerLayout) home.findViewById(StringIds.M1)).openDrawer(Gravity.START, false);
        idle();
        assertTrue(targetShown(home));
    }

    @Test
    public void theProfileToursOpenWithTheirDialogs() {
        assertEquals("Your profile shows your name on the quizzes you make.", dialogShown(start(ProfileActivity.class, "profile", "overview")));
        // a signed-in author, as the sign-in keeps it
        DataManager.getStore("account").putString("user", "{\"displayName\":\"Ada\"}");
        assertEquals("Hello Ada! You can now publish your quizzes.", dialogShown(start(ProfileActivity.class, "profile", "author_ready")));
    }

    @Test
    public void theWelcomeToursPointAtTheFirstPlay() throws Exception {
        // the pages scanned the media folders a moment ago (Robolectric's media scanner never answers)
        DataManager.getPreferences().putLong("last_qcmfile_page_media_scan", System.currentTimeMillis());
        assertTrue(targetShownOn(Robolectric.buildActivity(HomeActivity.class).setup().get()));
        assertTrue(targetShownOn(Robolectric.buildActivity(MySpaceActivity.class).setup().get()));
    }

    @Test
    public void theViewerToursPointAtTheirToolbarItems() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "quiz.qcm");
        QcmFile quiz = Quasatro.newQcmFile(file);
        quiz.setTitle("Quiz");
        quiz.save();
        // their overview tours were seen
        OnboardingManager.markFinished("project_viewer", "overview");
        OnboardingManager.markFinished("preview", "overview");
        Intent project = new Intent(RuntimeEnvironment.getApplication(), ProjectViewerActivity.class).setData(Uri.fromFile(file));
        assertTrue(targetShownOn(Robolectric.buildActivity(ProjectViewerActivity.class, project).setup().get()));

        // the quiz opened from a link, served here
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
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
        for (int i = 0; i < 300 && !"Create your first quiz here.".equals(dialogShown(home)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        AlertDialogFragment2 intro = (AlertDialogFragment2) home.getSupportFragmentManager().findFragmentByTag("QDialog");
        assertEquals("Create your first quiz here.", intro.getMessageText());
        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, home.getViewPager().getCurrentItem());
    }
}
