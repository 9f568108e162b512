/*
 * Builds the launch intent with the page address as data, and onCreate turns that data into a
 * WebView load unless saved state is being restored. The WebViewClient follows each page: the
 * action bar subtitle gets the host when a load starts and the title gets the page title when it
 * ends. Saving and restoring keep the view's history across recreation; back and up navigation and
 * onDestroy act on the same view.
 */
package com.solrozo.qcm.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one web page (help pages, notices, links of the settings) inside the app, in a WebView.
 * The address comes as the intent's data; links followed from the page stay in the same view and
 * the back key walks back through them before closing the screen.
 */
public class WebViewActivity extends AppCompatActivity {

    /**
     * Created in onCreate, so it is null before then; onBackPressed and onDestroy check for that.
     */
    WebView webView;

    /**
     * Opens the page at url in this screen.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.setData(Uri.parse(url));
        // Starting an activity from a non-activity context needs a new task, otherwise
        // startActivity throws.
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Only the host part of the url is shown, so the subtitle stays short while links
                // are followed.
                setSubtitleFrom(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A page without a title leaves the previous title in place.
                if (!TextUtils.isEmpty(view.getTitle()))
                    setTitle(view.getTitle());
            }
        });
        Uri data = getIntent().getData();
        // Restoring first keeps the back history after recreation and avoids reloading the
        // original address.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else if (data != null) {
            webView.loadUrl(data.toString());
        } else {
            // With neither saved state nor an address there is nothing to show.
            finish();
        }
    }

    void setSubtitleFrom(String url) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && url != null)
            actionBar.setSubtitle(Uri.parse(url).getHost());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView's resources before the activity itself goes away.
        if (webView != null)
            webView.destroy();
        super.onDestroy();
    }
}
