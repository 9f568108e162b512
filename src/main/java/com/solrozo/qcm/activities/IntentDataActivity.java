/*
 * Displays content handed over by an intent, taken either from the intent's data URI or from a
 * "data" text extra, and leaves the drawing to subclasses through showStream and showText. Setting
 * the layout runs applyIntentExtras, which sets orientation, system UI and action bar, binds the
 * action button and the swipe-refresh view, calls initViews and then startLoading, which runs
 * onRefresh. Raw-resource URIs are read here and shown as text, and other URIs go to showStream.
 * Any failure ends in an error dialog whose answer either retries or finishes. The optional action
 * button launches a follow-up intent and closes the activity.
 */
package com.solrozo.qcm.activities;

import app.dialog.AlertDialogFragment2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AppLinkUtils;

import resources.LayoutResources;
import app.resources3.StringIds;
import app.resources3.StringResources;

import app.dialogs2.MessageDialog2;

import utils.StringUtils;
import helpers.OrientationUtil;
import utils.DataUriDecoder;
import utils.ResourceUtils;

import t9.BundleUtils;

import java.io.InputStream;

/**
 * Subclasses supply showStream, showText and initViews; initViews runs after the action button and
 * refresh layout are looked up and before the first load.
 */
public abstract class IntentDataActivity
        extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener{
    /**
     * Filled from the extras on each onRefresh; onClick reads the intent again instead of these
     * fields.
     */
    String actionLabel, actionData ;
    /**
     * Set only by loadStream, so only for URIs whose scheme is not raw.
     */
    Uri dataUri;
    TextView actionButton ;
    SwipeRefreshLayout refreshLayout ;


    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Intent extras are applied only after the layout is set, because they look up views in
        // it. A recreated activity (after a rotation) applies them again, which reloads the content.
        applyIntentExtras(getIntent()) ;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to a running instance becomes the activity's intent, so loading
        // and the action button read it; its extras are applied again, which also restarts loading.
        setIntent(intent);
        applyIntentExtras(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in applyIntentExtras behaves like the back key; the item is still
        // passed on to the superclass.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    public Uri getDataUri(){
        return dataUri ;
    }

    public String getDataString2(){
        return dataUri != null ? dataUri.toString():"";
    }

    private void loadStream(Uri dataUri){
        this.dataUri = dataUri ;
        showStream(dataUri);
    }

    /**
     * Shows the spinner and then loads synchronously; showContent and onLoadError clear it, but on
     * the showStream path it stays on until stopLoading is called.
     */
    public final void startLoading(){
        if(refreshLayout != null){
            refreshLayout.setRefreshing(true);
        }
        onRefresh();
    }

    protected final void stopLoading() {
        if(refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }

    protected final void showContent(String content){
        showText(content);
        stopLoading();
    }

    /**
     * A null exception is accepted: the spinner still stops and the dialog still appears.
     */
    protected final void onLoadError(Throwable exception){
        if(exception != null) {
            exception.printStackTrace();
        }

        if(refreshLayout != null)
            refreshLayout.setRefreshing(false);
        showErrorDialog(exception);
    }

    protected abstract void showStream(@Nullable Uri dataStream);
    protected abstract void showText(String content);
    protected abstract void initViews();

    /**
     * The dialog cannot be cancelled, so the user must press a button, and that choice reaches
     * onErrorDialogResult.
     */
    protected void showErrorDialog(@Nullable Throwable t) {
        ToastUtils.makeToastFromResource(this, StringResources.ze, Toast.LENGTH_LONG).show();
        AlertDialogFragment2 dialog = MessageDialog2.showDialog(this, LayoutResources.C0, getString(StringResources.Hj), getString(StringResources.P7), new String[]{getString(StringResources.E1), getString(StringResources.a)}, which -> onErrorDialogResult((Integer) which));
            dialog.setCancelable(false);
            dialog.setDismissOnStart(false);
    }
    boolean firstLoad =true ;

    /**
     * Only the positive button retries; any other result closes the activity.
     */
    private void onErrorDialogResult(Integer result){
        if(result == DialogInterface.BUTTON_POSITIVE){
            startLoading();
        }else{
            finish();
        }
    }

    @Override
    public void onRefresh() {
        Bundle extras = getIntent().getExtras();
        if(extras == null && StringUtils.isEmpty(getIntent().getDataString())){
            finish();
            return;
        }

        String data ;
        String dataType;

        // The data URI wins over the "data" extra: when both are present, the extra is ignored and
        // the stream path is taken.
        if(!StringUtils.isEmpty(data=getIntent().getDataString())) {
            dataType = "stream";
        }else {
            if(extras == null) {
                finish();
                return;
            }
            data = extras.getString("data");
            dataType = "text";
        }
        // A missing or empty "data" extra closes the activity without an error dialog.
        if(StringUtils.isEmpty(data)) { finish(); return; }

        String title = null ;
        if(extras != null) {
            // The standard title extra takes precedence, with "title" as the fallback.
            title = extras.getString("android.intent.extra.TITLE", extras.getString("title", null));
            actionLabel = extras.getString("action_label", null);
            actionData = extras.getString("action_data", extras.getString("action_uri", null));
        }
        if(!StringUtils.isEmpty(title)) {
            setTitle(title);
            if(getSupportActionBar() != null){
                getSupportActionBar().setTitle(title);
            }
        }

        try {
            if ("text".equals(dataType)) {
                showContent(data);
            }else if("stream".equals(dataType)) {
                Uri uri = Uri.parse(data);
                if("raw".equals(uri.getScheme())) {
                    String host = uri.getAuthority();
                    int resourceId = 0;
                    // With authority "string" the id is resolved by name; with no authority or
                    // "integer" the last segment is parsed as a number; any other authority leaves
                    // the id at 0.
                    if(host != null && !"integer".equals(host)){
                        if ("string".equals(host)) {
                            resourceId = AppLinkUtils.getResourceId(this, "R.raw." + uri.getLastPathSegment());
                        }
                    }else{
                        resourceId = ResourceUtils.toInt(uri.getLastPathSegment());
                    }
                    InputStream resourceStream = getResources().openRawResource(resourceId);
                    data = DataUriDecoder.readString(resourceStream);
                    showContent(data);
                }else
                    loadStream(uri);
           }else {
                onLoadError(new IllegalArgumentException("The submitted dataType is not supported. Found was: "+dataType+", for data="+data));
            }
        } catch (Exception e) {
            onLoadError(e);
        }
    }

    @Override
    public void onClick(View view) {
        // A non-empty action_data (or action_uri) is opened as an ACTION_VIEW intent; without one,
        // QcmMaker handles the intent and its return value decides the toast.
        if(view == actionButton){
            Bundle extras = getIntent().getExtras();
            String actionData = null;
            if(extras != null){
                actionData = extras.getString("action_data", extras.getString("action_uri", null));
            }
            boolean dataCopied = false ;
            if(!StringUtils.isEmpty(actionData)){
                Intent launcher = new Intent();
                launcher.setData(Uri.parse(actionData));
                launcher.setAction(Intent.ACTION_VIEW);
                // Extras selected by the action_extras_ prefix go to the launched intent along
                // with the URI.
                launcher.putExtras(BundleUtils.filterByPrefix("action_extras_", extras));
                startActivity(launcher);
                dataCopied = true;
            }else{
                dataCopied = QcmMaker.getInstance().handleActionIntent(this, getIntent(), "action_extras_");
            }

            if(dataCopied){
                ToastUtils.makeToastFromResource(this, StringResources.Gp, Toast.LENGTH_SHORT).show();
            }
            // The activity closes after a click whether or not anything was launched.
            finish();
        }
    }


    private void applyIntentExtras(Intent startIntent){
        Bundle extras = startIntent.getExtras();
        ActionBar actionBar = getSupportActionBar();

        if(extras != null) {
            // Each flag applies only when its key is present and its value converts to true
            // through ResourceUtils.toBoolean.
            if (startIntent.hasExtra("lock_screen_orientation") && ResourceUtils.toBoolean(extras.get("lock_screen_orientation"))){
                OrientationUtil.lockScreenOrientation(this);
            }
            if (startIntent.hasExtra("screen_hide_system_ui") && ResourceUtils.toBoolean(extras.get("screen_hide_system_ui"))){
                OrientationUtil.setSystemUiVisible(this, false);
            }

            if(actionBar != null){
                // The interface is displayed depending on the extras
                // Hide the action bar if required only; otherwise restore it
                if (startIntent.hasExtra("screen_hide_action_bar") && ResourceUtils.toBoolean(extras.get("screen_hide_action_bar"))) {
                    getSupportActionBar().hide();
                }else {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                }
            }
        }else {
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        // Views are looked up again each time, so a new intent rebinds the same views and
        // listeners.
        actionButton = (TextView) findViewById(StringIds.q);
        refreshLayout = (SwipeRefreshLayout)findViewById(StringIds.O3);
        refreshLayout.setOnRefreshListener(this);

        // initViews runs before startLoading so that the subclass's views exist when content
        // arrives.
        initViews();
        startLoading();

        if(actionButton != null) {
            if(extras == null) {
                actionButton.setVisibility(View.GONE);
            }else{
                String actionLabel = extras.getString("action_label", null);
                String actionData = extras.getString("action_data", extras.getString("action_uri", null));
                // The button stays hidden only when both label and target are empty; a label alone
                // shows it, and clicks then use the QcmMaker path.
                if (StringUtils.isEmpty(actionLabel) & StringUtils.isEmpty(actionData)) {
                    actionButton.setVisibility(View.GONE);
                } else {
                    // When only a target is given, a default label from resources is shown.
                    actionButton.setText(StringUtils.isEmpty(actionLabel) ? getString(StringResources.w) : actionLabel);
                    actionButton.setVisibility(View.VISIBLE);
                }
                actionButton.setOnClickListener(this);
            }
        }

        // The refresh gesture changes only when content_refreshable is present; otherwise the
        // layout keeps its current setting.
        if(refreshLayout != null && extras != null && extras.containsKey("content_refreshable")) {
            refreshLayout.setEnabled(ResourceUtils.toBoolean(extras.get("content_refreshable")));
        }
    }
}
