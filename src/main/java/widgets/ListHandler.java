package widgets;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.menu.MenuAdapter;

/**
 * Row factories of the app's menu lists.
 */
public final class ListHandler {

    private ListHandler() {
    }

    /**
     * Inflates each row from the layout the list is given.
     */
    public static final MenuAdapter.SubMenuFactory defaultItem =
            (parent, layout) -> (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
}
