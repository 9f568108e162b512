package com.solrozo.qcm.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Routes an editor request to the question editor. The store's "get the standard plan" choice
 * (PremiumDialogs) sends the file's content uri here as the intent data, with qcm_file_uri and
 * file_path as extras. This screen shows nothing: it starts the editor on the same data, extras
 * and flags, then finishes. The gates skip it; the editor it opens is gated as usual.
 */
public class UriRoutingActivity extends AppCompatActivity {
    static final String TAG = "UriRoutingActivity";
    /**
     * The question editor, the default editing screen (as EditorLauncher names it).
     */
    static final String DEFAULT_EDITOR = "com.android.qmaker.creator.activities.EditorActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null) {
            // The copy keeps the data, type, extras and flags (the read grant included).
            Intent intent = new Intent(getIntent()).setClassName(this, DEFAULT_EDITOR);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.w(TAG, "No editor for " + uri, e);
            }
        }
        finish();
    }
}
