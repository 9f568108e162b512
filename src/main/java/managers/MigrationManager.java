package managers;

import com.solrozo.qcm.engines.QcmMaker;

import data.DataManager;
import migration.MigrationTask;

/**
 * Starts the migration of the first versions' quizzes into the workspace folder.
 */
public class MigrationManager {
    static MigrationManager instance;

    public static synchronized MigrationManager getInstance() {
        if (instance == null)
            instance = new MigrationManager();
        return instance;
    }

    public MigrationTask start(MigrationTask.Callback callback) {
        return DataManager.getTaskExecutor().execute(new MigrationTask(QcmMaker.getWorkspace().getWorkspaceDir(), callback));
    }
}
