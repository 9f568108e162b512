package app.io2;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.solrozo.qcm.engines.QcmMaker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import callbacks.ResultCallback2;

/**
 * Storage access: the file permission of shared storage (the runtime permission up to Android 10,
 * the all-files access from Android 11), and the folders and documents the user granted through
 * the documents UI (persisted uri permissions).
 */
public final class FileAccess {
    static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    static final int READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    static final AtomicInteger REQUESTS = new AtomicInteger();
    static boolean safOnlyEnforced;

    public enum PersistResult {
        PERSISTED, NOT_PERSISTED
    }

    private FileAccess() {
    }

    /**
     * When on, the workspace is reached through granted folders only, even where the file API could
     * be used.
     */
    public static void setSafOnlyEnforced(boolean enforced) {
        safOnlyEnforced = enforced;
    }

    public static boolean isSafOnlyEnforced() {
        return safOnlyEnforced;
    }

    public static boolean isExternalStorageManager() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
    }

    /**
     * Storage is scoped from Android 10, unless the app still runs with legacy storage there.
     */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy();
    }

    /**
     * The file permission of shared storage: all-files access from Android 11, the write
     * permission before.
     */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return isExternalStorageManager();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the file API reaches shared storage on this device: always without scoped storage,
     * else only with all-files access.
     */
    public static boolean supportsFileApi(Context context) {
        return !isScopedStorage() || isExternalStorageManager();
    }

    /**
     * The workspace can be used through the file API: supported, granted and not turned off.
     */
    public static boolean isFileAccessEnabled(Context context) {
        return !safOnlyEnforced && supportsFileApi(context) && hasStoragePermission(context);
    }

    /**
     * Without scoped storage, reading and writing other apps' files needs the runtime permission.
     */
    public static boolean isStoragePermissionNeeded(Context context) {
        return !isScopedStorage();
    }

    /**
     * Whether this device lets the user grant the file permission: the runtime permission before
     * Android 11, the all-files access screen from then on.
     */
    public static boolean isStorageAccessSupported(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return true;
        return allFilesAccessIntent(context).resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * A download to the public Downloads folder needs the write permission only without scoped
     * storage.
     */
    public static boolean canDownload(Context context) {
        return isScopedStorage() || hasStoragePermission(context);
    }

    /**
     * Shared storage is mounted, so files can be written there.
     */
    public static boolean isReady(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The workspace cannot be reached: the user has to choose how first.
     */
    public static boolean needsStorageDialog() {
        return !QcmMaker.getWorkspace().canAccessWorkspace();
    }

    /**
     * The workspace has to move onto a granted folder: storage permission was held once, the file
     * API can no longer reach shared storage, and no folder is granted yet.
     */
    public static boolean isRebasingRequired(Context context) {
        return !supportsFileApi(context) && getPersistedFolders(context).isEmpty() && QcmMaker.getWorkspace().hasPermissionTime();
    }

    public static boolean shouldShowRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasPersistedAccess(Context context) {
        return !getPersistedFolders(context).isEmpty();
    }

    /**
     * The persisted grants whose uri holds the given document: the same uri, or a folder (tree)
     * whose document id is the document's id or one of its parents.
     */
    static List<UriPermission> grantsHolding(Context context, Uri uri) {
        List<UriPermission> grants = new ArrayList<>();
        String id = documentId(uri);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            Uri granted = permission.getUri();
            if (granted.equals(uri)) {
                grants.add(permission);
            } else if (id != null && DocumentFileUtils.isTreeUri(granted) && UriUtils.isContentUri(uri)
                    && granted.getAuthority().equals(uri.getAuthority())) {
                String treeId = DocumentsContract.getTreeDocumentId(granted);
                if (id.equals(treeId) || id.startsWith(treeId.endsWith(":") || treeId.endsWith("/") ? treeId : treeId + "/"))
                    grants.add(permission);
            }
        }
        return grants;
    }

    static String documentId(Uri uri) {
        if (!UriUtils.isDocumentUri(uri))
            return null;
        List<String> segments = uri.getPathSegments();
        return segments.get(segments.size() >= 4 ? 3 : 1);
    }

    /**
     * A grant on exactly this uri (a folder or a document), taken and kept by the app.
     */
    public static boolean hasUriPermission(Context context, Uri uri) {
        if (uri == null)
            return false;
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(uri) && permission.isReadPermission())
                return true;
        }
        return false;
    }

    /**
     * The document can be read through a kept grant: its own or its folder's.
     */
    public static boolean hasDocumentPermission(Context context, Uri uri) {
        return uri != null && checkUriPermission(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * The uri is granted with every mode of modeFlags (1 read, 2 write) by a kept grant: its own
     * or its folder's.
     */
    public static boolean checkUriPermission(Context context, Uri uri, int modeFlags) {
        boolean read = (modeFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0;
        boolean write = (modeFlags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0;
        for (UriPermission permission : grantsHolding(context, uri)) {
            if ((!read || permission.isReadPermission()) && (!write || permission.isWritePermission()))
                return true;
        }
        return false;
    }

    /**
     * The uri of the document under a granted folder that holds it, through which the grant
     * applies; the uri itself when it is granted as it is; null when nothing grants it.
     */
    public static Uri findAuthorizedUri(Context context, Uri uri) {
        String id = documentId(uri);
        for (UriPermission permission : grantsHolding(context, uri)) {
            Uri granted = permission.getUri();
            if (granted.equals(uri))
                return uri;
            return DocumentsContract.buildDocumentUriUsingTree(granted, id);
        }
        return null;
    }

    /**
     * The granted folder that is the root of the document's volume ("primary:" ...), or null.
     */
    public static Uri findVolumeTreeUri(Context context, Uri uri) {
        String id = documentId(uri);
        if (id == null || id.indexOf(':') < 0)
            return null;
        String volume = id.substring(0, id.indexOf(':') + 1);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            Uri granted = permission.getUri();
            if (DocumentFileUtils.isTreeUri(granted) && granted.getAuthority().equals(uri.getAuthority())
                    && volume.equals(DocumentsContract.getTreeDocumentId(granted)))
                return granted;
        }
        return null;
    }

    /**
     * Every granted folder.
     */
    public static List<Uri> getAllPersistedFolders(Context context) {
        List<Uri> folders = new ArrayList<>();
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (DocumentFileUtils.isTreeUri(permission.getUri()))
                folders.add(permission.getUri());
        }
        return folders;
    }

    /**
     * The granted folders the app may write to, a folder inside another one left out.
     */
    public static List<Uri> getPersistedFolders(Context context) {
        List<Uri> folders = new ArrayList<>();
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isWritePermission() && DocumentFileUtils.isTreeUri(permission.getUri()))
                folders.add(permission.getUri());
        }
        List<Uri> outer = new ArrayList<>();
        for (Uri folder : folders) {
            String id = DocumentsContract.getTreeDocumentId(folder);
            boolean nested = false;
            for (Uri other : folders) {
                String otherId = DocumentsContract.getTreeDocumentId(other);
                if (other != folder && other.getAuthority().equals(folder.getAuthority()) && !otherId.equals(id)
                        && id.startsWith(otherId.endsWith(":") ? otherId : otherId + "/"))
                    nested = true;
            }
            if (!nested)
                outer.add(folder);
        }
        return outer;
    }

    /**
     * Keeps the grant a picker returned (its read and, unless readOnly, write mode) across
     * restarts. A refusal gives NOT_PERSISTED, or is thrown when rethrow.
     */
    public static PersistResult persistUriForced(Context context, Uri uri, int flags, boolean readOnly, boolean rethrow) {
        int modes = flags & (readOnly ? Intent.FLAG_GRANT_READ_URI_PERMISSION : READ_WRITE);
        try {
            context.getContentResolver().takePersistableUriPermission(uri, modes);
            return PersistResult.PERSISTED;
        } catch (SecurityException e) {
            if (rethrow)
                throw e;
            e.printStackTrace();
            return PersistResult.NOT_PERSISTED;
        }
    }

    public static PersistResult persistUri(Context context, Uri uri, int flags) {
        return persistUriForced(context, uri, flags, false, false);
    }

    public static void releaseUriPermission(Context context, Uri uri, int flags) {
        try {
            context.getContentResolver().releasePersistableUriPermission(uri, flags & READ_WRITE);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether the uri opens for reading.
     */
    public static boolean isReadable(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The intent asks the documents UI for a grant that can be kept, to read and, if write, to
     * write.
     */
    public static Intent withPersistable(Context context, Intent intent, boolean write) {
        return intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION
                | (write ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0));
    }

    static Intent treePickerIntent(Uri initialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (initialUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        return withPersistable(null, intent, true);
    }

    /**
     * Opens the documents UI to pick a folder; the result comes to the fragment's onActivityResult
     * with requestCode. False when no app can pick folders.
     */
    public static boolean launchTreePicker(Fragment fragment, int requestCode, Uri initialUri) {
        try {
            fragment.startActivityForResult(treePickerIntent(initialUri), requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the documents UI to pick a document of the given types.
     */
    public static boolean startMimeTypePicker(Fragment fragment, int requestCode, Uri initialUri, String... mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
        if (mimeTypes.length > 1)
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        if (initialUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        try {
            fragment.startActivityForResult(withPersistable(null, intent, true), requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    static Intent allFilesAccessIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + context.getPackageName()));
    }

    static ComponentActivity activityOf(LifecycleOwner owner) {
        return owner instanceof Fragment ? ((Fragment) owner).requireActivity() : (ComponentActivity) owner;
    }

    /**
     * Asks for the file permission; the answer comes to the owner's onRequestPermissionsResult
     * (before Android 11) or onActivityResult (the all-files access screen) with requestCode.
     */
    public static void requestStoragePermission(LifecycleOwner owner, int requestCode) {
        Context context = activityOf(owner);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (owner instanceof Fragment)
                ((Fragment) owner).startActivityForResult(allFilesAccessIntent(context), requestCode);
            else
                ((Activity) owner).startActivityForResult(allFilesAccessIntent(context), requestCode);
        } else if (owner instanceof Fragment) {
            ((Fragment) owner).requestPermissions(STORAGE_PERMISSIONS, requestCode);
        } else {
            ActivityCompat.requestPermissions((Activity) owner, STORAGE_PERMISSIONS, requestCode);
        }
    }

    /**
     * Asks for the file permission; the callback gets true once it is held.
     */
    public static void requestStoragePermission(LifecycleOwner owner, int requestCode, ResultCallback2<Boolean> callback) {
        ComponentActivity activity = activityOf(owner);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            launch(activity, requestCode, new ActivityResultContracts.StartActivityForResult(), allFilesAccessIntent(activity),
                    result -> callback.onComplete(hasStoragePermission(activity)));
        } else {
            requestPermissions(owner, requestCode, STORAGE_PERMISSIONS, callback);
        }
    }

    /**
     * Asks for runtime permissions; the callback gets true when every one is granted.
     */
    public static void requestPermissions(LifecycleOwner owner, int requestCode, String[] permissions, ResultCallback2<Boolean> callback) {
        launch(activityOf(owner), requestCode, new ActivityResultContracts.RequestMultiplePermissions(), permissions,
                result -> callback.onComplete(!result.isEmpty() && !result.containsValue(false)));
    }

    /**
     * The user picks a folder for the app to use through the documents UI; the callback gets true
     * when one was picked and its grant kept.
     */
    public static void requestSafOptIn(LifecycleOwner owner, int requestCode, ResultCallback2<Boolean> callback) {
        ComponentActivity activity = activityOf(owner);
        launch(activity, requestCode, new ActivityResultContracts.StartActivityForResult(), treePickerIntent(null), result -> {
            Intent data = result.getData();
            boolean kept = result.getResultCode() == Activity.RESULT_OK && data != null && data.getData() != null
                    && persistUri(activity, data.getData(), data.getFlags()) == PersistResult.PERSISTED;
            callback.onComplete(kept);
        });
    }

    /**
     * Runs one request through the activity's result registry: the answer reaches the callback
     * even without the owner handling onActivityResult.
     */
    static <I, O> void launch(ComponentActivity activity, int requestCode, ActivityResultContract<I, O> contract, I input, ResultCallback2<O> callback) {
        ActivityResultLauncher<I>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register("file_access_" + requestCode + "_" + REQUESTS.incrementAndGet(), contract, result -> {
            launcher[0].unregister();
            callback.onComplete(result);
        });
        launcher[0].launch(input);
    }
}
