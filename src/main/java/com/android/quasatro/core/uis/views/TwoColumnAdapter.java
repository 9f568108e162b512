/*
 * Adapter for TwoColumnPropositionView that treats each pair of positions as one row, with even
 * offsets in the left column and odd offsets in the right. Binding hides the divider on left items
 * and applies the matching column hint. Removing an item removes its whole row.
 */
package com.android.quasatro.core.uis.views;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import proposition.PropositionAdapter;
import res.IdRes;

class TwoColumnAdapter extends PropositionEditableRecycleView.PropositionAdapter {

    final TwoColumnPropositionView columnView;
    TwoColumnAdapter(TwoColumnPropositionView twoColumnPropositionView, int itemLayout) {
       twoColumnPropositionView.super(itemLayout);
       columnView = twoColumnPropositionView;
    }

    @Override
    protected boolean onRemoveItem(PropositionAdapter.PropositionViewHolder holder, int position) {
        View editor = holder.itemView.findViewById(IdRes.editor);
        editor.clearFocus();
        // Position 0, or a holder without a position, is kept, yet the call still returns true.
        if(holder.getPosition() < 1){
            return true;
        }
        // Removes the item together with the other item of its row.
        propositions.remove(holder.getPosition());
        // The second index is the row's left item. Removing position 3 deletes 3, then 2. Removing
        // position 2 deletes 2, then 2 again, which now holds the old position 3.
        propositions.remove(holder.getPosition() - holder.getPosition() % 2);
        notifyItemRangeRemoved(holder.getPosition() - holder.getPosition() % 2, 2);
        return true;
    }

    @Override
    public void bindHolder(PropositionAdapter.PropositionViewHolder holder, int offset) {
        super.bindHolder(holder, offset);
        if(offset % 2 == 0) {
            holder.getView().findViewById(IdRes.divider).setVisibility(View.GONE);
            if(!TextUtils.isEmpty(columnView.columnATextHint)){
                holder.editText.setHint(columnView.columnATextHint);
            }
        }else if(!TextUtils.isEmpty(columnView.columnBTextHint)){
            holder.editText.setHint(columnView.columnBTextHint);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PropositionAdapter.PropositionViewHolder) holder, position);
    }
}
