/*
 * Serves quiz packages in one of two modes fixed at construction: over an IOInterface, or over an
 * in-memory map keyed by uri. In interface mode, read loads the summary JSON and the questionnaire
 * bytes as separate entries, builds the package through create, and fires EVENT_READ. Also in
 * interface mode, save and write turn a package into entries for the interface's writer, and
 * delete removes through the interface. In map mode, exists, read and delete only consult the map,
 * fire no events, and writing is refused. Listeners registered here receive every dispatched
 * event.
 */
package com.quasatro.core.engines;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.QFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import json.JsonConverter;

/**
 * Reads, writes and deletes packages through an IOInterface, and tells its listeners.
 * A system over a map instead hands out the packages the map holds by uri.
 */
public class QSystem {
    /**
     * Codes passed as the type argument of EventListener.onEvent; save sends EVENT_CREATE instead
     * of EVENT_SAVE when nothing existed at the uri beforehand.
     */
    public static final int EVENT_READ = 1;
    public static final int EVENT_DELETE = 2;
    public static final int EVENT_SAVE = 3;
    public static final int EVENT_CREATE = 4;

    /**
     * Exactly one of these two is non-null; every method tests packages != null to pick memory
     * mode over interface mode.
     */
    final IOInterface ioInterface;
    final Map<String, ?> packages;
    /**
     * Copy-on-write, so a listener may register or unregister others during dispatch: the loop
     * iterates a snapshot and never throws ConcurrentModificationException.
     */
    final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public QSystem(IOInterface ioInterface) {
        this.ioInterface = ioInterface;
        this.packages = null;
    }

    public QSystem(Map<String, ?> packages) {
        this.ioInterface = null;
        this.packages = packages;
    }

    public IOInterface getIoInterface() {
        return ioInterface;
    }

    /**
     * Null and already-registered listeners are ignored, so each listener receives an event once.
     */
    public void registerEventListener(EventListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public boolean unregisterEventListener(EventListener listener) {
        return listeners.remove(listener);
    }

    /**
     * One PayLoad is shared by all listeners of an event, the eventType argument is always 0, and
     * qPackage is null for deletions.
     */
    void dispatch(int type, String name, QPackage qPackage) {
        PayLoad payLoad = new PayLoad(qPackage);
        for (EventListener listener : listeners)
            listener.onEvent(this, type, name, 0, payLoad);
    }

    public boolean exists(String uri) {
        return packages != null ? packages.containsKey(uri) : ioInterface.exists(uri);
    }

    /**
     * The package at uri; its questionnaire stays encrypted until its protection is opened.
     */
    public QcmFile read(String uri) throws IOException {
        // In map mode a missing key or a value that is not a QcmFile both end in
        // FileNotFoundException, and no read event is fired.
        if (packages != null) {
            Object stored = packages.get(uri);
            if (!(stored instanceof QcmFile))
                throw new FileNotFoundException("No package held for " + uri);
            return (QcmFile) stored;
        }
        QSummary summary;
        byte[] questionnaire;
        // Both entries are read before anything is built; IOExceptions pass through unchanged,
        // while runtime failures such as a JSON parse error become InvalidQPackageException.
        try {
            summary = new JsonConverter().fromJson(new String(readEntry(uri, QPackageImpl.ENTRY_SUMMARY), StandardCharsets.UTF_8), QSummary.class);
            questionnaire = readEntry(uri, QPackageImpl.ENTRY_QUESTIONNAIRE);
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new QPackage.InvalidQPackageException("Not a readable package: " + uri + " (" + e + ")");
        }
        if (summary == null)
            throw new QPackage.InvalidQPackageException("Not a package: " + uri);
        // create picks QProject or QcmFile from the interface type; the questionnaire bytes are
        // handed over as read.
        QcmFile file = create(uri, summary);
        file.loadQuestionnaire(questionnaire);
        dispatch(EVENT_READ, "read", file);
        return file;
    }

    /**
     * Entries are addressed as the package uri plus "#" and the entry name; a null stream means
     * the entry is absent, and the content is copied in 8192-byte chunks with the stream closed
     * afterwards.
     */
    byte[] readEntry(String uri, String entry) throws IOException {
        InputStream in = ioInterface.openInputStream(QFileUtils.createURI(uri + "#" + entry));
        if (in == null)
            throw new QPackage.InvalidQPackageException("No " + entry + " in " + uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * A new package of this system at uri (not written yet).
     */
    public QcmFile create(String uri, QSummary summary) {
        // A directory-backed interface yields a QProject, any other a QcmFile, each starting with
        // an empty list.
        return ioInterface instanceof DirectoryFileIoInterface
                ? new QProject(this, uri, summary, new ArrayList<>())
                : new QcmFile(this, uri, summary, new ArrayList<>());
    }

    /**
     * Writes the package at its uri.
     */
    public void save(QPackage qPackage) throws IOException {
        // Existence must be checked before writing, since afterwards the uri would always exist
        // and creation could not be told apart from an update.
        boolean created = !exists(qPackage.getUriString());
        write((QPackageImpl) qPackage, qPackage.getUriString());
        dispatch(created ? EVENT_CREATE : EVENT_SAVE, created ? "create" : "save", qPackage);
    }

    /**
     * Writes the content of source at uri, through this system, and gives the package written
     * there (source itself when uri is its own).
     */
    public QcmFile write(QPackageImpl source, String uri) throws IOException {
        if (packages != null)
            throw new IOException("This system holds its packages in memory, it can't write " + uri);
        // The summary is stamped with the build tools version and notified before buildEntries, so
        // the written summary entry carries the new values.
        source.getSummary().getConfig().setBuildToolsVersion(Quasatro.BUILD_TOOLS_VERSION);
        source.getSummary().notifyUpdated();
        List<IOHandler.QEntry> entries = source.buildEntries();
        IOHandler.QWriter writer = ioInterface.getWriter(source);
        if (writer == null)
            throw new IOException("Writing is not supported at " + uri);
        writer.write(QFileUtils.createURI(uri), entries);
        // Writing over its own uri in this same system keeps source and marks it written; any
        // other target is read back from the destination, which also fires EVENT_READ.
        if (source.getUriString().equals(uri) && source.getSystem() == this) {
            source.onWritten();
            return (QcmFile) source;
        }
        return read(uri);
    }

    public boolean delete(String uri) {
        // Map mode reports whether a package was held and fires no event; interface mode fires
        // EVENT_DELETE only on success.
        if (packages != null)
            return packages.remove(uri) != null;
        boolean deleted = ioInterface.delete(uri);
        if (deleted)
            dispatch(EVENT_DELETE, "delete", null);
        return deleted;
    }

    /**
     * Told of what a system does with its packages; the payload holds the package.
     */
    public interface EventListener {
        /**
         * eventName is "read", "save", "create" or "delete", matching type; eventType is always 0
         * from dispatch.
         */
        void onEvent(QSystem system, int type, String eventName, int eventType, PayLoad payLoad);
    }
}
