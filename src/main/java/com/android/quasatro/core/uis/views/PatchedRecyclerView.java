/*
 * After every layout request, this view also posts a task to its message queue that lays the view
 * out again at its current bounds and calls onLayout directly. pendingLayout stops requests made
 * before that task runs from posting more.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * {@link RecyclerView} that schedules an explicit layout pass after each layout request.
 * */
public class PatchedRecyclerView extends RecyclerView {

    /**
     * Set when a task is posted and cleared when it runs, so one run covers any number of
     * requests.
     */
    private boolean pendingLayout = false;

    public PatchedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PatchedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();

        if (!pendingLayout) {
            pendingLayout = true;

            post(new Runnable() {
                @Override
                public void run() {
                    pendingLayout = false;
                    layout(getLeft(), getTop(), getRight(), getBottom());
                    onLayout(false, getLeft(), getTop(), getRight(), getBottom());
                }
            });
        }
    }
}
