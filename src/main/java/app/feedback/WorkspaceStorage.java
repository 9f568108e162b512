package app.feedback;

import callbacks.ResultCallback2;
import promise.Promise;

import app.io2.FileAccess;
import app.io2.DeferredPromise;
import app.io2.DocumentFileUtils;
import app.io2.UriUtils;
import app.io2.Triplet;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.android.quasatro.core.utils.DocumentScanner;
import com.solrozo.qcm.engines.QcmMaker;

import cache.DiskCache;
import cache.CacheStore;
import data.DataManager;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Objects;
import androidx.lifecycle.LifecycleOwner;

public class WorkspaceStorage {

    static WorkspaceStorage instance;
    Context context;

    boolean safOverride=false;

    WorkspaceStorage(Context context){
        this.context = context;

        // The stored enforcement flag is pushed into FileAccess before anything else reads it, so
        // every later call sees the user's choice.
        FileAccess.setSafOnlyEnforced(getPrefs().getBoolean("saf_only_enforced", false));
        recordPermissionTime();
    }

    private CacheStore getPrefs(){
        return QcmMaker.getInstance().getCacheStore();
    }

    /**
     * The context given on the first call is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static WorkspaceStorage getInstance(Context context){
        if(instance==null){
            instance = new WorkspaceStorage(context);
        }
        return instance;
    }

     public static Uri getDefaultUri(){
        Triplet<Uri, File, Boolean> data = resolveDefaultFolder(false);
        return data!=null ? data.first :null;
    }

     public static Uri getDefaultTreeUri(){
         Triplet<Uri, File, Boolean> data = resolveDefaultFolderTree(false);
         return data!=null ? data.first :null;
     }
    
    public boolean hasGrantedFolders() {
        return !getPersistedFolders().isEmpty();
    }

    public boolean hasStoragePermission(){
        return FileAccess.hasStoragePermission(context);
    }

    /**
     * Returne le dossier choisi
     * */
    public Uri getWorkspaceUri(){
        // When no workspace folder can be resolved but storage permission is held, the default
        // tree URI is used and stored. Storing it also resets the workspace and resource roots.
        Uri data = resolveWorkspaceUri();
        if(data==null && hasStoragePermission() && !canUseFileApi()){
            data = getDefaultTreeUri();
            if(data!=null){
                // On sauvgarde la valeur déetctée
                saveWorkspaceUri(data);
            }
        }

        return data;
    }
    /**
     * On detecte et retourne le dossier de travaille
     * */
    public DiskCache getWorkspaceFolder(){
        return  toDocumentFolder(getWorkspaceDir());
    }

     /**
     * On detecte et retourne le dossier de travaille
     * */
    public File getWorkspaceDir(){
        // Never returns null just because no workspace is chosen: resolveFile falls back to the
        // default projects folder.
        return  resolveFile(resolveWorkspaceUri());
    }
    /**
     *
     * Enregistre la valeur
     * choisi par l'utilisateur
     * */
    public void saveWorkspaceUri(Uri uri){
        // The URI string is stored even when file access is disabled. Manager roots are only
        // updated when file access is enabled and some directory can be resolved, which may be the
        // default projects folder rather than the given URI.
        if(uri==null) return;

        getPrefs().putString("workspace_directory_uri", uri.toString());
        if(FileAccess.isFileAccessEnabled(context)){
            File dir = resolveFile(uri);
            DiskCache folder = toDocumentFolder(dir);
            if(dir!=null){
                DataManager.getWorkspaceManager().setRootPath(dir.getAbsolutePath());
                // Si on est en mode dual alors c'est le dossier de travaille qui va servir de variable globale pour les ressources
                if(getStorageMode()==QcmMaker.WorkspaceMode.DUAL){
                    DataManager.getResourceManager().setRootFolder(folder);
                }
                else {
                    DataManager.getGlobalResourceManager().setRootFolder(folder);
                }
            }
        }

    }

    public boolean setSafOnlyEnforced(boolean enforced){
        recordPermissionTime();

        // canUseFileApi reports FileAccess.isSafOnlyEnforced(), so enabling enforcement when it is
        // already on returns true without storing or reloading anything.
        if(canUseFileApi() && enforced){
            return true;
        }

        FileAccess.setSafOnlyEnforced(enforced);
        getPrefs().putBoolean("saf_only_enforced", enforced);
        // The workspace and resource managers are reloaded so they pick up the new access mode;
        // the workspace cache is dropped after reloading.
        DataManager.getWorkspaceManager().reload();
        DataManager.getWorkspaceManager().clearCache();

        DataManager.getResourceManager().reload();

        // Disabling enforcement only succeeds if file access is enabled afterwards.
        return enforced || FileAccess.isFileAccessEnabled(context);
    }

    public void setSafOverride(boolean safOverride){
        this.safOverride = safOverride;
    }

    public void recordPermissionTime(){
        if(hasStoragePermission()){
            getPrefs().putLong("last_known_time_storage_permission_granted", System.currentTimeMillis());
        }
    }

    public boolean hasSavedWorkspace(){
        return getPrefs().contains("workspace_directory_uri");
    }

    public boolean clearWorkspaceUri(){
        boolean exists = hasSavedWorkspace();
        // Returns whether a value was present before removal; removing a missing key is harmless.
        getPrefs().remove("workspace_directory_uri");
        return exists;
    }
    // Return the recorded time in ms
    public long getPermissionGrantedTime(){
        // Returns -1 when no time was ever recorded, which happens when storage permission was
        // never seen.
        return getPrefs().getLong("last_known_time_storage_permission_granted", -1L);
    }

    public DocumentFile getWorkspaceDocument() {
        Uri uri = getWorkspaceTreeUri();
        if(uri==null) return null;
        return DocumentFile.fromTreeUri(context, uri);
    }

    public Uri getWorkspaceTreeUri() {
        Uri uri = getWorkspaceUri();
        if(uri==null) return null;
        return DocumentFileUtils.normalizeDocumentUri(uri);
    }

    private static Object getQcmDocumentUri(Cursor cursor, Uri parentUri) {
        // Column 0 is the first projected column, which in normalizeWorkspaceUri is the document
        // ID. A match yields the parent URI and any other file maps to null.
        String name = cursor.getString(0);
        if(name.endsWith(".qcm")){
            return parentUri.toString();
        }
        return null;
    }

    private static File defaultProjectsDir(Context context, boolean tryCreate) {

        // QcmMaker/projects is preferred only when both it and QcmMaker exist; otherwise QcmMaker
        // itself is used.
        File projects = new File(Environment.getExternalStorageDirectory(), "QcmMaker/");
        if (projects.exists()) {
            File subDir = new File(Environment.getExternalStorageDirectory(), "QcmMaker/projects/");
            if (subDir.exists()) {
                projects = subDir;
            }
        }
        else {
            projects = null;
        }

        // A défaut, on prepare le chemin depuis le cache disque
        if (projects == null && (FileAccess.hasStoragePermission(context)|| Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)) {
            File dir;
            if(FileAccess.supportsFileApi(context)){
                DiskCache cache = DiskCache.open(context, "projects");
                // tryCreate decides whether the cache directory is created on disk.
                dir = cache.getDirectory(tryCreate);
            }
            else {
                dir = DiskCache.of(context).getDirectory(tryCreate);
            }

            projects = dir;
        }

        return projects;
    }

    private Uri resolveWorkspaceUri(){


        QcmMaker maker = QcmMaker.getInstance();

        String savedUri = getPrefs().getString("workspace_directory_uri");
        List<Uri> persistedFolder = getPersistedFolders();
        Uri uri = null;

        //  Aucun espce de stockage trouvee
        if(persistedFolder.isEmpty()){
            return null;
        }

        if(savedUri!=null){
            uri = Uri.parse(savedUri);
            // A saved URI whose grant was revoked is discarded.
            if(!FileAccess.hasUriPermission(maker, uri)) uri=null;
        }

        if(uri==null) {
            // Seul le premier est retenu
            uri = persistedFolder.get(0);
            // On sauvegarde l'Uri de travaille
            saveWorkspaceUri(uri);
        }

        return uri;
    }

    private File resolveFile(Uri uri) {
        File dir = null;

        if(uri!=null) {
            dir = UriUtils.getFile(context, DocumentFileUtils.normalizeDocumentUri(uri));
        }

        if(dir==null) {
            dir = defaultProjectsDir(context, false);
        }

        return dir;
    }

    private DiskCache toDocumentFolder(File folder){
        if(folder==null)return null;
        return DiskCache.create(context, folder);
    }

    public static Triplet<Uri, File, Boolean> resolveDefaultFolderTree(boolean tryCreate){
        Triplet<Uri, File, Boolean> data = resolveDefaultFolder(tryCreate);
        if(data!=null && data.first!=null){
            Uri tree = DocumentFileUtils.toTreeUri(data.first);
            data = new Triplet<>(tree, data.second, data.third);
        }

        return data;
    }

    public static Triplet<Uri, File, Boolean> resolveDefaultFolder(boolean tryCreate){

        Context context = QcmMaker.getInstance();
        boolean folderCreated = false;

        // Always called with tryCreate false; creation is handled below.
        File defDest = defaultProjectsDir(context, false);
        Uri dest = null;

        if(defDest!=null) {
            // With tryCreate false, a URI is built even for a directory that does not exist. The
            // third value is true only if mkdirs succeeded during this call.
            if(!defDest.exists() && tryCreate) {
                folderCreated = defDest.mkdirs();
                if(folderCreated) dest = UriUtils.fromFile(context, defDest);
            }
            else {
                dest = UriUtils.fromFile(context, defDest);
            }
        }

        // Reached when no default directory exists, creation failed, or no URI could be built from
        // the file.
        if(dest==null) {
            defDest = new File(Environment.getExternalStorageDirectory() + "/QcmMaker/");
            if(defDest.exists()) {
                // An existing QcmMaker folder on primary storage is addressed by a fixed
                // external-storage document ID rather than through UriUtils.
                dest = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:QcmMaker");
            }
            else {
                defDest = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOCUMENTS + "/QcmMaker/");
                if (!defDest.exists() && tryCreate) {
                    folderCreated = defDest.mkdirs();
                    if (folderCreated) dest = UriUtils.fromFile(context, defDest);
                }
                else {
                    dest = UriUtils.fromFile(context, defDest);
                }
            }
        }

        // Always returns a Triplet, though its URI may be null.
        return Triplet.of(dest, defDest, folderCreated);
    }

    /** Construit l'uri specifiee par name dans le dossier bas de travaille
     * @param path : l'addresse interne
     * */
    public Uri buildChildDocumentUri(String path) {
        Uri deafultUri =  getWorkspaceUri();
        // The workspace URI must be non-null here. Example: the document ID "primary:QcmMaker"
        // with path "a.qcm" gives "primary:QcmMaker/a.qcm".
        String documentId = DocumentFileUtils.getDocumentId(deafultUri) + "/" + path;
        Uri uri = DocumentsContract.buildDocumentUri(deafultUri.getAuthority(), documentId);

        return  DocumentFileUtils.toTreeUri(uri);
    }

    /** Construit l'uri specifiee par name dans le dossier bas de travaille
     * @param path : l'addresse interne
     * */
    public Uri buildChildUri(String path) {
        Uri deafultUri =  getWorkspaceUri();
        String documentId = DocumentFileUtils.getDocumentId(deafultUri) + "/" + path;
        return DocumentsContract.buildDocumentUri(deafultUri.getAuthority(), documentId);
    }

    public File getChildFile(String name){
        File workspace = getWorkspaceDir();
        if(workspace==null) return null;
        return new File(workspace, name);
    }

    public Uri getChildTreeUri(String name){
        Uri workspace = getWorkspaceUri();
        return DocumentFileUtils.getChildDocumentUri(workspace, name);
    }

    public Uri normalizeWorkspaceUri(Uri uri){
        if(!DocumentFileUtils.isTreeUri(uri)){
            uri = DocumentFileUtils.toTreeUri(uri);
        }

        DocumentFile scanner = DocumentFile.fromTreeUri(QcmMaker.getInstance(), uri);

        // Si ce dossier contient au plus un element on le retient directement
        if(scanner.listFiles().length<=1){
            saveWorkspaceUri(scanner.getUri());
            return uri;
        }

        // Any URI whose text contains "qcmmaker" or "quizmaker", ignoring case, is accepted
        // without scanning.
        if(uri.toString().toLowerCase().contains("QcmMaker".toLowerCase()) || uri.toString().toLowerCase().contains("QuizMaker".toLowerCase())){
           saveWorkspaceUri(uri);
           return uri;
        }

        // Sinon, On verify si ce dossier contient des qcm

        List<Object> qcms = DocumentScanner.newBuilder(context)
                // Colonnes projetées
                .setProjection(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                // On ne maintient que les fichiers
                .includeDirectories(false)
                // On maintient que les qcm avec une projection sur la column uri
                .setMapper(WorkspaceStorage::getQcmDocumentUri)
                // on execute
                .scan(uri);

        if(qcms.isEmpty()) { // Sinon on se concentre sur le repertoire racine du projet

            /**
             * Si le dossier courant contient un dossier du projet on l'utilise
             * */
            DocumentFile tmpScanner = scanner.findFile("QcmMaker");
            if (tmpScanner == null) {
                // If creation returns null, the folder is looked up once more so an existing one
                // is still picked up.
                tmpScanner = scanner.createDirectory("QcmMaker");
                if (tmpScanner == null) {
                    tmpScanner = scanner.findFile("QcmMaker");
                }
            }

            // If no QcmMaker folder can be found or created, the scanned URI itself is saved.
            if (tmpScanner != null) {
                uri = DocumentFileUtils.normalizeDocumentUri(tmpScanner.getUri());
            }
        }

        saveWorkspaceUri(uri);

        return uri;
    }
    
    /**
     * Indique si nous disposons d'un dossier pour notre application
     * */
    public boolean hasWorkspaceFolder() {
        return getWorkspaceDocument()!=null;
    }
    
    /**
     * Whether the uri stands right in the workspace folder, not in a sub-folder of it.
     */
    public boolean isMainDirectory(Uri uri){
        if(uri.getScheme()==null || Objects.equals(uri.getScheme(), "file")) {
            File parent = new File(uri.getPath()).getParentFile();
            return parent != null && parent.getAbsoluteFile().equals(getWorkspaceDir().getAbsoluteFile());
        }

        Uri workspace = getWorkspaceUri();
        if(workspace == null || !DocumentFileUtils.isTreeUri(workspace))
            return false;

        // A document id is "<root>:<path>"; its folder is the id up to its last separator.
        String id = DocumentsContract.isDocumentUri(context, uri) ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
        int end = id.lastIndexOf('/');
        String folder = end >= 0 ? id.substring(0, end) : id.substring(0, id.indexOf(':') + 1);
        return folder.equals(DocumentsContract.getTreeDocumentId(workspace));
    }

    /**
     * Indique si l'uri appartient à notre workspace
     * */
    public boolean isInsideWorkspace(Uri uri){
        // File and scheme-less URIs are judged only by storage permission.
        if(uri.getScheme()==null || Objects.equals(uri.getScheme(), "file")) return FileAccess.hasStoragePermission(context);

        try {
            ContentResolver resolver = context.getContentResolver();

            Uri defaultUri = getWorkspaceUri();
            // Only a tree workspace URI can serve as a parent in the child-document check.
            if(!DocumentFileUtils.isTreeUri(defaultUri)){
                return false;
            }

            DocumentFile wDoc = DocumentFile.fromTreeUri(context, defaultUri);
            Uri wUri = DocumentFileUtils.getPrimaryUri(context, uri);
            if(DocumentsContract.isChildDocument(resolver, wDoc.getUri(), wUri)){
                return true;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

	public boolean requiresSaf(){
    	return !FileAccess.supportsFileApi(context);
    }

	public boolean canUseFileApi(){
    	return FileAccess.isSafOnlyEnforced();
    }
	
	public boolean hasManageStorage(){
		return FileAccess.isExternalStorageManager();
	}

	public boolean isSafRequired(){
    	return safOverride || Build.VERSION.SDK_INT>=Build.VERSION_CODES.R || requiresSaf();
    }

    /**
     * Indique si le dossier de travail est dans le stockage propre à l'application (aucune
     * permission n'est alors nécessaire)
     * */
    public boolean usesAppStorage(){
        File dir = getWorkspaceDir();
        return isInside(dir, context.getFilesDir()) || isInside(dir, context.getExternalFilesDir(null));
    }

    /**
     * Indique si le dossier de travail est dans le stockage partagé de l'appareil
     * */
    public boolean usesExternalStorage(){
        File dir = getWorkspaceDir();
        return !usesAppStorage() && isInside(dir, Environment.getExternalStorageDirectory());
    }

    static boolean isInside(File dir, File root){
        return dir != null && root != null
                && (dir.getAbsolutePath() + "/").startsWith(root.getAbsolutePath() + "/");
    }

    public boolean hasWorkspaceUri(){
        return getWorkspaceUri()!=null;
    }

    public boolean isDualMode(QcmMaker.WorkspaceMode mode){
        switch (mode){
            case DUAL:
                return true;
            default:
                return false;
        }
    }
    /**
     * Indique si le dossier de travail est accessible
     * */
    public boolean canAccessWorkspace(){
    	// In SAF mode the workspace is accessible only through a resolvable tree document.
    	if(requiresSaf()) return hasWorkspaceFolder();

    	return FileAccess.hasStoragePermission(context);
    }

	public boolean hasUriAccess(Uri uri){
        if(uri.getScheme()==null || Objects.equals(uri.getScheme(), "file")) return FileAccess.hasStoragePermission(context);

    	return FileAccess.hasUriPermission(context, uri);
	}

    public boolean hasPersistedPermission(Uri uri) {
        if(uri.getScheme()==null || Objects.equals(uri.getScheme(), "file")) {
            return FileAccess.hasStoragePermission(context);
        }

        ContentResolver resolver = context.getContentResolver();
        List<UriPermission> permissions = resolver.getPersistedUriPermissions();

        // Every persisted grant is tried in turn. Non-tree grants are skipped, and a failing check
        // moves on to the next grant.
        for (UriPermission permission : permissions) {
            try{
                Uri ppUri = permission.getUri();
			    if(!DocumentFileUtils.isTreeUri(ppUri)){
			    	continue;
			    }
                DocumentFile wDoc = DocumentFile.fromTreeUri(context, ppUri);
                Uri wUri = DocumentFileUtils.getPrimaryUri(context, uri);

                if (DocumentFileUtils.isChildDocument(resolver, wDoc.getUri(), wUri)) {
                    return  true;
                }
            }
            catch (Exception e){
                // on passe à la permission suivante
            }
        }

        return false;

    }

    /**
     * Indique si l'origine de l'uri peut être remplacer
     * */
    public boolean canWriteUri(Uri uri){
    	return uri!=null && FileAccess.checkUriPermission(context, uri, 3);
    }
    
    public List<Uri> getPersistedFolders(){
    	return FileAccess.getPersistedFolders(context);
    }

    /**
     * Gives up a granted folder: its grant is released and, when it was the workspace folder, the
     * choice is forgotten. False when the folder was not granted.
     */
    public boolean deleteLocation(Uri uri){
        if(!FileAccess.hasUriPermission(context, uri)) return false;
        if(uri.toString().equals(getPrefs().getString("workspace_directory_uri"))) clearWorkspaceUri();
        FileAccess.releaseUriPermission(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return !FileAccess.hasUriPermission(context, uri);
    }

    public List<Uri> getAllPersistedFolders(){
        return FileAccess.getAllPersistedFolders(context);
    }

	public QcmMaker.WorkspaceMode getStorageMode(){
    	return QcmMaker.getWorkspaceMode();
    }

    public boolean hasPermissionTime() {
       return getPrefs().contains("last_known_time_storage_permission_granted");
    }

    public Promise requestStoragePermission(LifecycleOwner owner, ResultCallback2 callback){
        return requestStoragePermissionWithRequestCode(owner, callback, 34);
    }

    public Promise requestStoragePermissionWithRequestCode(LifecycleOwner owner, ResultCallback2 callback, int requestCode){
        DeferredPromise promise = new DeferredPromise();
        FileAccess.requestStoragePermission(owner, requestCode, new ResultCallback2() {
            // The result is unboxed, so it must be a Boolean. The promise settles before the
            // caller's callback runs.
            public void handleResult(Boolean granted) {
                QcmMaker.getInstance().setPermissionDenied(!granted);
                if(granted){
                    promise.resolveEmpty();
                }
                else {
                    promise.cancel();
                }
                ResultCallback2 target = callback;
                if(target!=null){
                    target.onComplete(granted);
                }
            }

            @Override
            public void onComplete(Object result) {
                handleResult((Boolean) result);
            }
        });
        return promise;
    }

    public  class UriAlternatives {
        Uri fileUri;
        Uri treeDocumentUri;
        Uri documentUri;
        Uri authorizedUri;

        // on conserver le path initital
        Uri sourceUri;

        /**
         * Retourne l'uri autorise
         * */
        public Uri getAuthorizedUri(){
            return authorizedUri;
        }

        /**
         * @return document le meillieur document
         * */
        public Uri getBestDocumentUri(){
            // documentUri is preferred over treeDocumentUri.
            return documentUri ==null ? treeDocumentUri: documentUri;
        }

        /**
         * Retourne l'uri du document
         * */
        public Uri getDocumentUri(){
            return documentUri;
        }

        /**
         * Retourne l'uri du fichier
         * */
        public Uri getFileUri(){
            return fileUri;
        }

        public Uri getSourceUri(){
            return sourceUri;
        }

        public boolean hasTreeUri(){
            return treeDocumentUri!=null;
        }

        public Uri getTreeUri(){
            return treeDocumentUri;
        }

        public Uri getFirstAvailableUri() {
            // Order: authorized, tree, plain document, then the source itself. fileUri is never
            // returned here.
            Uri uri = authorizedUri;
            if(uri!=null) return uri;
            uri = treeDocumentUri;
            if(uri!=null) return uri;
            uri = documentUri;
            if(uri!=null) return uri;

            return sourceUri;
        }

        public boolean hasAnyDocument(){
            return treeDocumentUri!=null || documentUri!=null;
        }

        public boolean hasFileUri(){
            return fileUri!=null;
        }

        /**
         * Compares with Objects.equals, so two null values also count as equal.
         */
        public boolean isSourceAuthorized() {
            return Objects.equals(sourceUri, authorizedUri);
        }

        /**
         * The uri to read the package through: the first available one (see getFirstAvailableUri).
         */
        public Uri getUri() {
            return getFirstAvailableUri();
        }

        /**
         * Whether the app holds a uri it may read the package through.
         */
        public boolean isReadable() {
            return authorizedUri != null;
        }

        /**
         * Whether the package is also a plain file on the device.
         */
        public boolean isLocal() {
            return fileUri != null;
        }

        @Override
        public String toString() {
            return "UriAlternatives{" +
                    "sourceUri=" + sourceUri +
                    ", documentUri=" + documentUri +
                    ", treeDocumentUri=" + treeDocumentUri +
                    ", authorizedUri=" + authorizedUri +
                    ", fileUri=" + fileUri +
                    '}';
        }
    }


    public Uri resolveAuthorizedUri(Uri uri){
        return resolveUris(uri).authorizedUri;
    }

	public UriAlternatives resolveUris(Uri uri){
    	UriAlternatives ua = new UriAlternatives();

        ua.sourceUri = uri;

        // A writable file or scheme-less path is already authorized and needs no other form.
        if((uri.getScheme() == null || "file".equals(uri.getScheme())) && new File(uri.getPath()).canWrite()){
            ua.authorizedUri = uri;
            return ua;
        }

    	// Any other non-content scheme returns with only sourceUri set.
    	if(!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return ua;

    	Uri documentUri = null;
    	Uri treeUri = null;
    	Uri authorizedUri = null;
    	File file = null;

    	try{
	    	if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && !UriUtils.isDocumentUri(uri)){

                QcmMaker deviceManager = QcmMaker.getInstance();

	    		file = UriUtils.getFile(deviceManager, uri);
	    		if(file!=null){
	    			documentUri = UriUtils.getDocumentUri(deviceManager, uri);
                    if(documentUri!=null) ua.documentUri = documentUri;
				}
	    	}
    	}
    	catch (Exception e){
    		e.printStackTrace();
		}

		finally {
    		// si l'uri indique un contenu
    		boolean contentSupporting = UriUtils.canResolveDocument(context, uri);
    		// The finally block runs even if the lookup above failed, using whatever documentUri
    		// was found.
    		Uri targetUri = uri;
    		//  Si l'uri est non null
    		 if(contentSupporting && documentUri!=null){
    			// on l'utilise
    			 targetUri = documentUri;
			    //  si nous n'avons pas d'uri deja autorisee // on verifie l'autorisation de notre nouvelle uri
			   if(authorizedUri==null && FileAccess.hasDocumentPermission(context, documentUri)){
    			 authorizedUri = documentUri;
                 ua.authorizedUri = authorizedUri;
			   }
		    }

    		//  Nous devons extraire l'uri tree
    		if(UriUtils.isDocumentUri(targetUri) && UriUtils.isLocalStorageUri(targetUri)){
				// Si notre uri n'est pas du tree
				if(!DocumentFileUtils.isTreeUri(targetUri)){
					// When a volume-level tree grant exists, the document is addressed through
					// that tree so the grant covers it.
					Uri volume = FileAccess.findVolumeTreeUri(context, targetUri);
					if(volume==null){
						treeUri = DocumentFileUtils.toTreeUri(targetUri);
					}
					else{
						String documentId = DocumentFileUtils.getDocumentId(targetUri);
						treeUri = DocumentsContract.buildDocumentUriUsingTree(volume, documentId);
					}
				}
				else {
					treeUri=targetUri;
				}

				ua.treeDocumentUri = treeUri;

				//  On verifie egalement que notre tree est autorisée
				if(authorizedUri==null && FileAccess.hasUriPermission(context, treeUri)){
					authorizedUri = treeUri;
                    ua.authorizedUri = authorizedUri;
				}
			}

    		// si l'uri est autorisée on le recuper au cas il s'agirait d'une uri de type Document
    		if(authorizedUri==null){
    			Uri u = FileAccess.findAuthorizedUri(context, documentUri==null ? uri : documentUri);
    			if(u==null && FileAccess.hasUriPermission(context, uri)) u = uri;
    			authorizedUri = u;
                ua.authorizedUri = authorizedUri;
			}

    		// Maintenant que nous avions des uri fiable et depruntes aux requettes si possible
			// Nous tentons de generer un fichier si besoin

		 //On essaie de recuperer un file depuis le lien si lon ne dispose deja pas
            boolean canMakeFileAccess = false;
            if(file==null) {
                canMakeFileAccess = FileAccess.hasStoragePermission(context);
				if(canMakeFileAccess) {
					try {
						File f = UriUtils.locateFile(context, uri);
						// Only writable files are kept.
						if (f != null && f.canWrite()) file = f;

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}

			if(file!=null){
				Uri fileUri = ua.fileUri = Uri.parse(ContentResolver.SCHEME_FILE+"://" + file.getAbsoluteFile());
                // canMakeFileAccess is true only when the file was located in this block, so a
                // file found earlier never replaces the authorized URI.
                if(canMakeFileAccess && !requiresSaf()) {
					ua.authorizedUri = fileUri;
				}
			}

		}

    	return ua;
	}

    /**
     * Whether the legacy (file path) storage mode can still be used on this device.
     */
    public boolean isLegacyModeAllowed() {
        return !requiresSaf();
    }

    /**
     * Whether the workspace is managed in legacy mode (file paths) rather than through the
     * storage access framework only.
     */
    public boolean isLegacyStorage() {
        return !FileAccess.isSafOnlyEnforced();
    }

    /**
     * Switches between legacy mode and storage-access-framework-only mode.
     */
    public boolean setLegacyStorage(boolean legacy) {
        return setSafOnlyEnforced(!legacy);
    }

    /**
     * Whether the workspace is in use (files are scanned into it); on until turned off.
     */
    public boolean isEnabled() {
        return getPrefs().getBoolean("workspace_active", true);
    }

    /**
     * Turns the workspace's use on or off.
     */
    public void setActive(boolean active) {
        getPrefs().putBoolean("workspace_active", active);
    }

    /**
     * Writes the workspace settings to storage now.
     */
    public boolean save() {
        return getPrefs().commit();
    }
}
