/*
 * Lists rating policies from an EntityStore in a RecyclerView and reports the chosen one. A tap on
 * a row, or the positive button with a selection, goes through notifyPolicyComplete: it dispatches
 * an event, and only if that dispatch returns true does it call the completion listeners. Opening
 * the editor dismisses this instance. Saving, cancelling or pressing neutral in the editor creates
 * a fresh instance through createDialog, carrying over the listeners and maxHeight. Row menus are
 * handled by PolicyMenuClickListener. Drag reordering is forwarded to stores that implement
 * PairListener. An optional maximum height is kept across state restores and caps the scroll
 * container.
 */
package app.dialogs;

import app.dialog.AlertDialogFragment2;
import app.resources2.DrawableIds;
import app.resources2.IdIds;
import app.resources2.LayoutIds;
import app.resources2.MipmapIds;
import app.resources2.StringIds2;
import app.editor.rating.EditorRatingPolicyRepository;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.RatingPolicyAdapter;

import com.quasatro.core.entities.RatingPolicyDefinition;

import data.EntityStore;
import callbacks.ResultCallback2;

import callbacks.KeyedStore;
import callbacks.Matcher2;
import callbacks.PairListener;

import reflect.TypeResolver;
import events.EventBus;
import decorations.DividerDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RatingPolicyEditDialog extends AlertDialogFragment2 implements RatingPolicyAdapter.PolicySelectListener, View.OnClickListener, RatingPolicyAdapter.ItemMenuListener {
    /**
     * Raw list whose entries are cast to ResultCallback2 when notified; createDialog copies it
     * into each recreated instance.
     */
    final List completeListeners = new ArrayList<>();
    /**
     * May stay null until getPolicySource lazily fills it with the default repository.
     */
    EntityStore policySource;
    RatingPolicyAdapter adapter;
    /**
     * Highlighted in the adapter, reported by the positive button, and used by reopen.
     */
    RatingPolicyDefinition selectedPolicy;
    /**
     * Null means no height cap; it survives recreation through the saved-instance-state key below.
     */
    Integer maxHeight;
    ItemTouchHelper itemTouchHelper
            = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(3, 0) {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            final int toPos = target.getAdapterPosition();
            final int fromPos = source.getAdapterPosition();
            // Swaps the two entries in the adapter's list. A drag from row 2 to row 0 arrives as
            // successive moves (2 to 1, then 1 to 0), each swapping neighbours and each forwarded
            // to the store as onPair.
            Collections.swap(adapter.getItems(), fromPos, toPos);
            ((RatingPolicyAdapter.PolicyViewHolder) source).itemView.setBackgroundColor(Color.LTGRAY);
            adapter.notifyItemMoved(fromPos, toPos);
            if (policySource != null && policySource instanceof PairListener) {
                ((PairListener) policySource).onPair(fromPos, toPos);
            }
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {

            // Runs when the drag ends and clears the light-gray highlight set in onMove.
            super.clearView(recyclerView, viewHolder);
            ((RatingPolicyAdapter.PolicyViewHolder) viewHolder).itemView.setBackground(null);
        }
    });
    private View scrollContainer;
    RecyclerView recyclerView;
    private static String scrollHeightKey = "nested_scrollview_height_extra";

    /**
     * Always builds and shows a new instance under the fragment tag "MarksDefEditDialog". The
     * listeners are copied with addAll, so the new instance has its own list. The negative button
     * text depends on whether a definition is preselected.
     */
    private static RatingPolicyEditDialog createDialog(final FragmentActivity activity, final EntityStore policySource, RatingPolicyDefinition definition, List completeListeners) {
        final RatingPolicyEditDialog dialog = new RatingPolicyEditDialog();

        dialog.setTitle(activity.getString(StringIds2.dialog_title));

        dialog.setContentLayout(LayoutIds.dialog_content);

        dialog.selectedPolicy = definition;

        dialog.policySource = policySource;

        if (completeListeners != null && !completeListeners.isEmpty())
            dialog.completeListeners.addAll(completeListeners);

        dialog.setIconResource(DrawableIds.dialog_icon);

        dialog.setNegativeButtonText(activity.getString(definition != null ? StringIds2.negative_text_with_selection : StringIds2.negative_text_default));

        dialog.show(activity.getSupportFragmentManager(), "MarksDefEditDialog");

        return dialog;
    }

    private void notifyPolicyComplete(RatingPolicyDefinition ratingPolicyDefinition) {
        // The listeners run only if the bus reports the dispatch as handled (true); otherwise
        // selection produces no callback.
        if (EventBus.getInstance().dispatch("scoring_policy_selected", ratingPolicyDefinition, this)) {
            if (!completeListeners.isEmpty())
                for (Object callback : completeListeners)
                    ((ResultCallback2) callback).onComplete(ratingPolicyDefinition);
        }
    }

    /**
     * A null callback leaves the listener list null, which createDialog treats as "no listeners".
     */
    public static RatingPolicyEditDialog createWithListener(final FragmentActivity activity, final EntityStore policySource, RatingPolicyDefinition definition, final ResultCallback2 complete) {
        List completeListeners = null;
        if (complete != null)
            completeListeners = new ArrayList() {{
                add(complete);
            }};
        return createDialog(activity, policySource, definition, completeListeners);
    }

    /**
     * Passes a null store, so getPolicySource later creates the default repository.
     */
    public static RatingPolicyEditDialog createForPolicy(final FragmentActivity activity, RatingPolicyDefinition definition, final ResultCallback2 complete) {
        return createWithListener(activity, null, definition, complete);
    }

    /**
     * Needs the adapter from onViewsReady, because the current selection is saved as fallForward
     * before this dialog closes. A positive save reopens the list on the saved policy with the
     * same listeners and relabelled buttons; any other save code reports the policy directly.
     * Cancel reopens on fallForward without listeners, and neutral reopens on fallForward with
     * them. A null definition starts a new policy.
     */
    final PolicyEditorDialog showPolicyEditor(final RatingPolicyDefinition definition) {
        final RatingPolicyDefinition fallForward = adapter.getCurrentPolicy();

        // Event payload: the definition, the configured editor and this dialog, filled in that
        // order before dispatch.
        Object args[] = new Object[3];

        args[0] = definition;

        final FragmentActivity activity = getActivity();

        final EntityStore policySource = getPolicySource();

        PolicyEditorDialog.PolicySaveListener saveListener = new PolicyEditorDialog.PolicySaveListener() {
            @Override
            public void onSaved(int requestCode, RatingPolicyDefinition policyDefinition) {
                if (requestCode == DialogInterface.BUTTON_POSITIVE) {
                    AlertDialogFragment2 reopened = createDialog(activity, policySource, policyDefinition, RatingPolicyEditDialog.this.completeListeners)
                            .setMaxHeight(maxHeight);
                    reopened.setPositiveButtonText(activity.getString(StringIds2.positive_text_after_edit));
                    reopened.setNegativeButtonText(activity.getString(StringIds2.action_cancel));
                } else {

                    notifyPolicyComplete(policyDefinition);
                }
            }
        };

        PolicyEditorDialog editor = PolicyEditorDialog.createEditorDialog(activity, policySource, definition, true, null);

        args[1] = editor;

        args[2] = RatingPolicyEditDialog.this;

        editor.setSaveListener(saveListener);

        // Cancelling the editor reopens this dialog on the previously selected policy, without callbacks
        editor.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                createDialog(activity, policySource, fallForward, null)
                        .setMaxHeight(maxHeight);
            }
        });

        editor.addButtonClickListener(new ButtonClickListener() {
            @Override
            public void onClick(AlertDialogFragment2 dialog, int btn) {

                if (btn == DialogInterface.BUTTON_NEUTRAL) {
                    createDialog(activity, policySource, fallForward, completeListeners)
                            .setMaxHeight(maxHeight);
                }
            }
        });

        // Dispatched after the save, cancel and button listeners are attached, so subscribers get
        // a fully wired editor.
        EventBus.getInstance().dispatch("start_rating_policy_editor", args);

        // Dismisses the list itself; every way back goes through a new createDialog instance.
        dismiss();

        return editor;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes nothing when uncapped, so onCreateDialog leaves maxHeight null after a restore.
        if (maxHeight != null)

            outState.putInt(scrollHeightKey, maxHeight);
    }

    @Override
    public void showItemMenu(View anchor, final RatingPolicyDefinition definition, final int position) {


        final FragmentActivity activity = getActivity();

        PopupMenu menu = new PopupMenu(activity, anchor);

        menu.inflate(MipmapIds.policy_item_menu);

        Menu menuRef = menu.getMenu();

        try {

            // Reads the field, not getPolicySource, so a dialog built without a store hides delete
            // even after the default repository is created.
            KeyedStore keyedStore = (KeyedStore) policySource;

            menuRef.findItem(IdIds.menu_delete).setVisible(keyedStore != null);
        } catch (Exception e) {

            e.printStackTrace();
        }

        boolean policyValid = true;

        try {
            policyValid = ((Matcher2) policySource).matches(definition);

            MenuItem edit = menuRef.findItem(IdIds.menu_edit);

            MenuItem del = menuRef.findItem(IdIds.menu_delete);

            if (!policyValid) {

                // Marks edit and delete with " (X)"; PolicyMenuClickListener then blocks both
                // through policyValid.
                edit.setTitle(getString(StringIds2.menu_edit) + " (X)");

                del.setTitle(getString(StringIds2.menu_delete) + " (X)");
            }
        } catch (Exception e) {

            e.printStackTrace();

            policyValid = true;
        }

        menu.show();

        menu.setOnMenuItemClickListener(new PolicyMenuClickListener(this, policyValid, activity, position, definition));

        EventBus.getInstance().dispatch("show_rating_policy_popup_menu", definition, position, getPolicySource(), menu, anchor, this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Restores the cap saved by onSaveInstanceState before the base dialog is built.
        if (savedInstanceState != null && savedInstanceState.containsKey(scrollHeightKey))

            maxHeight = savedInstanceState.getInt(scrollHeightKey);
        Dialog d = super.onCreateDialog(savedInstanceState);

        return d;
    }

    /**
     * Opens the list again, on the policy selected and with the same listeners (this dialog being
     * closed).
     */
    public RatingPolicyEditDialog reopen(FragmentActivity activity) {
        RatingPolicyEditDialog dialog = createDialog(activity, getPolicySource(), selectedPolicy, completeListeners);
        // Carries over the height cap, which createDialog does not set.
        dialog.setMaxHeight(maxHeight);
        return dialog;
    }

    /**
     * The root view of the dialog's window.
     */
    public View getRootView() {
        return getDecorView2();
    }

    public RatingPolicyAdapter getAdapter() {
        return adapter;
    }

    /**
     * Requires an attached activity, because the default EditorRatingPolicyRepository is built
     * from getActivity; later calls return the same store.
     */
    public EntityStore getPolicySource() {

        if (policySource == null)
            policySource = new EditorRatingPolicyRepository(getActivity());

        return policySource;
    }

    /**
     * Returns this so it can be chained onto createDialog, as the reopen paths do.
     */
    public RatingPolicyEditDialog setMaxHeight(Integer maxHeight) {
        this.maxHeight = maxHeight;

        return this;
    }

    @Override
    public void onPolicySelected(RatingPolicyDefinition policy, int pos) {
        this.selectedPolicy = policy;

        dismiss();

        notifyPolicyComplete(policy);
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {

        super.onButtonClicked(dialog, which);

        // The base class handles the button first; only positive with a selection reports, so
        // positive with nothing selected just closes.
        if (which == DialogInterface.BUTTON_POSITIVE && selectedPolicy != null)

            notifyPolicyComplete(selectedPolicy);
    }

    @Override
    protected void onViewsReady(View loadedView) {

        super.onViewsReady(loadedView);


        TextView managePoliciesAction = (TextView) loadedView.findViewById(IdIds.create_policy_action);

        managePoliciesAction.setText(Html.fromHtml(getString(StringIds2.create_policy_link)));

        managePoliciesAction.setOnClickListener(this);

        scrollContainer = loadedView.findViewById(IdIds.scroll_container);

        recyclerView = (RecyclerView) loadedView.findViewById(IdIds.recycler_view);

        RecyclerView.LayoutManager layoutManager
                = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setScrollBarSize(8);

        recyclerView.addItemDecoration(

                new DividerDecoration(getActivity(), DrawableIds.list_divider, 1));

        EntityStore policySource = getPolicySource();

        // Drag-to-reorder is only enabled for pair-aware stores whose first generic argument is Integer
        if (policySource instanceof PairListener) {

            try {
                // Resolves the store class's first generic type argument; reordering is enabled
                // only when it is Integer, and a resolution error just leaves drag off.
                Object integerTypeClass = TypeResolver.genericArgument(policySource.getClass(), 0, 0);

                if (integerTypeClass == Integer.class) {

                    itemTouchHelper.attachToRecyclerView(recyclerView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Loads every policy from the store once; later changes reach the adapter only through the
        // menu and drag code.
        adapter = new RatingPolicyAdapter(policySource.findAll());

        adapter.setPolicySelectListener(this);

        adapter.setItemMenuListener(this);

        adapter.setSelectedPolicy(selectedPolicy);

        recyclerView.setAdapter(adapter);


        // Space in the container that the list's parent does not use, measured at this moment.
        int parentHeightSpace = scrollContainer.getHeight() - ((View) recyclerView.getParent()).getHeight();


        // Estimates 150 per row. With 40 of other space, 5 rows and maxHeight 600, 40 + 750 = 790
        // > 600, so the container is fixed at 600 high.
        if (maxHeight != null && (parentHeightSpace + (adapter.getItemCount() * 150)) > maxHeight) {

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scrollContainer.getLayoutParams();

            params.height = maxHeight;

            scrollContainer.setLayoutParams(params);
        }
    }

    @Override
    protected void onBeforeShow(View decorView) {

        super.onBeforeShow(decorView);

        // Applies the cap again after the real layout, since the estimate in onViewsReady can
        // miss.
        if (scrollContainer != null && maxHeight != null) {

            // Waits for layout changes to settle, then caps the container height once
            scrollContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                Handler handler = new Handler();

                private void applyMaxHeight() {

                    int containerHeight = scrollContainer.getHeight();

                    if (containerHeight > maxHeight) {

                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scrollContainer.getLayoutParams();

                        params.height = maxHeight;

                        scrollContainer.setLayoutParams(params);
                    }
                }

                private void removeAndRun(View.OnLayoutChangeListener listener, Runnable runnable) {

                    // Unregisters before checking, so the cap's own setLayoutParams cannot
                    // retrigger this listener.
                    RatingPolicyEditDialog.this.scrollContainer.removeOnLayoutChangeListener(listener);

                    runnable.run();

                }

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    final View.OnLayoutChangeListener self = this;

                    final Runnable myRunnable = () -> applyMaxHeight();

                    // Debounces the listener: each layout change cancels the pending run, so the
                    // check happens once, 10 ms after changes stop.
                    handler.removeCallbacksAndMessages(null);

                    handler.postDelayed(() -> removeAndRun(self, myRunnable), 10);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdIds.create_policy_action) {
            // A null definition opens the editor for a new policy.
            showPolicyEditor(null);
        }
    }

}
