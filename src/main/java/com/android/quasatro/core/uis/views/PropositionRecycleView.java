/*
 * Sets up an editable proposition list that moves the keyboard to the next field, takes its layout
 * manager from a factory, clips to padding and installs a data observer. When a removal leaves no
 * items, the observer appends a fresh editable item and refreshes, so removals never leave the
 * list empty.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

public abstract class PropositionRecycleView extends PropositionEditableRecycleView {

    public PropositionRecycleView(Context context, AttributeSet set, int style) {
        super(context, set, style);
        setInputImeOptions(EditorInfo.IME_ACTION_NEXT);
        setLayoutManager(LayoutManagerFactory.createLayoutManager(context));
        setClipToPadding(true);
        setDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                // Checked after every range removal, e.g. deleting the last remaining item
                // triggers the new editable row.
                if (getItemCount() == 0) {
                    appendEditableItem();
                    PropositionRecycleView.this.refresh();
                }
            }
        });
    }
}
