package adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrozo.qcm.maker.R;
import com.solrozo.qcm.monetizations.core.SkuItem;

import data.DataManager;

/**
 * The list of the activation-code packs on sale: each row shows the pack's icon, title,
 * description and price; a click on a row goes to the OnPackClickListener.
 */
public class PackAdapter extends ItemListAdapter<SkuItem, PackAdapter.PackViewHolder> {

    /**
     * Told when a pack is clicked.
     */
    public interface OnPackClickListener {
        void onPackClick(View view, SkuItem item, int position);
    }

    OnPackClickListener packClickListener;
    int itemLayout = R.layout.item_activation_code_pack;

    /**
     * The layout of a row; it holds the views PackViewHolder looks up.
     */
    public void setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
    }

    public void setPackClickListener(OnPackClickListener listener) {
        this.packClickListener = listener;
    }

    /**
     * Appends a pack; with notify the list is told at once, else a later refresh shows it.
     */
    public void addItem(SkuItem item, boolean notify) {
        appendItem(item, notify);
    }

    /**
     * Removes every pack; with notify the list is told at once.
     */
    public void clearItems(boolean notify) {
        clearItems();
        if (notify)
            notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PackViewHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PackViewHolder holder, int position) {
        SkuItem item = getItem(position);
        holder.titleView.setText(item.getTitle());
        holder.descriptionView.setText(item.getShortDescription());
        holder.priceView.setText(item.getDisplayablePrice() + " " + item.getCurrency());
        if (TextUtils.isEmpty(item.getIconUri())) {
            holder.iconView.setVisibility(View.GONE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            DataManager.getDefaultImageLoader().load(item.getIconUri(), holder.iconView);
        }
        holder.contentView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && packClickListener != null)
                packClickListener.onPackClick(v, getItem(pos), pos);
        });
    }

    /**
     * One pack row.
     */
    public static class PackViewHolder extends RecyclerView.ViewHolder {
        public final View contentView;
        public final ImageView iconView;
        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView priceView;

        public PackViewHolder(@NonNull View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.pack_content);
            iconView = itemView.findViewById(R.id.pack_icon);
            titleView = itemView.findViewById(R.id.pack_title);
            descriptionView = itemView.findViewById(R.id.pack_description);
            priceView = itemView.findViewById(R.id.pack_price);
        }
    }
}
