/*
 * Cancel listener that shows a short operation-canceled toast on the host activity;
 * requestTrialFromFeature attaches it to the progress dialog of its trial wait, so cancelling that
 * wait is acknowledged.
 */
package premium.dialogs;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;

import app.resources3.StringResources;

class CancelToastListener implements DialogInterface.OnCancelListener {
    final FragmentActivity host;

    CancelToastListener(FragmentActivity host) {
        this.host = host;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ToastUtils.makeToastFromResource(host, StringResources.operation_canceled, Toast.LENGTH_SHORT).show();
    }
}
