/*
 * Displays the terms-of-service text in a screen with a collapsing toolbar. onCreate loads a raw
 * text resource, replaces "$appname" in it with the app name and shows the result. initAppBar
 * hooks the app bar's offset changes to updateTitle, so the title appears only when the bar is
 * nearly collapsed. The back button, and any menu item, close the screen. A toast is shown each
 * time the activity is destroyed.
 */
package com.solrozo.qcm.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.resources3.ArrayIds;
import app.resources3.IntegerIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import utils.DataUriDecoder;

public class TOSActivity extends AppCompatActivity {

    AppBarLayout appBarLayout;
    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbar;
    TextView contentText;

    private void initAppBar() {
        collapsingToolbar = findViewById(StringIds.collapsingToolbar);
        appBarLayout = findViewById(StringIds.appBarLayout);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
                TOSActivity.this.updateTitle(layout, verticalOffset);
            }
        });
    }

    /**
     * Static entry point; only a Context is needed, and no extras are added to the Intent.
     */
    public static final void start(Context context) {
        Intent intent = new Intent(context, TOSActivity.class);
        context.startActivity(intent);
    }

    /**
     * verticalOffset runs from 0 (fully expanded) down to minus the total scroll range. With a
     * range of 200, the test 200 + offset <= 40 holds only for offsets of -160 or lower, so the
     * title shows once at least 80% is collapsed; at -100 a single space is set instead.
     */
    protected void updateTitle(AppBarLayout appBarLayout, int verticalOffset) {
        // Show the title only once the toolbar is almost fully collapsed
        if (appBarLayout.getTotalScrollRange() + verticalOffset <= (appBarLayout.getTotalScrollRange() * .20)) {
            collapsingToolbar.setTitle(getTitle());
        } else {
            collapsingToolbar.setTitle(" ");
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StyleIds.activityTos);

        toolbar = findViewById(StringIds.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(StringIds.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        contentText = findViewById(StringIds.contentText);

        // Calls the superclass onBackPressed directly, bypassing any override of onBackPressed in
        // this class.
        findViewById(StringIds.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TOSActivity.super.onBackPressed();
            }
        });

        initAppBar();

        try {
            // Any exception from reading the resource or replacing text is printed only. The
            // content view then keeps whatever text the layout gave it, and the screen stays open.
            String textFromRawRes = DataUriDecoder.readString(getResources().openRawResource(IntegerIds.termsOfService));
            // Replaces every occurrence of the literal "$appname"; String.replace does no pattern
            // matching, so the dollar sign needs no escaping.
            textFromRawRes = textFromRawRes.replace("$appname", getString(StringResources.appName));
            contentText.setText(textFromRawRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(ArrayIds.tosMenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, including the recreation that follows a configuration change, so
        // a rotation also shows this toast.
        ToastUtils.makeToastFromResource(this, StringResources.tosClosed, Toast.LENGTH_SHORT).show();
        super.onDestroy();
    }

    /**
     * Every menu item, whatever its id, triggers the back action before the superclass handler
     * runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        super.onBackPressed();
        return super.onOptionsItemSelected(item);
    }

}
