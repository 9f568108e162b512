/*
 * Shows the user-facing part of draft recovery once the home screen appears. When a HomeActivity
 * is created, the listener asks RecoveryOrchestrator to recover a draft in the background and then
 * unregisters itself. The resulting pair of draft entry and recovered file feeds a choice dialog.
 * Restoring copies the file back over the entry's URI, removes the draft, opens the editor and
 * shows the recovery notice once EditorActivity is ready. Deleting removes only the recovered
 * file. Analytics events and toasts report each outcome.
 */
package app.access;

import callbacks.ActivityLifecycleAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.app.editor.DraftStore;
import com.android.qmaker.core.app.editor.EditorSource;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.quasatro.core.utils.Pair;

import app.resources3.LayoutIds;
import app.resources3.StringResources;

import app.dialog.CheckBoxDialog;

import app.dialogs2.QcmDialogs;

import java.io.File;
import java.util.List;

import util.DateFormatter;

import helpers.ActivityLauncher;
import links.LinkDialog;

/**
 * RecoveryOrchestrator registers this callback only when the draft store has entries; it keeps the
 * candidate list and store captured at that moment.
 */
class ActivityListener implements ActivityLifecycleAdapter {
    final RecoveryOrchestrator orchestrator;
    final List candidates;
    final DraftStore draftStore;

    ActivityListener(RecoveryOrchestrator orchestrator, final List candidates, final DraftStore draftStore) {
        this.orchestrator = orchestrator;
        this.candidates = candidates;
        this.draftStore = draftStore;
    }

    /**
     * The resultCode is not used; pair.first is the draft entry whose last-modified date appears
     * in the notice.
     */
    private void showRecoveryDialog(Pair pair, Activity activity, int resultCode) {
        RecoveryOrchestrator.showConfirm(orchestrator, (FragmentActivity) activity, (EditorSource.Entry) pair.first);
    }

    /**
     * Removes the draft for uri only after its content has been written back, then waits for an
     * EditorActivity through the maker before showing the recovery notice.
     */
    private void openEditor(DraftStore draftStore, String uri, Pair pair, Intent intent) {
        draftStore.remove(uri);

        ActivityLauncher.runWhenActivityReady(orchestrator.maker, EditorActivity.class, (activity, resultCode) -> showRecoveryDialog(pair, activity, resultCode), ActivityLauncher.launchOptions, 1000L);
    }

    /**
     * Success path of the copy: the editor request targets the original uri, not the recovered
     * file in pair.second.
     */
    private void onRecoverySucceeded(AnalyticsLogger analyticsLogger, FragmentActivity host, String uri, DraftStore draftStore, Pair pair, Void aVoid) {
        analyticsLogger.logSystemEvent("qcm_file_recovery_ok");
        ToastUtils.makeToastFromResource(host, StringResources.recovery_succeeded, Toast.LENGTH_SHORT).show();
        QcmMaker.getInstance().newEditorRequest(false).forActivity(EditorActivity.class).withPath(uri).withContext(host).onResult((intent) -> openEditor(draftStore, uri, pair, intent));
    }

    /**
     * Failure path of the copy: it logs and toasts only, so the recovered file and the draft entry
     * both stay in place.
     */
    private static void onRecoveryFailed(AnalyticsLogger analyticsLogger, FragmentActivity host, Throwable throwable) {
        analyticsLogger.logSystemEvent("qcm_file_recovery_failure");
        ToastUtils.makeToastFromResource(host, StringResources.recovery_failed, Toast.LENGTH_SHORT).show();
    }

    private void onRestoreChoice(AnalyticsLogger analyticsLogger, Pair pair, FragmentActivity host, String uri, DraftStore draftStore, Integer choice) {
        // Only the lowest bit of choice decides the action: for example 1 or 3 starts a restore,
        // while 0 or 2 deletes the recovered file.
        if ((choice.intValue() & 1) == 1) {
            analyticsLogger.logSystemEvent("qcm_file_recovery_start");
            // Passing true makes the copy first reload the recovered file and replace its question
            // list with the draft's before overwriting the entry's URI.
            RecoveryOrchestrator.scheduleCopy(orchestrator, pair, true).thenOn((aVoid) -> onRecoverySucceeded(analyticsLogger, host, uri, draftStore, pair, (Void) aVoid)).onError((throwable) -> onRecoveryFailed(analyticsLogger, host, throwable));
        } else {
            analyticsLogger.logSystemEvent("qcm_file_recovery_delete");
            ((File) pair.second).delete();
            ToastUtils.makeToast(host, host.getString(StringResources.recovery_file_deleted), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Link handler of the restore dialog. If the entry's URI cannot be opened as a shareable URI,
     * or resolving it throws, the storage-management dialog is shown instead.
     */
    private static void onRestoreLocation(final FragmentActivity host, String uri, String url, LinkDialog.LinkType linkType, String linkText) {
        try {
            if (!AppLinkUtils.canOpenUri(host, AppLinkUtils.resolveShareableUriString(host, uri))) {
                QcmDialogs.showManageStorageDialog(host);
            } else {
                QcmMaker.getUserStorage().logSafEvent("view_file_restore_location");
                ToastUtils.makeToastFromResource(host, StringResources.restore_location_shown, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            QcmDialogs.showManageStorageDialog(host);
        }
    }

    private void showRestoreChoice(Activity activity, DraftStore draftStore, Pair pair) {
        // Prefers a FragmentActivity the maker already tracks; the fallback cast throws
        // ClassCastException if the created activity is not one.
        FragmentActivity host = orchestrator.maker.getActivityOfType(FragmentActivity.class);
        if (host == null) {
            host = (FragmentActivity) activity;
        }

        final FragmentActivity f = host;
        final AnalyticsLogger analyticsLogger = QcmMaker.getUserStorage();
        final String uri = ((EditorSource.Entry) pair.first).getUri();
        // The message combines the recovered file's last-modified date with a readable form of the
        // original URI.
        final CheckBoxDialog dialog = CheckBoxDialog.showCheckDialogWithCallback(f, LayoutIds.restore_choice_icon, f.getString(StringResources.restore_choice_title), f.getString(StringResources.restore_choice_message, DateFormatter.format(((File) pair.second).lastModified()), AppLinkUtils.getDisplayPathForString(f, uri)), f.getString(StringResources.restore_choice_link), new String[]{f.getString(StringResources.restore_choice_restore), f.getString(StringResources.restore_choice_delete)}, id -> onRestoreChoice(analyticsLogger, pair, f, uri, draftStore, (Integer) id));
        dialog.setLinkClickListener((url, link, text) -> onRestoreLocation(f, uri, url, link, text));
        dialog.makeNonCancelable();
        dialog.configureToggles(activity.getString(StringResources.restore_choice_checkbox), -2);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only a HomeActivity triggers recovery; activities created before it pass through and
        // leave the listener registered.
        if (activity instanceof HomeActivity) {
            RecoveryOrchestrator.recoverAsync(orchestrator, candidates).thenOn((pair) -> showRestoreChoice(activity, draftStore, (Pair) pair));
            // Unregistering right away, before the promise settles, keeps a later HomeActivity
            // from starting a second recovery.
            orchestrator.maker.unregisterActivityLifecycleCallbacks(this);
        }
    }


}
