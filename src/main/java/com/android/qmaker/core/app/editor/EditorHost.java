package com.android.qmaker.core.app.editor;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;

/**
 * A screen editing a quiz file: its pages reach the file through it, and the resources they
 * write into it are kept on the host's paths.
 */
public interface EditorHost extends EditorContext {

    QcmFile getQcmFile();

    default QPackage getPackage() {
        return getQcmFile();
    }

    default QPackage getQPackage() {
        return getPackage();
    }

    /**
     * Values the pages keep while editing (a picture being taken ...), or null when the pages keep
     * their own.
     */
    default Bundle getEditingBundle() {
        return null;
    }
}
