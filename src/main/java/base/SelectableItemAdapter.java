package base;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A list of items whose rows can be selected: once selection mode is on, rows are toggled one by
 * one or all at once, and the selected items are read back in list order. Subclasses make and
 * bind the rows.
 */
public abstract class SelectableItemAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<T> items = new ArrayList<>();
    private final TreeSet<Integer> selection = new TreeSet<>();
    private boolean selectionMode;

    // The adapter's own list: changes made to it show at the next notify.
    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        setItems(items, true);
    }

    /**
     * Replaces the items and clears the selection; notify false leaves the refresh to the caller.
     */
    public void setItems(List<T> items, boolean notify) {
        if (items != this.items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
        }
        selection.clear();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * The item at that position when it is of that type, else null.
     */
    public <E> E getItemAt(int position, Class<E> type) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        T item = items.get(position);
        return type.isInstance(item) ? type.cast(item) : null;
    }

    public int indexOf(T item) {
        return items.indexOf(item);
    }

    public void add(T item) {
        add(items.size(), item, true);
    }

    public void add(int position, T item) {
        add(position, item, true);
    }

    /**
     * Inserts the item; selected rows at or after it move down with it.
     */
    public void add(int position, T item, boolean notify) {
        items.add(position, item);
        TreeSet<Integer> moved = new TreeSet<>();
        for (Integer index : selection) {
            moved.add(index >= position ? index + 1 : index);
        }
        selection.clear();
        selection.addAll(moved);
        if (notify) {
            notifyItemInserted(position);
        }
    }

    public void set(int position, T item, boolean notify) {
        items.set(position, item);
        if (notify) {
            notifyItemChanged(position);
        }
    }

    public void update(int position, T item) {
        set(position, item, true);
    }

    /**
     * Removes the row; selected rows after it move up.
     */
    public T remove(int position) {
        T item = items.remove(position);
        TreeSet<Integer> moved = new TreeSet<>();
        for (Integer index : selection) {
            if (index != position) {
                moved.add(index > position ? index - 1 : index);
            }
        }
        selection.clear();
        selection.addAll(moved);
        notifyItemRemoved(position);
        return item;
    }

    public boolean isSelectionModeEnabled() {
        return selectionMode;
    }

    /**
     * Leaving selection mode clears the selection; every row is bound again either way.
     */
    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        if (!enabled) {
            selection.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        return selection.contains(position);
    }

    public void toggleSelection(int position) {
        if (!selection.remove(position)) {
            selection.add(position);
        }
        notifyItemChanged(position);
    }

    public void setSelected(T item, boolean selected) {
        int position = items.indexOf(item);
        if (position < 0) {
            return;
        }
        if (selected) {
            selection.add(position);
        } else {
            selection.remove(position);
        }
        notifyItemChanged(position);
    }

    /**
     * Adds those positions to the selection; positions outside the list are skipped.
     */
    public void select(Integer... positions) {
        for (Integer position : positions) {
            if (position != null && position >= 0 && position < items.size()) {
                selection.add(position);
            }
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (int i = 0; i < items.size(); i++) {
            selection.add(i);
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selection.clear();
        notifyDataSetChanged();
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    public int getSelectedCount() {
        return selection.size();
    }

    // In list order.
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selection);
    }

    // In list order.
    public List<T> getSelectedItems() {
        List<T> selected = new ArrayList<>();
        for (Integer index : selection) {
            selected.add(items.get(index));
        }
        return selected;
    }

    /**
     * The n-th selected item, in list order.
     */
    public T getSelectedItem(int index) {
        return getSelectedItems().get(index);
    }
}
