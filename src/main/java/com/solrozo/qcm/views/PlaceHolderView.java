package com.solrozo.qcm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrozo.qcm.maker.R;

import promise.Promise;

/**
 * Stands in place of a list while its content loads: a progress bar during the load, then
 * nothing when it succeeded, or a message with a retry button when it failed.
 */
public class PlaceHolderView extends LinearLayout {

    /**
     * Loads the content; the promise settles with the load.
     */
    public interface RefreshAction {
        Promise refresh();
    }

    final ProgressBar progressBar;
    final TextView messageView;
    final Button retryButton;
    RefreshAction refreshAction;

    public PlaceHolderView(Context context) {
        this(context, null);
    }

    public PlaceHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setText(R.string.placeholder_load_failed);
        retryButton = new Button(context);
        retryButton.setText(R.string.placeholder_retry);
        retryButton.setOnClickListener(v -> refresh());
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(retryButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        showFailure(false);
        progressBar.setVisibility(GONE);
    }

    /**
     * Sets how the content loads and loads it now.
     */
    public void setRefreshAction(RefreshAction action) {
        this.refreshAction = action;
        refresh();
    }

    /**
     * Loads the content again with the refresh action.
     */
    public void refresh() {
        if (refreshAction == null)
            return;
        setVisibility(VISIBLE);
        showFailure(false);
        progressBar.setVisibility(VISIBLE);
        refreshAction.refresh().onFinally(result -> onRefreshed(result));
    }

    private void onRefreshed(Promise.PromiseResult result) {
        progressBar.setVisibility(GONE);
        if (result.isFailed()) {
            showFailure(true);
        } else {
            setVisibility(GONE);
        }
    }

    private void showFailure(boolean failed) {
        int visibility = failed ? View.VISIBLE : View.GONE;
        messageView.setVisibility(visibility);
        retryButton.setVisibility(visibility);
    }
}
