package premium.dialogs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.Licence;

import app.dialog.AlertDialogFragment2;
import app.dialogs2.MessageDialog2;
import app.resources3.LayoutIds;
import app.resources3.StringResources;

import links.LinkDialog;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Licence dialogs: the overview of a licence, the expired-licence notice and the codes of a
 * licence pack just bought.
 */
public abstract class LicenceDialogs {

    static final String LINK_MANAGE = "manage:";

    /**
     * Builds, without showing it, a dialog describing the licence: its plan, expiry date and the
     * days left. An auto-renewing licence gets a link to manage its subscription.
     */
    public static AlertDialogFragment2 createLicenceDialog(FragmentActivity activity, Licence licence) {
        MessageDialog2 dialog = MessageDialog2.build(LayoutIds.ic_licence,
                activity.getString(StringResources.licence_overview_title), describe(activity, licence),
                new String[]{activity.getString(StringResources.close)}, null);
        dialog.setLinkClickListener(createLinkClickListener(activity, dialog));
        return dialog;
    }

    static String describe(Context context, Licence licence) {
        if (licence == null)
            return context.getString(StringResources.no_active_licence);
        String remaining = context.getString(StringResources.trial_days_remaining, "" + licence.getRemainingTime(TimeUnit.DAYS));
        if (!(licence instanceof Entitlement))
            return remaining;
        Entitlement entitlement = (Entitlement) licence;
        String expiry = entitlement.isLifetime() ? context.getString(StringResources.licence_lifetime)
                : context.getString(StringResources.licence_expires_on, formatDate(entitlement.expiresAt));
        String message = context.getString(StringResources.licence_details, entitlement.sku, expiry);
        if (!entitlement.isLifetime())
            message = message + "<br/>" + remaining;
        if (entitlement.autoRenewal)
            message = message + "<br/><br/>" + context.getString(StringResources.licence_manage_link, LINK_MANAGE + entitlement.sku);
        return message;
    }

    static String formatDate(long time) {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(time);
    }

    /**
     * A manage link opens the store's page for the subscription it names; any other link is
     * opened as a URI. Either closes the dialog.
     */
    public static LinkDialog.LinkClickListener createLinkClickListener(FragmentActivity activity, AlertDialogFragment2 dialog) {
        return new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String text, LinkDialog.LinkType type, String url) {
                try {
                    if (url.startsWith(LINK_MANAGE)) {
                        BillingManager.getInstance().openSubscriptionManagement(url.substring(LINK_MANAGE.length()));
                    } else {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    ToastUtils.makeToastFromResource(activity, StringResources.action_failed, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * The notice put before the expired-licence explanation, once a licence was known.
     */
    public static String getLicenceExpiredMessage(FragmentActivity activity) {
        return activity.getString(StringResources.licence_expired_notice);
    }

    /**
     * Shows the activation codes of a bought pack, one a line; the copy button puts them all on
     * the clipboard.
     */
    public static AlertDialogFragment2 showLicences(FragmentActivity activity, List licenceInfos) {
        String codes = TextUtils.join("\n", licenceInfos);
        return MessageDialog2.showDialog(activity, LayoutIds.ic_licence,
                activity.getString(StringResources.licence_codes_title),
                activity.getString(StringResources.licence_codes_message, codes),
                new String[]{activity.getString(StringResources.copy_label), activity.getString(StringResources.close)},
                choice -> {
                    if (((Integer) choice) == DialogInterface.BUTTON_POSITIVE) {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(StringResources.licence_codes_title), codes));
                        ToastUtils.makeToastFromResource(activity, StringResources.copy_done_message, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
