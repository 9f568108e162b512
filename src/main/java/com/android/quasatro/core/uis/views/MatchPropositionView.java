package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

/**
 * Propositions matched in pairs: two columns, each row a pair (the even offset on the left, the
 * odd one on the right). The items are dragged in any direction until each sits in its slot.
 */
public class MatchPropositionView extends OrderablePropositionView {

    public MatchPropositionView(Context context) {
        this(context, null);
    }

    public MatchPropositionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MatchPropositionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(LayoutManagerFactory.create(context, 2));

        // The list's up and down drags give way to drags across the grid.
        itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int dir) {
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                int sPos = source.getAdapterPosition();
                int tPos = target.getAdapterPosition();
                Collections.rotate(adapter.getItems().subList(Math.min(sPos, tPos), Math.max(sPos, tPos) + 1), sPos < tPos ? -1 : 1);
                adapter.notifyItemMoved(sPos, tPos);
                return true;
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                syncTruthWithCorrectAnswers();
                if (exerciseStateListener != null)
                    exerciseStateListener.onExerciseStateChanged(exercise);
            }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                if (!isInputEnabled())
                    return 0;

                return super.getMovementFlags(recyclerView, viewHolder);
            }
        });
        itemTouchHelper.attachToRecyclerView(this);
    }
}
