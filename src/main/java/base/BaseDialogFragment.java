package base;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A page fragment whose view is the layout it is given (setLayoutResource, before its view is
 * made), with lookups into that view.
 */
public abstract class BaseDialogFragment extends Fragment {

    private int layoutResource;

    public void setLayoutResource(int layoutResource) {
        this.layoutResource = layoutResource;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layoutResource == 0)
            return super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(layoutResource, container, false);
    }

    /**
     * The view of that id in this fragment's view; null before the view exists.
     */
    public View findViewById(int id) {
        View root = getView();
        return root == null ? null : root.findViewById(id);
    }

    /**
     * Puts text on the clipboard; nothing without an activity or a text.
     */
    public void copyToClipboard(String text) {
        Context context = getContext();

        if (context == null || text == null)
            return;

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null)
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /**
     * The label shown on the page becomes its description, the text accessibility reads of it.
     */
    public void onLabelBound(String label) {
        View root = getView();

        if (root != null)
            root.setContentDescription(label);
    }
}
