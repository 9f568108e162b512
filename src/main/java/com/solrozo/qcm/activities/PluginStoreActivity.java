/*
 * Shows the plugin store layout, sets its toolbar as the action bar, and wires the floating
 * button. A tap on the button only shows a Snackbar with fixed text.
 */
package com.solrozo.qcm.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.resources3.StringIds;
import app.resources3.StyleIds;

public class PluginStoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StyleIds.activity_plugin_store);
        Toolbar toolbar = findViewById(StringIds.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(StringIds.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "Action" entry has a null listener, so tapping it only closes the Snackbar.
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }
}
