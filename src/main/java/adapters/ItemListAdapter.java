package adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over its own list of items. Subclasses make and bind the rows; the list
 * changes below tell the view about each change, except appendItem with notify false and
 * clearItems, after which the caller notifies.
 */
public abstract class ItemListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<T> items = new ArrayList<>();

    public T getItem(int position) {
        return items.get(position);
    }

    // The adapter's own list.
    public List<T> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void addItem(T item) {
        appendItem(item, true);
    }

    public void appendItem(T item, boolean notify) {
        items.add(item);
        if (notify)
            notifyItemInserted(items.size() - 1);
    }

    // A position past the end appends the item.
    public void insertItem(int position, T item) {
        position = Math.max(0, Math.min(position, items.size()));
        items.add(position, item);
        notifyItemInserted(position);
    }

    // Returns false when the item is not in the list.
    public boolean removeItem(T item) {
        int position = items.indexOf(item);
        if (position < 0)
            return false;
        items.remove(position);
        notifyItemRemoved(position);
        return true;
    }

    public void clearItems() {
        items.clear();
    }
}
