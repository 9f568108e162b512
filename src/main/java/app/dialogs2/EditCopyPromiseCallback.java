/*
 * Promise callback that, once the editor's result promise delivers, uses FinishActivityTask to
 * finish the given activity on the main thread one second later.
 */
package app.dialogs2;

import androidx.fragment.app.FragmentActivity;

import android.content.Intent;

import com.solrozo.qcm.engines.QcmMaker;

import promise.Promise;

class EditCopyPromiseCallback implements Promise.PromiseCallback {
    final EditCopyTask editCopyTask;
    final FragmentActivity fragmentActivity;

    EditCopyPromiseCallback(EditCopyTask editCopyTask, FragmentActivity fragmentActivity) {
        this.editCopyTask = editCopyTask;
        this.fragmentActivity = fragmentActivity;
    }

    public void onEditCopyResult(Intent intent) {
        // The delivered Intent is ignored; only the arrival of a result matters.
        QcmMaker.postToMainDelayed(new FinishActivityTask(this), 1000);
    }

    @Override
    public void onPromise(Object result) {
        onEditCopyResult(((Intent) result));
    }
}
