/*
 * An editable list laid out as a two-column grid, where each pair of propositions forms a row. The
 * constructor sets up the layout, row spacing and an observer that restores one empty row once
 * every item is removed. initDefaults, refresh and setPropositions each keep the item count even.
 * Binding goes through bindProposition, which hides the text field and shows the divider only on
 * right-hand items, and TwoColumnAdapter deletes whole rows.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import proposition.PropositionAdapter;
import res.IdRes;
import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;

public abstract class TwoColumnPropositionView extends PropositionEditableRecycleView {
    String  columnATextHint;
    String  columnBTextHint;

    int itemColumnSpacing = 4;
    public TwoColumnPropositionView(Context context, AttributeSet attrs,  int defStyle) {
        super(context, attrs, defStyle);

        setInputImeOptions(EditorInfo.IME_ACTION_NEXT);
        setLayoutManager(LayoutManagerFactory.create(getContext(), 2));
        setClipToPadding(true);
        setDataObserver(new AdapterDataObserver() {
            @Override
            public void onChanged() {

            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                // Once the last row is removed, the list gets two empty true items again, so the
                // grid shows one empty row instead of nothing.
                if(getItemCount() == 0){
                    initDefaults();
                    refresh();
                }
            }
        });

        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                // Only adapter positions 0 and 1 (the first row) get top spacing; all items get
                // left, right and bottom spacing.
                outRect.left = itemColumnSpacing;
                outRect.right = itemColumnSpacing;
                outRect.bottom = itemColumnSpacing;
                int position = parent.getChildAdapterPosition(view);
                if(position == 0 || position == 1) {
                    outRect.top = itemColumnSpacing;
                } else outRect.top = 0;
            }
        });

        setOnBindViewHolderListener((holder, proposition, offset) -> {
            bindProposition(holder, proposition, offset);
        });
        setItemSelectorType(PropositionAdapter.SelectionMode.NONE);
        // New items start checked, matching the true propositions that initDefaults and the
        // padding code add.
        setDefaultCheckState(true);
    }

    @Override
    public void initDefaults() {
        List<Qcm.Proposition> propositions = new ArrayList<>();
        // Two empty propositions marked true make up one empty row.
        propositions.add(new Qcm.Proposition("", true));
        propositions.add(new Qcm.Proposition("", true));
        this.adapter.setPropositions(propositions);
    }

    @Override
    public void refresh() {
        // Keep the item count even so every row holds both columns.
        if(adapter.getItemCount() % 2 != 0){
            adapter.getItems().add(new Qcm.Proposition("", true));
        }
        super.refresh();
    }

    private void bindProposition(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int offset){
        holder.getEditText().setVisibility(View.GONE);
        // Only odd, right-column items show the divider.
        holder.getView().findViewById(IdRes.divider).setVisibility(offset % 2 != 0? View.VISIBLE : View.GONE);
        bindItem(holder, proposition, offset);
    }

    @Override
    protected PropositionEditableRecycleView.PropositionAdapter createAdapter() {
        return new TwoColumnAdapter(this, itemLayout);
    }

    @Override
    protected void onBeforePropositionUpdate(List proposition, Qcm.Proposition updatedProposition, int offset) {
        super.onBeforePropositionUpdate(proposition, updatedProposition, offset);
    }

    public void setColumnTextHints(String left, String right){
        columnATextHint = left;
        columnBTextHint = right;
    }

    public void setColumnATextHint(String left){
        columnATextHint = left;
    }

    public void setColumnBTextHint(String right){
        columnBTextHint = right;
    }

    public void setItemColumnSpacing(int spacing){
        itemColumnSpacing = spacing;
        if(isAttachedToWindow()){
            refresh();
        }
    }

    @Override
    public void setPropositions(List<Qcm.Proposition> propositions, boolean clear) {
        // The padding item is added to the very list the caller passed in.
        if(propositions.size() % 2 != 0) propositions.add(new Qcm.Proposition("", true));
        super.setPropositions(propositions, clear);
    }
}
