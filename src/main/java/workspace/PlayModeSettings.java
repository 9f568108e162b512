package workspace;

import android.app.Activity;

import com.quasatro.core.io.QPackage;
import com.solrozo.qcm.engines.QcmMaker;

import app.qcm.fileui.WorkspaceFragment;
import storage.PlaySettings;

/**
 * The play modes of the workspace list (WorkspaceFragment's play settings).
 */
public final class PlayModeSettings {

    private PlayModeSettings() {
    }

    /**
     * The mode the package plays in, with its PlaySettings flags (FLAG_RESTRICTED when it
     * supports one mode only).
     */
    public static int getPlayMode(QPackage qPackage) {
        return PlaySettings.getFlags(qPackage) | QcmMaker.getPlaySettings(WorkspaceFragment.LATEST_STORAGE_CONFIGURATOR).getConfig(qPackage).getPlayMode();
    }

    /**
     * The mode the list's packages play in when none was chosen for them.
     */
    public static void setPlayMode(int playMode, Activity activity) {
        new PlaySettings.Configurator(activity, WorkspaceFragment.LATEST_STORAGE_CONFIGURATOR).setDefaultPlayMode(playMode);
    }
}
