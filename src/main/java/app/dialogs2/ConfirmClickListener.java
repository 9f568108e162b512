/*
 * Button listener that forwards a positive click to another ButtonClickListener held in a
 * ParcelableValueHolder. It replays that click with the stored dialog and button id rather than
 * the ones it received. Any other button runs the cancel action.
 */
package app.dialogs2;

import android.content.DialogInterface;

import app.dialog.AlertDialogFragment2;

import app.io2.ParcelableValueHolder;

class ConfirmClickListener implements AlertDialogFragment2.ButtonClickListener {
    final ParcelableValueHolder valueHolder;
    final AlertDialogFragment2 dialog;
    final int buttonId;
    final Runnable cancelAction;

    ConfirmClickListener(ParcelableValueHolder valueHolder, AlertDialogFragment2 dialog, int buttonId, Runnable cancelAction) {
        this.valueHolder = valueHolder;
        this.dialog = dialog;
        this.buttonId = buttonId;
        this.cancelAction = cancelAction;
    }

    @Override
    public void onClick(AlertDialogFragment2 dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The holder may be empty, and then a positive click does nothing. A stored value that
            // is not a ButtonClickListener makes the cast fail.
            Object value = valueHolder.getValue();
            if (value != null) {
                ((AlertDialogFragment2.ButtonClickListener) value).onClick(dialog, buttonId);
            }

        } else {
            cancelAction.run();
        }
    }
}
