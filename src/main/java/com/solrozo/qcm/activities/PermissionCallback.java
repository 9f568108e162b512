/*
 * Applies the yes/no choice for the package's permission protection. Enabling opens an unlock
 * dialog and leaves the row update to OwnerPasswordCallback. Disabling looks up the owner
 * password, removes protection and saves; a security failure opens an editor whose
 * ProtectionRetryCallback saves after a successful retry. Every disable attempt ends by reading
 * the package's actual protection state back into the row.
 */
package com.solrozo.qcm.activities;

import android.widget.Toast;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import app.dialogs2.QcmDialogs;
import resources.DimenResources;
import app.resources3.StringResources;
import utils.StringUtils;

class PermissionCallback implements callbacks.ResultCallback2
{
    /**
     * This field is package-visible so OwnerPasswordCallback and ProtectionRetryCallback can reach
     * the row, the property and the activity.
     */
    final com.solrozo.qcm.activities.PermissionClick click;

    PermissionCallback(com.solrozo.qcm.activities.PermissionClick click)
    {
        this.click = click;
    }

    public void togglePermissionProtection(Boolean result)
    {
        QPackage pack = click.listener.activity.getQPackage();
        if (result)
        {
            // The dialog message is HTML, with the warning wrapped in a colored font tag.
            QcmDialogs.showUnlockDialog(click.listener.activity, pack,
                    click.listener.activity.getString(StringResources.protectionDialogTitle),
                    click.listener.activity.getString(StringResources.protectionDialogMessage) + " <font color=\"#D6423F\">" + click.listener.activity.getString(StringResources.protectionDialogWarning) + "</font>",
                    new OwnerPasswordCallback(this))
                    .setMessageTextSize(click.listener.activity.getResources().getDimension(DimenResources.dialogMessageTextSize)).clearLinkAction();
        }
        else
        {
            QcmMaker qcmMaker = QcmMaker.getInstance();
            try
            {
                // Any exception thrown from here on, including a failed cast of the package to
                // QcmFile, is handled by the catch below.
                String providedPassword = qcmMaker.getOwnerPasswordProvider()
                        .getPassword((QcmFile) pack);
                // Fall back to the password kept in the intent when none is provided
                String ownerPassword = StringUtils.isEmpty(providedPassword) ? click.listener.activity.getIntent().getStringExtra("ownerPassword") : providedPassword;
                Quasatro.disablePermissionProtection(pack, ownerPassword);
                click.listener.activity.saveAsync();
            }
            catch (Exception e)
            {
                // Only a security exception offers the editor for a retry, but every failure shows
                // the toast.
                if (e instanceof com.quasatro.core.security.SecurityManager.SecurityException)
                {
                    QcmDialogs.buildEditorWithCallback(click.listener.activity, pack, null, true, new ProtectionRetryCallback(this));
                }
                ToastUtils.makeToastFromResource(click.listener.activity, StringResources.protectionRemovalFailed, Toast.LENGTH_LONG).show();
            }
            // The row is refreshed from isPermissionProtected rather than from the choice, so it
            // stays accurate when removal fails.
            click.property.value = click.listener.activity.getString(Quasatro.isPermissionProtected(pack) ? StringResources.enabled : StringResources.disabled);
            click.row.valueView.setText(click.property.value);
        }
    }

    @Override
    public void onComplete(Object result)
    {
        togglePermissionProtection((Boolean) result);
    }
}
