/*
 * Reopens the owning policy list dialog on the stored activity whenever the message dialog it
 * listens to is dismissed.
 */
package app.dialogs;

import android.content.DialogInterface;

class DismissReloadListener implements DialogInterface.OnDismissListener {
    final PolicyMenuClickListener owner;

    DismissReloadListener(PolicyMenuClickListener owner) {

        this.owner = owner;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        owner.dialog.showDialog(owner.activity);

    }
}
