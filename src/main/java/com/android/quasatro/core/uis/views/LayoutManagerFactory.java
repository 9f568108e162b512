package com.android.quasatro.core.uis.views;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Layout managers of the proposition lists.
 */
public final class LayoutManagerFactory {

    private LayoutManagerFactory() {
    }

    /**
     * One row under the other.
     */
    public static RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
    }

    /**
     * Rows of that many columns.
     */
    public static RecyclerView.LayoutManager create(Context context, int spanCount) {
        return new GridLayoutManager(context, spanCount);
    }
}
