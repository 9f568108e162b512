package com.android.qmaker.core.app.editor;

import android.content.Context;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cache.CacheStore;

/**
 * The editor's drafts, kept in the app's files (each one a quiz file of the questions edited)
 * until the file they belong to is saved or its changes are dropped; after a crash they let the
 * work be recovered.
 */
public class DraftStore implements EditorSource {

    final File directory;
    /**
     * The uri of the file edited, by draft file name.
     */
    final CacheStore index;

    public DraftStore(Context context) {
        this.directory = new File(context.getFilesDir(), "editor_drafts");
        this.index = new CacheStore(context).open("editor_drafts");
    }

    String nameOf(String uri) {
        return "draft_" + Integer.toHexString(uri.hashCode()) + ".qcm";
    }

    /**
     * Keeps the questions as the draft of the file at that uri (replacing the one before).
     */
    public synchronized Entry put(String uri, List<Qcm> qcms) throws IOException {
        if (!directory.exists() && !directory.mkdirs())
            throw new IOException("Cannot create " + directory);
        String name = nameOf(uri);
        File draft = new File(directory, name);
        if (draft.exists() && !draft.delete())
            throw new IOException("Cannot replace " + draft);
        QcmFile file = Quasatro.newQcmFile(draft);
        List<Qcm> copies = new ArrayList<>();
        for (Qcm qcm : qcms)
            copies.add(qcm.copy());
        file.setQcmList(copies);
        file.save();
        index.putString(name, uri);
        return new Entry(uri, draft, draft.lastModified());
    }

    /**
     * The draft of the file at that uri, or null.
     */
    public synchronized Entry get(String uri) {
        File draft = new File(directory, nameOf(uri));
        return draft.exists() ? new Entry(uri, draft, draft.lastModified()) : null;
    }

    @Override
    public synchronized List<Entry> getEntries() {
        List<Entry> entries = new ArrayList<>();
        for (Map.Entry<String, ?> item : index.getAll().entrySet()) {
            File draft = new File(directory, item.getKey());
            if (draft.exists() && item.getValue() != null)
                entries.add(new Entry(String.valueOf(item.getValue()), draft, draft.lastModified()));
        }
        entries.sort((a, b) -> Long.compare(b.getLastModified(), a.getLastModified()));
        return entries;
    }

    /**
     * Drops the draft of the file at that uri; false when there was none.
     */
    public synchronized boolean remove(String uri) {
        String name = nameOf(uri);
        index.put(name, null);
        File draft = new File(directory, name);
        return draft.exists() && draft.delete();
    }
}
