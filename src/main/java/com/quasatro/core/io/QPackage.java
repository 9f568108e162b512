package com.quasatro.core.io;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.utils.QFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * A quiz package: its summary, its questionnaire and its resource entries, at a uri that its
 * QSystem reads and writes.
 */
public interface QPackage {

    QSummary getSummary();

    Questionnaire getQuestionnaire();

    String getUriString();

    /**
     * The last segment of the uri: the file or folder name.
     */
    String getName();

    QSystem getSystem();

    Resource getResource();

    int getSupportedOperationFlags();

    long lastModifiedAt();

    long length();

    /**
     * Removes the package from its place.
     */
    boolean delete();

    /**
     * A group of entries of a package, under a root path.
     */
    abstract class Section {
        final QPackageImpl owner;
        final String root;

        Section(QPackageImpl owner, String root) {
            this.owner = owner;
            this.root = root;
        }

        /**
         * The entry at a path of the package ("res/images/a.png"); a path without the section's
         * root is taken under it.
         */
        public Entry getEntry(String path) {
            if (path == null)
                return null;
            return new Entry(owner, path.startsWith(root) ? path : root + path);
        }

        /**
         * One file of a package. Written content stays with the package (in its working folder)
         * until the package is saved.
         */
        public static class Entry {
            final QPackageImpl owner;
            final String path;

            Entry(QPackageImpl owner, String path) {
                this.owner = owner;
                this.path = path;
            }

            public String getPath() {
                return path;
            }

            public QPackage getContainer() {
                return owner;
            }

            public String getUriString() {
                return owner.getUriString() + "#" + path;
            }

            public URI getURI() {
                return QFileUtils.createURI(getUriString());
            }

            public boolean exists() {
                return owner.entryExists(path);
            }

            public long length() {
                return owner.entryLength(path);
            }

            public InputStream openInputStream() throws IOException {
                return owner.openEntry(path);
            }

            public void writeStream(InputStream in) throws IOException {
                owner.writeEntry(path, in);
            }

            public boolean delete() {
                return owner.deleteEntry(path);
            }

            /**
             * A local file holding the entry's content.
             */
            public String getAbsolutePath() {
                try {
                    return owner.materializeEntry(path).getAbsolutePath();
                } catch (IOException e) {
                    throw new IllegalStateException("Unable to read entry " + getUriString(), e);
                }
            }
        }
    }

    /**
     * The media of a package, under "res/".
     */
    class Resource extends Section {
        Resource(QPackageImpl owner) {
            super(owner, "res/");
        }

        /**
         * The entry of the package's icon, null when it has none inside the package.
         */
        public Entry getIconEntry() {
            String iconUri = owner.getSummary().getIconUri();
            return iconUri != null && iconUri.startsWith(root) ? getEntry(iconUri) : null;
        }
    }

    class InvalidQPackageException extends QException {
        public InvalidQPackageException(String message) {
            super(message);
        }
    }
}
