package recycler;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrozo.qcm.maker.R;
import com.solrozo.qcm.monetizations.core.SkuItem;

import java.util.ArrayList;
import java.util.List;

import adapters.ItemListAdapter;
import data.DataManager;

/**
 * The list of the store's products (premium features): each row shows the product's icon, title,
 * short description and price, with a buy button. A click on the row or on the button goes to
 * the registered ItemListener with the clicked view, so the listener tells a buy from a look.
 */
public class ProductAdapter extends ItemListAdapter<SkuItem, ProductAdapter.ItemViewHolder> {

    /**
     * Told when a product row or its buy button is clicked.
     */
    public interface ItemListener {
        void onItemClicked(View view, SkuItem product, int pos);
    }

    final List<ItemListener> listeners = new ArrayList<>();
    boolean loading;

    public void registerListener(ItemListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * While the products are being loaded the list shows no row (the page shows its own loading
     * state instead).
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public int getItemCount() {
        return loading ? 0 : super.getItemCount();
    }

    /**
     * Appends a product; with notify the list is told at once, else reload shows it later (for
     * products added off the main thread).
     */
    public void addItem(SkuItem item, boolean notify) {
        appendItem(item, notify);
    }

    public SkuItem getItemAt(int pos) {
        return pos >= 0 && pos < getItemCount() ? getItem(pos) : null;
    }

    /**
     * Shows the products as they are now.
     */
    public void reload() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int pos) {
        final SkuItem product = getItem(pos);
        holder.titleView.setText(product.getTitle());
        String description = product.getShortDescription();
        holder.descriptionView.setText(TextUtils.isEmpty(description) ? product.getDescription() : description);
        holder.priceView.setText(product.getDisplayablePrice());
        if (TextUtils.isEmpty(product.getIconUri())) {
            holder.iconView.setVisibility(View.GONE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            DataManager.getDefaultImageLoader().load(product.getIconUri(), holder.iconView);
        }
        holder.root.setOnClickListener(v -> notifyClicked(v, holder));
        holder.buyButton.setOnClickListener(v -> notifyClicked(v, holder));
    }

    private void notifyClicked(View view, ItemViewHolder holder) {
        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION)
            return;
        SkuItem product = getItem(pos);
        for (ItemListener listener : new ArrayList<>(listeners))
            listener.onItemClicked(view, product, pos);
    }

    /**
     * One product row.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final ImageView iconView;
        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView priceView;
        public final Button buyButton;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView;
            iconView = itemView.findViewById(R.id.product_icon);
            titleView = itemView.findViewById(R.id.product_title);
            descriptionView = itemView.findViewById(R.id.product_description);
            priceView = itemView.findViewById(R.id.product_price);
            buyButton = itemView.findViewById(R.id.buy_button);
        }
    }
}
