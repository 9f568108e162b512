/*
 * Maps package uris onto local folders: the text before "#" names the package folder (resolveFile)
 * and the fragment names an entry file inside it (resolveEntry). Existence, dates, lengths,
 * reading and deleting go through resolveEntry, while operation flags, editability and moves look
 * only at the folder. The writer creates the folder when a transaction begins and closes each
 * entry stream as soon as that entry is written.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * Packages as folders of the local file system; an entry is the file at its path in the folder.
 */
public class DirectoryFileIoInterface implements IOInterface {

    public DirectoryFileIoInterface() {
    }

    /**
     * The local file of a "file:" uri or of a plain path, without the fragment.
     */
    public static File resolveFile(String uri) {
        // Cutting at the first "#" keeps the fragment out of the path, so "a/b#x" becomes "a/b".
        String main = uri.split("#")[0];
        URI parsed = QFileUtils.createURI(main);
        // A plain path parses to a URI without scheme; if no path part comes out, the text before
        // "#" is used as the file name.
        if (parsed.getScheme() == null)
            return new File(parsed.getPath() != null ? parsed.getPath() : main);
        // Any scheme reaches this line, not only "file". Only the path part is kept, so the scheme
        // and any host are dropped.
        return new File(parsed.getPath());
    }

    public static File resolveFile(URI uri) {
        return resolveFile(uri.toString());
    }

    /**
     * The fragment, as decoded by the URI parser, is taken as a path relative to the package
     * folder, so "/tmp/pkg#res/a.png" gives /tmp/pkg/res/a.png. Without "#", the folder itself is
     * the entry.
     */
    static File resolveEntry(String uri) {
        File dir = resolveFile(uri);
        // The "#" test avoids a second parse for uris that have no fragment.
        String fragment = uri.indexOf('#') >= 0 ? QFileUtils.createURI(uri).getFragment() : null;
        return fragment == null ? dir : new File(dir, fragment);
    }

    @Override
    public boolean exists(String uri) {
        return resolveEntry(uri).exists();
    }

    @Override
    public boolean isOperationSupported(String uriString, Operation operation) {
        return (getSupportedOperationFlags(uriString) & operation.flag) != 0;
    }

    @Override
    public int getSupportedOperationFlags(String uriString) {
        // Readability is checked on the package folder, not on an entry. WRITE, DELETE and MOVE
        // are granted together whenever isEditable is true.
        int flags = resolveFile(uriString).canRead() ? Operation.READ.flag : 0;
        if (isEditable(uriString))
            flags |= Operation.WRITE.flag | Operation.DELETE.flag | Operation.MOVE.flag;
        return flags;
    }

    @Override
    public long getLastModifiedAt(URI uri) {
        // File.lastModified gives 0 for a missing entry.
        return resolveEntry(uri.toString()).lastModified();
    }

    @Override
    public long getContentLength(URI uri) {
        return length(resolveEntry(uri.toString()));
    }

    /**
     * A folder's length is the sum of its files' lengths, found recursively. listFiles returns
     * null for a plain or missing file, which then falls back to File.length (0 when absent).
     */
    static long length(File file) {
        File[] children = file.listFiles();
        if (children == null)
            return file.length();
        long length = 0;
        for (File child : children)
            length += length(child);
        return length;
    }

    /**
     * Writes each entry as its file, the main one (the summary) last.
     */
    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) {
        return new IOHandler.QWriter(qPackage) {
            @Override
            protected void onBeginTransaction(QPackage qPackage, URI path) {
                // Creates the package folder and any missing parents before any entry is opened.
                resolveFile(path.toString()).mkdirs();
            }

            @Override
            protected OutputStream openOutputStream(URI uri) throws IOException {
                File file = resolveEntry(uri.toString());
                // Entries may sit in subfolders such as "res/...", so the parent is made first.
                // FileOutputStream replaces an existing file.
                file.getParentFile().mkdirs();
                return new FileOutputStream(file);
            }

            @Override
            protected void onEntryWritten(IOHandler.QEntry qEntry, boolean isMain, OutputStream outputStream) throws IOException {
                // Closing here flushes each entry to disk at once, so no stream stays open between
                // entries.
                outputStream.close();
            }

            @Override
            protected void onTransactionEnded(QPackage qPackage, URI path, boolean success) {
                // Each entry was closed as it was written: nothing is left pending.
            }
        };
    }

    @Override
    public boolean moveTo(String fromUri, String toUri) {
        // Both uris are cut at "#", so the whole folder moves. The target's parents are created so
        // renameTo can succeed; renameTo reports failure as false rather than throwing.
        File to = resolveFile(toUri);
        if (to.getParentFile() != null)
            to.getParentFile().mkdirs();
        return resolveFile(fromUri).renameTo(to);
    }

    @Override
    public boolean delete(String uri) {
        return deleteTree(resolveEntry(uri));
    }

    /**
     * Depth-first, because File.delete fails on a folder that is not empty. Only the top file's
     * result is returned, and it is false if a child remained.
     */
    static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteTree(child);
        }
        return file.delete();
    }

    @Override
    public boolean isEditable(String uri) {
        File file = resolveFile(uri);
        // An existing path must be writable. A new path is editable when it has no parent, when
        // its parent does not exist yet, or when the parent is writable.
        return file.exists() ? file.canWrite() : file.getParentFile() == null || !file.getParentFile().exists() || file.getParentFile().canWrite();
    }

    @Override
    public InputStream openInputStream(URI uri) {
        try {
            // FileInputStream throws for a missing entry or a folder. This method declares no
            // IOException, so the error goes through ZipFileIoInterface.rethrow and the result is
            // thrown.
            return new FileInputStream(resolveEntry(uri.toString()));
        } catch (IOException e) {
            throw ZipFileIoInterface.rethrow(e);
        }
    }
}
