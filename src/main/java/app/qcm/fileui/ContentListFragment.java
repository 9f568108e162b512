package app.qcm.fileui;

import java.util.List;

import callbacks.Reloadable;

/**
 * A list page that reloads on request and tells its listener (its host) each list it loads.
 */
public abstract class ContentListFragment extends BaseListFragment implements Reloadable {

    public interface ListListener<T> {
        void onListLoaded(T list);
    }

    private ListListener listener;

    public void setListener(ListListener listener) {
        this.listener = listener;
    }

    public void removeListener(ListListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    @Override
    protected void onContentLoaded(List content) {
        super.onContentLoaded(content);
        if (listener != null) {
            listener.onListLoaded(content);
        }
    }
}
