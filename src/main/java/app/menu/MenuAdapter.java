package app.menu;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists menu items as rows (icon, title and, for an item with a description, an info button).
 * Filters are run on each bound row; clicks on a row's body or info button go to the click
 * listener.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    // Runs on each row as it is bound, in the order the filters were added.
    public interface MenuItemFilter {
        void onBindItem(MenuState menuState, MenuItem menuItem, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(MenuViewHolder menuState, View view, MenuItem menuItem, int position);
    }

    // Creates the view of a row; the adapter puts the icon, title and info button in it.
    public interface SubMenuFactory {
        ViewGroup createRow(ViewGroup parent, int layout);
    }

    public interface MenuState {
        View getView();

        View getItemView();

        ImageView getIconView();
    }

    private final List<MenuItem> items = new ArrayList<>();
    private final List<MenuItemFilter> filters = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private int rowLayout;
    private SubMenuFactory subMenuFactory;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Returns false for a filter already added. A negative or too large index adds at the end.
     */
    public boolean addFilter(MenuItemFilter filter, int index) {
        if (filter == null || filters.contains(filter)) {
            return false;
        }
        if (index < 0 || index > filters.size()) {
            filters.add(filter);
        } else {
            filters.add(index, filter);
        }
        notifyDataSetChanged();
        return true;
    }

    /**
     * The layout (0: none) each row is inflated from, or handed to the factory when one is given.
     */
    public void setSubMenuFactory(int layout, SubMenuFactory factory) {
        this.rowLayout = layout;
        this.subMenuFactory = factory;
        notifyDataSetChanged();
    }

    // With reset the items replace the current ones, otherwise they are added after them.
    public void setItems(List items, boolean reset) {
        if (reset) {
            this.items.clear();
        }
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public List<MenuItem> getItems() {
        return items;
    }

    // What was opened from the rows goes away: the rows show their items' current titles and
    // icons again (the presenters call it after changing the menu).
    public void dismiss() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewGroup row;
        if (subMenuFactory != null) {
            row = subMenuFactory.createRow(parent, rowLayout);
        } else if (rowLayout != 0) {
            row = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        } else {
            row = new LinearLayout(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new MenuViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull final MenuViewHolder holder, int position) {
        final MenuItem item = items.get(position);
        holder.titleView.setText(item.getTitle());
        holder.iconView.setImageDrawable(item.getIcon());
        holder.iconView.setVisibility(item.getIcon() != null ? View.VISIBLE : View.GONE);
        boolean described = !TextUtils.isEmpty(item.getContentDescription()) || !TextUtils.isEmpty(item.getTooltipText());
        holder.infoButton.setVisibility(described ? View.VISIBLE : View.GONE);
        holder.contentView.setEnabled(item.isEnabled());
        holder.contentView.setClickable(true);
        holder.contentView.setFocusable(true);
        View.OnClickListener click = v -> {
            int at = holder.getAdapterPosition();
            if (onItemClickListener != null && at != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(holder, v, items.get(at), at);
            }
        };
        holder.contentView.setOnClickListener(click);
        holder.infoButton.setOnClickListener(click);
        for (MenuItemFilter filter : new ArrayList<>(filters)) {
            filter.onBindItem(holder, item, position);
        }
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder implements MenuState {
        final LinearLayout contentView;
        final ImageView iconView;
        final TextView titleView;
        final ImageButton infoButton;

        MenuViewHolder(ViewGroup row) {
            super(row);
            int padding = (int) (12 * row.getResources().getDisplayMetrics().density);
            contentView = new LinearLayout(row.getContext());
            // The row's body is the item's root view that the menus' click handlers look for.
            contentView.setId(app.resources3.StringIds.menuItemRoot);
            contentView.setGravity(Gravity.CENTER_VERTICAL);
            contentView.setPadding(padding, padding, padding, padding);
            iconView = new ImageView(row.getContext());
            contentView.addView(iconView);
            titleView = new TextView(row.getContext());
            titleView.setPadding(padding, 0, padding, 0);
            contentView.addView(titleView);
            row.addView(contentView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            infoButton = new ImageButton(row.getContext());
            infoButton.setImageResource(android.R.drawable.ic_dialog_info);
            infoButton.setBackground(null);
            row.addView(infoButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The whole row.
        @Override
        public View getView() {
            return itemView;
        }

        // The row's body, which takes the item's clicks.
        @Override
        public View getItemView() {
            return contentView;
        }

        public View getContentView() {
            return contentView;
        }

        @Override
        public ImageView getIconView() {
            return iconView;
        }

        public View getInfoButton() {
            return infoButton;
        }
    }
}
