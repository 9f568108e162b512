/*
 * Lists Storage Access Framework documents through a ContentResolver and passes each result row to
 * a visitor or a mapper. Builder gathers the projection, mapper, listener and recursion flags, and
 * its scan call runs through scanUris, scanUri, scanDirectory and queryTarget down to queryRows,
 * which runs each query and closes its cursor. A tree URI is listed through its child-documents
 * URI, and any other URI is queried as given. With recursion on, each directory row starts a
 * nested query inside the same visitor, so the walk is depth-first and all rows of one scan land
 * in one results list.
 */
package com.android.quasatro.core.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import app.io2.DocumentFileUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public abstract class DocumentScanner {
    /**
     * Holds the document id column, which scanDirectory needs to build child URIs, so
     * setProjection returns early when it is given this array.
     */
    public static final String[] DEFAULT_PROJECTION = new String[]{
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE
    };


    /**
     * The Builder constructor is package-private, so code outside this package gets builders only
     * from these two factories.
     */
    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static Builder newBuilderWith(Context context, DocumentMapper mapper) {
        Builder b = new Builder(context);
        b.setMapper(mapper);
        return b;
    }

    /**
     * Runs one query and passes every row to the visitor in cursor order. Any exception, including
     * one thrown by the visitor, is logged and swallowed here, so callers never see a failed query
     * and the scan goes on with the next row source.
     */
    private static void queryRows(final ContentResolver resolver,
                                  final String[] projection,
                                  final CursorVisitor visitor,
                                  final Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, projection, null, null, null);
            if (visitor != null && cursor != null) {
                while (cursor.moveToNext()) visitor.visit(cursor, uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("DocumentScanner", "Failed query: " + e);
        } finally {
            // Runs on success and on failure, so each cursor opened here is closed once the nested
            // visits that read it have finished.
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Turns a tree URI into the URI that lists the children of the tree's root document, so the
     * rows are its entries and not the root itself.
     */
    private static void queryChildRows(final ContentResolver resolver,
                                       final String[] projection,
                                       final CursorVisitor visitor,
                                       final Uri treeUri) {


        queryRows(
                resolver,
                projection,
                visitor,
                DocumentsContract.buildChildDocumentsUriUsingTree(
                        treeUri,
                        DocumentsContract.getTreeDocumentId(treeUri)
                )
        );
    }

    private static void queryTarget(ContentResolver resolver,
                                    String[] projection,
                                    CursorVisitor visitor,
                                    Uri treeUriOrTargetUri) {

        // A tree URI lists its children, and a document or children URI is queried directly.
        if (DocumentsContract.isTreeUri(treeUriOrTargetUri)) {
            queryChildRows(resolver, projection, visitor, treeUriOrTargetUri);
        } else {
            queryRows(resolver, projection, visitor, treeUriOrTargetUri);
        }
    }

    /**
     * With recursive false every row, directory or not, goes straight to the visitor. Example with
     * a folder A holding file b: recursive with skipDir true reports b only, recursive with
     * skipDir false reports A then b, and non-recursive reports A only.
     */
    private static void scanDirectory(final ContentResolver resolver,
                                      final String[] projection,
                                      final CursorVisitor visitor,
                                      final Uri uri,
                                      final boolean recursive,
                                      final boolean skipDir) {
        // A null visitor still runs the query but reads no rows.
        queryTarget(resolver, projection, visitor == null ? null : new CursorVisitor() {
                    @Override
                    public void visit(Cursor cursor, Uri itemUri) {

                        if (recursive) {
                            final int mimeIndex, idIndex;
                            mimeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
                            idIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                            // A row is treated as a directory only when both columns are in the
                            // projection and its MIME type is the directory type, and otherwise it
                            // falls through to the plain visit below.
                            if (mimeIndex >= 0 && idIndex >= 0 && DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(mimeIndex))) {
                                // directories are descended into; they are only reported when skipDir is false
                                if (!skipDir) visitor.visit(cursor, itemUri);

                                Uri uri_ = null;
                                String d = cursor.getString(idIndex);
                                // Uses the top-level scan URI, not itemUri, so child URIs at every
                                // depth resolve against the same root.
                                if (DocumentFileUtils.isTreeUri(uri)) {
                                    uri_ = DocumentsContract.buildDocumentUriUsingTree(uri, d);
                                    uri_ = DocumentsContract.buildChildDocumentsUriUsingTree(uri_, DocumentsContract.getDocumentId(uri_));
                                } else {
                                    // This branch builds the child URI from the row's own
                                    // document id.
                                    uri_ = DocumentsContract.buildTreeDocumentUri(uri.getAuthority(), d);
                                    uri_ = DocumentsContract.buildChildDocumentsUriUsingTree(
                                            uri_,
                                            d
                                    );
                                }


                                // Passing this visitor makes subfolders recurse the same way, and
                                // their rows reach the outer visitor with uri_ as their URI.
                                queryRows(
                                        resolver,
                                        projection,
                                        this,
                                        uri_
                                );


                                // Returning here keeps the directory from being visited twice,
                                // since it was already reported above when skipDir is false.
                                return;
                            }

                        }
                        visitor.visit(cursor, itemUri);
                    }
                },
                uri
        );
    }


    /**
     * Returns true as soon as a row's display name equals displayName, which may be null. A query
     * failure, including a null cursor, ends in the catch and gives false.
     */
    public static boolean containsDisplayName(final ContentResolver resolver, final Uri uri, final String displayName) {
        Uri target = uri;
        Cursor cursor = null;
        if (DocumentsContract.isTreeUri(target)) {
            target = DocumentsContract.buildChildDocumentsUriUsingTree(target, DocumentsContract.getTreeDocumentId(target));
        }
        try {

            cursor = resolver.query(target, new String[]{
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID
            }, null, null, null);
            while (cursor.moveToNext()) {
                if (Objects.equals(displayName, cursor.getString(0))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("DocumentScanner", "Failed query: " + e);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return false;
    }

    /**
     * Maps the rows found at the given uri and returns the value mapped from the last row, or null.
     */
    public static Object queryFirst(final Context context, final String[] projection, final DocumentMapper mapper, final Uri uri) {
        final Object[] container = new Object[1];
        final ContentResolver resolver = context.getContentResolver();
        // Each row overwrites the slot, so after the query it holds the value mapped from the
        // final row, and stays null with no rows. Rows of a tree URI get the children URI, not a
        // per-document URI.
        queryTarget(resolver, projection, (c, u) -> storeMapped(container, mapper, c, u), uri);
        return container[0];
    }

    /**
     * A mapper that throws, or a null mapper, leaves the value from an earlier row in place.
     */
    private static void storeMapped(Object[] container, DocumentMapper mapper, Cursor cursor, Uri uri) {
        try {
            container[0] = mapper.map(cursor, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only resolves the ContentResolver from the context and forwards every argument unchanged.
     */
    public static void scanUri(final Context context, final String[] projection, final CursorVisitor visitor, final Uri uri, final boolean recursive, final boolean skipDir) {
        final ContentResolver resolver = context.getContentResolver();

        scanDirectory(resolver, projection, visitor, uri, recursive, skipDir);
    }

    /**
     * Returns the non-null values the mapper produced, across all URIs. The list is empty when
     * there are no URIs, no mapper or an empty projection. Directory rows are not mapped while
     * skipDir is true (the builder's default).
     */
    private static List scanUris(final Context context, final boolean throwErrors, final String[] projection, final DocumentMapper mapper, final ScanListener listener, final boolean recursive, final boolean skipDir, final Uri... uris) {
        final List results = new ArrayList();
        if (uris != null && uris.length != 0 && mapper != null && projection != null && projection.length != 0) {
            // With recursion and more than one URI, the list first goes through
            // DocumentFileUtils.removeNestedUris, and otherwise it is used as given.
            for (Uri uri : recursive && uris.length > 1 ? DocumentFileUtils.removeNestedUris(uris) : uris) {
                try {
                    // The listener sees onStart, then onComplete or onError, once for each URI
                    // scanned.
                    if (listener != null) listener.onStart(uri);

                    scanUri(
                            context,
                            projection,
                            new CursorVisitor() {
                        @Override
                        public void visit(Cursor cursor, Uri uri) {

                            try {
                                Uri target = uri;
                                // For tree URIs the mapper gets the document URI of the row, built
                                // from its document id, and without that column it gets the URI
                                // the row was read from.
                                if (DocumentsContract.isTreeUri(target)) {
                                    int index = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                                    if(index >= 0) {
                                        target = DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(index));
                                    }
                                }
                                Object elt = mapper.map(cursor, target);
                                // Mapper exceptions are only printed, so one bad row drops just
                                // that row from the results.
                                if (elt != null) results.add(elt);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, uri, recursive, skipDir);
                    if (listener != null) listener.onComplete(uri);
                } catch (Exception e) {
                    // Query failures are already swallowed in queryRows, so this mostly catches
                    // exceptions thrown by the listener or while building URIs. With throwErrors
                    // the scan stops here and the remaining URIs are skipped.
                    if (listener != null) listener.onError(uri, e);
                    if (throwErrors) throw e;
                }
            }
        }

        return results;
    }

    public interface CursorVisitor {
        void visit(Cursor cursor, Uri uri);
    }

    public interface DocumentMapper {
        Object map(Cursor cursor, Uri uri) throws FileNotFoundException;
    }

    public interface ScanListener {
        void onComplete(Uri uri);

        void onError(Uri uri, Throwable error);

        void onStart(Uri uri);
    }

    /**
     * Collects scan options. All setters return the builder for chaining, and scan can be called
     * more than once with the same settings.
     */
    public static class Builder {
        boolean throwErrors;
        boolean recursive;
        /**
         * Directory rows are left out by default, and includeDirectories(true) clears this.
         */
        boolean skipDir = true;
        String[] projection;
        DocumentMapper mapper;
        ScanListener listener;
        Context context;

        Builder(Context context) {
            projection = DEFAULT_PROJECTION;
            this.context = context;
        }

        public Builder setMapper(DocumentMapper m) {
            this.mapper = m;
            return this;
        }

        public Builder setListener(ScanListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null or empty projection falls back to the default one. The document id column is
         * appended when absent, so ["COLUMN_DISPLAY_NAME"] becomes ["COLUMN_DISPLAY_NAME",
         * "COLUMN_DOCUMENT_ID"].
         */
        public Builder setProjection(String... projection) {
            this.projection = projection == null || projection.length <= 0 ? DEFAULT_PROJECTION : projection;
            for (String p : this.projection) {
                if (DocumentsContract.Document.COLUMN_DOCUMENT_ID.equals(p)) return this;
            }
            List<String> strings = new ArrayList<>(Arrays.asList(this.projection));
            strings.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
            this.projection = strings.toArray(new String[strings.size()]);
            return this;
        }

        public Builder setRecursive(boolean enable) {
            this.recursive = enable;
            return this;
        }

        public Builder includeDirectories(boolean include) {
            this.skipDir = !include;
            return this;
        }

        /**
         * With no mapper set, scan returns an empty list without querying anything.
         */
        public List scan(Uri... uris) {
            return scanUris(context, throwErrors, projection, mapper, listener, recursive, skipDir, uris);
        }
    }
}
