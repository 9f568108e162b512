package app.io2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import document.DocumentRef;
import util.PathUtils;
import utils.StringUtils;

/**
 * Utilidades para operações com documentos usando SAF (Storage Access Framework)
 * Fornece métodos para manipular arquivos e diretórios através de URIs
 *
 * Observações:
 * - Caso não seja especificado o mimeType, o mime type padrão será "application/octet-stream".
 */
public abstract class DocumentFileUtils {

    /**
     * Verifica se o documento é filho do diretório pai
     */
    public static boolean isChildOf(Context context, Uri parent, Uri child) throws FileNotFoundException {
        ContentResolver resolver = context.getContentResolver();
        return isChildDocument(resolver, parent, child);
    }

    /**
     * Verifica se o URI do documento existe
     *
     * @param c   Contexto do aplicativo para operações de conteúdo
     * @param uri documento a ser analisado
     * @return {@code true} se o documento existe, {@code false} caso contrário
     */
    public static boolean exists(Context c, Uri uri) {
        // A null URI counts as missing instead of throwing.
        if (uri == null)
            return false;

        // A tree URI with no document part is turned into a document URI for the tree's own ID.
        if (isTreeUri(uri) && !DocumentsContract.isDocumentUri(c, uri))
            uri = normalizeDocumentUri(uri);

        boolean exists = false;
        try {
            exists = documentExists(c, uri);
        } catch (Exception e1) {
            // Retries with a tree rooted at the document ID itself, then normalized to a document
            // URI.
            try {
                // Tenta novamente a partir de um URI de árvore com o mesmo ID
                String docID = DocumentsContract.getDocumentId(uri);

                Uri documentUri = DocumentsContract.buildTreeDocumentUri(uri.getAuthority(), docID);
                documentUri = normalizeDocumentUri(documentUri);

                exists = documentExists(c, documentUri);
            } catch (Exception e2) {
                // Every failure counts as missing, so this method never throws.
                exists = false;
            }
        }
        return exists;
    }

    /**
     * Verifica se dois URIs representam o mesmo documento
     */
    public static boolean isSameUri(Uri a, Uri b) {
        // Same instance or same string means equal. Otherwise only the document IDs are compared,
        // not the authorities, and any failure means not equal.
        if (a != b) {
            try {
                if (
                        !Objects.equals(a.toString(), b.toString())) {
                    String docA = getDocumentId(a);
                    String docB = getDocumentId(b);

                    if (docA == null || docB == null)
                        return false;
                    return docA.equals(docB);
                }
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Verifica se o URI atual está na estrutura dos documentos de um dispositivo
     * a exemplo - "content://com.android.providers.media.documents/tree/primary:MyFolder"
     *
     * @see #getDocumentFile(Context, Uri)
     */
    public static boolean isTreeUri(Uri uri) {
        if (uri == null)
            return false;

        List segments = uri.getPathSegments();
        // A tree URI has at least two path segments and the first is "tree", e.g.
        // /tree/primary:MyFolder.
        return segments.size() >= 2 && "tree".equals(segments.get(0));
    }


    public static Uri toFileUri(Context c, Uri documentUri) {
        String path = UriUtils.getPath(c, documentUri);
        if (StringUtils.isEmpty(path)) {
            return null;
        }

        documentUri = UriUtils.getUri(c, new File(path));
        return documentUri;
    }

    /**
     * Drops every URI whose document ID equals another URI's document ID or lies below it as a
     * path. If reading an ID fails for a candidate, the error is printed and that
     * URI is kept.
     */
    public static Uri[] removeNestedUris(Uri... uris) {
        List source = new ArrayList(Arrays.asList(uris));
        List finder = new ArrayList();
        String id;

        for (Uri uri : uris) {
            try {
                id = getDocumentId(uri);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            if (finder.contains(uri))
                continue;
            for (Uri u : uris)
                if (uri != u && !finder.contains(u))
                    try {
                        String id2 = getDocumentId(u);
                        if (id2.equals(id) || id2.startsWith(id.endsWith("/") || id.endsWith(":") ? id : id + "/")) {
                            finder.add(u);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
        }

        if (!finder.isEmpty()) {

            for (Uri u : (List<Uri>) finder)
                source.remove(u);

            // A new array is returned only when something was removed. Otherwise the argument
            // array itself is returned.
            uris = (Uri[]) source.toArray(new Uri[source.size()]);
        }
        return uris;
    }

    /**
     * Cria um novo documento dentro do diretório pai do URI especificado
     *
     * @param c              Contexto do aplicativo para operações de conteúdo
     * @param rootUri        URI do documento a ser criado
     * @param directoryName  Tipo MIME do documento a ser criado
     * @return {@link DocumentRef} representando o documento criado, ou {@code null} se a operação falhou
     */
    private static DocumentRef createDirectoryInParent(Context c, Uri rootUri, String directoryName) {

        // directoryName is passed on as the MIME type. For ID "primary:Music/Album", the tail is
        // "Album", the root is "primary:Music" and the parent is "primary:Music". Album is then
        // created in that parent under a tree rooted at root.
        if (!isTreeUri(rootUri)) {
            rootUri = toDocumentUri(rootUri);
        }
        Uri treeRoot = toTreeUri(rootUri);
        String path = getDocumentId(rootUri);

        File pathFile = new File(path);
        String tail = pathFile.getName();
        String root = pathFile.getPath().split("/")[0];

        Uri tempRootUri = DocumentsContract.buildTreeDocumentUri(treeRoot.getAuthority(), root);

        // An ID with no "/" has no parent, so this returns null and callers fall back.
        if ((pathFile = pathFile.getParentFile()) == null)
            return null;
        tempRootUri = DocumentsContract.buildDocumentUriUsingTree(tempRootUri, pathFile.getPath());

        DocumentRef file;
        try {
            file = createFileWithMime(c, tempRootUri, tail, directoryName);
            if (file == null)
                file = createDirectoryFallback(c, rootUri, directoryName);
        } catch (Exception e) {
            file = createDirectoryFallback(c, rootUri, directoryName);
        }

        return file;
    }

    /**
     * Creates the last name of the ID directly under the tree whose root is the parent of the ID.
     */
    private static DocumentRef createDirectoryFallback(Context c, Uri rootUri, String directoryName) {

        if (!isTreeUri(rootUri)) {
            rootUri = toDocumentUri(rootUri);
        }
        Uri treeRoot = toTreeUri(rootUri);
        String path = getDocumentId(rootUri);

        File pathFile = new File(path);
        String tail = pathFile.getName();

        return createFileWithMime(c, treeRoot, tail, directoryName);
    }

    private static boolean isChildDocumentLegacy(ContentResolver resolver, Uri parent, Uri child) {
        boolean isChild = false;
        final Bundle response;
        try {
            // Consulta o provedor diretamente pelo método isChildDocument
            final Bundle opts = new Bundle();
            opts.putParcelable("uri", parent);
            opts.putParcelable("android.content.extra.TARGET_URI", child);
            // ContentResolver.call by authority exists only from Q, so earlier versions call
            // through the parent URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                response = resolver.call(parent.getAuthority(),
                        "android:isChildDocument", null, opts);
            } else {
                response = resolver.call(parent,
                        "android:isChildDocument", null, opts);
            }
            if (response == null) {
                throw new RemoteException("Failed to get a response from isChildDocument query.");
            }
            if (!response.containsKey("result")) {
                throw new RemoteException("Response did not include result field..");
            }
            isChild = response.getBoolean("result");
        } catch (Exception e) {
            Log.w("DocumentFileUtils", "Failed to create document", e);
        }
        return isChild;
    }

    private static boolean documentExists(Context c, Uri documentUri) {

        ContentResolver contentResolver = c.getContentResolver();
        Cursor c2 = null;
        try {
            // Only the ID column is queried. A row count above zero means the document exists.
            c2 = contentResolver.query(documentUri, new String[]{Document.COLUMN_DOCUMENT_ID}, null, null, null);
            return c2.getCount() > 0;

        } catch (Exception e) {
            // Rethrown so that exists can try its fallback URI. The cursor is still closed in
            // finally.
            throw e;

        } finally {
            closeQuietly(c2);
        }
    }

    /**
     * Constrói um URI de documento filho, concatenando o ID do documento pai
     * com o nome do filho. Não cria fisicamente o documento.
     *
     * @param targetUri   URI do documento pai
     * @param childName   Nome do documento filho
     * @return URI do filho
     */
    public static Uri buildChildUri(Uri targetUri, String childName) {

        if (!isTreeUri(targetUri)) {
            targetUri = toDocumentUri(targetUri);
        }
        // Obtém o ID do documento alvo e concatena o nome do filho
        String targetDocId = getDocumentId(targetUri) + "/" + childName;
        // Constrói o URI do documento filho
        return DocumentsContract.buildDocumentUri(targetUri.getAuthority(), targetDocId);
    }

    /**
     * Converte um URI para o formato de documento
     *
     * @param uri URI original
     * @return URI no formato de documento, ou {@code null} se o URI for nulo
     */
    public static Uri toDocumentUri(Uri uri) {

        if (uri == null) {
            return null;
        }

        // Wraps the document in a tree rooted at the parent of its ID; see toTreeUri.
        String docId = DocumentsContract.getDocumentId(uri);
        return DocumentsContract.buildDocumentUriUsingTree(toTreeUri(uri), docId);
    }


    /**
     * Constrói o URI de documento do filho com o nome fornecido, a partir de um uri de árvore ou de documento
     */
    public static Uri getChildDocumentUri(Uri treeOrDocument, String child) {
        return toDocumentUri(buildChildUri(treeOrDocument, child));
    }

    /**
     * Gera o uri necessário para fazer o listChildren funcionar
     * <p>O listChildren não funciona no uri de um arquivo</p>
     */
    public static Uri listChildrenUri(Uri document) {

        // Lists the parent of the document's ID: "primary:Docs/a.txt" lists the children of
        // "primary:Docs".
        String id = DocumentsContract.getDocumentId(document);
        id = new File(id).getParent();

        if (!isTreeUri(document)) {
            document = toTreeUri(document);
        }

        document = DocumentsContract.buildChildDocumentsUriUsingTree(document, id);
        return document;
    }

    /**
     * Recebe uri de um documento ou árvore e retorna o uri de documento equivalente ao uri anterior que é a "acima", "mãe"
     */
    public static Uri getParentDocumentUri(Uri document) {
        String docId = DocumentsContract.getDocumentId(document);
        String parentId = new File(docId).getParent();
        // A top-level ID has no parent, and then the root of its own volume is used.
        document = DocumentsContract.buildDocumentUri(document.getAuthority(), parentId != null ? parentId : docId.split(":")[0] + ":");
        return document;
    }

    /**
     * Converte um URI de documento em URI de árvore(TREE)
     */
    public static Uri toTreeUri(Uri uri) {

        if (uri == null) {
            return null;
        }

        String docId = DocumentsContract.getDocumentId(uri);

        // The tree root is the parent of the ID: "primary:Docs/a.txt" gives "primary:Docs". A
        // top-level ID like "primary:Docs" falls back to its volume prefix, "primary:".
        String fileId = new File(docId).getParent();
        if (fileId == null)
            fileId = docId.split(":")[0] + ":";//primary:

        return DocumentsContract.buildTreeDocumentUri(uri.getAuthority(), fileId);
    }

    /**
     * Normaliza um URI de documento
     */
    public static Uri normalizeDocumentUri(Uri uri) {
        String documentId;
        try {
            // getDocumentId throws IllegalArgumentException for a bare tree URI, which has only a
            // tree ID.
            documentId = DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException e) {
            documentId = DocumentsContract.getTreeDocumentId(uri);
        }
        return DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
    }

    /**
     * Runtime exceptions still propagate, and only checked close failures are swallowed.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    public static DocumentRef createFile(Context context, Uri rootUri, String displayName) {
        return createFileWithMime(context, rootUri, displayName, "application/octet-stream");
    }

    /**
     * Cria um novo arquivo com nome e tipo MIME específicos
     *
     */
    public static DocumentRef createFileWithMime(Context c, Uri rootUri, String displayName, String mimeType) {
        return createFileInternal(c, rootUri, displayName, mimeType, true);
    }

    /**
     * With nestedUris, missing ancestors are created before the document itself. On failure with a
     * tree URI, this retries once through a plain document URI. The string check stops the retry
     * when the conversion gives back rootUri.
     */
    public static DocumentRef createFileInternal(Context c, Uri rootUri, String displayName, String mimeType, boolean nestedUris) {
        Uri documentUri = rootUri;
        try {
            if (!DocumentsContract.isDocumentUri(c, rootUri)) {
                documentUri = normalizeDocumentUri(rootUri);
            }
            if (nestedUris && !exists(c, documentUri))
                ensureDirectories(c, documentUri);

            ContentResolver resolver = c.getContentResolver();

            // A null MIME type becomes "application/octet-stream".
            DocumentRef ref = DocumentRef.fromDocumentUri(c, DocumentsContract.createDocument(resolver, documentUri,
                    mimeType != null ? mimeType : "application/octet-stream", displayName));

            return ref;
        } catch (Exception e3) {
            e3.printStackTrace();

            if (isTreeUri(documentUri)) {
                String docId = DocumentsContract.getDocumentId(documentUri);
                Uri treeless = DocumentsContract.buildDocumentUri(documentUri.getAuthority(), docId);
                treeless = toDocumentUri(treeless);

                if (!Objects.equals(treeless.toString(), rootUri.toString()))
                    return createFileWithMime(c, treeless, displayName, mimeType);
            }

            return null;
        }
    }


    public static DocumentRef createDirectory(Context context, Uri rootUri) {
        return createDirectoryInParent(context, rootUri, Document.MIME_TYPE_DIR);
    }

    /**
     * Checks if all directories in the URI path exist and creates missing ones
     *
     * @param treeOrDocumentUri The URI to check (tree or document URI)
     * @return true if all directories exist or were created successfully
     */
    public static boolean ensureDirectories(Context context, Uri treeOrDocumentUri) {
        // Walks upward from the target and collects each missing level. Each step rebuilds the
        // parent's URI under a tree rooted at the grandparent, and the walk stops when there is no
        // grandparent.
        if (!isTreeUri(treeOrDocumentUri)) {
            treeOrDocumentUri = toDocumentUri(treeOrDocumentUri);
        }

        // List to store URIs that need to be created
        List<Uri> uristoCreate = new ArrayList();

        // Check each parent directory
        while (treeOrDocumentUri != null && !exists(context, treeOrDocumentUri)) {
            uristoCreate.add(treeOrDocumentUri);
            String documentId = DocumentsContract.getDocumentId(treeOrDocumentUri);
            File currentFile = new File(documentId);
            File parentFile = currentFile.getParentFile();
            if (parentFile == null) {
                break;
            }
            String root = parentFile.getPath();

            if ((parentFile = parentFile.getParentFile()) == null) {
                break;
            }
            Uri treeUri = DocumentsContract.buildTreeDocumentUri(treeOrDocumentUri.getAuthority(), parentFile.getPath());
            treeOrDocumentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, root);
        }

        // If no directories need to be created, return true
        if (uristoCreate.isEmpty()) {
            return true;
        }

        try {
            // Create directories from top to bottom
            for (int i = uristoCreate.size() - 1; i >= 0; i--) {
                // Stops at the first failure. Directories already created are not removed.
                if (createDirectory(context, uristoCreate.get(i)) == null) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }


    /**
     * Cria ou obtém um diretório a partir do URI fornecido
     *
     * @param c         Contexto do aplicativo para operações de conteúdo
     * @param treeOrDocumentUri URI do diretório (tree ou document URI)
     * @return {@link DocumentRef} representando o diretório
     */
    public static DocumentRef getDirectory(Context c, Uri treeOrDocumentUri) {
        return getOrCreateDirectory(c, treeOrDocumentUri, Document.MIME_TYPE_DIR);
    }

    /**
     * Cria ou obtém um documento a partir do URI fornecido
     *
     * @param c         Contexto do aplicativo para operações de conteúdo
     * @param treeOrDocumentUri URI do diretório (tree ou document URI)
     * @param displayName Tipo MIME usado na criação do documento
     * @return {@link DocumentRef} representando o documento, ou {@code null} se a operação falhou
     */
    public static DocumentRef getOrCreateDirectory(Context c, Uri treeOrDocumentUri, String displayName) {
        // displayName is passed on as the MIME type. An existing document is returned as is.
        // Otherwise this first tries creation through the parent,
        // then directly under the derived tree. If both throw, it returns null.
        if (exists(c, treeOrDocumentUri))
            return getDocumentFile(c, treeOrDocumentUri);
        DocumentRef dir = null;

        try {
            dir = createDirectoryInParent(c, treeOrDocumentUri, displayName);

            if (dir == null) {
                dir = createDirectoryFallback(c, treeOrDocumentUri, displayName);
            }
        } catch (Exception e) {
            try {
                dir = createDirectoryFallback(c, treeOrDocumentUri, displayName);
            } catch (Exception ee) {
                e.printStackTrace();
                ee.printStackTrace();
                dir = null;
            }
        }
        return dir;
    }

    /**
     * Obtém um {@link DocumentRef} representando o documento no URI fornecido
     * @param c Contexto do aplicativo para operações de conteúdo
     * @param uri URI do documento (tree ou document URI)
     * @return {@link DocumentRef} representando o documento
     * @see #getDirectory(Context, Uri)
     */
    public static DocumentRef getDocumentFile(Context c, Uri uri) {
        return isTreeUri(uri) ? DocumentRef.fromTreeUri(c, uri) : DocumentRef.fromDocumentUri(c, uri);
    }

    /**
     * Get the file path from a document Uri.
     *
     * @param context The context.
     * @param uri The document Uri.
     * @return The file path.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null)
            return null;

        // First, get the document path from the Uri; the Uri's own path when there is none.
        String path = DocumentsContract.isDocumentUri(context, uri) ? getDocumentPath(context, uri) : null;
        if (StringUtils.isEmpty(path))
            path = uri.getPath();

        return PathUtils.normalize(path);
    }

    /**
     * Get the document path from a Uri
     *
     * @param context The context.
     * @param uri The document Uri.
     * @return The document path.
     */
    public static String getDocumentPath(final Context context,
                                         final Uri uri) {

        final DocumentRef file = getDocumentFile(context, uri);
        return file != null ? file.getPath() : null;
    }

    /**
     * Obtém o ID normalizado de um documento
     *
     * @param uri URI do documento
     * @return ID do documento normalizado
     */
    public static String getDocumentId(Uri uri) {
        if (uri == null)
            return null;

        // Se é um tree URI, converte para document URI
        if (DocumentFileUtils.isTreeUri(uri)) {
            uri = DocumentFileUtils.normalizeDocumentUri(uri);
        }

        return DocumentsContract.getDocumentId(uri);
    }

    /**
     * Obtém o ID normalizado de um documento com valor padrão
     *
     * @param uri URI do documento
     * @param def Valor padrão caso não seja possível obter o ID
     * @return ID do documento normalizado
     */
    public static String getDocumentIdOrDefault(Uri uri, String def) {
        try {
            return getDocumentId(uri);
        } catch (Exception e) {
            return def;
        }
    }
    /**
     * Obtém o URI primário de um documento (converte tree para document)
     *
     * @param c Contexto do aplicativo
     * @param uri URI do documento
     * @return URI primário do documento
     */
    public static Uri getPrimaryUri(Context c, Uri uri) {
        // Tree URIs are resolved through DocumentRef, and any other URI is returned unchanged.
        return isTreeUri(uri) ? getDocumentFile(c, uri).getUri() : uri;
    }


    public static boolean isChildDocument(ContentResolver resolver, Uri parent, Uri child) throws FileNotFoundException {
        // Documents from different authorities are never children, and no provider is asked.
        if (parent == null || child == null || !Objects.equals(parent.getAuthority(), child.getAuthority()))
            return false;

        // From Q the platform call is used, and earlier versions query the provider directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return DocumentsContract.isChildDocument(resolver, parent, child);
        else
            return isChildDocumentLegacy(resolver, parent, child);
    }

}
