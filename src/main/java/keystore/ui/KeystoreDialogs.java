/*
 * Runs the dialog flow that unlocks a protected QPackage through a key repository.
 * showUnlockDialog is the public entry: it checks the lock's version and repository type, then
 * shows an input dialog whose submitted text goes to unlockWithKey. unlockWithKey first tries that
 * text as a raw password and otherwise runs a KeyStoreManager activation behind a waiting dialog.
 * On success, handleUnlockedKey may store the key with its ttl and reports a PackageResult to the
 * callback. On failure, showFetchError builds an error dialog whose positive button calls
 * showUnlockDialog again, so the user can retry as many times as they like.
 */
package keystore.ui;

import results.PackageResult;

import res.DrawableRes;
import res.StringRes;

import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.dialog.InputDialog;

import app.io2.Triplet;
import app.io2.WaitingPromise;

import android.content.DialogInterface;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.feedback.FeedbackManager;

import app.keystore.ActivationRequest;
import app.keystore.KeyStoreManager;

import app.resources3.LayoutIds;
import app.resources3.StringResources;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QcmFile;
import com.quasatro.qcm.keystore.core.PassCode;
import com.quasatro.qcm.keystore.core.QcmLock;
import com.quasatro.qcm.keystore.core.Repository;

import app.ui.DialogHolder;

import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import utils.StringUtils;

import links.LinkDialog;

public abstract class KeystoreDialogs {

    /**
     * Starts from a generic keystore error and overrides the icon, title and message by failure
     * type. ApiError picks its text by status code, while TimeoutException and SocketException get
     * their own texts. The returned dialog offers retry and cancel labels, and a link click in it
     * leads to openMaintainerEmail; callers attach the button handling.
     */
    private static AlertDialogFragment2 buildErrorDialog(final FragmentActivity fragment, Throwable throwable, final Repository repository, final String keystoreUrl) {
        String title, message;
        // One slot reused as the format argument for several getString calls; each case that fills
        // it wraps its value in a coloured font tag, so the message carries HTML-style markup.
        final Object[] args = new Object[1];
        int iconId;
        // Pattern year/month/day hours:minutes, formatted with the default locale and time zone;
        // used for expiration and ownership dates.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");


        // Defaults that stay in force when the throwable matches no branch, or when a case below
        // leaves the message unchanged.
        iconId = LayoutIds.ic_error;
        title = fragment.getString(StringResources.error_title);
        message = fragment.getString(StringResources.error_message_keystore, keystoreUrl);
        if (throwable instanceof ActivationRequest.ApiError) {
            ActivationRequest.ApiError error = ((ActivationRequest.ApiError) throwable);
            int statusCode = error.getStatusCode();

            // Each case sets its own icon and title; -3 is handled next to the HTTP-style codes
            // and shares the invalid-request texts.
            switch (statusCode) {
                case -3:
                    args[0] = "<font color=\"#D6423F\">" + keystoreUrl + "</font>";
                    iconId = LayoutIds.ic_server_error;
                    title = fragment.getString(StringResources.invalid_request_title);
                    message = fragment.getString(StringResources.invalid_request_message, args);
                    break;
                case 404:
                    args[0] = "<font color=\"#D6423F\">" + keystoreUrl + "</font>";
                    iconId = LayoutIds.ic_not_found;
                    title = fragment.getString(StringResources.request_failed_title);
                    message = fragment.getString(StringResources.key_not_found_message, args);
                    break;
                case 410:
                    PassCode passCode = error.getDetailsAs(PassCode.class);
                    // With no expiration date, nothing is overridden and the dialog shows the
                    // defaults set above.
                    if (passCode.getExpirationDate() != null) {
                        args[0] = "<font color=\"#D6423F\">" + simpleDateFormat.format(passCode.getExpirationDate()) + "</font>";
                        iconId = LayoutIds.ic_warning;
                        title = fragment.getString(StringResources.key_unavailable_title);
                        message = fragment.getString(StringResources.key_expired_message, args);
                    }
                    break;
                case 429:
                    PassCode passCode1 = error.getDetailsAs(PassCode.class);
                    args[0] = "<font color=\"#D6423F\">" + passCode1.getUsageLimit() + "</font>";
                    iconId = LayoutIds.ic_warning;
                    title = fragment.getString(StringResources.usage_limit_title);
                    message = fragment.getString(StringResources.usage_limit_message, args);
                    break;
                case 409:
                    PassCode.OwnerInfo ownerInfo = error.getDetailsAs(PassCode.OwnerInfo.class);
                    iconId = LayoutIds.ic_warning;
                    title = fragment.getString(StringResources.key_owned_title);
                    // The title is always key_owned here, but the message changes only when
                    // ownerInfo is present and KeyStoreManager.matchesKeyString rejects its device
                    // hash. In every other case the generic keystore message sits under the
                    // key-owned title.
                    if (ownerInfo != null) {
                        // Date(long) reads getOwnedAt as milliseconds since the epoch.
                        Date deviceOwnerSince = new Date(ownerInfo.getOwnedAt());
                        if (!KeyStoreManager.matchesKeyString(ownerInfo.getDeviceIdHash())) {
                            message = fragment.getString(StringResources.key_owned_message,
                                    "<font color=\"#CA892A\">" + keystoreUrl + "</font>",
                                    "<font color=\"#D6423F\">" + ownerInfo.getDeviceName() + "</font>",
                                    "<font color=\"#D6423F\">" + simpleDateFormat.format(deviceOwnerSince) + "</font>");
                        }
                    }
                    break;
                case 504:
                    iconId = LayoutIds.ic_server_error;
                    title = fragment.getString(StringResources.request_failed_title);
                    message = fragment.getString(StringResources.gateway_timeout_message);
                    break;
                default:
                    // For an unlisted status, for example 500, the title becomes the error title
                    // followed by ": (" + keystoreUrl + ")" and the message is the unknown-error
                    // text.
                    title = fragment.getString(StringResources.error_title) + ": (" + keystoreUrl + ")";
                    message = fragment.getString(StringResources.error_message_unknown);
                    break;
            }
        } else if (throwable instanceof TimeoutException) {
            iconId = LayoutIds.ic_warning;
            title = fragment.getString(StringResources.timeout_title);
            message = fragment.getString(StringResources.timeout_message);
        } else if (throwable instanceof SocketException) {
            iconId = LayoutIds.ic_network;
            title = fragment.getString(StringResources.network_error_title);
            message = fragment.getString(StringResources.network_error_message);
        }
        //show the error message
        return DialogUtils.buildMessageDialog(fragment, iconId, title, message.replace("\n","<br/>"),
                new String[]{fragment.getString(StringResources.label_retry), fragment.getString(StringResources.label_cancel)}, null)
                .setLinkClickListener((linkUrl,linkType,item) -> openMaintainerEmail(repository, fragment, linkUrl, linkType, item));
    }

    /**
     * Ignores the link's url, type and item and always targets the repository's main maintainer.
     * With no maintainer or an empty email, it builds an info dialog instead of sending mail.
     */
    private static void openMaintainerEmail(final Repository repository, FragmentActivity fragment, String linkUrl, LinkDialog.LinkType linkType, String item) {
        Repository.Maintainer maintainer = repository.getMainMaintainer();
        if (maintainer == null || StringUtils.isEmpty(maintainer.getEmail())) {
            DialogUtils.buildMessageDialog(fragment, LayoutIds.ic_info,
                    fragment.getString(StringResources.maintainer_missing_title),
                    fragment.getString(StringResources.maintainer_missing_message),
                    new String[]{fragment.getString(StringResources.label_close)}, null);
        } else
            FeedbackManager.sendEmailTo(fragment, null, null, maintainer.getEmail());
    }

    /**
     * The ttl decides what happens. A ttl of -1 shows the blocked dialog and returns without
     * calling the callback. A null or positive ttl stores the password. Zero or any other negative
     * value, for example -5, skips storing but still notifies. For example, ttl 3600 gives
     * canStoreKey true and putExpiring receives 3600.
     */
    private static void handleUnlockedKey(FragmentActivity fragment,QPackage pack, boolean encryptionKey, ResultCallback2 callback, PassCode passCode) {
        PassCode.Key key = passCode.getAttachedKey();
        Long ttl = key.getPersistenceTtl();
        boolean canStoreKey;
        if (ttl != null && ttl == -1) {
            DialogUtils.createMessageDialog(fragment, LayoutIds.ic_blocked, fragment.getString(StringResources.key_unavailable_title), fragment.getString(StringResources.key_disabled_message));
            return;
        } else
            canStoreKey = ttl == null || ttl > 0;
        //check if early succeed
        boolean matches = checkPassword(pack, key.password, encryptionKey);

        if (canStoreKey) try {
            // A null ttl is passed on unchanged; a failure only shows a toast, and the callback
            // below still runs.
            QcmMaker.getInstance().getUserPasswordProvider().putExpiring(pack, key.password, true, ttl);
        } catch (Exception e) {
            ToastUtils.makeToast(fragment, fragment.getString(StringResources.key_store_failed), Toast.LENGTH_SHORT).show();
        }
        //notify success
        if (callback != null)
            callback.onComplete(PackageResult.of(passCode.getRawKeyString(), matches));

    }

    /**
     * Only BUTTON_POSITIVE restarts the unlock dialog; any other button ends the flow here without
     * calling the callback.
     */
    private static void onPromptResult(FragmentActivity fragment, QcmLock current, QPackage currentPackage, ResultCallback2 callback, boolean encryptionKey, AlertDialogFragment2 dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            showUnlockDialog(fragment, current, currentPackage, callback, encryptionKey);
        }
    }


    private static void showFetchError(final FragmentActivity fragment, final Repository repository, final String keyQuery, QcmLock current, QPackage currentPackage, ResultCallback2 callback, boolean encryptionKey, Throwable err) {

        // The button listener ties the error dialog's result back into onPromptResult with the
        // same lock, package and callback, which makes the retry loop possible.
        buildErrorDialog(fragment, err, repository, keyQuery)
                .addButtonClickListener((d, i) -> onPromptResult(fragment, current, currentPackage, callback, encryptionKey, d, i));

    }

    /**
     * The shortcut is taken only when the lock allows raw passwords and the typed text opens the
     * package. It then accepts the text directly, shows a toast and reports it with matches true.
     * Otherwise the text is sent as a key query to the repository's URI.
     */
    private static void unlockWithKey(final QcmLock current, final QPackage currentPackage, final boolean encryptionKey, final FragmentActivity fragment, final ResultCallback2 callback, final Repository repository, final String keyQuery) {
        // The && short-circuit means checkPassword is never attempted when raw passwords are
        // disallowed.
        if (current.isAllowRawPassword() && checkPassword(currentPackage, keyQuery, encryptionKey)) {
            //we have directly matched the password... we instantly pass
            Toast.makeText(fragment, StringRes.password_accepted, Toast.LENGTH_LONG).show();
            if (callback != null) callback.onComplete(PackageResult.of(keyQuery, true));
            return;
        }

        // The waiting dialog cannot be dismissed by an outside touch; thenOn and onError receive
        // untyped values, hence the casts to PassCode and Throwable.
        WaitingPromise.promiseFromTask(fragment, KeyStoreManager.getInstance().activate(repository.getUri(), keyQuery)
                .thenOn(passCode -> handleUnlockedKey(fragment, currentPackage, encryptionKey, callback, (PassCode) passCode))
                .onError(err -> showFetchError(fragment, repository, keyQuery, current, currentPackage, callback, encryptionKey, (Throwable) err)), new Triplet(new DialogHolder(DialogUtils.createBaseDialog().setCanceledOnTouchOutside(false)), null, 800L));
    }

    /**
     * Wraps the given text in an anchor pointing to '#keystore_uri', with a leading space, and
     * uses it as the format argument of keystore_title. The caller passes the keystore name, not a
     * URL.
     */
    private static void setKeystoreLink(TextView textView, final FragmentActivity fragment, final String url) {
        final String format = " <a href='#keystore_uri'>" + url + "</a>";
        textView.setText(Html.fromHtml(fragment.getString(StringResources.keystore_title, format)));
    }

    private static void onLinkClicked(View v) {

    }

    /**
     * Returns null, showing nothing, in three cases: a lock version below 1, no default
     * repository, or an access type other than "qcm_key_store". The unlock result reaches the
     * caller only through callback.
     */
    public static InputDialog showUnlockDialog(final FragmentActivity fragment, final QcmLock current, final QPackage currentPackage, final ResultCallback2 callback, final boolean encryptionKey) {
        //locks below version 1 have no key repository support
        if (current.getVersionCode().intValue() < 1) return null;

        //displayed default repositories
        final Repository repository = current.getDefaultKeyRepository();
        if (repository == null) return null;
        //we show default key store dialog only if it is a supported type
        if (!"qcm_key_store".equals(repository.getAccessType())) return null;


        // Falls back to "QcmKeyStore" when the repository has no name; the same name fills the
        // title and, later, the title link.
        String keystoreName = StringUtils.isEmpty(repository.getName()) ? "QcmKeyStore" : repository.getName();
        // The repository's information message falls back to the default info text, and its
        // newlines become <br/>. The submitted text is handed to unlockWithKey as the key query.
        InputDialog dialog = InputDialog.create(DrawableRes.ic_unlock,
                fragment.getString(StringResources.keystore_title, keystoreName),
                repository.getInformationMessage(fragment.getString(StringResources.keystore_default_info)).replace("\n", "<br/>"),
                null, fragment.getString(StringRes.input_label), new String[]{fragment.getString(StringRes.label_positive), fragment.getString(StringRes.label_negative)},
                passCode -> unlockWithKey(current, currentPackage, encryptionKey, fragment, callback, repository, (String) passCode)
        );

        // After the dialog is shown, the title is swapped 500 ms later for a version whose name is
        // an anchor. The checkbox label is shrunk to 10.5sp, and title clicks go to onLinkClicked.
        dialog.addShowListener((di) -> {
            TextView tv2 = dialog.getTitleView();
            tv2.postDelayed(() -> setKeystoreLink(tv2, fragment, keystoreName), 500);
            dialog.getCheckboxLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
            tv2.setOnClickListener(v -> onLinkClicked(v));
        });


        // These settings are applied before showDialog so the first display already uses them.
        dialog.clearLinkAction();
        dialog.setAttachEnabled(true);
        dialog.setInputFocusable(false);
        dialog.setHideKeyboardOnShow(false);
        dialog.showDialog(fragment, "unlock_password_dialog");
        return dialog;
    }

    /**
     * Any exception, including a ClassCastException when the package is not a QcmFile, yields
     * false. encryptionKey chooses between openEncryptionProtection and isMatchEncryptionPassword.
     */
    private static boolean checkPassword(QPackage current, String password, boolean encryptionKey) {
        try {
            QPackageImpl file = (QcmFile) current;
            return encryptionKey ? file.openEncryptionProtection(password) :
                    file.isMatchEncryptionPassword(password);
        } catch (Exception err) {
            return false;
        }
    }
}
