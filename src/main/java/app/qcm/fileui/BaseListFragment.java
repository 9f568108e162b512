package app.qcm.fileui;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import filters.Filterable;
import functions.Predicate;
import links.LinkDialog;
import ui.BaseFragment;

/**
 * A page listing packages: it keeps the filter its list is narrowed by, titles the host's action
 * bar, and shows an empty view (an icon and a message whose links open) while it has no content.
 */
public abstract class BaseListFragment extends BaseFragment implements Filterable, LinkDialog.LinkClickListener {

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected View emptyView;
    private Predicate filter;

    @Override
    public void setFilter(Predicate filter) {
        this.filter = filter;
    }

    // The filter of the list; null shows everything.
    public Predicate getFilter() {
        return filter;
    }

    public void setTitle(String title) {
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    public void showEmptyView(int icon, int message) {
        if (getContext() != null) {
            showEmptyView(icon, getContext().getString(message));
        }
    }

    /**
     * Shows the empty view over the page's content, made the first time in the page's view.
     */
    public void showEmptyView(int icon, String message) {
        if (!(getView() instanceof ViewGroup)) {
            return;
        }
        if (emptyView == null || emptyView.getParent() != getView()) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.addView(new ImageView(getContext()));
            TextView text = new TextView(getContext());
            text.setGravity(Gravity.CENTER);
            text.setMovementMethod(new LinkDialog(this, getContext()));
            layout.addView(text);
            ((ViewGroup) getView()).addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            emptyView = layout;
        }
        ((ImageView) ((ViewGroup) emptyView).getChildAt(0)).setImageResource(icon);
        ((TextView) ((ViewGroup) emptyView).getChildAt(1)).setText(message);
        emptyView.setVisibility(View.VISIBLE);
    }

    // A web link of the empty message opens in the browser.
    @Override
    public void onLinkClicked(String text, LinkDialog.LinkType type, String url) {
        if (type == LinkDialog.LinkType.WEB_URL && getActivity() != null) {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    // The list's items changed: the empty view goes once there are some.
    protected void onContentChanged(Object content) {
        if (emptyView != null && content instanceof List && !((List) content).isEmpty()) {
            emptyView.setVisibility(View.GONE);
        }
    }

    // The list's items were loaded again or narrowed by the filter.
    protected void onContentLoaded(List content) {
        onContentChanged(content);
    }
}
