package data;

import android.content.Context;

import com.solrozo.qcm.engines.QcmMaker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.feedback.WorkspaceStorage;
import app.io2.FileAccess;
import cache.CacheStore;
import cache.DiskCache;

/**
 * The app's data: named stores, the workspace root the packages are found under, and the folder
 * their resources are kept in.
 */
public class DataManager {
    static DataManager instance;

    final Context context;
    final WorkspaceManager workspaceManager = new WorkspaceManager();
    final ResourceManager resourceManager = new ResourceManager();
    final ResourceManager globalResourceManager = new ResourceManager();

    DataManager(Context context) {
        this.context = context;
    }

    public static synchronized DataManager getInstance() {
        if (instance == null)
            instance = new DataManager(QcmMaker.getInstance());
        return instance;
    }

    /**
     * The store of that name.
     */
    public static CacheStore getStore(String name) {
        return new CacheStore(getInstance().context).open(name);
    }

    /**
     * The user's preferences.
     */
    public static CacheStore getPreferences() {
        return getStore("preferences");
    }

    public static WorkspaceManager getWorkspaceManager() {
        return getInstance().workspaceManager;
    }

    /**
     * Where the resources of the workspace's packages go in DUAL mode.
     */
    public static ResourceManager getResourceManager() {
        return getInstance().resourceManager;
    }

    /**
     * Where the resources of packages go in SINGLE mode.
     */
    public static ResourceManager getGlobalResourceManager() {
        return getInstance().globalResourceManager;
    }

    /**
     * The folders the packages are looked for in: the workspace root, when it is reached through
     * the file API.
     */
    public List<File> getScanRoots() {
        List<File> roots = new ArrayList<>();
        String root = workspaceManager.getRootPath();
        if (root != null)
            roots.add(new File(root));
        return roots;
    }

    /**
     * The root folder of the workspace, kept across restarts.
     */
    public class WorkspaceManager {

        public String getRootPath() {
            return getPreferences().getString("workspace_root_path");
        }

        public void setRootPath(String path) {
            getPreferences().putString("workspace_root_path", path);
        }

        /**
         * Takes the root again from the workspace under the current access mode: none while the
         * file API may not be used.
         */
        public void reload() {
            WorkspaceStorage workspace = QcmMaker.getWorkspace();
            File dir = FileAccess.isFileAccessEnabled(context) ? workspace.getWorkspaceDir() : null;
            if (dir == null)
                getPreferences().remove("workspace_root_path");
            else
                setRootPath(dir.getAbsolutePath());
        }

        public void clearCache() {
            getStore("workspace_cache").clear();
        }
    }

    /**
     * The folder package resources are kept in.
     */
    public class ResourceManager {
        DiskCache folder;

        public DiskCache getRootFolder() {
            return folder;
        }

        public void setRootFolder(DiskCache folder) {
            this.folder = folder;
        }

        /**
         * Takes the folder again under the current access mode: the workspace folder while the
         * file API may be used, else the app's own cache.
         */
        public void reload() {
            DiskCache workspaceFolder = FileAccess.isFileAccessEnabled(context) ? QcmMaker.getWorkspace().getWorkspaceFolder() : null;
            folder = workspaceFolder != null ? workspaceFolder : DiskCache.of(context);
        }
    }
}
