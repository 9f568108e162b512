package com.android.qmaker.core.app.editor;

import com.quasatro.core.io.QcmFile;

import java.util.List;

/**
 * An editor of a quiz file's resources: the file, the resource paths added to it and those
 * removed from it while editing.
 */
public interface FileEditor {

    QcmFile getQcmFile();

    List getAddedResources();

    List getRemovedResources();
}
