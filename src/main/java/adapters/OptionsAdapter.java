/*
 * Keeps the options in the ItemListAdapter's list and shows each in the platform
 * simple_list_item_1 layout, whose root is a TextView.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

/**
 * A list of text options; a click on a row tells the listener the option and its position.
 */
public class OptionsAdapter extends ItemListAdapter<String, OptionsAdapter.OptionHolder> {

    OnOptionClickListener onOptionClickListener;

    public void setOnOptionClickListener(OnOptionClickListener listener) {
        this.onOptionClickListener = listener;
    }

    public void setOptions(String[] options) {
        // clearItems does not notify and addAll on getItems bypasses the per-item notifications,
        // so one notifyDataSetChanged covers both.
        clearItems();
        getItems().addAll(Arrays.asList(options));
        notifyDataSetChanged();
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OptionHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
        // The option is captured at bind time, while the position is read at click time and may be
        // -1 if the row is being removed.
        String option = getItem(position);
        ((TextView) holder.itemView).setText(option);
        holder.itemView.setOnClickListener(view -> {
            if (onOptionClickListener != null)
                onOptionClickListener.onOptionClicked(view, option, holder.getAdapterPosition());
        });
    }

    public interface OnOptionClickListener {
        void onOptionClicked(View view, String option, int position);
    }

    static class OptionHolder extends RecyclerView.ViewHolder {
        OptionHolder(View itemView) {
            super(itemView);
        }
    }
}
