package com.solrozo.qcm.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.maker.R;

/**
 * The about screen: the app's name and installed version, what it does, and where it keeps the
 * quizzes (the storage dialogs send the user here to read about it).
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * Opens the about screen over the given activity.
     */
    public static void launch(FragmentActivity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.about_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.appName);
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, versionName(this)));
        ((TextView) findViewById(R.id.about_description)).setText(R.string.about_description);
        ((TextView) findViewById(R.id.about_storage)).setText(R.string.about_storage);
    }

    /**
     * The installed version name, or "?" when the package manager does not know it.
     */
    static String versionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "?";
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
