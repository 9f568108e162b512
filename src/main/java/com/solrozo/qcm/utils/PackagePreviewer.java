package com.solrozo.qcm.utils;

import play.PlayRequest;

import data.DataManager;

import android.content.Context;
import android.os.Bundle;

import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;

/**
 * Opens packages read-only: projects in the project viewer, anything else in the previewer screen.
 */
public abstract class PackagePreviewer {

    /**
     * Previews the given pkg without a specific play settings name
     * 
     * @param pkg
     * @see #previewWithSettings(Context, QPackage, String)
     */
    public final static boolean preview(Context context, QPackage pkg) {
        // Null settings attach no settings extra.
        return previewWithSettings(context, pkg, null);
    }

    /**
     * Previews the given pkg with specific play settings
     * 
     * @param pkg
     * @param settings
     *            the settings name
     * @return true if the preview has been started, false on error
     */
    public final static boolean previewWithSettings(Context context,
            QPackage pkg, String settings) {
        try {
            // Projects open in ProjectViewerActivity; the settings name is ignored on that path.
            if (DataManager
                    .getInstance()
                    .isProject(pkg)) {
                QcmMaker.getInstance()
                        .newDefaultEditorRequest()
                        .setActivity(
                                ProjectViewerActivity.class)
                        .setPackage(pkg)
                        .launch(context);
            } else {
                PlayRequest request = QcmMaker
                        .getInstance()
                        .createExerciseBrowser()
                        .setPackage(pkg)
                        .setActivityClass(PreviewerActivity.class)
                        .setMode(PlayRequest.Mode.PREVIEWER);
                if (settings != null) {
                    Bundle extras = new Bundle();
                    // The previewer receives the settings name under this extra key.
                    extras.putString("play_setting_configurator_name",
                            settings);
                    request.putExtras(extras);
                }
                request.launch(context);
            }
            // True means the launch call returned without throwing, not that the screen opened.
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
