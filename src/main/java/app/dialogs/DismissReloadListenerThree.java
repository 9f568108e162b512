/*
 * When the message dialog it is attached to is dismissed, shows the owning policy list dialog
 * again on the stored activity.
 */
package app.dialogs;

import android.content.DialogInterface;

class DismissReloadListenerThree implements DialogInterface.OnDismissListener {
    final PolicyMenuClickListener owner;

    DismissReloadListenerThree(PolicyMenuClickListener owner) {

        this.owner = owner;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        owner.dialog.showDialog(owner.activity);

    }
}
