/*
 * Builds and shows the app's dialogs: message and input dialogs, checkbox dialogs whose "don't
 * show again" choice is kept in a named cache store, password dialogs for encrypted packages, and
 * document pickers. The FlagStore factories wrap a CacheStore, with no expiry, with an age limit
 * or limited to one day, and one store wraps an in-memory map. The checkbox dialog writes its
 * checkbox bit into whichever store it is given. The save and picker helpers first show a
 * transparent dialog, launch the system document intent from its show listener and get the result
 * through its activity-result listener, which may persist the URI grant and then dismisses the
 * dialog. The unlock helpers retry by passing a Runnable that opens the same dialog again after a
 * wrong password.
 */
package app.dialog;

import results.PackageResult;

import res.DrawableRes;
import res.LayoutRes;
import res.StringRes;

import data.DataManager;

import app.io2.FileAccess;
import app.io2.Triplet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QcmFile;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import callbacks.ResultCallback2;

import cache.CacheStore;

import store.FlagStore;

import utils.ResourceChecker;
import utils.ResourceUtils;

public abstract class DialogUtils {

    /**
     * Returns an unshown dialog with its overlay off; once the setup listener runs, its window has
     * no title and a transparent background. createLoadingDialog, and so the save and picker
     * helpers, build on it.
     */
    public static AlertDialogFragment2 createBaseDialog() {
        AlertDialogFragment2 dialog = new AlertDialogFragment2();
        dialog.addSetupListener(dialog1 -> makeDialogTransparent(dialog1));
        dialog.setOverlayVisible(false);
        dialog.setContentLayout(LayoutRes.d);
        return dialog;
    }

    /**
     * Reads the stored boolean for the id straight from the shared checkbox store, without a
     * FlagStore, and gives false for a key that was never written.
     */
    public static boolean isDialogHidden(String dialogId) {
        return DataManager.getStore("checkbox_dialog_showable_state").getBoolean(dialogId, false);
    }

    /**
     * Writes through a plain FlagStore over the same store that isDialogHidden and
     * isDialogShowable read, so setDialogHidden(id, true) makes isDialogShowable(id) return false.
     */
    public static void setDialogHidden(String dialogId, boolean hidden) {
        CacheStore cacheStore = DataManager.getStore("checkbox_dialog_showable_state");
        FlagStore flagStore = createCheckboxFlagStore(cacheStore);
        flagStore.put(dialogId, hidden);
    }

    /**
     * Example: after setDialogHidden(id, true), containsKey is true and get returns true, so the
     * result is false; after setDialogHidden(id, false) the result is true again.
     */
    public static boolean isDialogShowable(String dialogId) {
        FlagStore<Boolean> flagStore = createCheckboxFlagStore(DataManager.getStore("checkbox_dialog_showable_state"));
        //Si non encore ajoutée, elle n'est pas cachée
        return !flagStore.containsKey(dialogId) || !flagStore.get(dialogId);
    }

    /**
     * Passes no activate ids, so a press on any button stores the checkbox state.
     */
    public static CheckBoxDialog showCheckableDialog(boolean force, String dialogId, FragmentActivity activity, Object iconOrUri, String title, String message, String checkText, String[] buttons, ResultCallback2<Integer> callback) {
        return showCheckableDialogFor(force, dialogId, null, activity, iconOrUri, title, message, checkText, buttons, callback);
    }

    /**
     * Uses the plain store with no expiry, so a stored "hide" stays until it is overwritten.
     */
    public static CheckBoxDialog showCheckableDialogFor(boolean force, String dialogId, int[] activateIds, FragmentActivity activity, Object iconOrUri, String title, String message, String checkText, String[] buttons, ResultCallback2<Integer> callback) {
        CacheStore cacheStore = DataManager.getStore("checkbox_dialog_showable_state");
        FlagStore flagStore = createCheckboxFlagStore(cacheStore);
        return showCheckableDialogWithStore(force, flagStore, dialogId, activateIds, activity, iconOrUri, title, message, checkText, buttons, callback);
    }

    /**
     * With force false, returns null and shows nothing when the store already holds true for the
     * id. A null flagStore never suppresses the dialog and never records the choice.
     */
    public static CheckBoxDialog showCheckableDialogWithStore(boolean force, FlagStore<Boolean> flagStore, String dialogId, int[] activateIds, FragmentActivity activity, Object iconOrUri, String title, String message, String checkText, String[] buttons, ResultCallback2<Integer> callback) {
        if (!force && flagStore != null && flagStore.get(dialogId)) {
            return null;
        }

        // The anonymous callback turns the dialog's bit-packed result into a DialogInterface
        // button constant and stores the checkbox state before it forwards the result.
        CheckBoxDialog dialog = CheckBoxDialog.showCheckDialogWithCallback(activity, iconOrUri, title, message, checkText, buttons, new ResultCallback2<Integer>() {
            @Override
            public void onComplete(Integer data) {
                onResult(data);
            }

            // Linear search. A null or empty array gives false, but onResult checks that case
            // first and then treats every button as active.
            private boolean contains(int[] array, int element) {
                if (array == null || array.length == 0) {
                    return false;
                }

                for (int value : array) {
                    if (value == element) {
                        return true;
                    }
                }
                return false;
            }

            public void onResult(Integer result) {
                // Bit 8 carries the checkbox state, bits 4, 2 and 1 the neutral, negative and positive buttons
                boolean checked = (result & 8) == 8;
                // Stays 0 when no button bit is set. When several bits are set, neutral wins over
                // negative and negative over positive. Example: result 9 (8|1) gives checked true
                // and BUTTON_POSITIVE.
                int buttonId = 0;
                if ((result & 4) == 4) {
                    buttonId = DialogInterface.BUTTON_NEUTRAL;
                } else if ((result & 2) == 2) {
                    buttonId = DialogInterface.BUTTON_NEGATIVE;
                } else if ((result & 1) == 1) {
                    buttonId = DialogInterface.BUTTON_POSITIVE;
                }

                // The checkbox choice is stored only for buttons listed in activateIds, or for any
                // press when the list is null or empty. Example: with activateIds
                // {BUTTON_POSITIVE}, checking the box and pressing the negative button leaves the
                // store unchanged.
                if (activateIds == null || activateIds.length == 0 || contains(activateIds, buttonId)) {
                    if (flagStore != null) {
                        flagStore.put(dialogId, checked);
                    }
                }

                // The caller receives the DialogInterface constant, or 0, not the raw bit mask.
                if (callback != null) {
                    callback.onComplete(buttonId);
                }
            }
        });

        // The dialog gets the same ids; null is passed as is when no list was given.
        dialog.setToggledIds(activateIds);
        return dialog;
    }

    /**
     * Exposes a CacheStore as a FlagStore<Boolean> with no expiry. Keys that are absent read as
     * false, and put returns the new value.
     */
    public static FlagStore createCheckboxFlagStore(CacheStore cacheStore) {
        return new FlagStore<Boolean>() {
            @Override
            public Boolean put(String key, Boolean value) {
                cacheStore.putBoolean(key, value);
                return value;
            }

            @Override
            public Boolean get(String key) {
                return cacheStore.getBoolean(key, false);
            }

            @Override
            public int clear() {
                // The size is read before clearing so the number of removed entries can be
                // returned; a failed clear reports 0.
                int ret = cacheStore.size();
                boolean cleared = cacheStore.clear();
                return cleared ? ret : 0;
            }

            @Override
            public boolean containsKey(String key) {
                return cacheStore.contains(key);
            }

            @Override
            public Boolean remove(String key) {
                return cacheStore.remove(key);
            }

            @Override
            public boolean isEmpty() {
                return cacheStore.size() == 0;
            }

            @Override
            public int size() {
                return cacheStore.size();
            }

            @Override
            public Collection<Boolean> values() {
                return null;
            }
        };
    }

    /**
     * With a non-null maxAgeMillis, each put stamps the current time under key + "_timestamp", and
     * a true flag reads as false once it has reached that age. With null it behaves like
     * createCheckboxFlagStore.
     */
    public static FlagStore createExpiringFlagStore(CacheStore cacheStore, Long maxAgeMillis) {
        return new FlagStore<Boolean>() {
            @Override
            public Boolean put(String key, Boolean value) {
                cacheStore.putBoolean(key, value);
                if (maxAgeMillis != null) {
                    // Without an age limit no timestamp is written, so get never expires the flag.
                    cacheStore.putLong(key + "_timestamp", System.currentTimeMillis());
                }
                return value;
            }

            @Override
            public Boolean get(String key) {
                // Example: maxAgeMillis is 60000 and the flag was written 61000 ms ago; the
                // difference is at least the limit, so the flag key is removed and false is
                // returned. A missing or non-positive timestamp leaves a true flag in force.
                boolean enabled = cacheStore.getBoolean(key, false);
                if (maxAgeMillis != null) {
                    long timestamp = cacheStore.getLong(key + "_timestamp", -1);
                    if (enabled && timestamp > 0) {
                        if (System.currentTimeMillis() - timestamp >= maxAgeMillis) {
                            cacheStore.remove(key);
                            enabled = false;
                        }
                    }
                }
                return enabled;
            }

            @Override
            public int clear() {
                int ret = cacheStore.size();
                boolean cleared = cacheStore.clear();
                return cleared ? ret : 0;
            }

            @Override
            public boolean containsKey(String key) {
                return cacheStore.contains(key);
            }

            @Override
            public Boolean remove(String key) {
                boolean removed = cacheStore.remove(key);
                // The timestamp entry is removed only when the flag existed and timestamps are in
                // use.
                if (removed && maxAgeMillis != null) {
                    cacheStore.remove(key + "_timestamp");
                }
                return removed;
            }

            @Override
            public boolean isEmpty() {
                return cacheStore.size() == 0;
            }

            @Override
            public int size() {
                return cacheStore.size();
            }

            @Override
            public Collection<Boolean> values() {
                return null;
            }
        };
    }

    /**
     * Keeps a flag true only on the calendar day it was written. Each put stores today's date as
     * yyyy_MM_dd under key + "_date", and a read on any other day removes the flag and returns
     * false.
     */
    public static FlagStore createDailyFlagStore(CacheStore cacheStore) {
        // Dates are compared as formatted text, so the day boundary follows the calendar date in
        // the default time zone.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd");
        return new FlagStore<Boolean>() {
            @Override
            public Boolean put(String key, Boolean value) {
                cacheStore.putBoolean(key, value);
                cacheStore.putString(key + "_date", dateFormat.format(new Date()));
                return value;
            }

            @Override
            public Boolean get(String key) {
                boolean enabled = cacheStore.getBoolean(key, false);
                String date = cacheStore.getString(key + "_date", null);
                // A flag that is false, or that has no stored date, is returned as stored.
                // Example: written on one day and read on the next, the two formatted strings
                // differ, so the flag is dropped.
                if (enabled && !TextUtils.isEmpty(date)) {
                    if (!Objects.equals(dateFormat.format(new Date()), date)) {
                        cacheStore.remove(key);
                        return false;
                    }
                }
                return enabled;
            }

            @Override
            public int clear() {
                int ret = cacheStore.size();
                boolean cleared = cacheStore.clear();
                return cleared ? ret : 0;
            }

            @Override
            public boolean containsKey(String key) {
                return cacheStore.contains(key);
            }

            @Override
            public Boolean remove(String key) {
                // The date entry is removed whether or not the flag existed.
                boolean removed = cacheStore.remove(key);
                cacheStore.remove(key + "_date");
                return removed;
            }

            @Override
            public boolean isEmpty() {
                return cacheStore.size() == 0;
            }

            @Override
            public int size() {
                return cacheStore.size();
            }

            @Override
            public Collection<Boolean> values() {
                return null;
            }
        };
    }

    /**
     * Wraps the same named store as the checkbox dialogs, so it shares their keys, but flags
     * written through it lapse when the date changes.
     */
    public static FlagStore createDefaultDailyFlagStore() {
        return createDailyFlagStore(DataManager.getStore("checkbox_dialog_showable_state"));
    }

    /**
     * Flags for the life of the process, kept in a HashMap. Absent keys read as false. Unlike the
     * cache-backed stores, put returns the previous value, or null, not the new one.
     */
    public static final FlagStore memoryFlags = new FlagStore<Boolean>() {
        final HashMap<String, Boolean> map = new HashMap<>();

        @Override
        public Boolean put(String key, Boolean value) {
            return map.put(key, value);
        }

        @Override
        public Boolean get(String key) {
            Boolean value = map.get(key);
            return value != null ? value : Boolean.FALSE;
        }

        @Override
        public int clear() {
            int ret = map.size();
            map.clear();
            return ret;
        }

        @Override
        public boolean containsKey(String key) {
            return map.containsKey(key);
        }

        @Override
        public Boolean remove(String key) {
            return map.remove(key);
        }

        @Override
        public boolean isEmpty() {
            return map.isEmpty();
        }

        @Override
        public int size() {
            return map.size();
        }

        @Override
        public Collection<Boolean> values() {
            return map.values();
        }
    };


    /**
     * Shows the transparent base dialog at once; the picker and save helpers launch their intents
     * from its show listener.
     */
    public static AlertDialogFragment2 createLoadingDialog(FragmentActivity activity) {
        AlertDialogFragment2 dialog = createBaseDialog();
        dialog.show(activity.getSupportFragmentManager(), "full_screen_loading_dialog");
        return dialog;
    }

    /**
     * Android's requestWindowFeature has to be called before the dialog's content view is set.
     * getWindow can be null, hence the check.
     */
    private static void makeDialogTransparent(Dialog dialog) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * One-button message dialog; no click listener is attached.
     */
    public static AlertDialogFragment2 createMessageDialog(FragmentActivity activity, int iconResId, String title, String message) {
        String[] buttons = new String[]{activity.getString(StringRes.g)};
        return buildMessageDialog(activity, iconResId, title, message, buttons, null);
    }

    public static AlertDialogFragment2 createMessageDialogWithListener(FragmentActivity activity, int iconResId, String title, String message, AlertDialogFragment2.ButtonClickListener callback) {
        String[] buttons = new String[]{activity.getString(StringRes.g)};
        return buildMessageDialog(activity, iconResId, title, message, buttons, callback);
    }

    /**
     * A null icon falls back to a fixed drawable, and anything else goes to setContent. When the
     * activity is null or finishing, the dialog is configured but never shown. showDialog is
     * called before the title, message and buttons are set.
     */
    public static AlertDialogFragment2 buildMessageDialog(FragmentActivity activity, Object iconOrUri, String title, String message, String[] buttonTexts, AlertDialogFragment2.ButtonClickListener callback) {
        AlertDialogFragment2 dialog = new AlertDialogFragment2();
        dialog.addButtonClickListener(callback);

        if (iconOrUri == null)
            dialog.setIconResource(DrawableRes.i);
        else
            dialog.setContent(iconOrUri);

        dialog.setInputVisible(false);

        if (activity != null && !activity.isFinishing())
            dialog.showDialog(activity, "message");

        dialog.setTitle(title);
        dialog.setMessage(message);

        // Texts map by position: 0 is positive, 1 negative and 2 neutral, and extra entries are
        // ignored. Example: {"OK", "Cancel"} sets positive and negative and leaves the neutral
        // button unset.
        if (buttonTexts != null) {
            if (buttonTexts.length > 0)
                dialog.setPositiveButtonText(buttonTexts[0]);
            if (buttonTexts.length > 1)
                dialog.setNegativeButtonText(buttonTexts[1]);
            if (buttonTexts.length > 2)
                dialog.setNeutralButtonText(buttonTexts[2]);
        }
        return dialog;
    }

    /**
     * Same as createMessageDialog but with the fallback icon of buildMessageDialog.
     */
    public static AlertDialogFragment2 createSimpleMessageDialog(FragmentActivity activity, String title, String message) {
        String[] buttons = new String[]{activity.getString(StringRes.g)};
        return buildMessageDialog(activity, null, title, message, buttons, null);
    }


    /**
     * Two buttons: buildInputDialog makes index 0 the positive button and index 1 the negative
     * one.
     */
    public static AlertDialogFragment2 createInputDialog(FragmentActivity activity, int iconResId, String title, String message, String hint, String value, ResultCallback2<String> callback) {
        String[] buttons = new String[]{activity.getString(StringRes.g), activity.getString(StringRes.a)};
        return buildInputDialog(activity, iconResId, title, message, hint, value, buttons, callback);
    }

    public static AlertDialogFragment2 createInputDialogWithoutIcon(FragmentActivity activity, String title, String message, String hint, String value, String[] buttons, ResultCallback2<String> callback) {
        return buildInputDialog(activity, null, title, message, hint, value, buttons, callback);
    }

    /**
     * The icon argument is handled three ways. Null gives a fixed drawable, a value whose text is
     * numeric, such as Integer 42 or "42", is used as a resource id, and anything else becomes
     * content text through ResourceUtils.asString. Unlike buildMessageDialog, everything is set
     * before showDialog, and the activity is not checked.
     */
    public static AlertDialogFragment2 buildInputDialog(FragmentActivity activity, Object iconOrUri, final String title, final String message, String hint, String value, String[] buttonTexts, ResultCallback2<String> callback) {
        InputDialog dialog = new InputDialog();
        dialog.callback = callback;

        if (iconOrUri == null)
            dialog.setIconResource(DrawableRes.h);
        else if (ResourceChecker.isNumeric(iconOrUri.toString())) {
            dialog.setIconResource(ResourceUtils.toInt(iconOrUri));
        } else {
            dialog.setContentText(ResourceUtils.asString(iconOrUri));
        }

        dialog.setInputVisible(true);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setInputText(hint);
        dialog.setInputHint(value);

        if (buttonTexts != null) {
            if (buttonTexts.length > 0)
                dialog.setPositiveButtonText(buttonTexts[0]);
            if (buttonTexts.length > 1)
                dialog.setNegativeButtonText(buttonTexts[1]);
            if (buttonTexts.length > 2)
                dialog.setNeutralButtonText(buttonTexts[2]);
        }

        dialog.showDialog(activity, "input");
        return dialog;
    }

    /**
     * Opens the system create-document screen once the transparent dialog is shown, persists
     * access to the chosen URI and reports it; a cancel shows a short toast instead. The dialog is
     * dismissed after either outcome. It cannot be cancelled by touching outside, so a stray tap
     * does not remove the fragment before the result arrives.
     */
    public static AlertDialogFragment2 createSaveFileDialog(FragmentActivity activity, Uri initialUri, String name, String fileTypeHeader, ResultCallback2<Triplet<Uri, Integer, FileAccess.PersistResult>> callback) {
        AlertDialogFragment2 dialog = createLoadingDialog(activity);
        dialog.setCanceledOnTouchOutside(false);

        dialog.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                intent.setType(fileTypeHeader);
                if (!TextUtils.isEmpty(name))
                    intent.putExtra(Intent.EXTRA_TITLE, name);

                // For a directory MIME type the intent also asks for a prefix grant, which covers
                // URIs under the one created.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(fileTypeHeader)) {
                    intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                }

                if (initialUri != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);

                // Started from the dialog fragment, so the result comes back to the
                // activity-result listener below; that listener does not check the request code.
                dialog.startActivityForResult(intent, 2);
            }
        });

        dialog.addActivityResultListener(new AlertDialogFragment2.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    // The returned intent's flags carry the granted permissions. persistUri gets
                    // them with the prefix flag added for directories, while the callback gets the
                    // unmodified flags.
                    int takeFlags = data.getFlags();
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(fileTypeHeader))
                        takeFlags |= Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;

                    FileAccess.PersistResult r = FileAccess.persistUri(activity, uri, takeFlags);
                    if (callback != null) {
                        callback.onComplete(Triplet.of(uri, data.getFlags(), r));
                    }
                } else {
                    Toast.makeText(activity, StringRes.A, Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        return dialog;
    }

    public static AlertDialogFragment2 pickDocument(FragmentActivity activity, ResultCallback2<Triplet<Uri, Integer, FileAccess.PersistResult>> callback) {
        return pickDocumentFrom(activity, callback, null);
    }

    /**
     * Passes false as pickDocumentPersisted's persist argument; the grant is still persisted,
     * through the plain persistUri path.
     */
    public static AlertDialogFragment2 pickDocumentFrom(FragmentActivity activity, ResultCallback2<Triplet<Uri, Integer, FileAccess.PersistResult>> callback, Uri initialUri) {
        return pickDocumentPersisted(activity, callback, initialUri, false);
    }

    /**
     * launchPersistablePicker always receives true as its persist argument here. This method's
     * persist value becomes its legacyHandler and chooses between the forced and the plain persist
     * call.
     */
    public static AlertDialogFragment2 pickDocumentPersisted(final FragmentActivity activity, final ResultCallback2<Triplet<Uri, Integer, FileAccess.PersistResult>> callback, Uri initialUri, boolean persist) {
        return launchPersistablePicker(activity, callback, true, initialUri, persist);
    }

    /**
     * Restricts the picker to the given MIME types and always persists the chosen URI's grant.
     */
    public static AlertDialogFragment2 pickDocumentOfTypes(final FragmentActivity activity, final ResultCallback2<Triplet<Uri, Integer, FileAccess.PersistResult>> callback, Uri initialUri, String... mimeTypes) {
        return launchMimeTypePicker(activity, callback, true, initialUri, mimeTypes);
    }

    /**
     * Keeps retrying: a wrong password opens the same dialog again after the confirmation notice.
     */
    public static InputDialog showUnlockDialog(FragmentActivity activity, QPackage qPackage, ResultCallback2 callback) {
        return showUnlockDialogRetrying(activity, qPackage, activity.getString(StringRes.B), true, callback);
    }

    /**
     * The caller supplies the retry action. With a null runnable, a wrong password only shows the
     * confirmation notice.
     */
    public static InputDialog showUnlockDialogOptional(FragmentActivity activity, QPackage qPackage, Runnable runnable, ResultCallback2 callback, boolean forceRetrying) {
        String message = activity.getString(StringRes.B);
        return buildUnlockDialog(activity, qPackage, message, runnable, callback, forceRetrying);
    }

    /**
     * With forceRetrying true, the runnable calls this method again with the same arguments, so
     * each failed attempt opens a new dialog. With false, no retry is offered.
     */
    public static InputDialog showUnlockDialogRetrying(FragmentActivity activity, QPackage qPackage, String message, boolean forceRetrying, ResultCallback2 callback) {
        return showUnlockDialogWithTitle(activity, qPackage, message, forceRetrying ? new Runnable() {
            @Override
            public void run() {
                showUnlockDialogRetrying(activity, qPackage, message, forceRetrying, callback);
            }
        } : null, callback);
    }

    public static InputDialog showUnlockDialogWithTitle(FragmentActivity activity, QPackage qPackage, String message, Runnable runnable, final ResultCallback2 callback) {
        return buildUnlockDialog(activity, qPackage, message, runnable, callback, true);
    }

    /**
     * Builds, configures and shows the password dialog and hands the entered password to
     * openEncryptedPackage. On show, the checkbox label is set to 10.5 scaled pixels (unit 2).
     */
    public static InputDialog buildUnlockDialog(FragmentActivity activity, QPackage qPackage, String message, final Runnable runnable, final ResultCallback2 callback, final boolean forceRetrying) {
        final InputDialog dialog = InputDialog.create(DrawableRes.j, activity.getString(StringRes.c0), message, null, activity.getString(StringRes.m), new String[]{activity.getString(StringRes.h), activity.getString(StringRes.a)}, password ->
                openEncryptedPackage(qPackage, activity, runnable, callback, forceRetrying, message, (String) password));

        dialog.addShowListener(di -> {
            dialog.getCheckboxLabel().setTextSize(2, 10.5f);
        });
        dialog.setAttachEnabled(true);
        dialog.setInputFocusable(false);
        dialog.setHideKeyboardOnShow(false);
        dialog.showDialog(activity, "unlock_password_dialog");
        return dialog;
    }

    /**
     * Casts the package to QcmFile, so any other QPackage type throws and ends in the catch block,
     * which shows an error toast and opens the dialog again. A wrong password shows the
     * confirmation notice, whose button runs the retry action. A correct one reports a
     * PackageResult to the callback.
     */
    private static void openEncryptedPackage(QPackage qPackage, FragmentActivity activity, Runnable runnable, ResultCallback2 callback, boolean forceRetrying, String message, String password) {
        try {
            final QPackageImpl pack = (QcmFile) qPackage;
            boolean opened = pack.openEncryptionProtection(password);
            Toast.makeText(activity, opened ? StringRes.V : StringRes.W, Toast.LENGTH_LONG).show();
            if (!opened) {
                showConfirmation(activity, qPackage, pack0 -> runCallback(runnable, pack0));
            } else if (callback != null) {
                // In this branch the result carries the entered password and a success flag that
                // is always true.
                callback.onComplete(new PackageResult(password, opened));
            }

            // Runs after both success and failure, so without forceRetrying the protection is
            // reset after the callback has run.
            if (!forceRetrying) {
                pack.resetOpenedEncryptionProtection();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, StringRes.R, Toast.LENGTH_SHORT).show();
            showUnlockDialogWithTitle(activity, qPackage, message, runnable, callback);
        }
    }

    /**
     * Same retry pattern as showUnlockDialogRetrying, but the password is checked by a permission
     * request on the package instead of by opening its encryption.
     */
    public static InputDialog showPermissionUnlockDialogRetrying(FragmentActivity activity, QPackage qPackage, String message, boolean forceRetrying, ResultCallback2 callback) {
        return buildPermissionUnlockDialog(activity, qPackage, message, forceRetrying ? new Runnable() {
            @Override
            public void run() {
                showPermissionUnlockDialogRetrying(activity, qPackage, message, forceRetrying, callback);
            }
        } : null, callback);
    }

    /**
     * Unlike openEncryptedPackage, the confirmation notice is shown only when a retry runnable
     * exists. With a null runnable, a wrong password reaches the callback as a PackageResult
     * carrying false.
     */
    public static InputDialog buildPermissionUnlockDialog(FragmentActivity activity, QPackage qPackage, String message, Runnable runnable, final ResultCallback2 callback) {
        final InputDialog dialog = InputDialog.create(DrawableRes.j, activity.getString(StringRes.b0), message, null, activity.getString(StringRes.m), new String[]{activity.getString(StringRes.h), activity.getString(StringRes.a)}, new ResultCallback2<String>() {
            @Override
            public void onComplete(String password) {
                boolean protect = Quasatro.requestPermission(qPackage, password, 63);
                Toast.makeText(activity, protect ? StringRes.V : StringRes.W, Toast.LENGTH_LONG).show();
                if (!protect && runnable != null) {
                    showConfirmation(activity, qPackage, new ResultCallback2<QPackage>() {
                        @Override
                        public void onComplete(QPackage pack0) {
                            runnable.run();
                        }
                    });
                } else if (callback != null) {
                    // protect may be false here when no retry runnable was given.
                    callback.onComplete(new PackageResult(password, protect));
                }
            }
        });

        dialog.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                dialog.getCheckboxLabel().setTextSize(2, 10.5f);
            }
        });

        dialog.setAttachEnabled(true);
        dialog.setInputFocusable(false);
        dialog.setHideKeyboardOnShow(false);
        dialog.showDialog(activity, "unlock_password_dialog");
        return dialog;
    }

    /**
     * Shows a one-button notice and passes the same package to the callback when the button
     * reports; the Integer result is ignored.
     */
    private static AlertDialogFragment2 showConfirmation(FragmentActivity activity, QPackage qPackage, ResultCallback2<QPackage> callback) {
        final String title = activity.getString(StringRes.d0);
        final String message = activity.getString(StringRes.C);
        final String[] buttons = new String[]{activity.getString(StringRes.g)};
        return AlertDialogFragment.newInstance(activity, DrawableRes.k, title, message, buttons, new ResultCallback2<Integer>() {
            @Override
            public void onComplete(Integer deleteLink) {
                if (callback != null) callback.onComplete(qPackage);
            }
        });
    }

    /**
     * Turns the confirmation callback into the optional retry action; with a null runnable nothing
     * follows the confirmation.
     */
    private static void runCallback(Runnable runnable, QPackage pack0) {
        if (runnable != null)
            runnable.run();
    }

    /**
     * Launches the tree picker from the transparent dialog's show listener and handles the result
     * in its activity-result listener. When persist is true, legacyHandler chooses
     * persistUriForced, first with the prefix flag and again without it if that throws, or else
     * persistUri with the prefix flag. A cancelled pick calls nothing back.
     */
    private static AlertDialogFragment2 launchPersistablePicker(final FragmentActivity activity, final ResultCallback2<Triplet<Uri, Integer, FileAccess.PersistResult>> callback, final boolean persist, Uri initialUri, boolean legacyHandler) {
        AlertDialogFragment2 dialog = createLoadingDialog(activity);
        dialog.setCanceledOnTouchOutside(false);

        dialog.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface i) {
                FileAccess.launchTreePicker(dialog, 20, initialUri);
            }
        });

        dialog.addActivityResultListener(new AlertDialogFragment2.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();

                    // Reported as NOT_PERSISTED when persist is false.
                    FileAccess.PersistResult r = FileAccess.PersistResult.NOT_PERSISTED;
                    if (persist) {
                        if (legacyHandler) {
                            try {
                                r = FileAccess.persistUriForced(activity, uri, data.getFlags() | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION, false, true);
                            } catch (Exception e) {
                                // The retry drops only the prefix flag and keeps the other
                                // arguments.
                                r = FileAccess.persistUriForced(activity, uri, data.getFlags(), false, true);
                            }
                        } else {
                            r = FileAccess.persistUri(activity, uri, data.getFlags() | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        }
                    }

                    if (callback != null)
                        callback.onComplete(Triplet.of(uri, data.getFlags(), r));
                }
                // Dismissed for every result code, including a cancel.
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Same flow as launchPersistablePicker, but the picker is limited to the given MIME types and
     * persist always uses persistUri with the prefix flag.
     */
    private static AlertDialogFragment2 launchMimeTypePicker(final FragmentActivity activity, final ResultCallback2<Triplet<Uri, Integer, FileAccess.PersistResult>> callback, boolean persist, Uri initialUri, String... mimeTypes) {
        AlertDialogFragment2 dialog = createLoadingDialog(activity);
        dialog.setCanceledOnTouchOutside(false);

        dialog.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface i) {
                FileAccess.startMimeTypePicker(dialog, 20, initialUri, mimeTypes);
            }
        });

        dialog.addActivityResultListener(new AlertDialogFragment2.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();

                    FileAccess.PersistResult r = FileAccess.PersistResult.NOT_PERSISTED;
                    if (persist) {
                        r = FileAccess.persistUri(activity, uri, data.getFlags() | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    }

                    if (callback != null)
                        callback.onComplete(Triplet.of(uri, data.getFlags(), r));
                }
                // Dismissed whether the pick succeeded or was cancelled; only a successful pick
                // reaches the callback.
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
