package com.solrozo.qcm.maker;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every layout and menu that the code reads holds the views and items that its code looks up.
 * layout-views.txt (test resources) lists, per layout or menu, the ids its code finds by
 * findViewById/findView/findItem (or hands to a controller that does), taken from the code that
 * inflates it and the holders it hands the root to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutViewsTest {

    private static final Pattern TAG = Pattern.compile("<([A-Za-z][\\w.]*)|android:name=\"([\\w.]+)\"");

    @Test
    public void layoutsAndMenusHoldTheViewsTheirCodeLooksUp() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        AppCompatActivity activity = controller.get();
        activity.setTheme(R.style.AppTheme_NoActionBar);
        // Created, so a layout's <fragment> has a host to be added to.
        controller.create();
        ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.AppTheme_NoActionBar);
        LayoutInflater inflater = LayoutInflater.from(activity).cloneInContext(context);
        List<String> missing = new ArrayList<>();
        int checked = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/layout-views.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] parts = line.split(":", 2);
                String[] type = parts[0].split("/");
                String[] ids = parts[1].trim().isEmpty() ? new String[0] : parts[1].trim().split(" ");
                if (type[0].equals("menu")) {
                    PopupMenu popup = new PopupMenu(context, new View(context));
                    popup.getMenuInflater().inflate(resId(R.menu.class, type[1]), popup.getMenu());
                    Menu menu = popup.getMenu();
                    for (String id : ids)
                        if (menu.findItem(resId(R.id.class, id)) == null) missing.add(parts[0] + " lacks " + id);
                    checked++;
                    continue;
                }
                // A layout naming a view class that is not in the build yet (an app view still
                // staged in pom.xml's excludes, or a library view without its stand-in yet)
                // cannot be inflated: it is skipped here and named on the output, and is checked
                // once that class compiles.
                String absent = absentClass(type[1]);
                if (absent != null) {
                    System.out.println("LayoutViewsTest: skipped " + parts[0] + ", " + absent + " is not in the build yet");
                    continue;
                }
                // The fragments of the layout before go, so two layouts may hold a fragment of the same id.
                for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments())
                    activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
                View root = inflater.inflate(resId(R.layout.class, type[1]), new FrameLayout(context), false);
                for (String id : ids)
                    if (root.findViewById(resId(R.id.class, id)) == null) missing.add(parts[0] + " lacks " + id);
                checked++;
            }
        }
        assertTrue("nothing checked", checked > 0);
        assertTrue(String.join("\n", missing), missing.isEmpty());
    }

    private static int resId(Class<?> type, String name) throws Exception {
        return type.getField(name).getInt(null);
    }

    private static String absentClass(String layout) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/layout", layout + ".xml")), StandardCharsets.UTF_8);
        Matcher m = TAG.matcher(xml);
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            if (name.equals("fragment") || name.startsWith("?xml")) continue;
            if (!loads(name) && !loads("android.widget." + name) && !loads("android.view." + name))
                return name;
        }
        return null;
    }

    private static boolean loads(String name) {
        try {
            Class.forName(name, false, LayoutViewsTest.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
