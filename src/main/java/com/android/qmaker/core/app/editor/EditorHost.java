package com.android.qmaker.core.app.editor;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;

import app.task.EditorCallbacks;

/**
 * A screen editing a quiz file: its pages reach the file through it, and the resources they
 * write into it are kept on the host's paths.
 */
public interface EditorHost extends EditorContext, ProjectEditor, FileEditor {

    /**
     * The file edited, null while none is read.
     */
    @Override
    default QcmFile getQcmFile() {
        QPackage qPackage = getQPackage();
        return qPackage instanceof QcmFile ? (QcmFile) qPackage : null;
    }

    default QPackage getPackage() {
        return getQPackage();
    }

    @Override
    default QcmFile getFile() {
        return getQcmFile();
    }

    /**
     * The paths written while editing are the host's available paths.
     */
    @Override
    default java.util.List getPendingAppendUris() {
        return getAvailablePaths();
    }

    /**
     * Values the pages keep while editing (a picture being taken ...), or null when the pages keep
     * their own.
     */
    default Bundle getEditingBundle() {
        return null;
    }

    default Bundle getExtras() {
        return getEditingBundle();
    }

    /**
     * What saves the host's work, null when it saves by itself.
     */
    default EditorCallbacks.SaveDelegate getSaveDelegate() {
        return null;
    }

    @Override
    default java.util.List getAddedResources() {
        return getPendingAppendUris();
    }

    @Override
    default java.util.List getRemovedResources() {
        return getPendingDeleteUris();
    }
}
