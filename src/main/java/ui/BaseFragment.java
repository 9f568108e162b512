package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * A fragment whose view is the layout it names in onCreate (setContentLayout), with lookups into
 * that view.
 */
public abstract class BaseFragment extends Fragment {

    private int contentLayout;

    public void setContentLayout(int layoutRes) {
        this.contentLayout = layoutRes;
        // A layout set after the view exists is shown at once.
        if (getView() instanceof ViewGroup && isAdded()) {
            ViewGroup root = (ViewGroup) getView();
            root.removeAllViews();
            getLayoutInflater().inflate(layoutRes, root, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentLayout == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return inflater.inflate(contentLayout, container, false);
    }

    // The view of that id in this fragment's view; null before the view exists.
    @SuppressWarnings("unchecked")
    public <V extends View> V findViewById(int id) {
        View root = getView();
        return root == null ? null : (V) root.findViewById(id);
    }

    // Added to its activity with its view created.
    public boolean isViewAttached() {
        return isAdded() && getView() != null;
    }

    // The fragment is going away or its state is already saved: views must not change now.
    public boolean isUpdating() {
        return isRemoving() || isStateSaved();
    }

    // The subtitle of the host activity's action bar.
    public void setSubtitle(CharSequence subtitle) {
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(subtitle);
            }
        }
    }
}
