/*
 * Decides at startup whether the app must restrict or remind the user, based on the remote
 * configuration, and shows the matching dialog. initialize builds the single instance and calls
 * refresh, which runs evaluateRestrictions. The first matching case registers an activity
 * lifecycle callback on the application object and sets the blocked flag; the cases are, in order,
 * disallowed version, expired version, denied access and newer release. Each callback waits for a
 * started app activity other than the splash and routing screens, shows its dialog there, and then
 * decides whether to unregister itself. Reminder counts and the last notification time live in one
 * lazily opened cache store, which the due-checks read and the callbacks write.
 */
package app.access;

import app.errors.ComponentStateException;

import callbacks.ActivityLifecycleAdapter;
import promise.Promise;
import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.dialog.CheckBoxDialog;
import app.dialog.DialogUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.DownloadToOpenActivity;
import com.solrozo.qcm.activities.SplashActivity;
import com.solrozo.qcm.activities.UriRoutingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.utils.AppLinkUtils;

import app.resources3.LayoutIds;
import app.resources3.StringResources;

import app.dialogs2.MessageDialog2;

import app.feedback.FeedbackManager;

import app.io2.ImportCallbacks;


import java.util.Date;
import java.util.Locale;

import cache.CacheStore;

import utils.StringUtils;

import links.LinkDialog;

/**
 * Holds one instance per process in a static field; callers reach it with getInstance after
 * initialize has run.
 */
public class AccessRestrictionOrchestrator {
    /**
     * Set once by initialize; a second initialize throws instead of replacing it.
     */
    static AccessRestrictionOrchestrator instance;
    QcmMaker maker;
    /**
     * Starts as true until the first refresh stores the result of evaluateRestrictions; initialize
     * calls refresh right away.
     */
    boolean blocked = true;
    /**
     * Stays null until getPreferences opens it, so read it through that method.
     */
    CacheStore preferences;

    /**
     * Package-private, so the instance is normally created through initialize.
     */
    AccessRestrictionOrchestrator(QcmMaker maker) {
        this.maker = maker;
    }

    /**
     * Tracks the cancellation of a dialog with the event name `name + "_4"`.
     *
     * @param name   the name recorded for the event
     * @param dialog the cancelled dialog
     */
    private static void trackExpiredDismiss(final String name, DialogInterface dialog) {
        // The dialog argument is unused and only the name shapes the event, e.g. name
        // denied_access logs denied_access_4.
        QcmMaker.getUserStorage().logSimpleEvent(name + "_4");
    }

    /**
     * Tracks a button press on a dialog with the event name `name + "_" + which`.
     *
     * @param name   the name recorded for the event
     * @param dialog the dialog to track on
     * @param which  the pressed button on which the tracking is made
     */
    private static void trackDialogButton(final String name, AlertDialogFragment2 dialog, int which) {
        // which comes straight from the dialog's click listener, so if it is
        // DialogInterface.BUTTON_POSITIVE (-1) and name is expired_version_300, the event is
        // expired_version_300_-1.
        QcmMaker.getUserStorage().logSimpleEvent(name + "_" + which);

    }

    /**
     * This method initialize the instance
     *
     * @param maker the application instance
     * @throws ComponentStateException if already initialized
     * @see #isInitialized()
     */
    public static void initialize(QcmMaker maker) {
        // Throws instead of replacing the instance, so refresh and its lifecycle registrations run
        // from here only once.
        if (isInitialized())
            throw new ComponentStateException("The component is already initialized, please use AccessRestrictionOrchestrator.getInstance() to get the initialized instance");
        instance = new AccessRestrictionOrchestrator(maker);
        // Evaluates restrictions immediately, so blocked reflects the remote configuration as soon
        // as getInstance can return.
        instance.refresh();
    }

    /**
     * Decides whether the newer-release reminder is due; on false the caller may fall back to the
     * build tools dialog. Order matters: an overdue resolution date wins over every other rule,
     * and the server flags can veto before the stored count and interval are read.
     */
    private boolean isNewReleaseReminderDue(RemoteConfiguration.VersionInfo newestVersionInfo, String key) {
        final long nowMs = System.currentTimeMillis();

        // Once the resolution date has passed, always remind
        Date resolutionDate = newestVersionInfo.getIssueResolutionDueDate();
        // A null date skips this rule; a date earlier than now forces the reminder regardless of
        // flags, count or interval.
        if (resolutionDate != null && resolutionDate.getTime() < nowMs) {
            return true;
        }

        // Obey the server's reminder flag
        if (!newestVersionInfo.isReminderEnabled()) {
            // Unlike isRestrictionReminderDue, where the same flag being off forces a reminder,
            // here it suppresses it.
            return false;
        }

        // Only remind the targeted versions
        if (!newestVersionInfo.isReminderTargetVersion(264)) {
            return false;
        }

        // Same store that acknowledgeNewRelease increments and stamps.
        CacheStore pref = getPreferences();

        //  Check the max allowed remind count
        int maxRemindCount = newestVersionInfo.getAllowedRemindCount();
        // An empty or null key falls back to the per-version key registerNewReleaseReminder
        // builds, e.g. version code 300 gives reminder_newest_release_300.
        if (StringUtils.isEmpty(key))
            key = "reminder_newest_release_" + newestVersionInfo.getVersionCode();

        // A negative allowed count disables this rule, and a never-incremented key reads as -1.0,
        // which skips it too; e.g. allowed 3 with stored 3.0 returns true, while stored 2.0 falls
        // through to the interval rule.
        if (maxRemindCount >= 0) {
            double rc = pref.getDouble(key, -1.0);
            if (rc >= 0) {
                if (rc >= maxRemindCount) {
                    return true;
                }
            }

        }

        // Enforce "no-spam" interval
        final long lastNotifyKey = pref.getLong("access_restriction_last_notification_time", -1);
        // All three must hold to suppress: a notification was stamped before, the server interval
        // is non-zero, and fewer milliseconds have passed than that interval. E.g. interval
        // 86400000 and a stamp 3600000 ms ago gives 3600000 < 86400000, so false.
        if (lastNotifyKey > 0 && newestVersionInfo.getReminderInterval() != 0 && ((nowMs - lastNotifyKey) < newestVersionInfo.getReminderInterval())) {
            // Too soon, do not notify again
            return false;
        }


        // No rule vetoed, so the reminder is due; this also covers a first run with no stamp.
        return true;
    }
    /**
     * Lets callers avoid the exceptions thrown by initialize and getInstance.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Runs on the activity handed over by the lifecycle callback, which has already checked it is
     * a FragmentActivity. The increment and timestamp written after showing are what later calls
     * to isNewReleaseReminderDue read.
     */
    private void acknowledgeNewRelease(final RemoteConfiguration.VersionInfo newestVersionInfo, final CacheStore pref, final String key, Activity activity) {
        showNewReleaseDialog((FragmentActivity) activity, newestVersionInfo);
        pref.increment(key);
        pref.putLong("access_restriction_last_notification_time", System.currentTimeMillis());

    }

    /**
     * Adapts showBuildToolsDialog to the one-argument promise listener in
     * registerNewReleaseReminder; the cast relies on that callback's FragmentActivity check.
     */
    private void showDelayedBuildToolsDialog(long dueDate, final RemoteConfiguration.VersionInfo newestAppVersion, final String key, Activity activity) {
        showBuildToolsDialog((FragmentActivity) activity, dueDate, newestAppVersion, key);

    }

    /**
     * The positive button opens a support mail; any other button finishes the activity, so the
     * user cannot continue past a denied access.
     */
    private static void onDeniedAccessChoice(final FragmentActivity activity, final RemoteConfiguration.BanInfo banInfo, AlertDialogFragment2 dialog1, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ToastUtils.makeToastFromResource(activity, StringResources.toast_opening_support_mail, Toast.LENGTH_LONG)
                    .show();

            StringBuilder sb = new StringBuilder(activity.getString(StringResources.support_mail_subject_access_denied));
            // A null ban or empty id leaves the bare subject, e.g. id X1 makes the subject end
            // with ': X1'.
            if (banInfo != null && !StringUtils.isEmpty(banInfo.getId())) {
                sb.append(": ").append(banInfo.getId());
            }

            FeedbackManager.sendEmail(activity, sb.toString());

        } else {
            activity.finish();
        }
    }

    /**
     * Only the activity is used; the link arguments from the click listener are ignored and the
     * same support message is always shown.
     */
    private static void showSupportDialog(final FragmentActivity activity, String d, LinkDialog.LinkType linkType, String v) {
        MessageDialog2.showDialog(activity, LayoutIds.ic_support, activity.getString(StringResources.title_build_tools_support) + " : (" + 9.3F + ")", activity.getString(StringResources.message_build_tools_support), new String[]{activity.getString(StringResources.action_ok)}, null);
    }
    /**
     * Cancelling the build tools dialog finishes the current activity and re-arms the detector, so
     * the dialog returns on the next started app activity.
     */
    private void onCertificateDialogDismissed(final FragmentActivity activity, ActivityLifecycleAdapter callback, DialogInterface dialog) {
        activity.finish();
        maker.registerActivityLifecycleCallbacks(callback);
        QcmMaker.getUserStorage().logSimpleEvent("app_certificate_obsolete_4");

    }

    private void onCertificateDialogButton(ActivityLifecycleAdapter callback, AlertDialogFragment2 dialog1, int which) {
        // DialogInterface button constants are negative (positive -1, negative -2, neutral -3), so
        // Math.abs turns them into suffixes 1, 2 and 3.
        QcmMaker.getUserStorage().logSimpleEvent("app_certificate_obsolete_" + Math.abs(which));
        // Only the negative button re-arms the detector; other buttons leave it unregistered.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            maker.registerActivityLifecycleCallbacks(callback);
        }


    }
    /**
     * The positive button opens the store page when Play services are available, otherwise it
     * downloads the APK. selected must be non-null, because the comparison unboxes it.
     */
    private void handleDisallowedChoice(final boolean usePlayStore, final FragmentActivity activity, final boolean canDismissDialogAndContinue, Integer selected) {
        if (selected == DialogInterface.BUTTON_POSITIVE) {
            if (usePlayStore) {
                FeedbackManager.rateOnGooglePlay(activity);
            } else {
                openApkDownload(activity);
            }
        } else if (!canDismissDialogAndContinue) {
            ToastUtils.makeToastFromResource(activity, StringResources.toast_update_refused, Toast.LENGTH_LONG)
                    .show();
            activity.finish();
        }
    }

    /**
     * Same behaviour as handleDisallowedChoice, used for the expired-version dialog.
     */
    private void handleExpiredChoice(final boolean usePlayStore, final FragmentActivity activity, final boolean canDismissDialogAndContinue, Integer selected) {
        if (selected == DialogInterface.BUTTON_POSITIVE) {
            if (usePlayStore) {
                FeedbackManager.rateOnGooglePlay(activity);
            } else {
                openApkDownload(activity);
            }
        } else if (!canDismissDialogAndContinue) {
            ToastUtils.makeToastFromResource(activity, StringResources.toast_update_refused, Toast.LENGTH_LONG)
                    .show();
            activity.finish();
        }
    }

    /**
     * On a dismissable dialog, showNewReleaseDialog labels the negative button quit, so pressing
     * it sends the task to the background and finishes; on a non-dismissable dialog that button
     * does nothing here.
     */
    private void handleNewestChoice(final boolean usePlayStore, final FragmentActivity activity, final boolean canDismissDialogAndContinue, Integer selected) {
        if (selected == DialogInterface.BUTTON_POSITIVE) {
            if (usePlayStore) {
                FeedbackManager.rateOnGooglePlay(activity);
            } else {
                openApkDownload(activity);
            }
        } else if (selected == DialogInterface.BUTTON_NEGATIVE && canDismissDialogAndContinue) {
            activity.moveTaskToBack(true);
            activity.finish();
        }
    }

    /**
     * Due-check for the disallowed and expired reminders. It leans toward reminding: a passed
     * resolution date, a disabled reminder flag, a non-target version or a reached count all
     * return true, and only the no-spam interval can return false.
     */
    private boolean isRestrictionReminderDue(RemoteConfiguration.VersionInfo newestVersionInfo, String reminderKey) {

        final long nowMs = System.currentTimeMillis();

        // Once the resolution date has passed, always remind
        Date resolutionDate = newestVersionInfo.getIssueResolutionDueDate();
        if (resolutionDate != null && resolutionDate.getTime() < nowMs) {
            return true;
        }

        // Reminder disabled by the server: always remind
        if (!newestVersionInfo.isReminderEnabled()) {
            // Opposite of isNewReleaseReminderDue: with reminders switched off, the restriction is
            // still shown.
            return true;
        }

        // Not a reminder target version: always remind
        if (!newestVersionInfo.isReminderTargetVersion(264)) {
            return true;
        }

        CacheStore pref = getPreferences();

        // Remind once the max remind count is reached
        int maxRemindCount = newestVersionInfo.getAllowedRemindCount();
        // A null key skips the count rule. The count read here is the one the lifecycle callbacks
        // increment each time they show a dialog.
        if (reminderKey != null && maxRemindCount >= 0) {
            double rc = pref.getDouble(reminderKey, -1.0);
            if (rc >= 0) {
                if (rc >= maxRemindCount) {
                    return true;
                }
            }

        }

        // Enforce "no-spam" interval
        final long lastNotifyKey = pref.getLong("access_restriction_last_notification_time", -1L);
        // The timestamp is shared with the newer-release path, so any recent restriction or
        // release dialog delays this one.
        if (lastNotifyKey > 0 && newestVersionInfo.getReminderInterval() != 0 && ((nowMs - lastNotifyKey) < newestVersionInfo.getReminderInterval())) {
            // Too soon, do not notify again
            return false;
        }


        return true;
    }

    /**
     * Builds a non-cancelable, orientation-locked dialog whose only buttons are contact support
     * and quit.
     */
    private void showAccessDeniedDialog(final FragmentActivity activity, final RemoteConfiguration.BanInfo banInfo) {
        String title = activity.getString(StringResources.title_access_denied);
        String message = activity.getString(StringResources.message_access_denied);
        if (banInfo != null) {
            // Message lookup falls back twice: the ban's text in the app locale, else its English
            // text, else the default denied message.
            message = banInfo.getMessage(maker.getLocale(), banInfo.getMessage(Locale.ENGLISH, message));
        }
        String[] options = {activity.getString(StringResources.action_contact_support), activity.getString(StringResources.action_quit)};

        AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog(activity, LayoutIds.ic_access_blocked, title, message, options
                , (AlertDialogFragment2 dialog1, int which) -> onDeniedAccessChoice(activity, banInfo, dialog1, which)).clearLinkAction().makeNonCancelable()
                .setLockOrientation(true);

        // Logs denied_access_5 when no dialog was built; otherwise attaches button and cancel
        // tracking.
        attachDialogTracking(dialog, "denied_access");


    }

    /**
     * Shows the build tools expiry dialog. When the dialog was built, it wires listeners that can
     * re-show it on later activities; key is the build_tools_expired_ key chosen by
     * registerNewReleaseReminder.
     */
    private void showBuildToolsDialog(final FragmentActivity activity, long dueDate, final RemoteConfiguration.VersionInfo newestAppVersion, String key) {
        String title = activity.getString(StringResources.title_build_tools_expired);

        CheckBoxDialog checkBoxDialog = DialogUtils.showCheckableDialog(false, key, activity, LayoutIds.ic_build_tools, title, activity.getString(StringResources.message_build_tools_expired), activity.getString(StringResources.label_build_tools_checkbox), new String[]{activity.getString(StringResources.action_dismiss) + " & " + activity.getString(StringResources.action_continue), activity.getString(StringResources.action_update)}, new ResultCallback2() {
            @Override
            public void onComplete(Object result) {
                // The result is cast to Integer, so the dialog must report a button code here.
                int selected = (Integer) result;
                switch (selected) {
                    // Only the negative button has an action; other results are ignored.
                    case DialogInterface.BUTTON_NEGATIVE:
                        FeedbackManager.rateFromNavigation(activity, false);
                        break;
                }


            }
        });


        // A null dialog is logged as app_certificate_obsolete_5, and no detector is wired.
        if (checkBoxDialog != null) {

            // Shows the dialog again on the next started activity
            ActivityLifecycleAdapter viewDetector = new ActivityLifecycleAdapter() {
                @Override
                public void onActivityStarted(Activity startedActivity) {

                    // Same filter as the register methods: an app activity that is a
                    // FragmentActivity and neither the splash nor the routing screen.
                    if (AppLinkUtils.isAppObject(startedActivity) && !(startedActivity instanceof SplashActivity) &&
                            !(startedActivity instanceof UriRoutingActivity) && startedActivity instanceof FragmentActivity) {

                        showBuildToolsDialog((FragmentActivity) startedActivity, dueDate, newestAppVersion, key);

                        // Unregisters right after re-showing, so each detector fires once; the new
                        // dialog's own listeners can register a fresh one.
                        maker.unregisterActivityLifecycleCallbacks(this);

                    }
                }
            };


            // Common settings for the dialog chain
            checkBoxDialog.setCanceledOnTouchOutside2(false);
            checkBoxDialog.setForceStackButtons(true);
            checkBoxDialog.configureToggles(activity.getString(StringResources.label_build_tools_toggle), -1);
            checkBoxDialog.setLinkClickListener((d, linkType, v) -> showSupportDialog(activity, d, linkType, v));

            // Both cancel and the negative button hand the detector to maker, and that is what
            // keeps the dialog coming back.
            checkBoxDialog.addCancelListener((DialogInterface dialog) ->
            {
                onCertificateDialogDismissed(activity, viewDetector, dialog);
            });

            checkBoxDialog.addButtonClickListener((AlertDialogFragment2 dialog1, int which) -> {
                onCertificateDialogButton(viewDetector, dialog1, which);
            });
        } else {
            // Suffix 5 follows the same convention attachDialogTracking uses for a dialog that was
            // not built.
            QcmMaker.getUserStorage().logSimpleEvent("app_certificate_obsolete_5");
        }
    }

    /**
     * dismiss says whether the user may continue; when it is false, the dialog is made
     * non-cancelable and a mandatory-update note is appended.
     */
    private void showDisallowedVersionDialog(final FragmentActivity activity, final RemoteConfiguration.VersionInfo version, boolean dismiss) {
        boolean usePlayStore = AppLinkUtils.isPlayServicesAvailable(activity);
        String title = activity.getString(StringResources.title_disallowed_version);
        String message = activity.getString(StringResources.message_disallowed_version) + " " + activity.getString(StringResources.message_update_hint);
        // Becomes disallowed_release_ plus the version code and is passed as the checkable
        // dialog's key; without a version it stays the bare prefix.
        String name = "disallowed_release_";

        if (version != null) {
            // The server message for the app locale replaces the default text, with the default
            // used as its fallback.
            message = version.getMessage(maker.getLocale(), message);
            name += version.getVersionCode();
        }
        if (!dismiss) {
            message += "\n\n" + activity.getString(StringResources.message_update_mandatory);
        }

        int iconRes = LayoutIds.ic_update;

        String dontRemind = activity.getString(StringResources.label_do_not_remind);
        // The first button updates through Play or downloads; the second reads later when
        // dismissable and quit when mandatory, matching handleDisallowedChoice.
        String[] options = {activity.getString(usePlayStore ? StringResources.action_update : StringResources.action_download), activity.getString(dismiss ? StringResources.action_later : StringResources.action_quit)};

        // The first argument is !dismiss, so mandatory dialogs pass true; the callback receives
        // the pressed button as an Integer.
        AlertDialogFragment2 dialog = DialogUtils.showCheckableDialog(!dismiss, name, activity, iconRes, title, message, dontRemind, options, result -> handleDisallowedChoice(usePlayStore, activity, dismiss, (Integer) result));

        // E.g. disallowed_version_300 for version code 300, or disallowed_version_unknown for a
        // null version.
        attachDialogTracking(dialog, "disallowed_version_" + (version != null ? version.getVersionCode() : "unknown"));


        if (dialog != null) {
            if (!dismiss) {
                dialog.makeNonCancelable();
            }
        }


    }

    /**
     * Same construction as showDisallowedVersionDialog, with the blocked icon and expired wording.
     * It returns the possibly null dialog, which registerExpiredReminder does not use.
     */
    private AlertDialogFragment2 showExpiredVersionDialog(final FragmentActivity activity, final RemoteConfiguration.VersionInfo version, boolean dismiss) {
        boolean usePlayStore = AppLinkUtils.isPlayServicesAvailable(activity);
        String title = activity.getString(StringResources.title_expired_version);
        String message = activity.getString(StringResources.message_expired_version) + " " + activity.getString(StringResources.message_update_hint);
        // Uses the same disallowed_release_ prefix as the disallowed dialog, so both dialogs get
        // the same key for a given version code.
        String name = "disallowed_release_";

        if (version != null) {
            message = version.getMessage(maker.getLocale(), message);
            name += version.getVersionCode();
        }

        if (!dismiss) {
            message += "\n\n" + activity.getString(StringResources.message_update_mandatory);
        }

        int iconRes = LayoutIds.ic_access_blocked;

        String dontRemind = activity.getString(StringResources.label_do_not_remind);
        String[] options = {activity.getString(usePlayStore ? StringResources.action_update : StringResources.action_download), activity.getString(dismiss ? StringResources.action_later : StringResources.action_quit)};

        AlertDialogFragment2 dialog = DialogUtils.showCheckableDialog(!dismiss, name, activity, iconRes, title, message, dontRemind, options, result -> handleExpiredChoice(usePlayStore, activity, dismiss, (Integer) result));

        // E.g. expired_version_300, or expired_version_unknown for a null version.
        attachDialogTracking(dialog, "expired_version_" + (version != null ? version.getVersionCode() : "unknown"));


        if (dialog != null) {
            if (!dismiss) {
                dialog.makeNonCancelable();
            }
        }

        return dialog;
    }

    /**
     * Dismissability follows the version's due date. Once the date is reached, the second button
     * reads quit and the checkbox is hidden; before that, it reads later and the checkbox shows.
     * In both cases the dialog is non-cancelable.
     */
    private void showNewReleaseDialog(final FragmentActivity activity, final RemoteConfiguration.VersionInfo version) {


        boolean usePlayStore = AppLinkUtils.isPlayServicesAvailable(activity);
        String title = activity.getString(StringResources.title_new_release);
        String message = activity.getString(StringResources.message_new_release) + " " + activity.getString(StringResources.message_update_hint);
        String name = "new_release_";
        boolean dismissable;


        if (version != null) {
            name += version.getVersionCode();
            if (!StringUtils.isEmpty(version.getVersionName())) {
                title += " (" + version.getVersionName() + ")";
            }

            message = version.getMessage(maker.getLocale(), message);
            dismissable = version.isDueDateReached();
        } else {
            // Without version info the dialog is treated as not dismissable.
            dismissable = false;
        }


        int iconRes = LayoutIds.ic_update;

        String dontRemind = activity.getString(StringResources.label_do_not_remind);
        String[] options = {activity.getString(usePlayStore ? StringResources.action_update : StringResources.action_download), activity.getString(dismissable ? StringResources.action_quit : StringResources.action_later)};

        // Unlike the other version dialogs, the first argument is dismissable itself, not its
        // negation.
        AlertDialogFragment2 dialog = DialogUtils.showCheckableDialog(dismissable, name, activity, iconRes, title, message, dontRemind, options, result -> handleNewestChoice(usePlayStore, activity, dismissable, (Integer) result));
        attachDialogTracking(dialog, "newest_version_" + (version != null ? version.getVersionCode() : "unknown"));

        if (dialog != null) {
            dialog.setCheckboxVisible(!dismissable);
            dialog.makeNonCancelable();
        }


    }

    /**
     * Checks the cases in a fixed priority and stops at the first one that registers; the result
     * becomes the blocked flag. Because registerBanReminder always returns true, a denied access
     * always blocks, and a due newer-release reminder also counts as blocked.
     */
    private boolean evaluateRestrictions() {
        RemoteConfiguration conf = maker.getRemoteConfiguration();

        if (conf.isOnDisallowedVersion()) {
            // Passed straight to registerDisallowedReminder, which reads it without a null check,
            // so the configuration must supply info whenever isOnDisallowedVersion is true.
            RemoteConfiguration.VersionInfo version = conf.lookUpCurrentReleaseDisallowingInfo();
            if (registerDisallowedReminder(version)) return true;
        }

        if (conf.isProbablyExpiredVersion()) {
            RemoteConfiguration.VersionInfo version = conf.getMinAllowedVersionInfo();
            // isVersionExpired decides whether this case registers; false falls through to the
            // later checks.
            if (registerExpiredReminder(version, conf.isVersionExpired())) return true;
        }
        if (conf.isAccessDenied()) {

            RemoteConfiguration.BanInfo banInfo = conf.getBanInfo();
            if (registerBanReminder(banInfo)) return true;
        }

        // Reached only when none of the earlier cases registered.
        if (!conf.isUpToDate()) {
            // This reminder is dismissable until the due date is reached
            RemoteConfiguration.VersionInfo version = conf.getLastReleaseVersionInfo();
            if (registerNewReleaseReminder(version)) return true;
        }
        return false;
    }

    private void openApkDownload(final FragmentActivity activity) {
        // A null activity returns before the toast.
        if (activity == null) return;
        String apkName = activity.getPackageName();
        ToastUtils.makeToastFromResource(activity, StringResources.toast_downloading_apk, Toast.LENGTH_LONG)
                .show();


        // The path built from the package name goes to getRawApkDownloadUri, and the Uri it
        // returns is what gets downloaded.
        Uri src = maker.getRemoteConfiguration().getRawApkDownloadUri("https://files.example/latest-apks/" +
                apkName + "-storage-unlocked.apk");
        DownloadToOpenActivity.downloadFile(activity, src);

    }

    /**
     * Attaches generic tracking callbacks to the provided dialog.
     * If null, tracks the `trackingKey + "_5"` event.
     */
    private void attachDialogTracking(AlertDialogFragment2 dialog, String trackingKey) {
        // A null dialog means nothing was shown, e.g. key newest_version_300 logs
        // newest_version_300_5.
        if (dialog == null) {
            QcmMaker.getUserStorage().logSimpleEvent(trackingKey + "_5");
            return;
        }
        // Button presses log the key plus the button code; cancels log the key plus _4.
        dialog.addButtonClickListener((dialog1, which) -> trackDialogButton(trackingKey, dialog1, which));
        dialog.addCancelListener(dialog1 -> trackExpiredDismiss(trackingKey, dialog1));
    }

    /**
     * @return the initialized instance
     */
    public static AccessRestrictionOrchestrator getInstance() {
        // Throws rather than returning null, so initialize must run first.
        if (instance == null)
            throw new ComponentStateException("There is no running isntance yet! Please call initialize first");
        return instance;
    }

    private CacheStore getPreferences() {
        if (preferences == null) {
            // Opened once and cached; every reminder count and the shared notification timestamp
            // live in this store.
            preferences = new CacheStore(maker).open("a_r_orchestrator");
        }
        return preferences;
    }

    /**
     * Access denial has no reminder limits: the callback is never unregistered, so the denied
     * dialog appears on every qualifying activity start.
     */
    private boolean registerBanReminder(final RemoteConfiguration.BanInfo banInfo) {
        // The same 180000 value is passed by every register method before it arms a dialog.
        FeedbackManager.getInstance().scheduleFeedback(180000L);
        maker.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (AppLinkUtils.isAppObject(activity) && !(activity instanceof SplashActivity) &&
                        !(activity instanceof UriRoutingActivity) && activity instanceof FragmentActivity) {
                    showAccessDeniedDialog((FragmentActivity) activity, banInfo);
                }
            }
        });

        return true;

    }

    /**
     * Returns false when nothing is armed. When the newer-release reminder is due, it arms
     * acknowledgeNewRelease; otherwise it may arm the build tools dialog, if the build tools
     * expiry time has passed and the server's build tools version exceeds 9.3F.
     */
    private boolean registerNewReleaseReminder(final RemoteConfiguration.VersionInfo newestVersionInfo) {
        if (newestVersionInfo == null)
            return false;
        final CacheStore pref = getPreferences();
        final String key = "reminder_newest_release_" + newestVersionInfo.getVersionCode();
        Promise.PromiseListener promiseListener = promised -> acknowledgeNewRelease(newestVersionInfo, pref, key, (Activity) promised);

        if (!isNewReleaseReminderDue(newestVersionInfo, key)) {
            long dueDate = ImportCallbacks.getBuildToolsExpiryTime();
            // The server value defaults to 9.3F, so when it is absent the comparison is false and
            // nothing is armed.
            if (dueDate < System.currentTimeMillis() && 9.3F < newestVersionInfo.getQuasatroBuildToolsVersion(9.3F)) {
                String key2 = "build_tools_expired_" + dueDate;
                // DialogUtils decides by key whether this dialog may still be shown; if not,
                // nothing is registered.
                if (!DialogUtils.isDialogShowable(key2)) {
                    return false;
                }
                promiseListener = promised -> showDelayedBuildToolsDialog(dueDate, newestVersionInfo, key2, (Activity) promised);

            } else {
                return false;
            }
        }
        FeedbackManager.getInstance().scheduleFeedback(180000L);
        // Onboarding is postponed by the same amount as feedback before the dialog is armed.
        OnboardingManager.getInstance().postpone(180000L);


        // Copied into a final local because the anonymous class cannot capture the reassigned
        // promiseListener.
        final Promise.PromiseListener finalPromiseListener = promiseListener;
        maker.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (AppLinkUtils.isAppObject(activity) && !(activity instanceof SplashActivity) &&
                        !(activity instanceof UriRoutingActivity) && activity instanceof FragmentActivity) {


                    finalPromiseListener.onPromise(activity);
                    // Once the due date is reached the callback stays registered, so the dialog
                    // repeats on each qualifying start; before that it fires once.
                    if (newestVersionInfo == null || !newestVersionInfo.isDueDateReached()) {
                        maker.unregisterActivityLifecycleCallbacks(this);
                    }
                }
            }
        });


        return true;
    }


    private boolean registerDisallowedReminder(final RemoteConfiguration.VersionInfo disallowedInfo) {

        // disallowedInfo must be non-null; e.g. version code 300 keeps its count under
        // reminder_disallowed_version_300.
        final String key = "reminder_disallowed_version_" + disallowedInfo.getVersionCode();
        if (!isRestrictionReminderDue(disallowedInfo, key)) {
            {
                return false;
            }
        }
        FeedbackManager.getInstance().scheduleFeedback(180000L);

        maker.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (AppLinkUtils.isAppObject(activity) && !(activity instanceof SplashActivity) &&
                        !(activity instanceof UriRoutingActivity) && activity instanceof FragmentActivity) {


                    // Count, resolution time and dismissability are computed when an activity
                    // starts, not at registration, so a date passing in between changes the
                    // outcome.
                    final CacheStore pref = getPreferences();
                    final long nowMs = System.currentTimeMillis();
                    final long resolutionTimeMs = disallowedInfo.getIssueResolutionDueTime();

                    // A negative resolution time means none was set.
                    final boolean hasResolutionDate = resolutionTimeMs >= 0L;
                    final boolean resolutionDateAhead = hasResolutionDate && resolutionTimeMs > nowMs;

                    // rc is the value increment returns for this key.
                    double rc = pref.increment(key);
                    final int maxRemindCount = disallowedInfo.getAllowedRemindCount();
                    final boolean dismissable;
                    // With a positive allowed count, early reminders are dismissable; once rc
                    // reaches the count, the dialog becomes mandatory only if a resolution date
                    // exists. E.g. count 3: rc 2 is dismissable, rc 3 with a date is mandatory, rc
                    // 3 without a date stays dismissable.
                    if (maxRemindCount > 0) {
                        dismissable = rc < maxRemindCount ? true : !hasResolutionDate;

                    } else {
                        dismissable = resolutionDateAhead; // Without a remind count, just rely on the resolution date
                    }


                    showDisallowedVersionDialog((FragmentActivity) activity, disallowedInfo, dismissable);

                    // Stamps the time shared by both due-checks.
                    pref.putLong("access_restriction_last_notification_time", nowMs);

                    // A mandatory dialog keeps the callback, so it returns on every later
                    // qualifying activity start.
                    if (dismissable) {
                        maker.unregisterActivityLifecycleCallbacks(this);
                    }
                }
            }
        });

        return true;
    }

    private boolean registerExpiredReminder(final RemoteConfiguration.VersionInfo expiredInfo, boolean blockIfExpired) {
        int minVersion = expiredInfo != null ? expiredInfo.getVersionCode() : 264;
        // Without info, or when isVersionExpired was false, nothing is registered and evaluation
        // continues.
        if (expiredInfo == null || !blockIfExpired) {
            return false;
        }
        // E.g. min version 300 gives reminder_expired_version_300, a count separate from the
        // disallowed one.
        final String key = "reminder_expired_version_" + minVersion;
        if (!isRestrictionReminderDue(expiredInfo, key)) {
            {
                return false;
            }
        }
        FeedbackManager.getInstance().scheduleFeedback(180000L);

        maker.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (AppLinkUtils.isAppObject(activity) && !(activity instanceof SplashActivity) &&
                        !(activity instanceof UriRoutingActivity) && activity instanceof FragmentActivity) {

                    final CacheStore pref = getPreferences();
                    final long nowMs = System.currentTimeMillis();
                    final long resolutionTimeMs = expiredInfo.getIssueResolutionDueTime();

                    final boolean hasResolutionDate = resolutionTimeMs >= 0L;
                    final boolean resolutionDateAhead = hasResolutionDate && resolutionTimeMs > nowMs;

                    // Same dismissability rule as in registerDisallowedReminder.
                    double rc = pref.increment(key);
                    final int maxRemindCount = expiredInfo.getAllowedRemindCount();
                    final boolean dismissable;
                    if (maxRemindCount > 0) {
                        dismissable = rc < maxRemindCount ? true : !hasResolutionDate;

                    } else {
                        dismissable = resolutionDateAhead; // Without a remind count, just rely on the resolution date
                    }


                    showExpiredVersionDialog((FragmentActivity) activity, expiredInfo, dismissable);

                    pref.putLong("access_restriction_last_notification_time", nowMs);

                    // Mandatory expired dialogs stay registered and repeat; dismissable ones show
                    // once.
                    if (dismissable) {
                        maker.unregisterActivityLifecycleCallbacks(this);
                    }

                }
            }
        });
        return true;
    }

    /**
     * Tells if the maker is blocked
     *
     * @return true if the access is restricted
     * @see #refresh()
     */
    public boolean isBlocked() {
        // Returns the flag set by the last refresh; it does not re-read the configuration.
        return blocked;
    }

    /**
     * Refreshes the object and evaluate the blocking state
     *
     * @return {@link #isBlocked()}
     */
    public boolean refresh() {
        // Each call re-runs evaluateRestrictions, which registers new callbacks for a matching
        // case without removing those from earlier calls.
        return this.blocked = evaluateRestrictions();
    }

}
