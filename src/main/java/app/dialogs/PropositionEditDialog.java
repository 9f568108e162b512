/*
 * Lets the user create or edit a named shortcut made of a list of propositions. `newInstance` sets
 * the shortcut and result listener, configures the dialog texts and shows it. `onViewsReady` then
 * binds the editable proposition list. It fills the list from `editedShortcut` or starts with one
 * empty field, and it wires the add button. On the positive button, a fresh `PropositionShortcut`
 * is built from the name input and the list and handed to the complete listener. The field
 * `editedShortcut` is written before showing, read when the views are bound and replaced on
 * confirm.
 */
package app.dialogs;

import app.dialog.AlertDialogFragment2;

import app.io2.ImportCallbacks;

import app.resources2.DrawableIds;
import app.resources2.IdIds;
import app.resources2.LayoutIds;
import app.resources2.StringIds2;

import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.uis.views.PropositionEditableRecycleView;
import com.android.quasatro.creator.entities.PropositionShortcut;

import app.widget.OverlayHelper;

import proposition.PropositionAdapter;

import callbacks.ResultCallback2;

public class PropositionEditDialog extends AlertDialogFragment2 implements View.OnClickListener, View.OnLayoutChangeListener, OverlayHelper.OverlayListener {

    private NestedScrollView scrollView;
    PropositionEditableRecycleView propositionList;
    private TextView titleView;
    private PropositionShortcut editedShortcut;
    private ResultCallback2 completeListener;

    /**
     * Assigns the shortcut and listener before calling `show`, so both are in place by the time
     * the views are bound and a button is pressed. The dialog is already being shown when the
     * instance is returned.
     */
    public static PropositionEditDialog newInstance(FragmentActivity d, PropositionShortcut shortcut, ResultCallback2 completeListener) {

        PropositionEditDialog f = new PropositionEditDialog();
        f.setShortcut(shortcut);
        f.completeListener = completeListener;

        f.setTitle(d.getString(StringIds2.title_edit_shortcut));
        f.setContentLayout(LayoutIds.dialog_shortcut_edit);
        f.setMessage(d.getString(StringIds2.message_edit_shortcut));

        f.setInputHint(d.getString(StringIds2.hint_shortcut_name));
        f.setInputFocusable(false);
        f.setHideKeyboardOnShow(false);

        f.setIconResource(DrawableIds.ic_shortcut_edit);

        f.setNegativeButtonText(d.getString(StringIds2.action_cancel));
        f.setPositiveButtonText(d.getString(StringIds2.action_done));

        f.setAttachEnabled(true);
        f.show(d.getSupportFragmentManager(), "ShortcutPropositionEditDialog");

        return f ;

    }

    public void setShortcut(final PropositionShortcut shortcut) {
        editedShortcut = shortcut;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        // Only the positive button is handled, so cancelling never calls the complete listener.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // A new object is built rather than changing the one passed in. The caller's
                // original keeps its old name, which lets `ShortcutManagerDialog` compare old and
                // new names to detect a rename.
                editedShortcut = new PropositionShortcut();
                editedShortcut.setName(getInputView().getText().toString());
                editedShortcut.setPropositions(propositionList.getPropositions());
                ImportCallbacks.normalize(propositionList.getPropositions());
                if (completeListener != null) completeListener.onComplete(editedShortcut);
                break;
        }
    }

    @Override
    protected void onViewsReady(View decorView) {
        super.onViewsReady(decorView);
        
        // With no decor view, none of the views below are bound and no listeners are attached.
        if(decorView == null)return ;
        
         scrollView = (NestedScrollView) decorView.findViewById(IdIds.ui_id_scroll_view);

        propositionList = (PropositionEditableRecycleView) decorView.findViewById(IdIds.ui_id_propositions);

        // Despite the field name, this is the add button: clicking it appends an editable field
        // through `onClick`.
        titleView = (TextView) decorView.findViewById(IdIds.ui_id_add_button);
        titleView.setText(Html.fromHtml(getString(StringIds2.action_add_html)));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());

        propositionList.setLayoutManager(layoutManager);
        propositionList.setClipToPadding(true);

        propositionList.setTextHint(getString(StringIds2.hint_proposition));
        propositionList.setItemSelectorType(PropositionAdapter.SelectionMode.NONE);

        // An existing shortcut pre-fills the name input and the list. A new one starts with a
        // single empty field so there is always something to type into.
        if(editedShortcut != null) {
            getInputView().setText(editedShortcut.getName());
            propositionList.setPropositions(editedShortcut.getPropositions());
        }
        else {
            propositionList.appendEditableItem();
        }

        // Attached after the initial fill, so the items added above are not seen by this observer.
        propositionList.setDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {

            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                // Once an insert leaves more than one item (for example, pressing add while one
                // field exists gives a count of 2), fields appended afterwards may request focus.
                if(propositionList.getAdapter().getItemCount() > 1){
                    propositionList.setFieldRequestFocusOnAppendEnable(true);
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);

                // keep at least one empty field to type into
                if(propositionList.getItemCount() == 0) {
                    propositionList.appendEditableItem();
                    propositionList.refresh();
                }
            }
        });

        propositionList.setAdapterItemLayout(LayoutIds.item_proposition_field);
        // Focus-on-append starts disabled here, after the initial field was added. The observer
        // above turns it back on once the list grows past one item.
        propositionList.setFieldRequestFocusOnAppendEnable(false);

        titleView.setOnClickListener(this);

        decorView.addOnLayoutChangeListener(this);

    } 


    @Override
    protected void onBeforeShow(View decorView) {
        super.onBeforeShow(decorView);

    }

    @Override
    public void onClick(View v) {

        if(v == titleView) {

            // Appends one more empty editable field; the insert observer reacts to it.
            this.propositionList.appendEditableItem();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

    }

}
