package com.quasatro.core.engines;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The parts an IOInterface writes a package with.
 */
public final class IOHandler {

    private IOHandler() {
    }

    /**
     * One entry of a package to write: its path in the package and where its content comes
     * from.
     */
    public static class QEntry {
        final String path;
        final Callable<InputStream> source;

        public QEntry(String path, Callable<InputStream> source) {
            this.path = path;
            this.source = source;
        }

        public String getPath() {
            return path;
        }

        void writeTo(OutputStream out) throws IOException {
            try (InputStream in = source.call()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
                out.flush();
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Unable to read the content of entry " + path, e);
            }
        }
    }

    /**
     * Writes the entries of a package in one transaction: begun, each entry written to the
     * stream opened for "target#path", the last entry being the main one, then ended with its
     * outcome.
     */
    public static abstract class QWriter {
        protected final QPackage qPackage;

        public QWriter(QPackage qPackage) {
            this.qPackage = qPackage;
        }

        public final void write(URI target, List<QEntry> entries) throws IOException {
            boolean success = false;
            try {
                onBeginTransaction(qPackage, target);
                for (int i = 0; i < entries.size(); i++) {
                    QEntry entry = entries.get(i);
                    OutputStream out = openOutputStream(QFileUtils.createURI(target.toString().split("#")[0] + "#" + entry.path));
                    try {
                        entry.writeTo(out);
                    } catch (IOException e) {
                        try {
                            out.close();
                        } catch (IOException closeError) {
                            e.addSuppressed(closeError);
                        }
                        throw e;
                    }
                    onEntryWritten(entry, i == entries.size() - 1, out);
                }
                success = true;
            } finally {
                onTransactionEnded(qPackage, target, success);
            }
        }

        protected abstract void onBeginTransaction(QPackage qPackage, URI path) throws IOException;

        protected abstract OutputStream openOutputStream(URI uri) throws IOException;

        /**
         * isMain tells the entry that completes the package (written last).
         */
        protected abstract void onEntryWritten(QEntry qEntry, boolean isMain, OutputStream outputStream) throws IOException;

        protected abstract void onTransactionEnded(QPackage qPackage, URI path, boolean success);
    }
}
