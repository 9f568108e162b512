package app.io;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * A document picked through the storage access framework, whose access grant can be given back.
 */
public class DocumentHandle {
    private final Context context;
    private final DocumentFile file;

    DocumentHandle(Context context, DocumentFile file) {
        this.context = context.getApplicationContext();
        this.file = file;
    }

    /** The folder (document tree) at the uri; null when it cannot be read. */
    public static DocumentHandle find(Context context, Uri treeUri) {
        DocumentFile file = DocumentFile.fromTreeUri(context, treeUri);
        return file == null || !file.exists() ? null : new DocumentHandle(context, file);
    }

    /** The single document at the uri; null when it cannot be read. */
    public static DocumentHandle obtain(Context context, Uri documentUri) {
        DocumentFile file = DocumentFile.fromSingleUri(context, documentUri);
        return file == null || !file.exists() ? null : new DocumentHandle(context, file);
    }

    public Uri getUri() {
        return file.getUri();
    }

    /** The display name; null when the provider does not give one. */
    public String getName() {
        return file.getName();
    }

    /** Gives back the persisted read/write grant taken on the document, if any. */
    public void release() {
        try {
            context.getContentResolver().releasePersistableUriPermission(file.getUri(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // No grant was persisted for this document.
        }
    }
}
