/*
 * Promise callback for an editor launch: whatever Intent it receives, it only shows a short
 * please-wait toast on the host activity, as onStandardPlanClick uses it.
 */
package premium.dialogs;

import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;

import app.resources3.StringResources;

import promise.Promise;

class IntentToastCallback implements Promise.PromiseCallback<Intent> {
    final FragmentActivity host;

    IntentToastCallback(FragmentActivity host) {
        this.host = host;
    }

    @Override
    public void onPromise(Intent data) {
        ToastUtils.makeToastFromResource(host, StringResources.please_wait, Toast.LENGTH_SHORT).show();
    }
}
