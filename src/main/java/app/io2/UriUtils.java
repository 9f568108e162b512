package app.io2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.solrozo.qcm.engines.QcmMaker;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Uris of files and of documents providers: the external storage provider addresses a file of
 * the primary volume by the document id "primary:" + its path under the volume.
 */
public final class UriUtils {
    public static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    private UriUtils() {
    }

    /**
     * A uri standing for a file of the device: a file path, or a document of the device's storage.
     */
    public static boolean isFileUri(Uri uri) {
        return uri != null && (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                || isLocalStorageUri(uri) && isDocumentUri(uri));
    }

    public static boolean isFileUri(String uri) {
        return uri != null && isFileUri(Uri.parse(uri));
    }

    public static boolean isContentUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    /**
     * A content uri of the form .../document/{id} or .../tree/{id}.
     */
    public static boolean isDocumentUri(Uri uri) {
        if (!isContentUri(uri))
            return false;
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 2 && ("document".equals(segments.get(0)) || "tree".equals(segments.get(0)));
    }

    /**
     * A document of the device's own storage (the external storage provider).
     */
    public static boolean isLocalStorageUri(Uri uri) {
        return uri != null && EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * Only the external storage provider's document ids carry the document's path ("primary:" +
     * path); other providers' ids (e.g. "msf:1234") say nothing of where the document is.
     */
    public static boolean hasOpaqueDocumentId(Uri uri) {
        return !isLocalStorageUri(uri);
    }

    /**
     * A byte count in the largest unit of SizeUtils that keeps it at or above 1, e.g. 2048 gives
     * "2.0 Kb".
     */
    public static CharSequence formatSize(long bytes) {
        String[] units = {"b", "Kb", "Mb", "Gb"};
        int unit = 0;
        while (unit < units.length - 1 && bytes >= Math.pow(1024, unit + 1)) {
            unit++;
        }
        return helpers.SizeUtils.convert(units[unit], bytes, 1).getValue() + " " + units[unit];
    }

    /**
     * Whether the uri's provider is a documents provider, whose documents can be opened as such.
     */
    public static boolean canResolveDocument(Context context, Uri uri) {
        if (isDocumentUri(uri))
            return true;
        if (!isContentUri(uri))
            return false;
        ProviderInfo info = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
        return info != null && android.Manifest.permission.MANAGE_DOCUMENTS.equals(info.readPermission);
    }

    /**
     * Whether the app may read the uri: a file it has the storage permission for, or a document
     * granted to it.
     */
    public static boolean isAccessibleUri(Uri uri) {
        Context context = QcmMaker.getInstance();
        if (isFileUri(uri))
            return FileAccess.hasStoragePermission(context) || getFile(context, uri).canRead()
                    || isContentUri(uri) && FileAccess.checkUriPermission(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return FileAccess.checkUriPermission(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * The file system path of a file uri or of a document of the device's storage; null for any
     * other uri.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        if (!isLocalStorageUri(uri) || !isDocumentUri(uri))
            return null;
        String id = DocumentFileUtils.isTreeUri(uri) && uri.getPathSegments().size() < 4
                ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        int colon = id.indexOf(':');
        if (colon < 0)
            return null;
        String volume = id.substring(0, colon), path = id.substring(colon + 1);
        File root = "primary".equalsIgnoreCase(volume) ? Environment.getExternalStorageDirectory() : new File("/storage/" + volume);
        return path.isEmpty() ? root.getAbsolutePath() : new File(root, path).getAbsolutePath();
    }

    /**
     * The file:// uri of a file.
     */
    public static Uri getUri(Context context, File file) {
        return Uri.fromFile(file);
    }

    /**
     * The document uri of a file of the primary volume; null for any other file (no document
     * uri can be built for it).
     */
    public static Uri fromFile(Context context, File file) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = file.getAbsolutePath();
        if (path.equals(root) || path.startsWith(root + "/"))
            return DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, "primary:" + path.substring(Math.min(path.length(), root.length() + 1)));
        return null;
    }

    /**
     * The file behind a file uri or a document of the device's storage, or null.
     */
    public static File getFile(Context context, Uri uri) {
        String path = getPath(context, uri);
        return path == null ? null : new File(path);
    }

    /**
     * Like getFile, and for other content uris the file the provider names in its data column.
     * Throws FileNotFoundException when the provider does not know the uri.
     */
    public static File locateFile(Context context, Uri uri) throws FileNotFoundException {
        File file = getFile(context, uri);
        if (file != null || !isContentUri(uri))
            return file;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor == null)
                throw new FileNotFoundException(uri.toString());
            if (cursor.moveToFirst() && !cursor.isNull(0))
                return new File(cursor.getString(0));
        } catch (IllegalArgumentException | SecurityException e) {
            // the provider has no data column or refuses the query
        }
        return null;
    }

    /**
     * The document uri of the file behind the uri, or null when it is not on local storage.
     */
    public static Uri getDocumentUri(Context context, Uri uri) {
        File file = getFile(context, uri);
        if (file == null) {
            try {
                file = locateFile(context, uri);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        if (file == null)
            return null;
        Uri documentUri = fromFile(context, file);
        return isDocumentUri(documentUri) ? documentUri : null;
    }

    /**
     * Whether the app can read packages at the uri: a file path or a content uri.
     */
    public static boolean isSupportedUri(Uri uri) {
        return uri != null && (isFileUri(uri) || isContentUri(uri));
    }
}
