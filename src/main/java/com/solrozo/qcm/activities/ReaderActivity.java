/*
 * Shows markdown in a MarkdownView wrapped in a swipe-to-refresh layout. Every refresh rereads the
 * intent extras. Type "text" renders the data directly. Type "uri" with the raw scheme reads the
 * raw resource named by the last path segment, and any other URI is fetched in the background by
 * UrlLoadTask through MemoryStore, with the promise callbacks routing the text to renderText or
 * the failure to showErrorDialog. A failure shows a toast and a non-cancellable dialog whose retry
 * button refreshes and whose other button finishes the activity.
 */
package com.solrozo.qcm.activities;

import app.dialog.AlertDialogFragment2;
import app.dialogs2.MessageDialog2;
import app.resources3.ArrayIds;
import app.resources3.IntegerIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.mukesh.MarkdownView;

import callbacks.ResultCallback2;

import task.PromiseTask;

import utils.DataUriDecoder;
import utils.ResourceUtils;
import utils.StringUtils;

import processing.MemoryStore;
import promise.Promise;

import java.io.IOException;
import java.net.URL;

@Deprecated
public class ReaderActivity extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener {

    MarkdownView markdownView;
    String actionUri;
    String actionLabel;
    SwipeRefreshLayout swipeLayout;

    /**
     * Kept so that a refresh arriving while a fetch is still running does not start a second one.
     */
    UrlLoadTask loadTask;

    /**
     * The static helpers take the activity explicitly, and the promise callbacks reach it through
     * them.
     */
    static void showText(ReaderActivity ac, String text) {
        ac.renderText(text);
    }

    static void showError(ReaderActivity ac, Throwable error) {
        ac.showErrorDialog(error);
    }

    private void renderText(String text) {
        markdownView.setMarkDownText(text);
        markdownView.setOpenUrlInBrowser(true);
        // Stops the spinner that refresh or a swipe started, once content is shown.
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }
    }

    private void loadUri(Uri url) {

        // A request made while a load is running is dropped, and the spinner keeps going until
        // that load ends.
        if (loadTask != null && loadTask.isRunning()) {
            // a load is already running
        } else {
            loadTask = new UrlLoadTask();

            loadTask.thenOn(new Promise.PromiseCallback<String>() {
                @Override
                public void onPromise(String result) {
                    showText(ReaderActivity.this, result);
                }
            }).onError(new Promise.PromiseCallback<Throwable>() {
                @Override
                public void onPromise(Throwable result) {
                    showError(ReaderActivity.this, result);
                }
            });

            // The URI is passed as the task's first argument, which onExecute reads back with
            // args.get(0, Uri.class).
            MemoryStore.getInstance().execute(loadTask, url);
        }
    }

    private void showErrorDialog(Throwable e) {
        // The throwable is null when the content type is not recognised.
        if (e != null) {
            e.printStackTrace();
        }

        ToastUtils.makeToastFromResource(this, StringResources.loadingFailed,
                Toast.LENGTH_LONG).show();

        AlertDialogFragment2 dialog = MessageDialog2.showDialog(this, LayoutIds.dialogIcon,
                getString(StringResources.loadErrorTitle),
                getString(StringResources.loadErrorMessage),
                new String[]{
                        getString(StringResources.actionRetry),
                        getString(StringResources.actionClose)},
                new ResultCallback2<Integer>() {

                    @Override
                    public void onComplete(Integer result) {
                        // The first button, retry, is the positive one. Any other result,
                        // including close, finishes the activity.
                        if (result.intValue() == Dialog.BUTTON_POSITIVE) {
                            refresh();
                        } else {
                            finish();
                        }
                    }
                });
        // Without these two calls the dialog could be dismissed with neither retry nor close
        // having run.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside2(false);

    }

    public void refresh() {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(true);
        }
        onRefresh();

    }

    @Override
    public void onRefresh() {
        Bundle arguments = getIntent().getExtras();
        // Without extras there is nothing to show, so the screen closes.
        if (arguments == null) {
            finish();
            return;
        }
        String contentType = arguments.getString("data_type", "text");
        String data = arguments.getString("data", "raw:///" + IntegerIds.defaultDocument);
        String title = arguments.getString(Intent.EXTRA_TITLE);
        actionLabel = arguments.getString("action_label", null);
        actionUri = arguments.getString("action_uri", null);
        if (!StringUtils.isEmpty(title)) {
            setTitle(title);
            getSupportActionBar().setTitle(title);
        }

        try {
            if ("text".equals(contentType)) {
                renderText(data);
            } else if ("uri".equals(contentType)) {
                Uri uri = Uri.parse(data);
                if ("raw".equals(uri.getScheme())) {
                    int id = ResourceUtils.toInt(uri.getLastPathSegment());
                    String text = DataUriDecoder.readString(getResources().openRawResource(id));
                    renderText(text);
                } else {
                    ReaderActivity.this.loadUri(uri);
                }
            } else {
                showErrorDialog(null);
            }
        } catch (Exception e) {
            showErrorDialog(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StyleIds.activityReader);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        markdownView = (MarkdownView) findViewById(StringIds.markdownView);
        swipeLayout = (SwipeRefreshLayout) findViewById(StringIds.swipeRefreshLayout);
        swipeLayout.setOnRefreshListener(this);
        // Content loads as soon as the activity is created, with the spinner showing.
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(ArrayIds.readerMenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Static, so it holds no reference to the activity. The URI is opened through java.net.URL and
     * read fully into a string, and an IOException is thrown out of onExecute for PromiseTask to
     * handle.
     */
    static class UrlLoadTask extends PromiseTask {

        @Override
        protected void onExecute(Promise.PromiseArgs args) throws IOException {
            Uri url = args.get(0, Uri.class);
            String result = DataUriDecoder.readString(new URL(url.toString()).openStream());
            notifySucceed(result);
        }
    }
}
