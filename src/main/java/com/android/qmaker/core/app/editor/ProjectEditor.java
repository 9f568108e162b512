package com.android.qmaker.core.app.editor;

import com.quasatro.core.io.QcmFile;

import java.util.List;

/**
 * A screen editing a quiz file's resources: the paths written into the file and those removed
 * from it while editing, not committed yet.
 */
public interface ProjectEditor {

    QcmFile getFile();

    /**
     * The resource paths written into the file while editing.
     */
    List getPendingAppendUris();

    /**
     * The resource paths removed from the file while editing.
     */
    List getPendingDeleteUris();

    default boolean hasPendingResources() {
        List appended = getPendingAppendUris(), deleted = getPendingDeleteUris();
        return (appended != null && !appended.isEmpty()) || (deleted != null && !deleted.isEmpty());
    }

    default List getFileList() {
        return getPendingAppendUris();
    }

    /**
     * The sounds (and other resources) taken out of the file.
     */
    default List getSoundList() {
        return getPendingDeleteUris();
    }
}
