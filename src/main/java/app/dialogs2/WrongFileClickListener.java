/*
 * Button listener for the wrong-file dialog. Positive replays the first picker click from the
 * value holder on the hint dialog and button; any other button runs the open-anyway runnable.
 * Every click is logged.
 */
package app.dialogs2;

import android.content.DialogInterface;

import app.dialog.AlertDialogFragment2;

import com.solrozo.qcm.engines.QcmMaker;

class WrongFileClickListener implements AlertDialogFragment2.ButtonClickListener {
    final FileAccessCallback callback;
    final Runnable runnable;

    WrongFileClickListener(FileAccessCallback callback, Runnable runnable) {
        this.callback = callback;
        this.runnable = runnable;
    }

    @Override
    public void onClick(AlertDialogFragment2 dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Object value = callback.picker.valueHolder.getValue();
            if (value != null) {
                ((AlertDialogFragment2.ButtonClickListener) value).onClick(callback.dialog, callback.buttonId);
            }
        } else {
            runnable.run();
        }
        // The event name carries the absolute button id. For example, which = -2 gives
        // "edit_wrong_file_picked_2".
        QcmMaker.getUserStorage().logPackageAction(callback.picker.file, "edit_wrong_file_picked_" + (Math.abs(which)), callback.picker.fragmentActivity.getClass().getSimpleName());

    }
}
