/*
 * Boots the app as the plain QcmMaker application, without the purchase PaidQcmMaker records, and
 * reports the first screen that stays open. The start class comes from a system property or the
 * manifest launcher. The engines are awaited through PaidQcmMaker, and each finishing screen is
 * replaced by the activity it started. dump then prints the visible tree, and Screenshots draws
 * the last screen with any showing dialog.
 */
package com.solrozo.qcm.maker;

import com.solrozo.qcm.engines.QcmMaker;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * "start" command: not in the default test set (name doesn't match Surefire's *Test patterns).
 * Run with:  mvn -q test -Dtest=StartApp     [-Dstart.activity=com.solrozo.qcm.activities.TOSActivity]
 * Launches the manifest's launcher activity (following the screens it routes to), prints the visible view tree
 * (and the dialog over it) and saves target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QcmMaker.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("start.activity");
        Intent intent;
        // An unset or empty start.activity property falls back to the launcher intent, whose
        // component gives the class name for the report header.
        if (name == null || name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
            name = intent.getComponent().getClassName();
        } else {
            intent = new Intent().setClassName(app, name);
        }
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        // awaitEngines polls at most 200 times with 10 ms sleeps, so after about 2 s the run goes
        // on even if the engines have not finished.
        PaidQcmMaker.awaitEngines();
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // a screen that only routes (the splash) finishes and starts the next one: follow it
        for (Intent next; a.isFinishing() && (next = shadowOf(a).getNextStartedActivity()) != null; ) {
            // name follows each hop, so the header names the screen finally reached. The loop
            // stops at the first screen that is not finishing or that started nothing.
            name = next.getComponent().getClassName();
            a = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Another half second of main-looper time lets delayed posts, such as a dialog shown after
        // the screen opens, run before the tree is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));

        StringBuilder sb = new StringBuilder("=== screen of ").append(name).append(" ===\n");
        dump(a.getWindow().getDecorView(), 0, sb);
        // a dialog shown over the screen (past the trial's end date, the trial-expiry dialog)
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it still shows; a dismissed one gives
        // null, so the screenshot has no overlay.
        View over = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (over != null) {
            sb.append("=== dialog over it ===\n");
            dump(over, 0, sb);
        }
        // start.out overrides the output path; the default path is resolved against the working
        // directory.
        File png = Screenshots.capture(a, over, new File(System.getProperty("start.out", "target/screenshots/start.png")));
        sb.append("=== screenshot: ").append(png.getAbsolutePath()).append('\n');
        System.out.print(sb);
    }

    /**
     * Walks the tree depth-first and skips any view that is not VISIBLE, along with its whole
     * subtree. A view gets a line, indented two spaces per level, when it has an id name,
     * non-empty text or a content description, or is a container at depth 0 to 2. Deeper bare
     * containers print nothing, but their children are still visited.
     */
    private static void dump(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        // Ids 0 and NO_ID have no entry name. A generated id has no resource entry, so
        // NotFoundException just leaves the id blank.
        if (v.getId() != View.NO_ID && v.getId() != 0) {
            try { id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Resources.NotFoundException ignored) { }
        }
        // A line reads like Button #ok "OK" 200x96: class, id, quoted text, bracketed description,
        // then the laid-out size.
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
        String desc = v.getContentDescription() != null ? " [" + v.getContentDescription() + "]" : "";
        if (!id.isEmpty() || !text.isEmpty() || !desc.isEmpty() || v instanceof ViewGroup && depth < 3) {
            sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(id).append(text).append(desc)
              .append(" ").append(v.getWidth()).append('x').append(v.getHeight()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
        }
    }
}
