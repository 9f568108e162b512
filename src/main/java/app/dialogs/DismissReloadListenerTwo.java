/*
 * Reopens the owning policy list dialog on the stored activity once the message dialog it is
 * attached to is dismissed.
 */
package app.dialogs;

import android.content.DialogInterface;

class DismissReloadListenerTwo implements DialogInterface.OnDismissListener {
    final PolicyMenuClickListener owner;

    DismissReloadListenerTwo(PolicyMenuClickListener owner) {

        this.owner = owner;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        owner.dialog.showDialog(owner.activity);

    }
}
