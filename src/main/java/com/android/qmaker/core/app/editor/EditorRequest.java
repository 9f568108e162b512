package com.android.qmaker.core.app.editor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import promise.Promise;

/**
 * A request to open a package (found by its id) in one of the editing screens: what a link
 * names. EditorLauncher is the request.
 */
public interface EditorRequest {

    EditorRequest withTarget(Class<? extends Activity> activityClass);

    EditorRequest withId(String id);

    EditorRequest withArgs(Bundle args);

    /**
     * Starts the screen; the promise settles once it is started.
     */
    Promise launch(Context context);

    /**
     * Tells the packages the request's screen must not be opened for.
     */
    interface Filter {
        boolean isExcluded(String uri);
    }
}
