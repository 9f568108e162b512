package document;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import app.io2.UriUtils;

/**
 * A document of a documents provider, by its uri: a tree (a folder the user granted) or a single
 * document.
 */
public class DocumentRef {
    private final Context context;
    private final DocumentFile file;

    DocumentRef(Context context, DocumentFile file) {
        this.context = context;
        this.file = file;
    }

    public static DocumentRef fromTreeUri(Context context, Uri treeUri) {
        DocumentFile file = DocumentFile.fromTreeUri(context, treeUri);
        return file == null ? null : new DocumentRef(context, file);
    }

    public static DocumentRef fromDocumentUri(Context context, Uri documentUri) {
        if (documentUri == null)
            return null;
        DocumentFile file = DocumentFile.fromSingleUri(context, documentUri);
        return file == null ? null : new DocumentRef(context, file);
    }

    public Uri getUri() {
        return file.getUri();
    }

    public String getName() {
        return file.getName();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /**
     * The file system path of the document, or null when it is not on local storage.
     */
    public String getPath() {
        return UriUtils.getPath(context, file.getUri());
    }
}
