package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.entities.Property;

import java.util.ArrayList;
import java.util.List;

import res.R;

/**
 * Shows properties as rows of name and value, inflated from the item layout (item_property
 * unless another is set). A row binder, when set, finishes each row after its texts are set; a
 * tap on a row goes to the click listener.
 */
public class PropertyAdapter extends RecyclerView.Adapter<PropertyAdapter.RowHolder> {

    private final List properties = new ArrayList();
    private int itemLayout = R.layout.item_property;
    private RowBinder itemBinder;
    private PropertyClickListener clickListener;

    public void setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
        notifyDataSetChanged();
    }

    public void setItemBinder(RowBinder itemBinder) {
        this.itemBinder = itemBinder;
        notifyDataSetChanged();
    }

    public void setPropertyClickListener(PropertyClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setProperties(List properties) {
        this.properties.clear();
        if (properties != null)
            this.properties.addAll(properties);
        notifyDataSetChanged();
    }

    /**
     * The list shown, not a copy: a change to it shows once the adapter is notified.
     */
    public List getProperties() {
        return properties;
    }

    /**
     * The first property shown with that extra key, or null.
     */
    public Property getProperty(String extra) {
        for (Object property : properties)
            if (extra.equals(((Property) property).getExtra()))
                return (Property) property;
        return null;
    }

    public int indexOf(Property property) {
        return properties.indexOf(property);
    }

    /**
     * Shows again the row at position, after its property changed; a negative position is ignored.
     */
    public void refreshItem(int position) {
        if (position >= 0)
            notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return properties.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder row, int position) {
        final Property property = (Property) properties.get(position);
        row.labelView.setText(property.name);
        row.valueView.setText(property.value);
        row.itemView.setOnClickListener(v -> {
            int at = row.getAdapterPosition();
            if (clickListener != null && at != RecyclerView.NO_POSITION)
                clickListener.onPropertyClick(v, (Property) properties.get(at), at);
        });
        if (itemBinder != null)
            itemBinder.bind(row, property, position);
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public final TextView labelView;
        public final TextView valueView;

        public RowHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.property_name);
            valueView = itemView.findViewById(R.id.property_value);
        }
    }

    public interface RowBinder {
        void bind(RowHolder row, Property property, int position);
    }

    public interface PropertyClickListener {
        void onPropertyClick(View itemView, Property property, int position);
    }
}
