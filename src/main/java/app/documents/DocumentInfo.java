package app.documents;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;

import app.io2.DocumentFileUtils;
import document.DocumentRef;

/**
 * A document picked through the storage access framework: its uri and display name.
 */
public class DocumentInfo {
    private final DocumentRef document;

    DocumentInfo(DocumentRef document) {
        this.document = document;
    }

    /**
     * The folder (document tree) at the uri, as picked for a working directory; throws
     * FileNotFoundException for a single document or a folder that cannot be read.
     */
    public static DocumentInfo resolve(Context context, Uri uri) throws FileNotFoundException {
        if (!DocumentFileUtils.isTreeUri(uri)) {
            throw new FileNotFoundException("Not a document folder: " + uri);
        }
        DocumentRef ref = DocumentRef.fromTreeUri(context, uri);
        if (ref == null) {
            throw new FileNotFoundException("Unreadable document folder: " + uri);
        }
        return new DocumentInfo(ref);
    }

    /**
     * The single document at the uri; null when it cannot be read.
     */
    public static DocumentInfo resolveDocument(Context context, Uri uri) {
        DocumentRef ref = DocumentRef.fromDocumentUri(context, uri);
        return ref == null ? null : new DocumentInfo(ref);
    }

    public Uri getUri() {
        return document.getUri();
    }

    /** The display name; null when the provider does not give one. */
    public String getName() {
        return document.getName();
    }
}
