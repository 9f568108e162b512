/*
 * Link listener that launches another installed app, identified by its PackageInfo, whenever any
 * link in the dialog is clicked. The link text, type and address are ignored, and long clicks do
 * nothing.
 */
package app.dialogs2;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;

import app.resources3.StringResources;

import links.LinkDialog;

class LaunchAppLinkListener implements LinkDialog.LinkClickListener {
    final FragmentActivity fragmentActivity;
    final String appLabel;
    final PackageInfo packageInfo;

    LaunchAppLinkListener(FragmentActivity fragmentActivity, String appLabel, PackageInfo packageInfo) {
        this.fragmentActivity = fragmentActivity;
        this.appLabel = appLabel;
        this.packageInfo = packageInfo;
    }

    @Override
    public void onLinkClicked(String linkText, LinkDialog.LinkType linkType, String linkAddress) {
        // The toast is shown before the launch intent is looked up, so it appears even when the
        // package can't be launched.
        ToastUtils.makeToast(fragmentActivity, fragmentActivity.getString(StringResources.message_launching_app, appLabel), Toast.LENGTH_LONG).show();
        Intent intent = fragmentActivity.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
        // getLaunchIntentForPackage returns null for a package with no launcher entry; then
        // nothing starts.
        if (intent != null) {
            fragmentActivity.startActivity(intent);
        }
    }

    @Override
    public void onLongClick(String linkAddress) {
    }
}
