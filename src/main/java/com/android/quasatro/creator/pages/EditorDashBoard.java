/*
 * Shows a fragment that lists Qcm items in a RecyclerView, with drag-to-reorder on each row's
 * handle and a popup menu for removing an item or showing info. Changes are sent to the registered
 * ItemListeners, which are kept in a concurrent queue, on a move, at the end of a drag, on a click
 * and on a removal request. The layout is set in onCreate and the RecyclerView is found in
 * onViewCreated, so bindItems must be called after the view exists, since it builds the adapter
 * and attaches the touch helper.
 */
package com.android.quasatro.creator.pages;

import app.dialog.DialogUtils;

import app.io2.AppUtils;

import app.resources2.DrawableIds;
import app.resources2.IdIds;
import app.resources2.LayoutIds;
import app.resources2.MipmapIds;
import app.resources2.StringIds2;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.ItemAdapter;

import decorations.DividerDecoration;

import ui.BaseFragment;

import com.quasatro.core.entities.Qcm;

import utils.Haptics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EditorDashBoard extends BaseFragment implements ItemAdapter.OnItemClickListener<Qcm>, ItemAdapter.OnItemLongClickListener<Qcm>, View.OnClickListener {
    RecyclerView recyclerView;
    ItemAdapter adapter;
    /**
     * Iterating a ConcurrentLinkedQueue does not throw when listeners are added or removed during
     * a callback.
     */
    ConcurrentLinkedQueue itemListeners;
    final ConcurrentLinkedQueue pendingListeners;
    ItemTouchHelper itemTouchHelper;


    public EditorDashBoard (){
        super();
        this.itemListeners = new ConcurrentLinkedQueue<>();
        this.pendingListeners = new ConcurrentLinkedQueue<>();
        // drag directions up and down, no swipe directions
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(3, 0) {
                                                       @Override
                                                       public void onSwiped(RecyclerView.ViewHolder holder, int pos) {
                                                           adapter.removeItem(holder.getAdapterPosition());
                                                       }

                                                       @Override
                                                       public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                                                           super.clearView(recyclerView, viewHolder);
                                                           for (ItemListener listener : (ConcurrentLinkedQueue<ItemListener>) EditorDashBoard.this.itemListeners) {
                                                               listener.onListChanged(adapter.getItems());
                                                           }

                                                       }

                                                       @Override
                                                       public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                                                           return super.getMovementFlags(recyclerView, viewHolder);
                                                       }

                                                       @Override
                                                       public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder holder1) {
                                                           int posTarget = holder1.getAdapterPosition();
                                                           int posSource = holder.getAdapterPosition();

                                                           Collections.swap(adapter.getItems(), holder.getAdapterPosition(), holder1.getAdapterPosition());

                                                           ((ItemAdapter.ItemViewHolder) holder).positionText.setText((posTarget < posSource ? posSource : (posTarget + 1)) + "");
                                                           ((ItemAdapter.ItemViewHolder) holder1).positionText.setText((posSource + 1) + "");

                                                           adapter.notifyItemMoved(posSource, posTarget);
                                                           for (ItemListener listener : (ConcurrentLinkedQueue<ItemListener>) EditorDashBoard.this.itemListeners) {
                                                               listener.onItemMoved(adapter.getItems(), posSource, posTarget);
                                                           }
                                                           return true;
                                                       }
                                                   });
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) findViewById(IdIds.recycler_view);
    }

    @Override
    public void onItemClick(View v, Qcm item, int position) {
        if (v.getId() == IdIds.qma_button_menu) {
            showPopupMenu(v, item, position);
        } else {
            for (ItemListener listener : (ConcurrentLinkedQueue<ItemListener>) this.itemListeners) {
                listener.onItemClick(position);
            }
            if (recyclerView != null) {
                adapter.setSelection(position);

            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(LayoutIds.editor_dashboard);
    }

    public boolean addItemListener(ItemListener listener) {
        return addItemListenerAt(listener, -1);
    }

    /**
     * addItemListener passes -1 and bindItems passes 0, and how the position is used is up to
     * AppUtils.addToQueue.
     */
    public boolean addItemListenerAt(final ItemListener listener, final int pos) {
        return AppUtils.addToQueue(itemListeners, listener, true, pos);
    }

    public ItemAdapter getAdapter() {
        return adapter;
    }

    public List getItems() {
        // Before bindItems there is no adapter, so a fresh empty list is returned and changes to
        // it are not kept.
        return adapter != null ? adapter.getItems() : new ArrayList<>();
    }

    @Override
    public void onClick(View v) {
    }

    public void bindItems(List items, ItemListener listener) {
        // The listener is registered before the adapter exists, so it is already in place for the
        // first events.
        if (listener != null) addItemListenerAt(listener, 0);
        findViewById(IdIds.action_button).setOnClickListener(this);
        setupAdapter(items);
    }

    private void setupAdapter(List items) {
        final FragmentActivity context = getActivity();


        adapter = new ItemAdapter(LayoutIds.item_row, items) {
            @Override
            public void bindItem(final ItemAdapter.ItemViewHolder holder, int position) {
                super.bindItem(holder, position);

                // Drag starts only from a long press on the handle, with a 45 ms vibration, and
                // returning false leaves the long click unconsumed.
                holder.dragHandle.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Haptics.vibrate(EditorDashBoard.this.getContext(), 45L);
                        itemTouchHelper.startDrag(holder);
                        return false;
                    }
                });
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                 bindItem((ItemAdapter.ItemViewHolder) holder, position);
            }
        };
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        // The layout manager and the divider are set only when getActivity() returns a context. The adapter
        // is attached either way.
        if (context != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new DividerDecoration(context, LinearLayoutManager.VERTICAL));
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setClipToPadding(true);

        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Items are set only when the list is non-empty, and the adapter otherwise keeps the list
        // given to its constructor.
        if (items != null && items.size() > 0) adapter.setItems(items);
        recyclerView.setAdapter(adapter);
    }

    public void refresh() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public boolean removeItemListener(ItemListener listener) {
        return itemListeners.remove(listener);
    }

    public void scrollToPosition(int pos) {
        if (adapter != null && recyclerView != null) {
            adapter.setSelection(pos);
            recyclerView.scrollToPosition(pos);
        }
    }

    public void showPopupMenu(View view, Qcm object, int position) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);

        popup.inflate(MipmapIds.item_options);
        popup.show();
        popup.setOnMenuItemClickListener(item -> onMenuItemSelected(object, position, item));
    }

    /**
     * Every listener is asked, because the call comes before the || and is never short-circuited.
     * If none reports that it changed the list, the adapter removes the row itself, and the
     * removal is animated either way. Returning false leaves the menu click unconsumed.
     */
    private boolean onMenuItemSelected(Qcm object, int position, MenuItem item) {
        if (item.getItemId() == IdIds.action_remove) {
            boolean hasModifiedList = false;

            for (ItemListener listener : (ConcurrentLinkedQueue<ItemListener>) itemListeners) {
                hasModifiedList = listener.onItemRemoveRequested(object, position, 1) || hasModifiedList;
            }
            if (!hasModifiedList) adapter.removeItem(position);
            adapter.notifyItemRemoved(position);
        } else if (item.getItemId() == IdIds.action_info) {
            DialogUtils.createMessageDialog(getActivity(), DrawableIds.ic_info, getString(StringIds2.dialog_title), getString(StringIds2.dialog_message));
        }
        return false;
    }


    @Override
    public boolean onItemLongClick(ItemAdapter.ItemViewHolder holder, Qcm object, int position) {
        return false;
    }

    public interface ItemListener {
        void onItemMoved(List items, int posSrc, int posTarget);

        void onListChanged(List items);

        void onItemClick(int position);

        boolean onItemRemoveRequested(Qcm item, int position, int nb);
    }

    /**
     * Gives empty defaults for every method but onItemMoved, so it can be written as a lambda, and
     * a removal request it receives reports no change, which lets the dashboard remove the row
     * itself.
     */
    public interface ItemListenerAdapter extends ItemListener {
        @Override
        default void onListChanged(List items) {

        }

        @Override
        default void onItemClick(int position) {

        }

        @Override
        default boolean onItemRemoveRequested(Qcm item, int position, int nb) {
            return false;
        }
    }
}
