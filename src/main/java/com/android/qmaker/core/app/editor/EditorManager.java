package com.android.qmaker.core.app.editor;

import com.quasatro.core.io.QcmFile;

/**
 * Prepares the launchers that open the app's files in its editing screens.
 */
public class EditorManager {

    /**
     * A launcher for the file, on the question editor unless another screen is set.
     */
    public EditorLauncher prepare(QcmFile file) {
        return new EditorLauncher().setPackage(file);
    }
}
