/*
 * Grants the app all-files access under Robolectric, then opens the settings screen. It checks
 * that the workspace entry is visible and that tapping it switches the current page to the storage
 * access page.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.os.Looper;
import android.os.Process;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.page.settings.StorageAccessSettingPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void theStorageAccessPreferenceOpensTheStoragePage() {
        // with all-files access the workspace page offers the storage access entry
        QcmMaker app = QcmMaker.getInstance();
        // Ties this process's uid to the app's package, so the app-op mode set next applies to the
        // same uid and package pair.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // as the home drawer opens the settings
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Preference storageAccess = ((PreferenceFragmentCompat) settings.getCurrentFragment()).findPreference("workspace_settings");
        assertTrue(storageAccess.isVisible());
        storageAccess.performClick();
        // Idling runs any posted fragment transaction before the current page is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getCurrentFragment() instanceof StorageAccessSettingPage);
    }
}
