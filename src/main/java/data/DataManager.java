package data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.interfaces.MarksPolicyDefinition;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;
import com.android.qmaker.core.entities.User;
import com.android.quasatro.core.utils.DocumentScanner;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.ToolKits;
import com.solrozo.qcm.engines.QcmMaker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.core.ResultCallback;
import app.feedback.WorkspaceStorage;
import app.io2.FileAccess;
import app.io2.PackageResourceHandler;
import app.io2.PictureLoader;
import app.io2.ResourceImageLoader;
import app.io2.UriUtils;
import appres.StringArrays;
import cache.CacheStore;
import cache.DiskCache;
import engine.LocalMarksPolicy;
import images.ImageLoader;
import importers.QxtImporter;
import json.JsonConverter;
import lombok.SneakyThrows;
import processing.MemoryStore;
import processing.ProcessExecutor;
import tasks.BackgroundTask;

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
    final DataEvents primaryEvents = new DataEvents();
    final DataEvents secondaryEvents = new DataEvents();
    final DataEvents tertiaryEvents = new DataEvents();
    final EntityStore<Subject> subjectStore = new JsonStore<>("subjects", Subject.class, tertiaryEvents);
    final EntityStore<KnowledgeLevel> levelStore = new JsonStore<>("knowledge_levels", KnowledgeLevel.class);
    ProjectStore projectStore;
    PackageStore defaultStore, contentStore, environment;
    ImageLoader defaultImageLoader, iconCache;
    Map<String, MarksPolicyDefinition> marksPolicyRegistry;
    final Map<String, QPackage> packages = Collections.synchronizedMap(new LinkedHashMap<>());

    DataManager(Context context) {
        this.context = context;
    }

    /**
     * The data manager of the running application.
     */
    public static synchronized DataManager getInstance() {
        if (instance == null || instance.context != QcmMaker.getInstance())
            instance = new DataManager(QcmMaker.getInstance());
        return instance;
    }

    public static Context getAppContext() {
        return getInstance().context;
    }

    /**
     * A content URI for the file through the app's file provider, for another screen to open.
     */
    public static Uri fileToUri(File file) {
        Context context = getAppContext();
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider.file", file);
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

    /**
     * The signed-in user, as the sign-in keeps it in the "account" store; null when nobody is
     * signed in.
     */
    public static User getUser() {
        String json = getStore("account").getString("user");
        return json != null ? new JsonConverter().fromJson(json, User.class) : null;
    }

    public static boolean isUserSignedIn() {
        return getUser() != null;
    }

    /**
     * The subjects packages are about, by id.
     */
    public EntityStore<Subject> getSubjectStore() {
        return subjectStore;
    }

    /**
     * The knowledge levels packages are rated at, by id.
     */
    public EntityStore<KnowledgeLevel> getLevelStore() {
        return levelStore;
    }

    /**
     * The knowledge levels, looked up by their title.
     */
    public ItemRepository<KnowledgeLevel> getLevelRepository() {
        return new ItemRepository<>(levelStore);
    }

    /**
     * The projects of the two-tabs (DUAL) workspace.
     */
    public static synchronized ProjectStore getWorkspace() {
        DataManager manager = getInstance();
        if (manager.projectStore == null)
            manager.projectStore = new ProjectStore(DiskCache.open(manager.context, "projects").getDirectory(true));
        return manager.projectStore;
    }

    /**
     * The packages opened by uri (files, links) to be shown.
     */
    public static synchronized PackageStore getDefaultStore() {
        DataManager manager = getInstance();
        if (manager.defaultStore == null)
            manager.defaultStore = new PackageStore(null);
        return manager.defaultStore;
    }

    /**
     * The packages opened from other apps' content uris.
     */
    public static synchronized PackageStore getContentStore() {
        DataManager manager = getInstance();
        if (manager.contentStore == null)
            manager.contentStore = new PackageStore(null);
        return manager.contentStore;
    }

    /**
     * The packages opened for editing; its system is the one of the workspace's projects (.qcm
     * package files).
     */
    public static synchronized PackageStore getEnvironment() {
        DataManager manager = getInstance();
        if (manager.environment == null)
            manager.environment = new PackageStore(Quasatro.resolveQSystem(new File(getWorkspace().getDirectory(), "project.qcm").toURI().toString()));
        return manager.environment;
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
     * Reads the questions of QXT texts.
     */
    public static QxtImporter getQxtImporter() {
        return new QxtImporter(getAppContext());
    }

    /**
     * The loader shared by the screens for images given by full uri.
     */
    public static synchronized ImageLoader getDefaultImageLoader() {
        DataManager manager = getInstance();
        if (manager.defaultImageLoader == null)
            manager.defaultImageLoader = manager.createImageLoader();
        return manager.defaultImageLoader;
    }

    /**
     * The loader of the list pages' icons, kept apart from the default loader.
     */
    public static synchronized ImageLoader getIconCache() {
        DataManager manager = getInstance();
        if (manager.iconCache == null)
            manager.iconCache = manager.createImageLoader();
        return manager.iconCache;
    }

    /**
     * The subjects of every indexed package, for a list page without a filter.
     */
    public SubjectCatalog.Listing getDefaultSelection() {
        return SubjectCatalog.of(null);
    }

    /**
     * Events of the packages the app knows (a package deleted ...), by package uri.
     */
    public static DataEvents getPrimaryEvents() {
        return getInstance().primaryEvents;
    }

    /**
     * Events of the storage scans.
     */
    public static DataEvents getSecondaryEvents() {
        return getInstance().secondaryEvents;
    }

    /**
     * Events of the subjects (saved, deleted), by subject id.
     */
    public static DataEvents getTertiaryEvents() {
        return getInstance().tertiaryEvents;
    }

    /**
     * The built-in marks policies by name ("one_per_success" ...), described in the app's language.
     */
    public synchronized Map<String, MarksPolicyDefinition> getMarksPolicyRegistry() {
        if (marksPolicyRegistry == null)
            marksPolicyRegistry = LocalMarksPolicy.createRegistry(context);
        return marksPolicyRegistry;
    }

    /**
     * A loader of its own (own memory cache and settings) for images given by full uri.
     */
    public ImageLoader createImageLoader() {
        return new ImageLoader(context);
    }

    /**
     * A loader of its own for the pictures of packages (their resources, read through each
     * package's own system, and web pictures), kept on disk in the "pictures" cache.
     */
    public PictureLoader createPictureLoader() {
        return new PictureLoader(context, null, PictureLoader.httpUrlResolver);
    }

    /**
     * A loader of the images of the package: its own resources by relative path, any other uri as
     * it is.
     */
    public static ImageLoader getImageLoader(QPackage qPackage) {
        ResourceImageLoader loader = new ResourceImageLoader(getAppContext(), 0, 0);
        loader.setStreamHandler(new PackageResourceHandler(qPackage) {
            // an entry written since the package was read is in its working folder until it is saved
            @Override
            @SneakyThrows
            public InputStream openStream(String uri) {
                if (uri != null && uri.startsWith("res/"))
                    return qPackage.getResource().getEntry(uri).openInputStream();
                return super.openStream(uri);
            }
        });
        return loader;
    }

    /**
     * The image loaders of the packages whose uri has one scheme (any scheme when null).
     */
    public static class PackageLoaders {
        final String scheme;

        PackageLoaders(String scheme) {
            this.scheme = scheme;
        }

        public boolean supports(QPackage qPackage) {
            return scheme == null || qPackage.getUriString().startsWith(scheme + ":");
        }

        public ImageLoader loaderFor(QPackage qPackage) {
            return getImageLoader(qPackage);
        }
    }

    static final PackageLoaders FILE_LOADERS = new PackageLoaders("file"), CONTENT_LOADERS = new PackageLoaders("content"),
            RESOURCE_LOADERS = new PackageLoaders(null);

    /**
     * Loaders of packages read from files.
     */
    public static PackageLoaders fileLoaders() {
        return FILE_LOADERS;
    }

    /**
     * Loaders of packages read from content providers.
     */
    public static PackageLoaders contentLoaders() {
        return CONTENT_LOADERS;
    }

    /**
     * Loaders of packages read from any other source (assets, the web).
     */
    public static PackageLoaders resourceLoaders() {
        return RESOURCE_LOADERS;
    }

    /**
     * The root folders of the device's storage volumes (internal storage first, then SD cards).
     */
    public List<File> getStorageVolumes() {
        List<File> volumes = new ArrayList<>();
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            if (dir == null)
                continue;
            String path = dir.getAbsolutePath();
            int app = path.indexOf("/Android/data/");
            volumes.add(app > 0 ? new File(path.substring(0, app)) : dir);
        }
        return volumes;
    }

    /**
     * The package index: the packages found on the device, by uri, kept in memory, with the id of
     * each kept in the "package_index" store across restarts.
     */
    public void indexPackage(QPackage qPackage) {
        packages.put(qPackage.getUriString(), qPackage);
        getStore("package_index").putString(qPackage.getUriString(), qPackage.getSummary().getId());
    }

    /**
     * Reads the package at that uri (or file path) and indexes it; false when it cannot be read.
     */
    public boolean indexPath(String path) {
        QPackage qPackage = readPackage(path.contains(":") ? path : new File(path).toURI().toString());
        if (qPackage != null)
            indexPackage(qPackage);
        return qPackage != null;
    }

    public boolean indexFile(File file) {
        return indexPath(file.toURI().toString());
    }

    public boolean hasDocument(String uri) {
        return packages.containsKey(uri) || getStore("package_index").contains(uri);
    }

    public boolean isRegistered(QPackage qPackage) {
        return hasDocument(qPackage.getUriString());
    }

    /**
     * The package at that uri is read again the next time it is asked for.
     */
    public void invalidate(String uri) {
        packages.remove(uri);
    }

    public void remove(String uri) {
        packages.remove(uri);
        getStore("package_index").remove(uri);
    }

    /**
     * Deletes the package's file and drops it from the index.
     */
    public boolean deletePackage(QPackage qPackage) {
        if (!qPackage.getSystem().delete(qPackage.getUriString()))
            return false;
        remove(qPackage.getUriString());
        primaryEvents.dispatch(qPackage.getSystem(), QSystem.EVENT_DELETE, qPackage.getUriString(), new PayLoad(qPackage));
        return true;
    }

    /**
     * The package at that uri, read now; null when it cannot be read.
     */
    public QcmFile readPackage(String uri) {
        try {
            return Quasatro.read(uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The indexed package at that uri, read when it is not in memory; null when it cannot be read.
     */
    public QPackage getFile(String uri) {
        QPackage qPackage = packages.get(uri);
        if (qPackage == null) {
            qPackage = readPackage(uri);
            if (qPackage != null)
                indexPackage(qPackage);
        }
        return qPackage;
    }

    /**
     * The uris of the indexed packages that have that id (copies of one package).
     */
    public List<String> getUrisById(String id) {
        List<String> uris = new ArrayList<>();
        for (Map.Entry<String, ?> entry : getStore("package_index").getAll().entrySet()) {
            if (Objects.equals(id, entry.getValue()))
                uris.add(entry.getKey());
        }
        return uris;
    }

    public List<QPackage> getPackagesById(String id) {
        List<QPackage> found = new ArrayList<>();
        for (String uri : getUrisById(id)) {
            QPackage qPackage = getFile(uri);
            if (qPackage != null)
                found.add(qPackage);
        }
        return found;
    }

    public int countPackages(String id) {
        return getUrisById(id).size();
    }

    /**
     * The packages indexed since the app started.
     */
    public List<QPackage> getCachedList() {
        synchronized (packages) {
            return new ArrayList<>(packages.values());
        }
    }

    /**
     * The packages indexed since the app started, each also given to the callback.
     */
    public List<QPackage> listScanned(ResultCallback<QPackage> callback) {
        List<QPackage> list = getCachedList();
        if (callback != null) {
            for (QPackage qPackage : list)
                callback.onResult(qPackage);
        }
        return list;
    }

    /**
     * The indexed packages whose title or description holds every keyword, in any case.
     */
    public List<QPackage> searchByKeywords(String[] keywords) {
        List<QPackage> found = new ArrayList<>();
        for (QPackage qPackage : getCachedList()) {
            String text = (qPackage.getSummary().getTitle() + " " + qPackage.getSummary().getDescription()).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String keyword : keywords)
                all &= text.contains(keyword.toLowerCase(Locale.ROOT));
            if (all)
                found.add(qPackage);
        }
        return found;
    }

    /**
     * Finds the .qcm files (and, in the two-tabs mode, the project store's projects) under the
     * folders (the scan roots when null, with the added folders the file API cannot read) and
     * indexes them; a file indexed already and unchanged since is not
     * read again unless force. Each package found also goes to the callback.
     */
    public List<QPackage> scanFiles(List<String> paths, boolean force, ResultCallback<QPackage> callback) {
        List<File> roots = new ArrayList<>();
        List<QPackage> found = new ArrayList<>();
        if (paths == null) {
            roots.addAll(getScanRoots());
            // the added folders the file API cannot read are read as documents
            List<Uri> documents = new ArrayList<>();
            for (Uri folder : QcmMaker.getWorkspace().getPersistedFolders()) {
                File file = UriUtils.getFile(context, folder);
                if (file == null || !file.canRead())
                    documents.add(folder);
            }
            if (!documents.isEmpty())
                found.addAll(scanUris(documents.toArray(new Uri[0]), callback));
        } else
            for (String path : paths)
                roots.add(new File(path));
        for (File root : roots)
            scanFolder(root, force, callback, found);
        return found;
    }

    void scanFolder(File folder, boolean force, ResultCallback<QPackage> callback, List<QPackage> found) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        // in the two-tabs mode the project store's folders are its projects, read as packages
        boolean projects = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL && folder.equals(getWorkspace().getDirectory());
        for (File file : files) {
            if (file.isDirectory() && !projects) {
                scanFolder(file, force, callback, found);
                continue;
            }
            if (file.isFile() && !file.getName().toLowerCase(Locale.ROOT).endsWith(".qcm"))
                continue;
            String uri = file.toURI().toString();
            QPackage qPackage = packages.get(uri);
            if (force || file.isDirectory() || qPackage == null || qPackage.getSummary().getUpdatedAtTimeStamp() < file.lastModified())
                qPackage = readPackage(uri);
            if (qPackage == null)
                continue;
            indexPackage(qPackage);
            found.add(qPackage);
            if (callback != null)
                callback.onResult(qPackage);
        }
    }

    /**
     * Finds the .qcm documents in the granted folders (or documents) and indexes them, each also
     * given to the callback.
     */
    public List<QPackage> scanUris(Uri[] uris, ResultCallback<QPackage> callback) {
        List<Object> documents = DocumentScanner.newBuilder(context).setRecursive(true)
                .setMapper((cursor, uri) -> {
                    int name = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                    return name >= 0 && cursor.getString(name) != null && cursor.getString(name).toLowerCase(Locale.ROOT).endsWith(".qcm") ? uri : null;
                })
                .scan(uris);
        List<QPackage> found = new ArrayList<>();
        for (Object document : documents) {
            QPackage qPackage = readPackage(document.toString());
            if (qPackage == null)
                continue;
            indexPackage(qPackage);
            found.add(qPackage);
            if (callback != null)
                callback.onResult(qPackage);
        }
        return found;
    }

    /**
     * When the app was first installed on this device.
     */
    public static long getInstallTime() {
        Context context = getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Projects are packages kept as folders.
     */
    public boolean isProject(QPackage qPackage) {
        return qPackage instanceof QProject;
    }

    /**
     * The folders the packages are looked for in: the workspace root, when it is reached through
     * the file API, the workspace folder (the default one when none is chosen), the app's imports
     * folder (where a package copied to the workspace goes without a document tree, see
     * QcmDialogs.resolveExportPath), in the two-tabs mode the project store's folder, and the
     * folders the user added that are files of the device; a folder inside another one is left to it.
     */
    public List<File> getScanRoots() {
        List<File> roots = new ArrayList<>();
        String root = workspaceManager.getRootPath();
        if (root != null)
            roots.add(new File(root));
        WorkspaceStorage workspace = QcmMaker.getWorkspace();
        roots.add(workspace.getWorkspaceDir());
        roots.add(new File(context.getFilesDir(), "imports"));
        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL)
            roots.add(getWorkspace().getDirectory());
        for (Uri folder : workspace.getPersistedFolders())
            roots.add(UriUtils.getFile(context, folder));
        List<File> outer = new ArrayList<>();
        for (File folder : roots) {
            boolean inner = folder == null;
            for (File other : roots)
                inner |= other != null && folder != null && (folder.getAbsolutePath() + "/").startsWith(other.getAbsolutePath() + "/") && !folder.equals(other);
            if (!inner && !outer.contains(folder))
                outer.add(folder);
        }
        return outer;
    }

    /**
     * The quizzes the app's first versions kept in its own files folder ("qcm"), which the
     * workspace folder has replaced; one that cannot be read is left out.
     */
    public List<QPackage> getLegacyItems() {
        List<QPackage> items = new ArrayList<>();
        File[] files = new File(context.getFilesDir(), "qcm").listFiles();
        if (files != null)
            for (File file : files)
                try {
                    items.add(Quasatro.read(file));
                } catch (IOException e) {
                    e.printStackTrace();
                }
        return items;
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

        /**
         * Forgets the packages read so far; the next listing reads them again.
         */
        public void clearCache() {
            packages.clear();
        }
    }

    /**
     * The folder package resources are kept in.
     */
    public class ResourceManager {
        DiskCache folder;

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

    /**
     * Entities kept as JSON in the store of that name, by id.
     */
    class JsonStore<T extends IDHolder> implements EntityStore<T> {
        final String name;
        final Class<T> type;
        // Told of each item saved or deleted; null for none.
        final DataEvents events;

        JsonStore(String name, Class<T> type) {
            this(name, type, null);
        }

        JsonStore(String name, Class<T> type, DataEvents events) {
            this.name = name;
            this.type = type;
            this.events = events;
        }

        @Override
        public List<T> findAll() {
            CacheStore store = getStore(name);
            List<T> all = new ArrayList<>();
            for (String id : store.getAll().keySet())
                all.add(store.get(id, type));
            return all;
        }

        @Override
        public T findById(String id) {
            return id == null ? null : getStore(name).get(id, type);
        }

        @Override
        public void save(T item) {
            getStore(name).put(item.getId(), item);
            if (events != null)
                events.dispatch(null, QSystem.EVENT_SAVE, item.getId(), new PayLoad(item));
        }

        @Override
        public boolean delete(String id) {
            boolean deleted = getStore(name).remove(id);
            if (deleted && events != null)
                events.dispatch(null, QSystem.EVENT_DELETE, id, new PayLoad());
            return deleted;
        }
    }

    /**
     * Seeds the ids of what is created on this install; made once and kept.
     */
    public static String getIdSeed() {
        CacheStore preferences = getPreferences();
        String seed = preferences.getString("id_seed");
        if (seed == null) {
            seed = Long.toString(Math.abs(new SecureRandom().nextLong()), 36);
            preferences.putString("id_seed", seed);
        }
        return seed;
    }

    /**
     * A new unique id, made from the id seed.
     */
    public String generateId() {
        return ToolKits.generateID(getIdSeed());
    }

    /**
     * The languages the app offers (array "languages", items "Name, CODE"), as locales.
     */
    public static List<Locale> getLanguages() {
        List<Locale> languages = new ArrayList<>();
        for (String item : getAppContext().getResources().getStringArray(StringArrays.languages))
            languages.add(new Locale(item.substring(item.lastIndexOf(',') + 1).trim().toLowerCase(Locale.ROOT)));
        return languages;
    }

    /**
     * Runs background work for the screens.
     */
    public static ProcessExecutor getTaskExecutor() {
        return MemoryStore.getDefault();
    }

    public static PackageCopier getPackageCopier() {
        return new PackageCopier();
    }

    /**
     * Copies packages in the background.
     */
    public static class PackageCopier {

        /**
         * Writes a copy of the package at path (a uri or a file path) and indexes it. A copy into
         * the workspace moves the package: the source is then deleted when it can be. The task
         * gives the copy.
         */
        public BackgroundTask<QPackage> copy(QPackage qPackage, String path, boolean copyInWorkspace) {
            return getTaskExecutor().execute(BackgroundTask.create(() -> {
                QPackage copy = ((QcmFile) qPackage).saveAs(path.contains(":") ? path : new File(path).toURI().toString());
                getInstance().indexPackage(copy);
                if (copyInWorkspace)
                    getInstance().deletePackage(qPackage);
                return copy;
            }));
        }
    }

    /**
     * The user's projects: packages kept as folders, one per project name, in one directory.
     */
    public static class ProjectStore {
        final File directory;

        ProjectStore(File directory) {
            this.directory = directory;
        }

        public File getDirectory() {
            return directory;
        }

        String uriOf(String name) {
            return new File(directory, name).toURI().toString();
        }

        public boolean exists(String name) {
            // in the one-folder mode a copy is written as name.qcm in the workspace folder
            return new File(directory, name).isDirectory() || QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE
                    && new File(QcmMaker.getWorkspace().getWorkspaceDir(), name + ".qcm").exists();
        }

        /**
         * A new empty project of that name, written in its folder.
         */
        public QcmFile createFile(String name) throws IOException {
            if (exists(name))
                throw new IOException("A project named " + name + " exists already");
            new File(directory, name).mkdirs();
            String uri = uriOf(name);
            QcmFile project = Quasatro.resolveQSystem(uri).create(uri, new QSummary(name));
            Quasatro.save(project);
            return project;
        }

        /**
         * Writes a copy of the package under that name in the form the workspace mode lists (the
         * project of that name; in the one-folder mode, name.qcm in the workspace folder), under a
         * new id when one is given; gives the copy's uri.
         */
        public String copy(QcmFile file, String name, String newId) throws IOException {
            boolean projects = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL;
            if (projects)
                new File(directory, name).mkdirs();
            QcmFile copy = file.saveAs(projects ? uriOf(name) : new File(QcmMaker.getWorkspace().getWorkspaceDir(), name + ".qcm").toURI().toString());
            if (newId != null) {
                copy.getSummary().setId(newId);
                copy.save();
            }
            return copy.getUriString();
        }

        /**
         * Moves the project to the folder of that name; the file then stands for it there.
         */
        public void rename(QcmFile file, String name) throws IOException {
            if (!file.moveAndSaveChangeTo(uriOf(name)))
                throw new IOException("Could not rename " + file.getUriString() + " to " + name);
        }

        /**
         * The project of that name (or uri: its folder's name), or null when there is none or it
         * cannot be read.
         */
        public QProject findProject(String name) {
            name = name.contains(":") ? Uri.parse(name).getLastPathSegment() : name;
            if (!exists(name))
                return null;
            try {
                QcmFile file = Quasatro.read(new File(directory, name));
                return file instanceof QProject ? (QProject) file : null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        public void deleteProject(QProject project) throws IOException {
            if (!project.getSystem().delete(project.getUriString()))
                throw new IOException("Could not delete " + project.getUriString());
        }
    }

    static PackageStore fileManager, libraryManager;

    /**
     * The user's .qcm files: a .qcm uri resolves to the zip file system, which is this store's
     * system; contains(uri) tells a file that was already loaded through it.
     */
    public static synchronized PackageStore getFileManager() {
        if (fileManager == null)
            fileManager = new PackageStore(Quasatro.resolveQSystem("package.qcm"));
        return fileManager;
    }

    /**
     * The packages installed in the app's library: they get a directory system of their own, so
     * the library's events are told apart from the workspace's projects.
     */
    public static synchronized PackageStore getLibraryManager() {
        if (libraryManager == null)
            libraryManager = new PackageStore(new QSystem(new com.quasatro.core.utils.DirectoryFileIoInterface()));
        return libraryManager;
    }

    /**
     * Whether an author profile is set: the signed-in user (the author of what is built and
     * shared) has a display name.
     */
    public static boolean isAuthorDefined() {
        User user = getUser();
        return user != null && user.getDisplayName() != null && !user.getDisplayName().trim().isEmpty();
    }

    /**
     * Whether the uri is one of the app's own file provider (fileToUri): a file of the app that was
     * handed to another screen or app and comes back.
     */
    public static boolean isLocalCopy(Uri uri) {
        return uri != null && "content".equals(uri.getScheme())
                && (getAppContext().getPackageName() + ".provider.file").equals(uri.getAuthority());
    }

    /**
     * The file behind a uri of the app's own file provider: its first path segment names a root of
     * res/xml/file_paths, the rest is the path under it. Null for another uri or an unknown root.
     */
    public static File getLocalCopy(Uri uri) {
        if (!isLocalCopy(uri) || uri.getPathSegments().isEmpty())
            return null;
        Context context = getAppContext();
        List<String> segments = uri.getPathSegments();
        File root;
        switch (segments.get(0)) {
            case "files":
                root = context.getFilesDir();
                break;
            case "cache":
                root = context.getCacheDir();
                break;
            case "external":
                root = android.os.Environment.getExternalStorageDirectory();
                break;
            case "external_files":
                root = context.getExternalFilesDir(null);
                break;
            case "external_cache":
                root = context.getExternalCacheDir();
                break;
            default:
                return null;
        }
        if (root == null)
            return null;
        File file = root;
        for (String segment : segments.subList(1, segments.size())) {
            if ("..".equals(segment) || segment.indexOf('/') >= 0 || segment.indexOf(File.separatorChar) >= 0)
                return null;
            file = new File(file, segment);
        }
        return file;
    }

    /**
     * How long ago the app was installed, in the unit.
     */
    public static long getUptime(java.util.concurrent.TimeUnit unit) {
        return unit.convert(System.currentTimeMillis() - getInstallTime(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private PictureLoader sharedPictureLoader;

    /**
     * The app's shared loader of package pictures, made once by {@link #createPictureLoader()}.
     */
    public synchronized PictureLoader getPictureLoader() {
        if (sharedPictureLoader == null) {
            sharedPictureLoader = createPictureLoader();
        }
        return sharedPictureLoader;
    }

    /**
     * The subjects, looked up by their title.
     */
    public ItemRepository<Subject> getItemRepository() {
        return new ItemRepository<>(subjectStore);
    }

    /**
     * Writes copies of qcm files to a chosen place.
     */
    public static FileExporter getFileExporter() {
        return new FileExporter();
    }

    /**
     * The qcm files where they lie, renamed in place.
     */
    public static FileStore getFileStore() {
        return new FileStore();
    }

    /**
     * Sends qcm packages to other apps.
     */
    public static PackageSharer getPackageSharer() {
        return new PackageSharer();
    }

    /**
     * The place (from 1) of the package among the indexed packages that share its id, the most
     * recently updated first.
     */
    public int getPackageRank(QPackage qPackage) {
        long updatedAt = qPackage.getSummary().getUpdatedAtTimeStamp();
        int rank = 1;
        for (QPackage other : getPackagesById(qPackage.getSummary().getId())) {
            if (!Objects.equals(other.getUriString(), qPackage.getUriString())
                    && other.getSummary().getUpdatedAtTimeStamp() > updatedAt)
                rank++;
        }
        return rank;
    }

    /**
     * Brings qcm files into the workspace.
     */
    public static FileImporter getImporter() {
        return new FileImporter();
    }

    /**
     * Copies the package into the workspace as the project of that name (the package's sanitized
     * title when null), in the background, and indexes it. A package opened with a password keeps
     * its protection: mode 3 (permission asked by password) needs the password to grant the full
     * permission (63), mode 2 (encrypted) needs its encryption already opened; otherwise the task
     * fails. The task gives the new project.
     */
    public BackgroundTask<QProject> importQPackage(QPackage qPackage, String name, String password, int mode) {
        return getTaskExecutor().execute(BackgroundTask.create(() -> {
            if (mode == 3 && !Quasatro.requestPermission(qPackage, password, 63))
                throw new com.quasatro.core.security.SecurityManager.IncorrectPasswordException("(hidden)");
            if (mode == 2 && !Quasatro.isEncryptionProtectionOpened(qPackage))
                throw new IOException("The package " + qPackage.getUriString() + " is still locked");
            String projectName = name != null ? name : utils.ResourceUtils.sanitize(qPackage.getSummary().getTitle());
            ProjectStore workspace = getWorkspace();
            if (workspace.exists(projectName))
                throw new IOException("A project named " + projectName + " exists already");
            QcmFile source = qPackage instanceof QcmFile ? (QcmFile) qPackage : Quasatro.read(qPackage.getUriString());
            new File(workspace.getDirectory(), projectName).mkdirs();
            source.saveAs(workspace.uriOf(projectName));
            QProject project = workspace.findProject(projectName);
            if (project == null)
                throw new IOException("Could not read the imported project " + projectName);
            indexPackage(project);
            return project;
        }));
    }

    /**
     * The current time of the device clock, in ms: what trial end times are compared with.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * When the instance data was last synchronized (FeedbackManager marks it), 0 for never.
     */
    public static long getLastSyncTime() {
        Long time = app.feedback.FeedbackManager.getInstance().getLastSynchronizationTime(java.util.concurrent.TimeUnit.MILLISECONDS);
        return time != null ? time : 0;
    }
}
