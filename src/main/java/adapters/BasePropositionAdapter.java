/*
 * Adds editing to PropositionAdapter rows. onCreateViewHolder wires each field's focus and
 * editor-action callbacks and the cancel button once per holder, and bindHolder reapplies the
 * hint, IME options, single-line mode and cancel visibility on every bind. Most setters take
 * effect by rebinding all rows through notifyDataSetChanged. addItem and onRemoveItem edit the
 * inherited propositions list, notify the exact position and report the change through
 * dispatchPropositionChanged. A pending focus index set on append is used up by the next bind of
 * that position, so the new field takes the focus once it appears.
 */
package adapters;

import proposition.PropositionAdapter;
import res.R;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.Decoder;

import java.util.List;

/**
 * Proposition rows the user types into: fields can be appended and cancelled (the row's
 * cancel_button), and their focus and keyboard actions are reported with the row's position.
 */
public class BasePropositionAdapter extends PropositionAdapter {

    /**
     * The return value becomes the EditText's editor-action result, so true consumes the action;
     * position is the holder's adapter position when the action fires.
     */
    public interface EditorActionListener {
        boolean onEditorAction(TextView v, int actionId, KeyEvent event, int position);
    }

    public interface FocusChangeListener {
        void onFocusChange(View v, boolean hasFocus, int position);
    }

    FocusChangeListener focusChangeListener;
    EditorActionListener editorActionListener;
    String textHint;
    /**
     * Maps a row position to its hint; when set it is tried before textHint, which stays in use if
     * decode throws.
     */
    Decoder<String, Integer> inputHint;
    /**
     * -1 leaves the field's IME options untouched; only values of 0 or more are applied.
     */
    int imeOptions = -1;
    boolean singleLine = false;
    boolean cancelable = true;
    boolean appendEnabled = true;
    boolean focusOnAppend = false;
    /**
     * Position whose field requests focus on its next bind; -1 when there is none.
     */
    int pendingFocus = -1;

    public BasePropositionAdapter(int itemLayout) {
        super(itemLayout);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The listeners are attached once per holder and read the position through
        // getAdapterPosition when the event fires, so they follow the row after it moves.
        final PropositionViewHolder holder = (PropositionViewHolder) super.onCreateViewHolder(parent, viewType);
        if (holder.editText != null) {
            holder.editText.setOnFocusChangeListener((v, hasFocus) -> {
                if (focusChangeListener != null)
                    focusChangeListener.onFocusChange(v, hasFocus, holder.getAdapterPosition());
            });
            // With no listener the lambda returns false, leaving the action to the field's default
            // handling.
            holder.editText.setOnEditorActionListener((v, actionId, event) ->
                    editorActionListener != null && editorActionListener.onEditorAction(v, actionId, event, holder.getAdapterPosition()));
        }
        View cancel = holder.itemView.findViewById(R.id.cancel_button);
        if (cancel != null)
            cancel.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                // getAdapterPosition is -1 while the row is being removed or not yet laid out;
                // such clicks are ignored, as are all clicks while cancelable is false.
                if (cancelable && position >= 0)
                    cancelItem(holder, position);
            });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Binding goes through the public bindHolder, which can also be called on a holder
        // directly.
        bindHolder((PropositionViewHolder) holder, position);
    }

    /**
     * Binds the proposition, then the field's hint, keyboard action and focus.
     */
    public void bindHolder(PropositionViewHolder holder, int position) {
        bindProposition(holder, position);
        View cancel = holder.itemView.findViewById(R.id.cancel_button);
        if (cancel != null)
            cancel.setVisibility(cancelable && inputEnabled ? View.VISIBLE : View.GONE);
        if (holder.editText == null)
            return;
        String hint = textHint;
        if (inputHint != null) {
            try {
                // A decoder failure is logged and the text hint is kept.
                hint = inputHint.decode(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null hint leaves whatever hint the recycled field already had.
        if (hint != null)
            holder.editText.setHint(hint);
        if (imeOptions >= 0)
            holder.editText.setImeOptions(imeOptions);
        holder.editText.setSingleLine(singleLine);
        // Reset before requesting focus so it happens once: after a fourth proposition is
        // appended, pendingFocus is 3 and only the next bind of position 3 calls requestFocus.
        if (position == pendingFocus) {
            pendingFocus = -1;
            holder.editText.requestFocus();
        }
    }

    /**
     * Adds the proposition at the end, unless appending is off.
     */
    public void addItem(Qcm.Proposition proposition) {
        if (!appendEnabled)
            return;
        // The new item is the last index: with 2 items already present it lands at 2.
        propositions.add(proposition);
        int position = propositions.size() - 1;
        // Set before notifyItemInserted so the bind of the new row sees it.
        if (focusOnAppend)
            pendingFocus = position;
        notifyItemInserted(position);
        dispatchPropositionChanged(proposition, position);
    }

    /**
     * The user cancels the row: it is removed.
     */
    protected boolean cancelItem(PropositionViewHolder holder, int position) {
        // Overriding this changes what a cancel click does while onRemoveItem keeps doing the
        // removal itself.
        return onRemoveItem(holder, position);
    }

    protected boolean onRemoveItem(PropositionViewHolder holder, int position) {
        // An out-of-range position removes nothing and returns false.
        if (position < 0 || position >= propositions.size())
            return false;
        Qcm.Proposition removed = propositions.remove(position);
        notifyItemRemoved(position);
        // The removed proposition is reported with its former position, after the view has been
        // told.
        dispatchPropositionChanged(removed, position);
        return true;
    }

    /**
     * recycle true keeps the adapter's list and fills it with the items; false makes the list
     * given the adapter's own.
     */
    public void setItems(List<Qcm.Proposition> items, boolean recycle) {
        if (!recycle) {
            setPropositions(items);
            return;
        }
        // When the caller passes the adapter's own list, clearing first would empty it before
        // addAll, so the copy is skipped and only the view is refreshed.
        if (items != propositions) {
            propositions.clear();
            propositions.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
        notifyDataSetChanged();
    }

    public void setFocusChangeListener(FocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    public void setEditorActionListener(EditorActionListener editorActionListener) {
        this.editorActionListener = editorActionListener;
    }

    public void setTextHint(String textHint) {
        this.textHint = textHint;
        notifyDataSetChanged();
    }

    /**
     * The hint of each field, decoded from its position; it wins over the text hint.
     */
    public void setInputHint(Decoder<String, Integer> inputHint) {
        this.inputHint = inputHint;
        notifyDataSetChanged();
    }

    public void setInputImeOptions(int imeOptions) {
        this.imeOptions = imeOptions;
        notifyDataSetChanged();
    }

    public void setInputSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
        notifyDataSetChanged();
    }

    public void setCancelableItemEnable(boolean cancelable) {
        this.cancelable = cancelable;
        notifyDataSetChanged();
    }

    public void setAppendEnabled(boolean appendEnabled) {
        // Not notified: it only gates later addItem calls.
        this.appendEnabled = appendEnabled;
    }

    /**
     * An appended field takes the focus.
     */
    public void setFieldRequestFocusOnAppendEnable(boolean enable) {
        // Read by the next addItem; rows already shown are unaffected.
        this.focusOnAppend = enable;
    }
}
