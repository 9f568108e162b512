/*
 * Keeps its own copy of the policies and remembers the chosen one in selectedPolicy, compared with
 * equals when binding. A row click sets the selection itself, rebinds every row so the previous
 * radio button unchecks, then tells the listener; setSelectedPolicy does the same without calling
 * the listener. The menu button only forwards the row's policy and anchor view. removeItem changes
 * the list without notifying, leaving that to the caller.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.RatingPolicyDefinition;
import com.solrozo.qcm.maker.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The scoring policies to pick from: a row per policy (title, description), the selected one
 * checked; a tap selects a policy, the row's button opens its menu. A binder may decorate rows.
 */
public class RatingPolicyAdapter extends RecyclerView.Adapter<RatingPolicyAdapter.PolicyViewHolder> {

    /**
     * A copy of the constructor's list; getItems exposes it directly.
     */
    final List<RatingPolicyDefinition> items = new ArrayList<>();
    /**
     * Any object equal to a listed policy checks that row; null checks none.
     */
    RatingPolicyDefinition selectedPolicy;
    PolicySelectListener policySelectListener;
    ItemMenuListener itemMenuListener;
    ItemBinder itemBinder;

    public interface PolicySelectListener {
        void onPolicySelected(RatingPolicyDefinition policy, int position);
    }

    public interface ItemMenuListener {
        void showItemMenu(View anchor, RatingPolicyDefinition definition, int position);
    }

    /**
     * Decorates a row once it is bound.
     */
    public interface ItemBinder {
        void bind(ItemHolder holder, RatingPolicyDefinition value, int position);
    }

    /**
     * Exposes only the row view, so an ItemBinder outside this package cannot reach the
     * package-private views of PolicyViewHolder.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public final View view;

        public ItemHolder(View view) {
            super(view);
            this.view = view;
        }
    }

    public static class PolicyViewHolder extends ItemHolder {
        final RadioButton selectedView;
        final TextView titleView;
        final TextView descriptionView;
        final View menuButton;

        public PolicyViewHolder(View view) {
            super(view);
            selectedView = view.findViewById(R.id.policy_selected);
            titleView = view.findViewById(R.id.policy_title);
            descriptionView = view.findViewById(R.id.policy_description);
            menuButton = view.findViewById(R.id.policy_menu);
        }
    }

    public RatingPolicyAdapter(List<RatingPolicyDefinition> policies) {
        // A null list gives an empty adapter.
        if (policies != null)
            items.addAll(policies);
    }

    public void setPolicySelectListener(PolicySelectListener listener) {
        this.policySelectListener = listener;
    }

    public void setItemMenuListener(ItemMenuListener listener) {
        this.itemMenuListener = listener;
    }

    public void setItemBinder(ItemBinder binder) {
        this.itemBinder = binder;
    }

    public void setSelectedPolicy(RatingPolicyDefinition policy) {
        this.selectedPolicy = policy;
        notifyDataSetChanged();
    }

    /**
     * The policy selected, or null.
     */
    public RatingPolicyDefinition getCurrentPolicy() {
        return selectedPolicy;
    }

    public RatingPolicyDefinition getItem(int position) {
        return items.get(position);
    }

    /**
     * The policies shown, in their order (the list itself: moving rows reorders it).
     */
    public List<RatingPolicyDefinition> getItems() {
        return items;
    }

    /**
     * Does not notify the view; the caller follows with a notify call or refresh.
     */
    public RatingPolicyDefinition removeItem(int position) {
        return items.remove(position);
    }

    /**
     * Binds the rows again.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public PolicyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PolicyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rating_policy, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PolicyViewHolder holder, int position) {
        RatingPolicyDefinition policy = items.get(position);
        holder.titleView.setText(policy.getTitle());
        holder.descriptionView.setText(policy.getDescription());
        // Only a null description hides the view; an empty one still takes its place.
        holder.descriptionView.setVisibility(policy.getDescription() == null ? View.GONE : View.VISIBLE);
        // Checked when the row's policy equals the selection; with no selection every row is
        // unchecked.
        holder.selectedView.setChecked(selectedPolicy != null && Objects.equals(selectedPolicy, policy));
        holder.view.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            // The row is being removed or is not laid out, so the click is dropped.
            if (at == RecyclerView.NO_POSITION)
                return;
            // The policy is read from items at click time, then all rows are rebound so only this
            // one stays checked.
            selectedPolicy = items.get(at);
            notifyDataSetChanged();
            // The listener runs after the selection and rows are updated, so getCurrentPolicy
            // already returns the new policy.
            if (policySelectListener != null)
                policySelectListener.onPolicySelected(selectedPolicy, at);
        });
        holder.menuButton.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            if (at != RecyclerView.NO_POSITION && itemMenuListener != null)
                itemMenuListener.showItemMenu(v, items.get(at), at);
        });
        // The binder runs after the default binding, so what it sets on the row wins.
        if (itemBinder != null)
            itemBinder.bind(holder, policy, position);
    }
}
