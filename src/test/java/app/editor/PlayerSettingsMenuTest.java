package app.editor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.page.settings.WorkspaceSettingPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings screen gets its player settings page from the host; on the workspace page that
 * page hides its performance item.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerSettingsMenuTest {

    @Test
    public void theSettingsScreenHidesThePerformanceItemOutsideThePlayerPage() {
        // The host of an earlier test's app: this app gets its own.
        ScreenHost.instance = null;
        ScreenHost.install(QcmMaker.getInstance());
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SettingActivity.openSettingsPath(home, "/workspace");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().visible().get();
        assertTrue(settings.getCurrentFragment() instanceof WorkspaceSettingPage);

        PlayerSettingsMenu page = ScreenHost.getInstance().findComponent(settings, PlayerSettingsMenu.class);
        page.menuItemId = 7;
        Menu menu = settings.getOptionsMenu();
        MenuItem item = menu.add(Menu.NONE, 7, Menu.NONE, "performance");
        assertTrue(item.isVisible());
        settings.onPrepareOptionsMenu(menu);
        assertFalse(item.isVisible());
    }
}
