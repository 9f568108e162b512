package managers;

import data.DataManager;

/**
 * Keeps the state of the update to this version across restarts (255 once nothing is left to do).
 */
public class StateManager {
    static StateManager instance;

    public static synchronized StateManager getInstance() {
        if (instance == null)
            instance = new StateManager();
        return instance;
    }

    public void setState(int state) {
        DataManager.getPreferences().putInt("update_state", state);
    }
}
