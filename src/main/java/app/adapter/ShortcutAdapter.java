/*
 * Holds its own copy of the shortcuts, filled by setItems. Each ShortcutHolder wires both its edit
 * and remove buttons to itself, so the listener receives the clicked button and tells the two
 * actions apart by its id. markPending and removeShortcut let a caller dim a row while an action
 * runs and then take it out; removal checks that the row still holds the same shortcut instance.
 */
package app.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.creator.entities.PropositionShortcut;
import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;

import app.resources2.IdIds;
import app.resources2.LayoutIds;

/**
 * Rows of proposition shortcuts: the name, the propositions, and edit and remove buttons whose
 * clicks go to the listener. A row marked pending is dimmed until it is removed.
 */
public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.ShortcutHolder> {

    public interface ShortcutActionListener {
        void onShortcutAction(View v, PropositionShortcut shortcut, int position);
    }

    final List<PropositionShortcut> items = new ArrayList<>();
    ShortcutActionListener listener;
    /**
     * NO_POSITION means no row is dimmed; one position is kept at a time.
     */
    int pendingPosition = RecyclerView.NO_POSITION;

    public void setItems(List items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setListener(ShortcutActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only the new position is rebound; a row marked before stays dimmed until it is next bound.
     */
    public void markPending(int position) {
        pendingPosition = position;
        notifyItemChanged(position);
    }

    // Takes the row out when it still shows that shortcut.
    public void removeShortcut(int position, PropositionShortcut shortcut) {
        // The pending mark is cleared even when the row is not removed.
        if (pendingPosition == position)
            pendingPosition = RecyclerView.NO_POSITION;
        // Identity check: if the list changed since the row was marked and another shortcut now
        // sits at position, nothing is removed.
        if (position >= 0 && position < items.size() && items.get(position) == shortcut) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public ShortcutHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShortcutHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_shortcut, parent, false));
    }

    @Override
    public void onBindViewHolder(ShortcutHolder holder, int position) {
        PropositionShortcut shortcut = items.get(position);
        // The propositions' labels joined with ", ": labels A, B and C show "A, B, C".
        List<String> labels = new ArrayList<>();
        for (Qcm.Proposition proposition : shortcut.getPropositions())
            labels.add(proposition.getLabel());
        holder.nameView.setText(shortcut.getName());
        holder.propositionsView.setText(TextUtils.join(", ", labels));
        // A pending row is shown at 40 percent opacity; every other bind resets it to fully
        // opaque.
        holder.itemView.setAlpha(position == pendingPosition ? 0.4f : 1f);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ShortcutHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameView;
        final TextView propositionsView;

        ShortcutHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(android.R.id.text1);
            propositionsView = itemView.findViewById(android.R.id.text2);
            itemView.findViewById(IdIds.ui_id_shortcut_item_button_edit).setOnClickListener(this);
            itemView.findViewById(IdIds.ui_id_shortcut_item_button_remove).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at click time, so the listener gets the shortcut currently at that row.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION)
                listener.onShortcutAction(v, items.get(position), position);
        }
    }
}
