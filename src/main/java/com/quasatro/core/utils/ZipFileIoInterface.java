/*
 * Stores packages as zip archives on the local file system, where a uri without fragment names the
 * archive and one with a fragment names an entry inside it. Reads open the archive anew on each
 * call. Writing goes through a QWriter whose callbacks share one ZipOutputStream:
 * onBeginTransaction opens it on a pending ".part" file, each openOutputStream starts an entry,
 * onEntryWritten closes entries and then the archive, and onWriteCompleted swaps the pending file
 * in or drops it. Operation flags come from the file's readability and from isEditable.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packages as zip files of the local file system; an entry's uri is the file's uri with the
 * entry name as fragment.
 */
public class ZipFileIoInterface implements IOInterface {

    public ZipFileIoInterface() {
    }

    /**
     * Gives the uri's fragment, or null when the uri has no '#'; "pkg.qcm#summary.json" gives
     * "summary.json".
     */
    static String entryName(String uri) {
        int hash = uri.indexOf('#');
        return hash >= 0 ? QFileUtils.createURI(uri).getFragment() : null;
    }

    /**
     * The part of a written file that stands for it until the transaction succeeds.
     */
    static File pendingFile(File file) {
        // Lies in the same directory as the target, so "/d/quiz.qcm" gets "/d/quiz.qcm.part";
        // keeping both on one file system lets renameTo replace the target later.
        return new File(file.getParentFile(), file.getName() + ".part");
    }

    @Override
    public boolean exists(String uri) {
        File file = DirectoryFileIoInterface.resolveFile(uri);
        String entry = entryName(uri);
        // Without fragment, or when the archive is missing, only the file's existence counts; with
        // a fragment the archive must also contain that entry.
        if (entry == null || !file.isFile())
            return file.isFile();
        try (ZipFile zipFile = new ZipFile(file)) {
            return zipFile.getEntry(entry) != null;
        } catch (IOException e) {
            // An archive that can't be opened as zip reports the entry as absent rather than
            // failing.
            return false;
        }
    }

    @Override
    public boolean isOperationSupported(String uriString, Operation operation) {
        return (getSupportedOperationFlags(uriString) & operation.flag) != 0;
    }

    @Override
    public int getSupportedOperationFlags(String uriString) {
        // For a missing file in a writable directory this gives WRITE, DELETE and MOVE but not
        // READ, since canRead is false for a file that doesn't exist.
        File file = DirectoryFileIoInterface.resolveFile(uriString);
        int flags = file.canRead() ? Operation.READ.flag : 0;
        if (isEditable(uriString))
            flags |= Operation.WRITE.flag | Operation.DELETE.flag | Operation.MOVE.flag;
        return flags;
    }

    @Override
    public long getLastModifiedAt(URI uri) {
        return DirectoryFileIoInterface.resolveFile(uri.toString()).lastModified();
    }

    @Override
    public long getContentLength(URI uri) throws IOException {
        File file = DirectoryFileIoInterface.resolveFile(uri.toString());
        // No fragment means the size of the whole archive file.
        if (uri.getFragment() == null)
            return file.length();
        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry entry = zipFile.getEntry(uri.getFragment());
            if (entry == null)
                throw new FileNotFoundException(uri.toString());
            return entry.getSize();
        }
    }

    /**
     * Writes into a pending file next to the target, which replaces the target once every entry
     * is written.
     */
    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) {
        // Each writer keeps its own zipOutputStream; onBeginTransaction must run first, since
        // openOutputStream and the entry callbacks use the stream it creates.
        return new IOHandler.QWriter(qPackage) {
            ZipOutputStream zipOutputStream;

            @Override
            protected void onBeginTransaction(QPackage qPackage, URI path) throws IOException {
                File file = DirectoryFileIoInterface.resolveFile(path.toString());
                // Missing parent directories are created here, matching isEditable, which accepts
                // a target whose parent doesn't exist yet.
                if (file.getParentFile() != null && !file.getParentFile().exists())
                    file.getParentFile().mkdirs();
                zipOutputStream = new ZipOutputStream(new FileOutputStream(pendingFile(file)));
            }

            @Override
            protected OutputStream openOutputStream(URI uri) throws IOException {
                // Each call starts a new entry named by the uri's fragment and hands back the
                // archive stream itself, so closing the returned stream would close the whole
                // archive; closing is left to onEntryWritten.
                zipOutputStream.putNextEntry(new ZipEntry(uri.getFragment()));
                return zipOutputStream;
            }

            @Override
            protected void onEntryWritten(IOHandler.QEntry qEntry, boolean isMain, OutputStream outputStream) throws IOException {
                ZipFileIoInterface.this.onEntryWritten(qEntry, isMain, outputStream);
            }

            @Override
            protected void onTransactionEnded(QPackage qPackage, URI path, boolean success) {
                // On failure the archive stream is released here, before onWriteCompleted deletes
                // the pending file; on success the main entry has already closed it.
                if (!success && zipOutputStream != null) {
                    try {
                        zipOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                ZipFileIoInterface.this.onWriteCompleted(qPackage, path, success);
            }
        };
    }

    /**
     * Closes the entry; the main entry, written last, closes the archive.
     */
    protected void onEntryWritten(IOHandler.QEntry qEntry, boolean isMain, OutputStream outputStream) throws IOException {
        ZipOutputStream zip = (ZipOutputStream) outputStream;
        zip.closeEntry();
        if (isMain)
            zip.close();
    }

    /**
     * A pending file left by the writer replaces the target on success and is dropped on failure.
     */
    protected void onWriteCompleted(QPackage qPackage, URI path, boolean success) {
        File file = DirectoryFileIoInterface.resolveFile(path.toString());
        File pending = pendingFile(file);
        // Nothing to do when no pending file was created, as when the transaction failed before
        // onBeginTransaction opened it.
        if (!pending.exists())
            return;
        if (success) {
            // The old target is removed first because renameTo may not replace an existing file;
            // if the rename then fails, the target is already gone and an exception is raised.
            file.delete();
            if (!pending.renameTo(file))
                throw new IllegalStateException("Unable to replace " + file);
        } else
            pending.delete();
    }

    @Override
    public boolean moveTo(String src, String dest) {
        File from = DirectoryFileIoInterface.resolveFile(src);
        File to = DirectoryFileIoInterface.resolveFile(dest);
        // Creates the destination's directories so a move into a new folder can succeed; the
        // result is renameTo's, false when the file could not be moved.
        if (to.getParentFile() != null)
            to.getParentFile().mkdirs();
        return from.renameTo(to);
    }

    @Override
    public boolean delete(String uri) {
        // An entry's uri names one entry, which is not removed from the archive in place.
        if (uri.indexOf('#') >= 0)
            return false;
        return DirectoryFileIoInterface.resolveFile(uri).delete();
    }

    @Override
    public boolean isEditable(String uri) {
        File file = DirectoryFileIoInterface.resolveFile(uri);
        // An existing file is editable when writable; for a new one the parent decides, and a
        // missing parent or none counts as editable since the writer creates it.
        if (file.exists())
            return file.canWrite();
        File parent = file.getParentFile();
        return parent == null || !parent.exists() || parent.canWrite();
    }

    /**
     * The file's content without fragment, the entry's content with one.
     */
    @Override
    public InputStream openInputStream(URI uri) {
        try {
            File file = DirectoryFileIoInterface.resolveFile(uri.toString());
            if (uri.getFragment() == null)
                return new FileInputStream(file);
            // The ZipFile stays open as long as the returned stream, whose close also closes the
            // archive, so callers must close the stream.
            final ZipFile zipFile = new ZipFile(file);
            ZipEntry entry = zipFile.getEntry(uri.getFragment());
            if (entry == null) {
                // Closed here because no stream will take ownership of the archive.
                zipFile.close();
                throw new FileNotFoundException(uri.toString());
            }
            return new FilterInputStream(zipFile.getInputStream(entry)) {
                @Override
                public void close() throws IOException {
                    super.close();
                    zipFile.close();
                }
            };
        } catch (IOException e) {
            // The IOException leaves unchecked through rethrow, as this method declares none.
            throw rethrow(e);
        }
    }

    /**
     * The unchecked cast lets a checked throwable leave a method without a throws clause; the
     * RuntimeException return type only lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
