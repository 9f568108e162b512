package base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;

import app.resources2.IdIds;

/**
 * A list of items in rows of one layout, with one selected row (shown as selected) and click and
 * long click listeners that get the row's item. Subclasses may make and bind their own rows.
 */
public abstract class ItemAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener<T> {
        void onItemClick(View view, T item, int position);
    }

    public interface OnItemLongClickListener<T> {
        boolean onItemLongClick(ItemViewHolder holder, T item, int position);
    }

    private final List<T> items = new ArrayList<>();
    private int itemLayout;
    private int selection = RecyclerView.NO_POSITION;
    private OnItemClickListener<T> onItemClickListener;
    private OnItemLongClickListener<T> onItemLongClickListener;

    public ItemAdapter() {
    }

    public ItemAdapter(List<T> items) {
        this(0, items);
    }

    public ItemAdapter(int itemLayout, List<T> items) {
        this.itemLayout = itemLayout;
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public T getItem(int position) {
        return items.get(position);
    }

    // The adapter's own list: changes made to it show at the next notify.
    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        if (items != this.items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
        }
        selection = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    public T removeItem(int position) {
        T item = items.remove(position);
        if (selection == position) {
            selection = RecyclerView.NO_POSITION;
        } else if (selection > position) {
            selection--;
        }
        notifyItemRemoved(position);
        // The rows below move up one: their position labels are bound again.
        notifyItemRangeChanged(position, items.size() - position);
        return item;
    }

    public void setSelection(int position) {
        int previous = selection;
        selection = position;
        if (previous != RecyclerView.NO_POSITION) {
            notifyItemChanged(previous);
        }
        if (position != RecyclerView.NO_POSITION) {
            notifyItemChanged(position);
        }
    }

    // Selects the item's row, or clears the selection if that row is the selected one.
    public void setSelected(T item, boolean selected) {
        int position = items.indexOf(item);
        if (selected) {
            setSelection(position);
        } else if (position != RecyclerView.NO_POSITION && position == selection) {
            setSelection(RecyclerView.NO_POSITION);
        }
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener<T> listener) {
        this.onItemLongClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        holder.itemView.setSelected(position == selection);
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    /**
     * Shows the 1-based position and the item (a question's text for a Qcm); a click on the row or
     * its menu button and a long click on the row go to the listeners with the row's item.
     */
    public void bindItem(final ItemViewHolder holder, int position) {
        T item = getItem(position);
        holder.positionText.setText(String.valueOf(position + 1));
        holder.textView.setText(item instanceof Qcm ? ((Qcm) item).getQuestion().getText() : String.valueOf(item));
        View.OnClickListener click = v -> {
            int at = holder.getAdapterPosition();
            if (onItemClickListener != null && at != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(v, getItem(at), at);
            }
        };
        holder.itemView.setOnClickListener(click);
        if (holder.menuButton != null) {
            holder.menuButton.setOnClickListener(click);
        }
        holder.itemView.setOnLongClickListener(v -> {
            int at = holder.getAdapterPosition();
            return onItemLongClickListener != null && at != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClick(holder, getItem(at), at);
        });
    }

    /**
     * A row's position label, text, drag handle and menu button (android:id/text1, text2, icon
     * and qma_button_menu in the row layout); the first three are added to the row when the layout
     * has none.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView positionText;
        public final TextView textView;
        public final ImageView dragHandle;
        public final View menuButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            positionText = find(itemView, android.R.id.text1, new TextView(itemView.getContext()));
            textView = find(itemView, android.R.id.text2, new TextView(itemView.getContext()));
            ImageView handle = new ImageView(itemView.getContext());
            handle.setImageResource(android.R.drawable.ic_menu_sort_by_size);
            dragHandle = find(itemView, android.R.id.icon, handle);
            menuButton = itemView.findViewById(IdIds.qma_button_menu);
        }

        private static <V extends View> V find(View row, int id, V otherwise) {
            V view = row.findViewById(id);
            if (view == null && row instanceof ViewGroup) {
                ((ViewGroup) row).addView(otherwise);
                view = otherwise;
            }
            return view;
        }
    }
}
