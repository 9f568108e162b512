package com.android.qmaker.core.app.editor;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Where the editor keeps copies of the questions it is editing (drafts), one per edited file.
 */
public interface EditorSource {

    /**
     * The drafts kept, the latest first.
     */
    List<Entry> getEntries();

    /**
     * A draft: the questions of the file at that uri, as they were in the editor at that time.
     */
    class Entry {
        final String uri;
        final File draft;
        final long lastModified;

        public Entry(String uri, File draft, long lastModified) {
            this.uri = uri;
            this.draft = draft;
            this.lastModified = lastModified;
        }

        /**
         * The uri of the file edited.
         */
        public String getUri() {
            return uri;
        }

        public long getLastModified() {
            return lastModified;
        }

        /**
         * The questions of the draft, read from it.
         */
        public List<Qcm> getQcmList() throws IOException {
            return Quasatro.read(draft).getQcmList();
        }
    }
}
