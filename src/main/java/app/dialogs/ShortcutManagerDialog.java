/*
 * Lists the stored proposition shortcuts and lets the user add, edit or remove them. `onCreate`
 * creates the store and `onViewsReady` loads all shortcuts into a `ShortcutAdapter`. Row buttons
 * report to `onShortcutAction`, which either asks for removal through a popup or opens
 * `PropositionEditDialog`; the add view opens the same editor with no shortcut. The editor's
 * result is validated and saved, and on a rename the old entry is deleted. This manager dismisses
 * itself once the editor is on screen. The done button reports null to the caller's listener.
 */
package app.dialogs;

import app.dialog.AlertDialogFragment2;

import app.widget.ActionPopup;

import decorations.DividerDecoration;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media2.DefaultPropositionShortcuts;

import app.resources2.DrawableIds;
import app.resources2.IdIds;
import app.resources2.LayoutIds;
import app.resources2.StringIds2;

import app.adapter.ShortcutAdapter;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.creator.entities.PropositionShortcut;

import utils.ResourceUtils;

import events.EventBus;

import callbacks.ResultCallback2;

public class ShortcutManagerDialog extends AlertDialogFragment2 implements View.OnClickListener,  ShortcutAdapter.ShortcutActionListener {

    RecyclerView shortcutList;
    private TextView helpView;
    private ResultCallback2 completeListener;
    ShortcutAdapter shortcutAdapter;
    /**
     * Created in `onCreate` and read only when loading the list. Saves and deletes use their own
     * new instances.
     */
    DefaultPropositionShortcuts shortcutStore;


    /**
     * Shows the dialog before returning it. The only button is the positive one.
     */
    public static ShortcutManagerDialog newInstance(FragmentActivity d, ResultCallback2  completeListener) {

        ShortcutManagerDialog f = new ShortcutManagerDialog();
        f.completeListener = completeListener;

        f.setTitle(d.getString(StringIds2.title_shortcut_manager));
        f.setContentLayout(LayoutIds.dialog_shortcut_manager);
        f.setMessage(d.getString(StringIds2.message_shortcut_manager));
        f.setIconResource(DrawableIds.ic_shortcut_manager);

        f.setPositiveButtonText(d.getString(StringIds2.action_done));
        f.show(d.getSupportFragmentManager(), "ShortcutManagerDialog");

        return f ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shortcutStore =  new DefaultPropositionShortcuts();
    }

    private void openEditor(final PropositionShortcut shortcut) {

        final FragmentActivity a = this.getActivity();
        // Without an attached activity no editor is opened.
        if(a == null) return;

        // `PropositionEditDialog.newInstance` shows the editor immediately. The callback runs when
        // its positive button is pressed.
        final AlertDialogFragment2 editorDialog = PropositionEditDialog.newInstance(a, shortcut, new ResultCallback2<PropositionShortcut>(){

            @Override
            public void onComplete(PropositionShortcut editedShortcut) {

                // An empty name or a shortcut without propositions only shows an error toast;
                // nothing is stored in either case.
                if(TextUtils.isEmpty(editedShortcut.getName())) {
                    ToastUtils.makeToastFromResource(a, StringIds2.error_shortcut_name_empty, Toast.LENGTH_LONG).show();
                } else if(!editedShortcut.hasProposition()) {
                    ToastUtils.makeToastFromResource(a, StringIds2.error_shortcut_without_proposition, Toast.LENGTH_LONG).show();
                }
                else {
                    // This local store shadows the field of the same name.
                    DefaultPropositionShortcuts shortcutStore = new DefaultPropositionShortcuts();
                    // Saving happens before the old name is deleted. If the name is unchanged, the
                    // delete is skipped and the entry just saved stays; renaming "A" to "B" saves
                    // "B" and then deletes "A".
                    shortcutStore.saveShortcut(editedShortcut);

                    // A null original means the editor was opened from the add button, so this is
                    // a creation.
                    if(shortcut != null) {

                        // a renamed shortcut replaces the entry stored under its old name
                        if(!TextUtils.isEmpty(shortcut.getName()) && !shortcut.getName().equals(editedShortcut.getName())) {
                            shortcutStore.delete(shortcut.getName());
                        }

                        ToastUtils.makeToastFromResource(a, StringIds2.message_shortcut_updated, Toast.LENGTH_LONG).show();
                    }
                    else ToastUtils.makeToastFromResource(a, StringIds2.message_shortcut_created, Toast.LENGTH_LONG).show();

                }

            }
        });


        // close this manager once the editor is on screen
        editorDialog.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Dismisses only while this manager is still showing, so an already closed manager
                // is left alone.
                if(isDialogShowing()) dismiss();
            }
        });

        // Sends a request that carries the editor dialog.
        EventBus.getInstance().dispatch("editor.signal", new Object[]{null, "request_edit_shortcut" , editorDialog });
    }

    /**
     * Dispatches on the id of the pressed row button. Clicks from any other view are ignored.
     */
    @Override
    public void onShortcutAction(View v, PropositionShortcut shortcut, int position) {

        if(v.getId() == IdIds.ui_id_shortcut_item_button_remove) {
            // Marks the row as pending before the confirmation popup opens. `onDismiss` clears the
            // mark again.
            shortcutAdapter.markPending(position);
            confirmRemove(position, shortcut);
            return;
        }

        if(v.getId() == IdIds.ui_id_shortcut_item_button_edit){
            openEditor(shortcut);
            return;
        }

    }

    private void confirmRemove(final int position, final PropositionShortcut shortcut) {

        final FragmentActivity d = getActivity();
        if(d == null) return;

        // The name shown in the question is shortened with `ResourceUtils.truncate` and 10.
        ActionPopup.show(d, getString(StringIds2.confirm_remove_shortcut, ResourceUtils.truncate(shortcut.getName(), 10)), getString(StringIds2.action_remove),new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Removes the row at the position captured when the popup opened, then deletes the
                // stored entry by name.
                shortcutAdapter.removeShortcut(position, shortcut);
                new DefaultPropositionShortcuts().delete(shortcut.getName());
            }
        }, new ActionPopup.DismissListener(){

            @Override
            public void onDismiss(PopupWindow popupWindow) {
                // Only the Remove click deletes the shortcut; a popup dismissed without it leaves
                // the row no longer pending.
                shortcutAdapter.markPending(RecyclerView.NO_POSITION);
                // Redraws the row at the captured position so its pending look goes away.
                shortcutAdapter.notifyItemChanged(position);
            }
        });
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {

        // Whichever button is pressed, the listener receives null.
        if(completeListener != null)
            completeListener.onComplete(null);

    }

    @Override
    protected void onViewsReady(View decorView) {
        super.onViewsReady(decorView);

        if(decorView == null) return;

        shortcutAdapter = new ShortcutAdapter();
        shortcutAdapter.setListener(this);

        // Depends on `onCreate` having created the store. The list reflects the stored shortcuts
        // each time the views are bound.
        shortcutAdapter.setItems(shortcutStore.findAll());

        shortcutList = (RecyclerView) decorView.findViewById(IdIds.ui_id_propositions);
        // Despite the field name, this is the add button: clicking it opens the editor for a new
        // shortcut.
        helpView = (TextView) decorView.findViewById(IdIds.ui_id_add_button);
        helpView.setText(Html.fromHtml(getString(StringIds2.action_add_html)));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        shortcutList.setLayoutManager(layoutManager);
        shortcutList.setAdapter(shortcutAdapter);
        shortcutList.addItemDecoration(new DividerDecoration(this.getActivity(), 1));
        shortcutList.setClipToPadding(true);

        helpView.setOnClickListener(this);
    }

    @Override
    protected void onBeforeShow(View decorView) {
        super.onBeforeShow(decorView);

    }

    @Override
    public void onClick(View v) {

        if(v == helpView) {
            openEditor(null);
        }
    }
}
