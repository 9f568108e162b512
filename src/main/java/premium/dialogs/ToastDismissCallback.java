/*
 * Connectivity restore callback registered by onReturnFromSettings: on any report it sets the
 * shared holder to TRUE, shows the connection-restored toast when successful, and unregisters
 * itself. checkConnectionRestored reads that holder so the same toast is not shown twice.
 */
package premium.dialogs;

import app.io2.ParcelableValueHolder;

import android.app.Activity;
import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastUtils;

import app.resources3.StringResources;

import uitools.PurchaseCallbacks;

class ToastDismissCallback implements PurchaseCallbacks.RestoreCallback {
    final ParcelableValueHolder holder;
    final Activity activity;

    ToastDismissCallback(ParcelableValueHolder holder, Activity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void onRestore(boolean success) {
        holder.setValue(Boolean.TRUE);
        if (success) {
            ToastUtils.makeToastFromResource(activity, StringResources.connection_restored, Toast.LENGTH_SHORT).show();
        }
        PurchaseCallbacks.unregister(this);
    }
}
