/*
 * Shows an editable list of Qcm.Proposition rows through an inner PropositionAdapter that
 * setupAdapter builds and wires to this view's handlers. Editor actions move focus to the next row
 * or append an empty row at the end, and losing focus can trim a label. Bind, check and
 * state-change events call an overridable hook before the listener set from outside, while clicks
 * ask the outside listener first. Adapter data events go through adapterDataObserver to the
 * optional dataObserver; the forwarder is registered in setupAdapter, removed on detach and added
 * again on attach when dataObserver is set. Settings kept in fields, such as the hint, selection
 * mode and item layout, reach a new adapter when setItemLayout rebuilds it.
 */
package com.android.quasatro.core.uis.views;

import adapters.BasePropositionAdapter;
import proposition.PropositionAdapter.OnBindViewHolderListener;
import proposition.PropositionAdapter.OnItemCheckedChangeListener;
import proposition.PropositionAdapter.OnItemViewClickListener;
import proposition.PropositionAdapter.OnItemViewLongClickListener;
import proposition.PropositionAdapter.PropositionViewHolder;
import proposition.PropositionAdapter.SelectionMode;
import app.dialog.ImageViewDialog;
import display.ExerciseDisplay;
import display.PropositionStateListener;
import display.PropositionViewContract;
import display.PropositionsView;
import images.ImageLoader;
import res.R;
import com.quasatro.core.interfaces.Decoder;
import utils.Haptics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Ce widget affiche une liste editable de {@link Qcm.Proposition} et possede
 * certaines spécificités telles que
 * <ul>
 * <li>Possibilité d'ajouter un nouveau champs Editable</li>
 * <li>Déplacement automatique du focus sur les champs par le clavier</li>
 * <li>La possibilité de ne sélectionner qu'un ou plusieurs itemcs en même temps en changeant le mode de sélection</li>
 * </ul>
 */
public class PropositionEditableRecycleView extends PatchedRecyclerView implements ExerciseDisplay, PropositionsView, OnBindViewHolderListener, OnItemViewClickListener, OnItemViewLongClickListener, PropositionViewContract {


    /**
     * Row adapter built by createAdapter. Every constructor attaches this view's focus and
     * editor-action handlers, which are instance fields and so are already assigned when the
     * view's constructor calls setupAdapter. A layout of 0 means the default editable row layout.
     */
    public class PropositionAdapter extends BasePropositionAdapter {

        public PropositionAdapter() {
            this(R.layout.item_editable_proposition);
        }

        public PropositionAdapter(int itemLayout) {
            super(itemLayout == 0 ? R.layout.item_editable_proposition : itemLayout);
            setFocusChangeListener(focusChangeHandler);
            setEditorActionListener(editorActionHandler);
        }

        /**
         * Before the row is cancelled, focus goes to the holder of the laid-out child at index
         * position - 1; the first row moves no focus. The result is the base adapter's.
         */
        @Override
        protected boolean cancelItem(PropositionViewHolder holder, int position) {
            if (position > 0) {
                final PropositionViewHolder previous = getViewHolderAt(position - 1);
                if (previous != null) {
                    previous.editText.requestFocus();
                }
            }

            return super.cancelItem(holder, position);
        }
    }

    /**
     * Current row adapter, replaced by setupAdapter, setAdapter and attachAdapter.
     */
    PropositionAdapter adapter;
    /**
     * Applied to each adapter in attachAdapter, so adapters built later get it too. Null until
     * setItemSelectorType is called.
     */
    SelectionMode selectorType;
    String textHint;
    /**
     * Check state of rows added by appendEditableItem; existing rows keep theirs.
     */
    boolean defaultCheckState = false;
    /**
     * Layout resource for rows built by createAdapter; 0 selects the default.
     */
    int itemLayout = 0;
    /**
     * Called in queue order after onBindViewHolder on every bind. The concurrent queue can be
     * changed while it is iterated without throwing.
     */
    ConcurrentLinkedQueue<OnBindViewHolderListener> onBindViewHolderListeners = new ConcurrentLinkedQueue<>();
    OnItemCheckedChangeListener onItemCheckedChangeListener;
    OnItemViewLongClickListener onItemViewLongClickListener;
    OnItemViewClickListener onItemViewClickListener;
    /**
     * When false, Done, Next or Go on the last row gives haptic feedback instead of appending a
     * row.
     */
    boolean appendFieldOnImeAction = true;
    /**
     * When true, a row's label is trimmed when its field loses focus.
     */
    boolean autoTrimOnLoseFocus = false;
    PropositionStateListener propositionStateListener;
    /**
     * An external listener that returns true wins. Done, Next and Go on the last row either append
     * a field or give haptic feedback, and they always count as consumed. On other rows they move
     * focus to the next row and are consumed only if it is laid out.
     */
    private BasePropositionAdapter.EditorActionListener editorActionHandler = new BasePropositionAdapter.EditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event, int position) {
            // An outside listener returning false still lets the default handling run.
            if (onItemEditorActionListener != null && onItemEditorActionListener.onEditorAction(v, actionId, event, position))
                return true;

            boolean consumed = false;
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                // Counts adapter items, as position is an adapter position.
                final int itemCount = getItemCount();
                // Any position at or past the last index counts as the last row: with 3 items,
                // position 2 appends. With 0 items the bound is -1, so even -1 qualifies.
                if (position >= itemCount - 1) {
                    // Si l'utilisateur appuie sur fermer sur le dernier éléments, appendEditableItem() sera invoqué
                    // A chaque appelle, un nouveau champs Editable est couplé à la liste
                    if (appendFieldOnImeAction)
                        appendEditableItem();
                    else {
                        try {
                            // getFocusedChild gives the direct child, the row, that holds focus.
                            // Any exception from the haptics call is only printed.
                            View view = getFocusedChild();
                            if (null != view)
                                Haptics.performHaptic(view);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    consumed = true;
                } else {
                    // Consumed only when the next row has a view holder; otherwise false is
                    // returned and the action is left unhandled here.
                    consumed = focusItem(position + 1);
                }
            }

            return consumed;
        }

    };
    /**
     * Outside observer that adapterDataObserver passes every adapter data event to; may be null.
     */
    AdapterDataObserver dataObserver;

    public PropositionEditableRecycleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PropositionEditableRecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutManager(LayoutManagerFactory.createLayoutManager(context));
        setupAdapter();
    }

    /**
     * Adapter state-change callback. The onBeforePropositionUpdate hook runs first, getting the
     * position as its third argument, then the outside listener if one is set.
     */
    protected void dispatchPropositionChanged(List list, Qcm.Proposition proposition, int position) {
        onBeforePropositionUpdate(list, proposition, position);
        if (propositionStateListener != null) {
            propositionStateListener.onPropositionStateChanged(list, proposition, position);
        }
    }

    /**
     * Unregistering an observer that is not registered throws in RecyclerView's observable. That
     * exception, and any other, is ignored here.
     */
    private void unregisterDataObserver() {
        try {
            adapter.unregisterAdapterDataObserver(adapterDataObserver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Ajoute un nouveau champs Editable qui sera à la dernière ligne (le curseur automatiquement déplacé sur le nouveau champs).
     * utilise {@link #setFieldRequestFocusOnAppendEnable(boolean)} pour activer le déplacement du curseur sur le nouveau champs
     */

    @Override
    public void appendEditableItem() {
        // The new row has an empty label and defaultCheckState.
        adapter.addItem(new Qcm.Proposition("", defaultCheckState));
    }

    /**
     * Null when there is no adapter or the index is past the end. Unlike getPropositionAt, it does
     * not check for a negative index.
     */
    public Qcm.Proposition getProposition(int index) {
        return (null == adapter || adapter.getItemCount() <= index) ? null : adapter.getItem(index);
    }

    @Override
    public void refresh() {
        if (null != adapter)
            adapter.notifyDataSetChanged();
    }


    /**
     * Null for a negative index or one past the end. focusChangeHandler relies on this to drop
     * events from rows without a valid position.
     */
    public Qcm.Proposition getPropositionAt(int index) {
        if (index < 0 || getItemCount() <= index)
            return null;
        return getPropositions().get(index);
    }

    /**
     * index is a child index among laid-out rows, not an adapter position; the result is null past
     * the child count. The cast assumes every child holder is a PropositionViewHolder.
     */
    protected PropositionViewHolder getViewHolderAt(int index) {
        if (index >= getChildCount())
            return null;

        View child = getChildAt(index);

        if (null == child)
            return null;

        return (PropositionViewHolder) getChildViewHolder(child);
    }

    @Override
    public boolean onItemViewClick(View v, PropositionViewHolder vh, Qcm.Proposition proposition, int index) {
        if (null != onItemViewClickListener && onItemViewClickListener.onItemViewClick(v, vh, proposition, index))
            return true;

        if (v == vh.imageView) {
            ImageViewDialog.create(getContext(), adapter.getImageLoader(), proposition.getImageUri());
        }

        return false;
    }

    /**
     * Builds and wires a new adapter, both from the constructor and from setItemLayout. Items and
     * settings given to the previous adapter are not copied, and adapterDataObserver is registered
     * on each new adapter.
     */
    protected void setupAdapter() {
        adapter = createAdapter();
        adapter.setOnBindViewHolderListener(new OnBindViewHolderListener() {
            @Override
            public void onBindViewHolder(PropositionViewHolder v, Qcm.Proposition item, int position) {
                PropositionEditableRecycleView.this.onBindViewHolder(v, item, position);

                if (!onBindViewHolderListeners.isEmpty())
                    for (OnBindViewHolderListener l : onBindViewHolderListeners)
                        l.onBindViewHolder(v, item, position);

            }
        });
        // setupAdapter turns focus-on-append on again for every new adapter, even after
        // setFieldRequestFocusOnAppendEnable(false).
        adapter.setFieldRequestFocusOnAppendEnable(true);
        adapter.setOnItemViewClickListener(this);
        adapter.setOnItemViewLongClickListener(this);
        adapter.setTextHint(textHint);

        // attachAdapter applies selectorType and sets the adapter on the RecyclerView without the
        // type check in setAdapter.
        attachAdapter(adapter);

        adapter.registerAdapterDataObserver(adapterDataObserver);

        adapter.setOnItemCheckedChangeListener(new OnItemCheckedChangeListener() {
            @Override
            public void onItemCheckedChanged(PropositionViewHolder v, Qcm.Proposition item, int position) {
                onItemChecked(v, item, position);
                if (null != onItemCheckedChangeListener)
                    onItemCheckedChangeListener.onItemCheckedChanged(v, item, position);
            }

        });

        adapter.setPropositionStateChangeListener(this::dispatchPropositionChanged);
    }

    /**
     * Hook for subclasses, called on every bind before the queued listeners; empty here.
     */
    @Override
    public void onBindViewHolder(PropositionViewHolder v, Qcm.Proposition item, int position) {

    }

    protected PropositionAdapter createAdapter() {
        return itemLayout != 0 ? new PropositionAdapter(itemLayout) : new PropositionAdapter();
    }

    @Override
    public boolean onItemViewLongClick(View v, PropositionViewHolder vh, Qcm.Proposition item, int index) {
        return null != onItemViewLongClickListener && onItemViewLongClickListener.onItemViewLongClick(v, vh, item, index);
    }

    protected void onItemChecked(PropositionViewHolder v, Qcm.Proposition p, int position) {

    }

    /**
     * Hook called after any trimming and before the outside focus listener, only for positions
     * that getPropositionAt resolves.
     */
    protected void onItemFocusChanged(View v, boolean hasFocus, Qcm.Proposition item, int position) {

    }

    /**
     * Throws NullPointerException when adapter is null, unlike getItems.
     */
    public int getItemCount() {
        return adapter.getItemCount();
    }

    protected final int getItemLayout() {
        return itemLayout;
    }

    public List<Qcm.Proposition> getItems() {
        return adapter != null ? adapter.getItems() : new ArrayList<>();
    }

    protected PropositionAdapter getPropositionAdapter() {
        return this.adapter;
    }

    @Override
    public List<Qcm.Proposition> getPropositions() {
        return adapter.getItems();
    }

    public SelectionMode getSelectorType() {
        return selectorType;
    }

    /**
     * Hook run before the outside state listener; its third argument is the position given by the
     * adapter.
     */
    protected void onBeforePropositionUpdate(List l, Qcm.Proposition proposition, int action) {

    }


    /**
     * The index is an adapter position; false when that row is not laid out. Each child view must
     * contain a view with id input, or this throws.
     */
    public boolean focusItem(int index) {
        final ViewHolder holder = findViewHolderForAdapterPosition(index);
        if (null != holder) {
            holder.itemView.findViewById(R.id.input).requestFocus();
            return true;
        }
        return false;
    }


    /**
     * Returns false and changes nothing for a null adapter; setPropositions uses it to reattach.
     */
    boolean attachAdapter(PropositionAdapter adapter) {
        if (null == adapter)
            return false;
        this.adapter = adapter;
        adapter.setSelectionMode(selectorType);
        super.setAdapter(adapter);
        return true;
    }

    /**
     * Asked first on every editor action; returning true skips the default handling.
     */
    BasePropositionAdapter.EditorActionListener onItemEditorActionListener;

    /**
     * Supprime, si activé, les espaces superflus du libellé à la perte du focus, puis relaie l'événement.
     */
    private BasePropositionAdapter.FocusChangeListener focusChangeHandler = new BasePropositionAdapter.FocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus, int position) {

            // A position out of range (past the item count, or -1 for a row that a refresh or a
            // removal took off its position) drops the event, and neither the hook nor the
            // external listener is called.
            final Qcm.Proposition item = getPropositionAt(position);
            if (null == item)
                return;

            // Trims only on focus loss, and rewrites the field only when trimming changed the
            // label, e.g. "  Paris " becomes "Paris". v must be a TextView for that write.
            if (autoTrimOnLoseFocus) {
                if (!hasFocus && item.getLabel() != null) {
                    String trimmed = item.getLabel().trim();
                    if (!Objects.equals(item.getLabel(), trimmed)) {
                        item.setLabel(trimmed);
                        ((TextView) v).setText(trimmed);
                    }
                }
            }

            onItemFocusChanged(v, hasFocus, item, position);
            if (onItemFocusChangeListener != null)
                onItemFocusChangeListener.onFocusChange(v, hasFocus, position);
        }
    };

    /**
     * Told of focus changes after the onItemFocusChanged hook, with the same view, state and
     * position.
     */
    BasePropositionAdapter.FocusChangeListener onItemFocusChangeListener;


    /**
     * Forwards every callback to dataObserver, read once into a local so the null check and the
     * call see the same observer. The two-argument onItemRangeChanged calls the base
     * implementation first.
     */
    AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            final AdapterDataObserver observer = dataObserver;
            if (null != observer)
                observer.onChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            final AdapterDataObserver observer = dataObserver;
            if (null != observer)
                observer.onItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            final AdapterDataObserver observer = dataObserver;
            if (null != observer)
                observer.onItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            final AdapterDataObserver observer = dataObserver;
            if (null != observer)
                observer.onItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            final AdapterDataObserver observer = dataObserver;
            if (null != observer)
                observer.onItemRangeMoved(fromPosition, toPosition, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            final AdapterDataObserver observer = dataObserver;
            if (null != observer)
                observer.onItemRangeRemoved(positionStart, itemCount);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers the forwarder again, as detaching unregisters it. Does nothing unless
        // setDataObserver was given a non-null observer. Exceptions are swallowed, such as the
        // one of a forwarder still registered.
        if (null != dataObserver)
            try {
                adapter.registerAdapterDataObserver(adapterDataObserver);
            } catch (Exception ignored) {

            }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the forwarder from the adapter. It comes back on attach only if dataObserver is
        // non-null at that time.
        unregisterDataObserver();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
    }

    /**
     * @param adapter Vous devez passer impérativement un instance de {@link PropositionAdapter}.
     *                Dans le cas contraire l'exception {@link IllegalArgumentException} sera génerée
     */
    @Override
    public void setAdapter(Adapter adapter) {
        if (!(adapter instanceof PropositionAdapter))
            throw new IllegalArgumentException("Not a valid Adapter instance onli EditPropositionAdapter instance is allowed.");
        this.adapter = (PropositionAdapter) adapter;
        super.setAdapter(adapter);
    }


    /**
     * Changes the layout of the current adapter only. itemLayout is left unchanged, so an adapter
     * rebuilt by setItemLayout does not keep this layout.
     */
    public void setAdapterItemLayout(@LayoutRes int itemLayout) {
        adapter.setItemLayout(itemLayout);
    }

    public void setAppendEditableFieldOnImeValidationActionEnable(boolean enable) {
        this.appendFieldOnImeAction = enable;
    }

    public void setAutoTrimPropositionInputTextOnLoseFocusEnable(boolean enable) {
        this.autoTrimOnLoseFocus = enable;
    }

    public void setCancelableItemEnable(boolean cancelable) {
        adapter.setCancelableItemEnable(cancelable);
    }

    /**
     * The forwarder reads this field on every adapter event, so a change takes effect at once;
     * null stops forwarding.
     */
    public void setDataObserver(AdapterDataObserver dataObserver) {
        this.dataObserver = dataObserver;
    }

    /**
     * @param state <b>true</b> pour appliquer aux propositions ajoutées un etat correcte par défaut sinon <b>false</b>
     */
    public void setDefaultCheckState(boolean state) {
        defaultCheckState = state;
    }

    public void setFieldRequestFocusOnAppendEnable(boolean fieldRequestFocusOnInsertEnable) {
        this.adapter.setFieldRequestFocusOnAppendEnable(fieldRequestFocusOnInsertEnable);
    }

    public void setImageLoader(ImageLoader imageLoader) {
        adapter.setImageLoader(imageLoader);
    }

    @Override
    public void setInputEnable(boolean enable) {
        adapter.setInputEnabled(enable);
    }

    public void setInputHint(Decoder<String, Integer> hint) {
        if (null != adapter)
            adapter.setInputHint(hint);
    }

    public void setInputImeOptions(int imeOptions) {
        if (null != adapter)
            adapter.setInputImeOptions(imeOptions);
    }

    public void setInputSingleLine(boolean value) {
        if (null != adapter)
            adapter.setInputSingleLine(value);
    }

    /**
     * Configure le design des items
     */
    public void setItemLayout(@LayoutRes int itemLayout) {
        // Settings passed straight to the old adapter, such as the image loader or the cancelable
        // state, are not carried over to the new one.
        this.itemLayout = itemLayout;
        setupAdapter();
    }

    public void setItemSelectorType(SelectionMode selectionMode) {
        // Stored so that adapters attached later get it too.
        selectorType = selectionMode;

        if (null != adapter)
            adapter.setSelectionMode(selectorType);
    }

    /**
     * Goes straight to the adapter and is not added to onBindViewHolderListeners.
     */
    public void setOnBindViewHolderListener(OnBindViewHolderListener listener) {
        if (null != adapter)
            adapter.setOnBindViewHolderListener(listener);
    }

    public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener onItemCheckedChangeListener) {
        this.onItemCheckedChangeListener = onItemCheckedChangeListener;
    }

    public void setOnItemEditorActionListener(BasePropositionAdapter.EditorActionListener onItemEditorActionListener) {
        this.onItemEditorActionListener = onItemEditorActionListener;
    }

    public void setOnItemFocusChangeListener(BasePropositionAdapter.FocusChangeListener onItemFocusChangeListener) {
        this.onItemFocusChangeListener = onItemFocusChangeListener;
    }

    public void setOnItemViewClickListener(OnItemViewClickListener onActionClickListener) {
        this.onItemViewClickListener = onActionClickListener;
    }

    public void setOnItemViewLongClickListener(OnItemViewLongClickListener onItemViewLongClickListener) {
        this.onItemViewLongClickListener = onItemViewLongClickListener;
    }

    @Override
    public void setPropositionStateChangeListener(PropositionStateListener stateChangeListener) {
        this.propositionStateListener = stateChangeListener;
    }

    @Override
    public void setPropositionTextDefaultColor(@ColorInt int color) {
        // Only the primary text color changes; the adapter's secondary color is passed back
        // unchanged.
        adapter.setTextColors(color, adapter.getSecondaryTextColor());
    }

    public void setPropositions(@NonNull List<Qcm.Proposition> list) {
        // recycle defaults to true.
        setPropositions(list, true);
    }

    public void setTextHint(String text) {
        // Kept so that setupAdapter can pass it to a rebuilt adapter.
        textHint = text;
        if (null != adapter) {
            adapter.setTextHint(text);
        }
    }

    @Override
    public void setTextSize(float textSize) {
        if (null != adapter) {
            adapter.setTextSize(textSize);
        }
    }

    @Override
    public void setPropositions(List<Qcm.Proposition> list, boolean recycle) {
        // A null list skips setItems, but the notify or reattach below still runs.
        if (null != list && null != adapter)
            adapter.setItems(list, recycle);

        // getAdapter returns the adapter the RecyclerView holds now. It is notified if it is a
        // proposition.PropositionAdapter; otherwise this view's adapter is attached again, which
        // also reapplies selectorType.
        final Adapter adapter = getAdapter();
        if (null != adapter && adapter instanceof proposition.PropositionAdapter)
            adapter.notifyDataSetChanged();
        else
            attachAdapter(this.adapter);
    }


}
