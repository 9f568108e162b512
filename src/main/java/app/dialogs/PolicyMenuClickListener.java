/*
 * Handles the popup menu choices for one row of the policy list dialog. Edit and delete on a row
 * whose policy failed validation are blocked: the list closes and a message explains why. Edit and
 * duplicate hand the row's definition to the owner's editor. Delete asks for confirmation, then
 * removes the policy from the store and the adapter. Info shows a message. Each message dialog
 * gets a dismiss listener that brings the list back.
 */
package app.dialogs;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.resources2.DrawableIds;
import app.resources2.IdIds;
import app.resources2.StringIds2;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.entities.RatingPolicyDefinition;

import callbacks.KeyedStore;

class PolicyMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Row state is captured when the menu opens, so the position and policy stay fixed even if the
     * list changes while the menu is open.
     */
    final RatingPolicyEditDialog dialog;
    final boolean policyValid;
    final FragmentActivity activity;
    final int position;
    final RatingPolicyDefinition policy;

    PolicyMenuClickListener(RatingPolicyEditDialog dialog, boolean policyValid, FragmentActivity activity, int position, RatingPolicyDefinition policy) {
        this.dialog = dialog;
        this.policyValid = policyValid;
        this.activity = activity;
        this.position = position;
        this.policy = policy;
    }

    /**
     * Acts only on the positive button, which is the first entry, "delete"; cancel does nothing
     * here. The store is cast to KeyedStore to derive the deletion key, so this assumes the source
     * implements it.
     */
    private void onDeleteConfirmed(RatingPolicyDefinition definition, int position, FragmentActivity activity, AlertDialogFragment2 messageDialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {

            KeyedStore store = (KeyedStore) dialog.getPolicySource();

            // The row leaves the list only if the store reports a successful delete; a failed
            // delete leaves the adapter and the screen unchanged.
            if (dialog.getPolicySource().delete(store.keyFor(definition))) {

                // The item is removed from the adapter's data first, then the RecyclerView is told
                // about that same index, so it animates the removal without a full rebind.
                dialog.adapter.removeItem(position);

                dialog.adapter.notifyItemRemoved(position);

                ToastUtils.makeToastFromResource(activity, StringIds2.delete_success, Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Whether the policy is valid comes from showItemMenu; duplicate and info stay usable for
        // invalid policies.
        if (!policyValid && (item.getItemId() == IdIds.menu_edit || item.getItemId() == IdIds.menu_delete)) {
            // The list is dismissed before the message appears; DismissReloadListener shows it
            // again once the message closes.
            dialog.dismiss();

            DialogUtils.buildMessageDialog(activity, DrawableIds.message_icon, activity.getString(StringIds2.invalid_policy_title) + "!", activity.getString(StringIds2.invalid_policy_message), new String[]{activity.getString(StringIds2.action_ok)}, null)
                    .setDismissListener(new DismissReloadListener(PolicyMenuClickListener.this));

            // Only this branch reports the click as consumed; every other branch falls through to
            // return false.
            return true;
        } else {

            if (item.getItemId() == IdIds.menu_edit) {

                dialog.showPolicyEditor(dialog.adapter.getItem(position));
            } else {

                if (item.getItemId() == IdIds.menu_duplicate) {

                    // Builds a copy of the row's policy with its title cleared. The editor is then
                    // relabelled with the duplicate button text and input hint.
                    RatingPolicyDefinition definition = dialog.adapter.getItem(position).buildUpon().setTitle(null).build();

                    dialog.showPolicyEditor(definition).setPositiveButtonText(dialog.getString(StringIds2.positive_text_duplicate)).setInputHint(dialog.getString(StringIds2.duplicate_input_hint));
                } else {

                    if (item.getItemId() == IdIds.menu_delete) {
                        dialog.dismiss();

                        DialogUtils.buildMessageDialog(activity, DrawableIds.message_icon, activity.getString(StringIds2.delete_confirm_title), activity.getString(StringIds2.delete_confirm_message), new String[]{dialog.getString(StringIds2.menu_delete), dialog.getString(StringIds2.action_cancel)}, (dialogInterface, which) -> {

                            // Deletes the policy captured when the menu opened, at the captured
                            // row position.
                            onDeleteConfirmed(policy, position, activity, dialogInterface, which);

                        }).setDismissListener(new DismissReloadListenerTwo(PolicyMenuClickListener.this));
                    } else {


                        if (item.getItemId() == IdIds.menu_info) {

                            dialog.dismiss();

                            DialogUtils.createMessageDialog(activity, DrawableIds.message_icon, activity.getString(StringIds2.menu_info_title), activity.getString(StringIds2.menu_info_message)).setDismissListener(new DismissReloadListenerThree(PolicyMenuClickListener.this));
                        }
                    }
                }
            }
        }

        return false;
    }
}
