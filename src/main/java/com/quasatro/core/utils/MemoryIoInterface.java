/*
 * Keeps packages in a map from the main uri (the text before "#") to a map from entry path to
 * bytes; every method of one instance shares it. A writer gathers entry bytes in its own map and
 * stores them with a single put, and only when the transaction succeeds, so readers see either the
 * earlier entries or all the new ones. Entries are read by fragment, while moves and whole-package
 * deletes use the main uri.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Packages held in memory, entry by entry, for the life of the process.
 */
public class MemoryIoInterface implements IOInterface {
    /**
     * The shared instance returned by getDefault. Its content lasts as long as the class stays
     * loaded.
     */
    static final MemoryIoInterface DEFAULT = new MemoryIoInterface();

    /**
     * Both levels are concurrent maps, so packages and entries can be read, stored and removed
     * from several threads.
     */
    final Map<String, Map<String, byte[]>> packages = new ConcurrentHashMap<>();

    public static MemoryIoInterface getDefault() {
        return DEFAULT;
    }

    /**
     * Unlike fragments, this text is neither parsed nor decoded, so a key is the uri exactly as
     * written.
     */
    static String main(String uri) {
        return uri.split("#")[0];
    }

    /**
     * Writes the package here, at its uri.
     */
    public void append(QPackage qPackage) throws IOException {
        // The cast requires a QPackageImpl, whose buildEntries supplies the entries. The target is
        // the package's own uri.
        getWriter(qPackage).write(QFileUtils.createURI(qPackage.getUriString()), ((QPackageImpl) qPackage).buildEntries());
    }

    @Override
    public boolean exists(String uri) {
        Map<String, byte[]> entries = packages.get(main(uri));
        String fragment = uri.indexOf('#') >= 0 ? QFileUtils.createURI(uri).getFragment() : null;
        // Without a fragment the uri asks for the package; with one, for that entry. For example,
        // "mem:p#a" is true only when package "mem:p" holds an entry "a".
        return entries != null && (fragment == null || entries.containsKey(fragment));
    }

    @Override
    public boolean isOperationSupported(String uriString, Operation operation) {
        return true;
    }

    @Override
    public int getSupportedOperationFlags(String uriString) {
        return Operation.READ.flag | Operation.WRITE.flag | Operation.DELETE.flag | Operation.MOVE.flag;
    }

    @Override
    public long getLastModifiedAt(URI uri) {
        // No modification times are recorded, so every uri gives 0.
        return 0;
    }

    @Override
    public long getContentLength(URI uri) throws IOException {
        // Without a fragment, the result is the sum of all entries' byte counts. A missing package
        // or entry throws FileNotFoundException rather than giving 0.
        Map<String, byte[]> entries = packages.get(main(uri.toString()));
        if (entries == null)
            throw new FileNotFoundException(uri.toString());
        if (uri.getFragment() != null) {
            byte[] content = entries.get(uri.getFragment());
            if (content == null)
                throw new FileNotFoundException(uri.toString());
            return content.length;
        }
        long length = 0;
        for (byte[] content : entries.values())
            length += content.length;
        return length;
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) {
        return new IOHandler.QWriter(qPackage) {
            // Belongs to one writer and is cleared when each transaction begins, so the writer can
            // be reused.
            final Map<String, byte[]> written = new ConcurrentHashMap<>();

            @Override
            protected void onBeginTransaction(QPackage qPackage, URI path) {
                written.clear();
            }

            @Override
            protected OutputStream openOutputStream(URI uri) {
                // The bytes stay in memory until onEntryWritten copies them out.
                return new ByteArrayOutputStream();
            }

            @Override
            protected void onEntryWritten(IOHandler.QEntry qEntry, boolean isMain, OutputStream outputStream) {
                // Keyed by entry path, which later matches uri fragments. A second entry with the
                // same path replaces the first.
                written.put(qEntry.getPath(), ((ByteArrayOutputStream) outputStream).toByteArray());
            }

            @Override
            protected void onTransactionEnded(QPackage qPackage, URI path, boolean success) {
                // A failed transaction leaves any earlier package at this uri untouched. On
                // success the new entries replace it wholly, copied so that a later clear of
                // written cannot change the stored map.
                if (success)
                    packages.put(main(path.toString()), new ConcurrentHashMap<>(written));
            }
        };
    }

    @Override
    public boolean moveTo(String fromUri, String toUri) {
        // Fragments of both uris are ignored: the whole package moves and replaces any package
        // already at the target.
        Map<String, byte[]> entries = packages.remove(main(fromUri));
        if (entries == null)
            return false;
        packages.put(main(toUri), entries);
        return true;
    }

    @Override
    public boolean delete(String uri) {
        // Without a fragment the whole package is removed; with one, only that entry. False means
        // nothing was there.
        String fragment = uri.indexOf('#') >= 0 ? QFileUtils.createURI(uri).getFragment() : null;
        if (fragment == null)
            return packages.remove(main(uri)) != null;
        Map<String, byte[]> entries = packages.get(main(uri));
        return entries != null && entries.remove(fragment) != null;
    }

    @Override
    public boolean isEditable(String uri) {
        return true;
    }

    @Override
    public InputStream openInputStream(URI uri) {
        Map<String, byte[]> entries = packages.get(main(uri.toString()));
        // A uri without a fragment names no entry and is treated as missing. The
        // FileNotFoundException goes through ZipFileIoInterface.rethrow, since this method
        // declares no IOException.
        byte[] content = entries == null || uri.getFragment() == null ? null : entries.get(uri.getFragment());
        if (content == null)
            throw ZipFileIoInterface.rethrow(new FileNotFoundException(uri.toString()));
        return new ByteArrayInputStream(content);
    }
}
