/*
 * Adapts a mutable list of quiz propositions to a RecyclerView and writes user edits straight back
 * into the proposition objects. onCreateViewHolder wires a text watcher, a check listener, row
 * clicks and child-view clicks once per holder. Each handler looks up the holder's current adapter
 * position, updates that proposition through setLabel or setTruth, then calls
 * dispatchPropositionChanged, which runs the onPropositionChanged hook and then the state
 * listener. bindProposition pushes the model back into the views with the holder's binding flag
 * raised, so those programmatic changes are not taken for user input. A colour map keyed by
 * position sits beside the list and is shifted when a row is swiped away.
 */
package proposition;

import display.PropositionStateListener;
import images.ImageLoader;
import res.R;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows propositions one row each: a check box for the truth, a field for the label and the
 * image. The list it is given is edited in place: a tick sets a truth, typing sets a label.
 * Rows come from the item layout (views input, checkbox, proposition_image or imgView, all
 * optional); with no layout a row of a check box and a field is built.
 */
public class PropositionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * bindProposition compares only against CHECKBOX, so NONE and null both hide the box.
     */
    public enum SelectionMode {
        NONE, CHECKBOX
    }

    /**
     * A row click is reported after the truth has been toggled. A row long click is consumed
     * whenever this listener is set.
     */
    public interface PropositionListener {
        void onPropositionClick(PropositionViewHolder holder, Qcm.Proposition p, int position);

        void onPropositionLongClick(PropositionViewHolder holder, Qcm.Proposition p, int position);
    }

    /**
     * Hears a click on a view of a row (its image, its buttons); true consumes it.
     */
    public interface OnItemViewClickListener {
        boolean onItemViewClick(View v, PropositionViewHolder holder, Qcm.Proposition p, int position);
    }

    /**
     * A long click on a child view is consumed only when this listener returns true. Otherwise it
     * returns false and nothing else handles it here.
     */
    public interface OnItemViewLongClickListener {
        boolean onItemViewLongClick(View v, PropositionViewHolder holder, Qcm.Proposition p, int position);
    }

    /**
     * Runs after the binding flag is cleared. Any change it makes to the row's field or box
     * therefore reaches the text and check handlers as if the user made it.
     */
    public interface OnBindViewHolderListener {
        void onBindViewHolder(PropositionViewHolder holder, Qcm.Proposition p, int position);
    }

    /**
     * Fires only for user ticks, after setTruth and onPropositionChecked, and before the state
     * listener hears of the change.
     */
    public interface OnItemCheckedChangeListener {
        void onItemCheckedChanged(PropositionViewHolder holder, Qcm.Proposition p, int position);
    }

    /**
     * Any of the three views may be null when the layout lacks it, and every use of them checks
     * for null first.
     */
    public static class PropositionViewHolder extends RecyclerView.ViewHolder {
        public final EditText editText;
        public final ImageView imageView;
        public final CompoundButton checkBox;
        // Set while the row is bound, so the field and box changes made then are not the user's.
        boolean binding;

        public PropositionViewHolder(View itemView) {
            super(itemView);
            editText = itemView.findViewById(R.id.input);
            ImageView image = itemView.findViewById(R.id.proposition_image);
            // proposition_image wins when both ids exist in the layout.
            imageView = image != null ? image : itemView.findViewById(R.id.imgView);
            checkBox = itemView.findViewById(R.id.checkbox);
        }

        public View getView() {
            return itemView;
        }

        public EditText getEditText() {
            return editText;
        }
    }

    /**
     * After setPropositions this is the caller's own list, and label, truth and removal changes
     * are made directly on it.
     */
    protected List<Qcm.Proposition> propositions = new ArrayList<>();
    /**
     * 0 selects the row built in code by createItemView instead of an inflated layout.
     */
    protected int itemLayout;
    SelectionMode selectionMode = SelectionMode.CHECKBOX;
    boolean checkable = true;
    boolean readOnly = false;
    boolean itemClickEnabled = false;
    protected boolean inputEnabled = true;
    boolean multipleSelection = true;
    int defaultColor = Color.WHITE;
    /**
     * Keyed by adapter position, not by proposition, so removals must shift the keys.
     * setPropositions does not clear them.
     */
    final SparseIntArray itemColors = new SparseIntArray();
    /**
     * Null means the layout's own size or colour is kept.
     */
    Float textSize;
    Integer textColor, secondaryTextColor;
    ImageLoader imageLoader;
    PropositionListener propositionListener;
    OnItemViewClickListener onItemViewClickListener;
    OnItemViewLongClickListener onItemViewLongClickListener;
    OnBindViewHolderListener onBindViewHolderListener;
    OnItemCheckedChangeListener onItemCheckedChangeListener;
    PropositionStateListener propositionStateListener;

    public PropositionAdapter(int itemLayout) {
        this.itemLayout = itemLayout;
    }

    @Override
    public int getItemCount() {
        return propositions.size();
    }

    // The layout is the view type, so rows made with a former layout are not reused.
    @Override
    public int getItemViewType(int position) {
        return itemLayout;
    }

    public Qcm.Proposition getItem(int position) {
        return propositions.get(position);
    }

    public List<Qcm.Proposition> getItems() {
        return propositions;
    }

    /**
     * The list itself becomes the adapter's: edits land in it.
     */
    public void setPropositions(List<Qcm.Proposition> propositions) {
        // A null argument gives an empty list, so getItems and getItemCount never see null.
        this.propositions = propositions != null ? propositions : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the itemLayout value returned by getItemViewType, so 0 means no layout
        // resource.
        View view = viewType != 0 ? LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false) : createItemView(parent);
        final PropositionViewHolder holder = new PropositionViewHolder(view);

        // The handlers are attached once per holder and resolve the position when the event fires,
        // so a recycled holder writes into whichever proposition it shows now.
        if (holder.editText != null)
            holder.editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position = holder.getAdapterPosition();
                    // A negative or out-of-range position, such as NO_POSITION while a row is
                    // being removed, must not index the list.
                    if (holder.binding || readOnly || position < 0 || position >= propositions.size())
                        return;
                    Qcm.Proposition p = propositions.get(position);
                    // Only an actual difference between the text and the label sets the label and
                    // notifies listeners.
                    if (!TextUtils.equals(s, p.getLabel())) {
                        p.setLabel(s.toString());
                        dispatchPropositionChanged(p, position);
                    }
                }
            });

        if (holder.checkBox != null)
            holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> {
                int position = holder.getAdapterPosition();
                if (holder.binding || position < 0 || position >= propositions.size())
                    return;
                // The truth is set first so the hook and both listeners see the new state. With
                // single selection this may also untick other rows.
                setTruth(position, isChecked);
                Qcm.Proposition p = propositions.get(position);
                onPropositionChecked(holder, position, button, isChecked);
                if (onItemCheckedChangeListener != null)
                    onItemCheckedChangeListener.onItemCheckedChanged(holder, p, position);
                dispatchPropositionChanged(p, position);
            });

        // onItemClick ignores the click unless row clicks and input are both enabled.
        view.setOnClickListener(v -> onItemClick(holder));
        view.setOnLongClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (propositionListener == null || position < 0)
                return false;
            propositionListener.onPropositionLongClick(holder, propositions.get(position), position);
            return true;
        });
        // Runs after the row's own listeners are set. Clickable children then handle their own
        // clicks instead of passing them to the row.
        attachItemViewListeners(view, holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindProposition((PropositionViewHolder) holder, position);
    }

    /**
     * Shows the proposition of that position in the row, then tells the bind listener.
     */
    public void bindProposition(PropositionViewHolder holder, int position) {
        final Qcm.Proposition p = propositions.get(position);
        // Raised before any view is touched. The finally block clears it even if the image loader
        // or the colour hook throws.
        holder.binding = true;
        try {
            if (holder.editText != null) {
                // setText would reset the cursor, so it is called only when the label really
                // differs from the shown text.
                if (!TextUtils.equals(holder.editText.getText(), p.getLabel()))
                    holder.editText.setText(p.getLabel());
                // The field is editable only when it is not read-only and input is enabled. Either
                // flag alone locks it.
                boolean editable = !readOnly && inputEnabled;
                holder.editText.setFocusable(editable);
                holder.editText.setFocusableInTouchMode(editable);
                holder.editText.setCursorVisible(editable);
                // A read-only field lets the click go to the row.
                holder.editText.setClickable(editable);
                holder.editText.setLongClickable(editable);
                if (textSize != null)
                    holder.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                if (textColor != null)
                    holder.editText.setTextColor(textColor);
                if (secondaryTextColor != null)
                    holder.editText.setHintTextColor(secondaryTextColor);
            }
            if (holder.checkBox != null) {
                holder.checkBox.setVisibility(selectionMode == SelectionMode.CHECKBOX ? View.VISIBLE : View.GONE);
                // Because binding is true, the check listener returns at once and no truth is
                // rewritten.
                holder.checkBox.setChecked(p.getTruth());
                // A disabled box still shows the proposition's truth; it just cannot be toggled.
                holder.checkBox.setEnabled(checkable && inputEnabled);
            }
            if (holder.imageView != null) {
                String uri = p.getImageUri();
                // A null or empty URI hides the image. An image is loaded only when a loader has
                // been set.
                holder.imageView.setVisibility(TextUtils.isEmpty(uri) ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(uri) && imageLoader != null)
                    imageLoader.load(uri, holder.imageView);
            }
            // Positions without a stored colour get the default. For example, after clearSelection
            // every row is painted WHITE unless defaultColor was changed.
            onApplyItemColor(holder, position, itemColors.get(position, defaultColor));
        } finally {
            holder.binding = false;
        }
        if (onBindViewHolderListener != null)
            onBindViewHolderListener.onBindViewHolder(holder, p, position);
    }

    /**
     * Paints the row in the colour given to its position (the default colour when none was).
     */
    protected void onApplyItemColor(PropositionViewHolder h, int position, int color) {
        h.itemView.setBackgroundColor(color);
    }

    /**
     * Called after a proposition of the list changed, before the state listener hears of it.
     */
    protected void onPropositionChanged(List<Qcm.Proposition> propositions, Qcm.Proposition p, int position) {
    }

    /**
     * Called when the user ticks or unticks a proposition, once its truth is set.
     */
    protected void onPropositionChecked(PropositionViewHolder holder, int position, CompoundButton buttonView, boolean isChecked) {
    }

    protected void dispatchPropositionChanged(Qcm.Proposition p, int position) {
        // The subclass hook runs before the external listener. Both receive the whole list, which
        // already holds the change.
        onPropositionChanged(propositions, p, position);
        if (propositionStateListener != null)
            propositionStateListener.onPropositionStateChanged(propositions, p, position);
    }

    /**
     * With single selection, choosing a proposition unchooses the others.
     */
    void setTruth(int position, boolean truth) {
        // Example with single selection and rows 0 to 2 where row 1 is true: ticking row 2 sets
        // row 2 true, clears row 1 and notifies row 1 so its box redraws. Row 2 itself is not
        // notified here. Unticking a row never changes the other rows.
        propositions.get(position).setTruth(truth);
        if (truth && !multipleSelection) {
            for (int i = 0; i < propositions.size(); i++) {
                if (i != position && propositions.get(i).getTruth()) {
                    propositions.get(i).setTruth(false);
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Where row clicks are on and input is allowed, a click chooses the proposition or unchooses
     * it, then the proposition listener hears of it.
     */
    void onItemClick(PropositionViewHolder holder) {
        int position = holder.getAdapterPosition();
        // Both row clicks and input must be enabled. The position check guards against recycled or
        // removed rows.
        if (!itemClickEnabled || !inputEnabled || position < 0 || position >= propositions.size())
            return;
        Qcm.Proposition p = propositions.get(position);
        // The click toggles the truth. The row is redrawn only in CHECKBOX mode, because there its
        // box must show the new state.
        setTruth(position, !p.getTruth());
        if (selectionMode == SelectionMode.CHECKBOX)
            notifyItemChanged(position);
        if (propositionListener != null)
            propositionListener.onPropositionClick(holder, p, position);
        dispatchPropositionChanged(p, position);
    }

    // The row's image and buttons report their clicks to the item view listeners.
    void attachItemViewListeners(View view, final PropositionViewHolder holder) {
        // Only leaf views ever get listeners. Groups are walked recursively, so nested buttons are
        // reached too.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                attachItemViewListeners(group.getChildAt(i), holder);
        } else if (view != holder.editText && view != holder.checkBox && (view == holder.imageView || view.isClickable())) {
            view.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                // Falls back to the row click when no listener is set, when the position is stale,
                // or when the listener returns false.
                if (onItemViewClickListener == null || position < 0
                        || !onItemViewClickListener.onItemViewClick(v, holder, propositions.get(position), position))
                    onItemClick(holder);
            });
            view.setOnLongClickListener(v -> {
                int position = holder.getAdapterPosition();
                return onItemViewLongClickListener != null && position >= 0
                        && onItemViewLongClickListener.onItemViewLongClick(v, holder, propositions.get(position), position);
            });
        }
    }

    View createItemView(ViewGroup parent) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        CheckBox checkBox = new CheckBox(parent.getContext());
        // These ids match what PropositionViewHolder looks up, so the built row has a field and a
        // box but no image.
        checkBox.setId(R.id.checkbox);
        row.addView(checkBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        EditText input = new EditText(parent.getContext());
        input.setId(R.id.input);
        // A width of 0 with weight 1 lets the field take all the width the box leaves.
        row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    public void setItemColor(int position, int color) {
        updateItemColor(position, color, true);
    }

    /**
     * Gives the row its colour, shown at once when notify is true, else at its next bind.
     */
    public void updateItemColor(int position, int color, boolean notify) {
        // Stored by position. It survives rebinds and swipes, but not clearSelection or reset.
        itemColors.put(position, color);
        if (notify)
            notifyItemChanged(position);
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    /**
     * Every row back to the default colour.
     */
    public void clearSelection() {
        // Only the colours are dropped. The propositions' truths stay as they are.
        itemColors.clear();
        notifyDataSetChanged();
    }

    /**
     * Drops the rows' colours, shown at once when notify is true.
     */
    public void reset(boolean notify) {
        // Clears the same colours as clearSelection, but redraws only when notify is true.
        itemColors.clear();
        if (notify)
            notifyDataSetChanged();
    }

    public List<Integer> getSelectedIndexes() {
        // The indexes of true propositions, in ascending order.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < propositions.size(); i++) {
            if (propositions.get(i).getTruth())
                indexes.add(i);
        }
        return indexes;
    }

    public List<Qcm.Proposition> getSelectedPropositions() {
        List<Qcm.Proposition> selected = new ArrayList<>();
        for (Qcm.Proposition p : propositions) {
            if (p.getTruth())
                selected.add(p);
        }
        return selected;
    }

    /**
     * A swiped row leaves the list.
     */
    public void onItemSwiped(int position) {
        if (position < 0 || position >= propositions.size())
            return;
        // The proposition is removed before the colours shift. For example, colours {1: red, 3:
        // blue} become {2: blue} when row 1 is removed.
        Qcm.Proposition p = propositions.remove(position);
        shiftItemColors(position);
        notifyItemRemoved(position);
        // Listeners get the removed proposition and its former position, which the list no longer
        // holds.
        dispatchPropositionChanged(p, position);
    }

    private void shiftItemColors(int position) {
        // The keys are collected into a separate array because rewriting keys in place while
        // iterating would reorder the array under the loop.
        SparseIntArray shifted = new SparseIntArray();
        for (int i = 0; i < itemColors.size(); i++) {
            int key = itemColors.keyAt(i);
            if (key != position)
                shifted.put(key > position ? key - 1 : key, itemColors.valueAt(i));
        }
        itemColors.clear();
        for (int i = 0; i < shifted.size(); i++)
            itemColors.put(shifted.keyAt(i), shifted.valueAt(i));
    }

    public boolean isMultipleSelection() {
        return multipleSelection;
    }

    public void setMultipleSelection(boolean multipleSelection) {
        // Nothing is rebound, and truths that are already set stay set. Single selection only
        // applies to the next tick.
        this.multipleSelection = multipleSelection;
    }

    /**
     * A null mode shows no check box.
     */
    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
        // Every row is rebound so each box is shown or hidden at once.
        notifyDataSetChanged();
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        notifyDataSetChanged();
    }

    /**
     * Read-only labels can't be typed into.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        notifyDataSetChanged();
    }

    public void setItemClickEnabled(boolean itemClickEnabled) {
        // No rebind is needed because onItemClick reads this flag when the click happens.
        this.itemClickEnabled = itemClickEnabled;
    }

    /**
     * Without input nothing can be ticked, clicked or typed.
     */
    public void setInputEnabled(boolean inputEnabled) {
        // This flag governs the field's editability, whether the box is enabled, and whether row
        // clicks count, so every row is rebound.
        this.inputEnabled = inputEnabled;
        notifyDataSetChanged();
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        // Nothing is rebound; the loader is used for rows bound after this call.
        this.imageLoader = imageLoader;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setTextSize(float textSizeInSp) {
        // Applied in sp units on the next bind, which notifyDataSetChanged triggers for every row.
        this.textSize = textSizeInSp;
        notifyDataSetChanged();
    }

    /**
     * The label's colour and the hint's; null keeps the layout's.
     */
    public void setTextColors(Integer textColor, Integer secondaryTextColor) {
        this.textColor = textColor;
        this.secondaryTextColor = secondaryTextColor;
        notifyDataSetChanged();
    }

    public Integer getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public void setPropositionListener(PropositionListener propositionListener) {
        this.propositionListener = propositionListener;
    }

    public void setOnItemViewClickListener(OnItemViewClickListener listener) {
        this.onItemViewClickListener = listener;
    }

    public void setOnItemViewLongClickListener(OnItemViewLongClickListener listener) {
        this.onItemViewLongClickListener = listener;
    }

    public void setOnBindViewHolderListener(OnBindViewHolderListener listener) {
        this.onBindViewHolderListener = listener;
    }

    public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener listener) {
        this.onItemCheckedChangeListener = listener;
    }

    public void setPropositionStateChangeListener(PropositionStateListener listener) {
        this.propositionStateListener = listener;
    }
}
