/*
 * Shows the summary screen of one quiz package, loaded through the inherited package host from the
 * intent's file, content or web URI, and offers playing, play-mode choice, sharing, deleting,
 * copying, moving or importing into the workspace, editing, downloading and shortcuts. Loading
 * drives the state: onPackageReady caches the operation flags and workspace URI alternatives,
 * onPackageLoaded loads the per-package play configuration and then refreshes the views, and
 * onBindPackage and onCreateOptionsMenu read those values to fill the screen and decide which menu
 * items are visible. Play-mode changes go through setPlayMode, which repaints the mode labels and
 * the duration property and optionally saves the choice. openPath is the reload entry used after
 * moves and in-place opens: it resets the cached flags and alternatives, reloads, and rewrites the
 * intent data to the new URI. A "close_self" event bus listener is registered in onCreate and
 * removed in onDestroy.
 */
package com.solrozo.qcm.activities;

import adapters.PropertyAdapter;

import cache.DiskCache;

import promises.CompletionCallback;
import callbacks.LoadTask;
import callbacks.PackageLoader;
import callbacks.ResultCallback2;

import common.CommonStrings;

import androidx.core.content.ContextCompat;

import data.DataManager;
import data.SummaryPresenter;
import data.PackageStore;

import app.dialogs2.MessageDialog2;
import app.dialogs2.PackageDeleteDialog;
import app.dialogs2.QcmDialogs;

import events.EventBus;
import toolkit.EventData;
import app.ui.DeleteResult;
import images.ImageLoader;


import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.dialog.InputDialog;

import app.ui.summary.PackageSummaryHolder;

import device.DeviceChecks;

import app.ui.DialogHolder;

import promise.Promise;

import app.resources3.AttrIds;
import app.resources3.DimenIds;
import resources.Dimensions;
import app.resources3.DrawableIds;
import app.resources3.LayoutIds;
import app.resources3.MenuIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import res.ViewIds;

import storage.PlaySettings;
import app.feedback.QcmFileManager;
import app.feedback.WorkspaceStorage;

import helpers.OrientationUtil;
import toolkit.ProgressHelper;
import utils.ResourceUtils;
import utils.StringUtils;

import app.io2.AppUtils;
import app.io2.DocumentFileUtils;
import app.io2.FileAccess;
import app.io2.Triplet;
import app.io2.UriUtils;
import app.io2.WaitingPromise;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;

import com.android.qmaker.core.app.editor.EditorBuilder;
import com.android.qmaker.core.entities.Property;
import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.core.uis.views.ViewUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.utils.PackagePlayer;
import com.solrozo.qcm.utils.PackagePreviewer;
import com.solrozo.qcm.utils.QPackageImporter;
import com.solrozo.qcm.utils.QcmCertificateChecks;
import com.solrozo.qcm.utils.ShareHelper;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.ToolKits;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Objects;

public class PreviewerActivity extends PackageHost implements View.OnClickListener, PackageLoader {

    /**
     * Pattern used for the "updated on" text that onBindPackage shows only in landscape.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");


    TextView modeButton;
    TextView gameModeLink;
    /**
     * Per-package play settings; loaded in onPackageLoaded, so it stays null until the first load
     * and is null-checked in onBindPackage and onPropertyClick.
     */
    QPackageConfig packageConfig;
    AnalyticsLogger tracker;
    NestedScrollView scrollView;
    OnboardingManager onboarding;
    /**
     * Workspace alternatives for the current URI, resolved in onPackageReady and cleared by
     * openPath when the target changes; when null, the menu falls back to a plain readability
     * check.
     */
    WorkspaceStorage.UriAlternatives alternatives;
    /**
     * Set by onCreateOptionsMenu; the scroll listener checks it for null, but the floating button
     * handler uses it directly.
     */
    Menu optionsMenu;
    /**
     * Cached operation flags; 0 means "not computed", so a package whose real flags are 0 is
     * re-queried on every call.
     */
    int supportedFlags = 0;

    private void openInDownloader(){
        // Downloading needs a connection; without one only an information dialog is shown and
        // nothing is logged.
        if(DeviceChecks.isNetworkAvailable(this)){
            DownloadToOpenActivity.downloadFile(this, Uri.parse(holder.getUriString2()));
            ToastUtils.makeToastFromResource(this, StringIds.download_started, Toast.LENGTH_SHORT).show();
            tracker.logDownloadWebPreview(holder.getPackage());
        }
        else
            MessageDialog2.showInfo(this, DrawableIds.ic_no_connection, getString(StringIds.no_connection_title), getString(StringIds.no_connection_message));
    }

    /**
     * Starts an onboarding tip for packages opened from outside the app: URIs whose authority
     * begins with this app's package name are skipped, any scheme containing "http" gets the
     * network tip, and content URIs get the provider tip only when the document cannot be
     * resolved. Other schemes and scheme-less URIs produce nothing.
     */
    private void trackExternalOpen(final QPackage pkg) {
        URI uri = QFileUtils.createURI(pkg.getUriString());
        if (uri.getScheme() != null) {
            if (uri.getAuthority() != null) {
                if (uri.getAuthority().startsWith(getPackageName()))
                    return;
            }
            if (uri.getScheme().contains("http")) {
                onboarding.start(this, "preview", "network_open", false, pkg);
            }
            else if(uri.getScheme().equals("content")){
                if(!UriUtils.canResolveDocument(this, Uri.parse(pkg.getUriString())))
                    onboarding.start(this, "preview", "content_provider_open", false, pkg);
            }
        }
    }

    /**
     * Posting through the scroll view runs the tracking on the UI thread after the delay;
     * onBindPackage uses 800 when the overview tour finishes, so the next tip does not appear on
     * top of the closing tour.
     */
    private void openDelayed(final QPackage pkg, int delayed) {

        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                trackExternalOpen(pkg);
            }
        }, delayed);
    }

    private PlaySettings.Configurator getPlaySettings() {
        return QcmMaker.getPlaySettings(getPlaySettingsName());
    }

    /**
     * The name selects which play-settings store is used; it is also handed to the player so both
     * read the same configuration.
     */
    private String getPlaySettingsName() {
        String name = getIntent().getStringExtra("play_setting_configurator_name");
        // Absent or empty extras fall back to the default "latest" configurator.
        if (StringUtils.isEmpty(name))
            name = "play_settings_configurator_storage_latest";
        return name;
    }

    /**
     * Tests whether any part of the play button is still on screen; the scroll listener shows the
     * toolbar play action only when this returns false.
     */
    private boolean isViewVisible() {
        Rect scrollBounds = new Rect();
        View view = findViewById(ViewIds.play_button);
        view.getRootView().getHitRect(scrollBounds);
        if (view.getLocalVisibleRect(scrollBounds)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isLocalQcmFile(File file) {
        // Accepted only under scoped storage and only for an existing file whose path ends with
        // "qcm"; loadSource then swaps the content URI for a file URI.
        return FileAccess.isScopedStorage() && file != null && file.exists() && file.getAbsolutePath().endsWith("qcm");
    }

    /**
     * Handler for "close_self" events: the first payload variable is a class, and the previewer
     * finishes only when that class is this activity and it is not already finishing. The listener
     * always returns false.
     */
    private boolean onCloseSelf(String event, EventData payLoad) {
        Class target = payLoad.getVariable(0, Class.class);
        if (target == PreviewerActivity.class && !isFinishing())
            finish();
        return false;
    }

    /**
     * Copies the package to the given path (forImport false) and, once the copy exists, opens it
     * as a project.
     */
    private void openImportedPackage(QPackage target, String uri) {
        importPackage(target, uri, false, new ResultCallback2<QPackage>() {
            @Override
            public void onComplete(QPackage pkg) {
                openProject(target, pkg);
            }
        });
    }

    /**
     * With a SAF workspace the destination is first picked by exportToFile; since no confirmation
     * provider is passed, the path comes back at once and the copy starts. Otherwise the importer
     * builds a project and the user is asked whether to open it.
     */
    private void addToWorkspace(WorkspaceStorage storage, QPackage pkg) {
        if (storage.requiresSaf()) {
            exportToFile(pkg, null, new ResultCallback2<String>() {
                @Override
                public void onComplete(String o) {
                    openImportedPackage(pkg, o);
                }

            });
        } else {
            QPackageImporter.importPackage("PreviewerActivity", this, pkg, new ResultCallback2<QProject>() {
                @Override
                public void onComplete(QProject p) {
                    confirmOpenProject(p);
                }
            });
        }
    }

    private void finishIfFailed(DeleteResult state) {
        if (!state.isSuccess())
            finish();
    }

    /**
     * The first element of the triplet is the package's new location; the previewer reloads itself
     * on it.
     */
    private void onWorkspaceAdded(Triplet r) {
        tracker.logFocusEvent("add_to_workspace_0");
        openPath(r.first);
    }

    private void openDefault() {
        // Runs the workspace import dialog on the current package; the result is handled by
        // onWorkspaceAdded.
        QcmDialogs.importToWorkspace(this, getPackage(), new ResultCallback2<Triplet>() {
            @Override
            public void onComplete(Triplet result) {
                onWorkspaceAdded(result);
            }
        });
    }

    /**
     * A confirmed choice reloads the current path in place through openPath with no arguments; a
     * refusal runs the fallback, which the import menu action sets to openDefault.
     */
    private void runIfConfirmed(Runnable r, Boolean confirmed) {
        if (confirmed) {
            tracker.logFocusEvent("add_to_workspace_1");
            openPath();
        } else
            r.run();
    }

    private void changeSharing(QPackage pkg, boolean shared) {
        // The callback reloads on the new location when shared is true (a move) or offers to
        // preview the copy when false.
        QcmDialogs.exportWithCallback(this, pkg, shared, new PackageOpenCallback(this, shared));
    }

    /**
     * The dialog argument is unused; the listener only needs the handle to stop the pending editor
     * request.
     */
    private static void cancelDialog(EditorBuilder.Handle handle, DialogInterface itr) {
        handle.cancel();
    }

    /**
     * Used as the editor request callback, it finishes the previewer whatever result arrives and
     * returns false.
     */
    private boolean finishOnCancel(EditorBuilder.Result result) {
        finish();
        return false;
    }

    private void openProject(QPackage original, QPackage project) {
        // The last argument records whether the copy ended up with a different name from the
        // original, as happens when a numbered path was chosen.
        tracker.logProjectImport("PreviewerActivity", original, !Objects.equals(original.getName(), project.getName()));
        QcmMaker.getInstance()
                .newDefaultEditorRequest()
                .setActivity(ProjectViewerActivity.class)
                .setTarget(project)
                .setCallback(result -> finishOnCancel(result))
                .start(PreviewerActivity.this);
    }

    /**
     * Copies the intent, replaces its data with the loaded package's URI while keeping the MIME
     * type, and installs it, so later getIntent reads see the URI that is actually shown.
     */
    private void updateIntentData(QPackage pkg) {
        Intent intent = new Intent(getIntent());
        intent.setDataAndType(Uri.parse(pkg.getUriString()), intent.getType());
        setIntent(intent);
    }

    /**
     * Forwards the chosen path only for the positive button and only when a callback exists; other
     * buttons end the flow silently.
     */
    private static void notifyIfOk(final ResultCallback2 complete, String voice, AlertDialogFragment2 fragment, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && complete != null)
            complete.onComplete(voice);
    }

    /**
     * Copies the package to path behind a non-cancellable progress dialog plus the ProgressHelper
     * indicator. Success passes the copied package to the callback, failure shows an import-failed
     * dialog naming the package title, and the whenDone step closes the dialog and ends the
     * indicator begun here.
     */
    private void importPackage(final QPackage pkg, String path, boolean forImport, final ResultCallback2<QPackage> complete) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(StringIds.please_wait));
        dialog.setCancelable(false);
        dialog.show();
        ProgressHelper.begin(this);

        DataManager.getPackageCopier().copy(pkg, path, forImport)
                .thenOn(new Promise.PromiseCallback<QPackage>() {
                    @Override
                    public void onPromise(QPackage result) {
                        if (complete != null)
                            complete.onComplete(result);
                    }
                })
                .onError(new Promise.PromiseCallback<Throwable>() {
                    @Override
                    public void onPromise(Throwable error) {
                        error.printStackTrace();
                        MessageDialog2.showInfo(PreviewerActivity.this, DrawableIds.ic_error, getString(StringIds.import_failed_title), String.format(getString(StringIds.import_failed_message), pkg.getSummary().getTitle()));
                    }
                })
                .whenDone(new Promise.PromiseCallback<Promise>() {
                    @Override
                    public void onPromise(Promise finished) {
                        dialog.cancel();
                        if (PreviewerActivity.this != null)
                            ProgressHelper.end(PreviewerActivity.this);
                    }
                });
    }

    private void startPlayer(QPackage source) {
        // The action button is highlighted for 2000 before the player starts; the play-settings
        // name is passed so the player uses the same configurator as this screen.
        ViewUtils.highlight(holder.actionView, 2000);
        PackagePlayer.playPackageWith(this, source, "PreviewerActivity", getPlaySettingsName());
    }


    /**
     * Shown after a copy: the positive button opens a previewer on the copy and closes this one;
     * any other button leaves the screen as it is.
     */
    void confirmRemove(final QPackage a) {

        MessageDialog2.showDialog(this, DrawableIds.ic_success,
                getString(StringIds.copy_done_title), getString(StringIds.copy_done_message),
                new String[]{getString(StringIds.preview), getString(StringIds.cancel)},
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer r) {
                        if (r == DialogInterface.BUTTON_POSITIVE) {
                            PackagePreviewer.preview(PreviewerActivity.this, a);
                            finish();
                        }
                    }
                });
    }

    /**
     * The positive button opens the new project in the project viewer and finishes this activity;
     * cancelling keeps the preview open.
     */
    private void confirmOpenProject(final QProject a) {
        MessageDialog2.showDialog(this, DrawableIds.ic_success,
                getString(StringIds.project_created_title), getString(StringIds.project_created_message),
                new String[]{getString(StringIds.open), getString(StringIds.cancel)},
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer r) {
                        if (r == DialogInterface.BUTTON_POSITIVE) {
                            QcmMaker.getInstance()
                                    .newDefaultEditorRequest()
                                    .setActivity(ProjectViewerActivity.class)
                                    .setTarget(a)
                                    .start(PreviewerActivity.this);
                            finish();
                        }
                    }
                });
    }

    private PopupMenu showModeMenu() {

        return createPopupMenu(modeButton);
    }

    /**
     * Empty or null URIs are ignored. NEW_TASK is added for shortcuts because starting an activity
     * from a non-activity context requires it.
     */
    public static final void startPreview(Context context, String uri, boolean forShortcut) {
        if (TextUtils.isEmpty(uri))
            return;
        Intent intent = new Intent(context, PreviewerActivity.class);
        intent.setData(Uri.parse(uri));
        if (forShortcut)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Picks the first free destination for the package title, such as "Quiz.qcm", then
     * "Quiz(1).qcm", "Quiz(2).qcm"; if the first two exist in the store, the result is
     * "Quiz(2).qcm". SAF workspaces use child URIs of the workspace, others use files in the
     * "imports" disk cache. Without a confirmation provider the path is delivered immediately;
     * with one, the provider gets Pair(pkg, path), must return an AlertDialogFragment2, and the
     * path is delivered only on its positive button.
     */
    private void exportToFile(final QPackage pkg, final Provider confirmation, final ResultCallback2<String> complete) {

        final PackageStore store = DataManager.getDefaultStore();
        final WorkspaceStorage ws = QcmMaker.getWorkspace();
        String path = null;
        final String title = pkg.getSummary().getTitle();
        int i = 1;

        if (ws.requiresSaf()) {
            path = ws.buildChildUri(title + ".qcm").toString();

            // The counter is post-incremented, so numbering starts at 1 and is shared by both
            // branches.
            while (store.exists(path))
                path = ws.buildChildUri(title + "(" + i++ + ").qcm").toString();
        } else {
            DiskCache imports = DiskCache.open(this, "imports");
            path = imports.getFile(title + ".qcm").getAbsolutePath();
            while (store.exists(path))
                path = imports.getFile(title + "(" + i++ + ").qcm").getAbsolutePath();
        }

        if (confirmation == null)
            complete.onComplete(path);
        else {
            // A final copy of the path is needed for capture in the lambda.
            final String finalPath = path;
            ((AlertDialogFragment2) confirmation.get(Pair.create(pkg, path))).addButtonClickListener((dialog, which) -> notifyIfOk(complete, finalPath, dialog, which));
        }
    }

    /**
     * Mode 0 is training and mode 1 is timed; any other value is labelled as training but, being
     * negative when it comes from onBindPackage's stored mode, is never saved.
     */
    private void setPlayMode(int mode, boolean apply) {
        final String modeName;
        final String explainMsg;

        if (mode == 0) {
            modeName = getString(StringIds.mode_training);
            explainMsg = getString(StringIds.mode_training_explain);
            modeButton.setText(StringIds.mode_training);
        } else if (mode == 1) {
            modeName = getString(StringIds.mode_timed);
            explainMsg = getString(StringIds.mode_timed_explain);
        } else {
            modeName = getString(StringIds.mode_training);
            explainMsg = getString(StringIds.mode_training_explain);
        }
        // The mode is compared with the stored one before saving, so the cached store entry for
        // the edited package is invalidated only on a real change; the non-applying call from
        // onBindPackage passes the stored mode and invalidates nothing.
        if (mode != packageConfig.getPlayMode()) {
            DataManager.getDefaultStore().invalidate(getEditingSignature());
        }


        // The play label gets a different suffix for the timed mode than for training.
        holder.actionView.setText(getString(StringResources.play_title).toUpperCase() + (mode == 1 ? " \u23f1" : " \uD83E\uDDE0"));

        modeButton.setText(getString(StringIds.game_mode) + " \uD83D\uDC49 " + modeName.toLowerCase());
        modeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this, mode == 1 ? DrawableIds.ic_timer : DrawableIds.ic_school), null, ContextCompat.getDrawable(this, DrawableIds.ic_more), null);
        TextView infoLabel = findViewById(ViewIds.game_mode_info);
        // The colour string is substituted into the HTML info text together with the mode
        // explanation.
        String color = (mode == 1) ? "#7D6F2749" : "#7D46b660";

        infoLabel.setText(Html.fromHtml(getString(StringIds.game_mode_info_format, color, explainMsg)));
        infoLabel.setLinkTextColor(getColor((mode == 1) ? DimenIds.timed_mode : DimenIds.training_mode));
        updateDurationProperty(mode);
        // apply is false when onBindPackage repaints the stored mode, so only menu choices are
        // persisted through the play settings.
        if (apply && mode >= 0) {
            packageConfig.setPlayMode(mode);
            getPlaySettings().save(holder.getPackage(), packageConfig);
        }
    }

    /**
     * Rewrites the "duration" row for the mode. Timed mode shows time per question: a total of
     * 600000 ms with at most 20 questions gives 30000 ms, and a division rounding down to 0 is
     * shown as 1. The limit 3_600_000 * 5 is 18,000,000 ms, i.e. five hours; timed totals outside
     * (0, 5 h) show "unlimited", and when the question count is 0 or less the value is left
     * unchanged. Training shows the total for values in [0, 5 h) and "no limit" otherwise.
     */
    private void updateDurationProperty(int mode) {
        PropertyAdapter adapter = holder.getAdapter();
        Property duration = adapter.getProperty("duration");
        QSummary.Config config = holder.getConfig2();
        if (duration != null && config != null) {

            if (mode == 1) {
                duration.name = getString(StringIds.time_per_question);

                long dur = config.getDuration();
                if (dur > 0 && dur < 3_600_000 * 5) {
                    if (config.getMaxQuestionCountPerSession() > 0) {
                        dur = dur / config.getMaxQuestionCountPerSession();
                        duration.value = ToolKits.timeToString(dur > 0 ? dur : 1);
                    }
                } else
                    duration.value = getString(StringIds.unlimited);

            } else {
                duration.value = (config.getDuration() < 3_600_000 * 5 && config.getDuration() >= 0) ? ToolKits.timeToString(config.getDuration()) : getString(CommonStrings.no_limit);
                duration.name = getString(CommonStrings.duration);
            }

            // Only the changed row is refreshed in the adapter.
            adapter.refreshItem(adapter.indexOf(duration));
        }
    }

    /**
     * Passes force true, which returns the cached flags whenever they are non-zero.
     */
    public int getSupportedOperationFlags2() {
        return getSupportedFlags(true);
    }

    /**
     * With force and a non-zero cache the cached value is returned; otherwise the flags are read
     * again from the package, or set to 0 when none is loaded.
     */
    public int getSupportedFlags(boolean force) {
        if (force && this.supportedFlags != 0)
            return this.supportedFlags;

        this.supportedFlags = (holder != null && holder.getPackage() != null) ? holder.getPackage().getSupportedOperationFlags() : 0;
        return supportedFlags;
    }

    public boolean isLiveEditionAllowed() {
        // Allowed when the workspace is in single mode and the package has operation flag 2, or
        // when the workspace can write the editing URI; an "allows_live_edition" intent extra
        // overrides the computed value.
        boolean allows = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE && (getSupportedOperationFlags2() & 2) != 0
                || QcmMaker.getWorkspace().canWriteUri(getEditingUri());
        return getIntent().getBooleanExtra("allows_live_edition", allows);
    }

    public boolean hasOperationFlag(int flag) {
        // All bits of the given flag must be present, not just one of them.
        return (getSupportedOperationFlags2() & flag) == flag;
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.scrollView = findViewById(ViewIds.scroll_view);
        // As the play button scrolls out of view, the toolbar play action appears, and it hides
        // again once the button is visible.
        this.scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int x, int y, int oldX, int oldY) {
                if (optionsMenu != null)
                    optionsMenu.findItem(ViewIds.action_play).setVisible(!isViewVisible());
            }
        });
        this.modeButton = findViewById(ViewIds.mode_button);
        this.gameModeLink = findViewById(ViewIds.game_mode_info);

        this.modeButton.setOnClickListener(this);
        this.gameModeLink.setOnClickListener(this);
        // The floating button (the overview tour's "edit" target) is the toolbar's edit item.
        findViewById(StringIds.fab).setOnClickListener(v -> onOptionsItemSelected(optionsMenu.findItem(ViewIds.action_edit)));
    }

    @Override
    protected boolean onPackageLoaded(QPackage pkg, boolean refreshed) {
        // Packages without an icon get a background colour derived from their id and extra padding
        // for the placeholder; otherwise padding is cleared.
        if (StringUtils.isEmpty(pkg.getSummary().getIconUri())) {
            holder.iconView.setBackgroundColor(ViewUtils.getAlphaColor(this, pkg.getSummary().getId(), 0.9f));
            holder.iconView.setPadding(70, 110, 70, 40);
        } else
            holder.iconView.setPadding(0, 0, 0, 0);

        DataManager.getFileManager().notifyOpened(pkg);

        // Must be loaded before refreshViews below, since binding applies the stored play mode
        // from it.
        packageConfig = getPlaySettings().getConfig(pkg);
        // The mode button pulses to draw attention only while no play setting has been saved and
        // no onboarding is on screen.
        if (!onboarding.isShowing(this) && holder != null && !getPlaySettings().isSet())
            modeButton.setAnimation(AnimationUtils.loadAnimation(this, AttrIds.pulse));

        // An access level of 2 closes the previewer, with an access-denied toast only for reasons
        // -3 and 6; the returned check also blocks syncing below when it is 2.
        int check = QcmCertificateChecks.checkCertificate(pkg, this, new QcmCertificateChecks.ResultCallback() {
            @Override
            public void onResult(int reason, int accessLevel) {
                if (accessLevel == 2) {
                    if (reason == -3 || reason == 6)
                        ToastUtils.makeToastFromResource(PreviewerActivity.this, StringIds.access_denied, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

        refreshViews();

        // Only freshly loaded QcmFile packages are synced; when the sync reports a change, the
        // cached package is invalidated and the views are bound again.
        if (check != 2 && pkg instanceof QcmFile && refreshed)
            QcmFileManager.getInstance().syncFile((QcmFile) pkg).thenOn(new Promise.PromiseCallback<Boolean>() {
                @Override
                public void onPromise(Boolean synced) {
                    if (synced) {
                        invalidatePackage();
                        refreshViews();
                    }
                }
            });

        Uri uri = Uri.parse(pkg.getUriString());

        if (Objects.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
            String pkgName = getPackageName();
            String authority = uri.getAuthority();
            // Content URIs from the app's own file provider, or opened from a shortcut, count as a
            // "file" source.
            if ((authority != null && authority.equals(pkgName + ".provider.file")) || getIntent().getBooleanExtra("from_shortcut", false))
                tracker.logOpenSource("file");
            else {
                boolean track = true;
                // With a SAF workspace a provider view is logged only when no authorized
                // alternative exists; tree URIs are logged only if, in addition, the activity has
                // no parent.
                if (QcmMaker.getWorkspace().requiresSaf()) {
                    boolean sourceReachable = alternatives != null && alternatives.getAuthorizedUri() != null;
                    if (DocumentFileUtils.isTreeUri(uri)) {
                        track = !sourceReachable && getParent() == null;
                    } else
                        track = !sourceReachable;
                }

                if (track)
                    tracker.logContentProviderView(uri);

            }
        }

        return super.onPackageLoaded(pkg, refreshed);
    }

    @Override
    protected void onPackageReady(QPackage pkg) {
        // Runs before the menu is built, so onCreateOptionsMenu sees these flags and alternatives.
        supportedFlags = pkg.getSupportedOperationFlags();
        alternatives = QcmMaker.getWorkspace().resolveUris(Uri.parse(pkg.getUriString()));

        Log.d("PreviewerActivity", "target=" + pkg + ", supportedFlags=" + supportedFlags);
        Log.d("PreviewerActivity", "alternatives=" + alternatives);
    }

    @Override
    protected void onLoadFailed(String uri, Throwable e) {
        super.onLoadFailed(uri, e);
        // The failed URI is remembered and dropped from the default store.
        rememberUri(uri);
        DataManager.getDefaultStore().remove(uri);
    }

    @Override
    public boolean onPackageViewClick(View anchor, SummaryPresenter presenter, QPackage data) {
        // The play button starts the player; the contributors view logs author info when the
        // package has contributors and a contributors event otherwise. The click is never
        // consumed.
        if (anchor.getId() == ViewIds.play_button)
            startPlayer(data);
        else if (anchor.getId() == ViewIds.contributors) {
            if (data.getSummary().getContributorCount() > 0)
                tracker.logShowAuthorInfo("preview", data);
            else
                tracker.logShowContributors(data);
        }
        return false;
    }

    @Override
    protected Promise loadSource(String uriString) {

        Uri uri = Uri.parse(uriString);

        if (FileAccess.isScopedStorage() && !QcmMaker.getWorkspace().requiresSaf()) {
            if (DataManager.isLocalCopy(uri)) {
                File file = DataManager.getLocalCopy(uri);
                if (file != null && file.exists()) {
                    uri = Uri.parse("file://" + file.getAbsolutePath());
                }
            } else if (uri != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                try {
                    File file = UriUtils.locateFile(this, uri);
                    if (isLocalQcmFile(file))
                        uri = Uri.parse("file://" + file.getAbsolutePath());

                } catch (Exception e) {
                    // A failed file lookup is printed and the original content URI is loaded.
                    e.printStackTrace();
                }
            }
        }


        return super.loadSource(uri.toString());
    }

    @Override
    protected void bindSummary(PackageSummaryHolder h) {

        // The "updated" view opens the dates dialog through onClick.
        h.updatedView.setOnClickListener(this);
        h.descriptionView.setLinksClickable(true);
        super.bindSummary(h);
    }

    @Override
    public void onBindPackage(View container, SummaryPresenter presenter, QPackage dataObject) {
        QSummary summary = dataObject.getSummary();
        final String title = summary.getTitle();

        // The activity title is sanitized, while the toolbar shows the raw title.
        setTitle(ResourceUtils.sanitize(title));
        toolbar.setTitle(title);

        holder.actionView.setText(getString(StringResources.play_title).toUpperCase());
        if (OrientationUtil.isLandscape(this))
            holder.updatedView.setText(getString(StringResources.updated_on) + " " + AppUtils.reformatWithPattern(dateFormat, summary.getUpdatedAt(), summary.getUpdatedAt()));


        if (StringUtils.isEmpty(summary.getDescription()))
            container.findViewById(ViewIds.description_layout).setVisibility(View.GONE);

        // Without a rating policy the correction row shows auto-correction when it is enabled and
        // is hidden otherwise; with a policy the row is left as laid out.
        if (summary.getConfig().getRatingPolicyDefinition() == null) {
            if (summary.getConfig().isAutoCorrectionEnable()) {
                holder.ratingView.setText(StringIds.auto_correction);
                holder.ratingIconView.setImageResource(DrawableIds.ic_auto_correction);
                int padding = ViewUtils.getDimenPixels(this, Dimensions.icon_padding);
                holder.ratingIconView.setPadding(padding, padding, padding, padding);
            } else
                container.findViewById(ViewIds.correction_layout).setVisibility(View.GONE);
        }

        if (summary.getSubject() == null || StringUtils.isEmpty(summary.getSubject().getTitle())) {
            container.findViewById(ViewIds.subject_layout).setVisibility(View.GONE);
        }

        if (summary.getLevel() == null || StringUtils.isEmpty(summary.getLevel().getTitle())) {
            container.findViewById(ViewIds.level_layout).setVisibility(View.GONE);
        }

        // Repaints the stored mode without saving it.
        if (packageConfig != null)
            setPlayMode(packageConfig.getPlayMode(), false);


        // When the "overview" tour starts, external-open tracking waits until it finishes; when it
        // does not start, tracking runs at once. If onboarding is null, no tracking happens.
        if (onboarding != null && !onboarding.start(this, "preview", "overview", false, new Object[]{dataObject}, new Onboarding.OnboardingListener() {
            @Override
            public void onOnboardingStarted(Onboarding tutorial) {

            }

            @Override
            public void onOnboardingFinished(Onboarding tutorial, int result, PayLoad data) {
                openDelayed(dataObject, 800);
            }

            @Override
            public void onPrepare(Onboarding tutorial) {

            }

            @Override
            public void onPrepared(Onboarding tutorial) {

            }
        }))
            trackExternalOpen(dataObject);

    }

    @Override
    public void onClick(View view) {
        // The mode button opens the play-mode popup, the "updated" view the dates dialog, and the
        // game-mode link a Markdown page about game modes.
        if (view == modeButton) {

            showModeMenu();
        } else if (holder != null && holder.updatedView == view) {

            QcmDialogs.showDatesDialog(this, holder.getPackage());

        } else if (view == gameModeLink) {
            QcmMaker.getUserStorage().logSystemEvent("preview_more_about_game_mode");
            MarkdownActivity.startWithString(this,
                    QcmMaker.sanitizeText(getString(StringIds.about_game_mode)));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before loading so a close request can arrive during the load; onDestroy
        // removes the same listener instance.
        EventBus.getInstance().register(closeListener, "close_self");
        tracker = AnalyticsLogger.getInstance(this);
        onboarding = OnboardingManager.getInstance();
        Intent intent = getIntent();

        if (intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_VIEW) || intent.getAction().equals(Intent.ACTION_SEND))) {
            // SEND carries the file as its stream.
            Uri data = intent.getData() != null ? intent.getData() : intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A VIEW or SEND without a URI or scheme cannot be loaded, so the activity reports
            // failure and closes.
            if (data == null || data.getScheme() == null) {
                ToastUtils.makeToastFromResource(PreviewerActivity.this, StringIds.operation_failed, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            switch (data.getScheme()) {
                case "file":
                    File file = UriUtils.getFile(this, data);
                    DataManager.getFileManager().notifyFileOpened(file);
                    loadPackageFromIntent2(LayoutIds.activity_previewer, DataManager.getDefaultStore(), "file://" + file.getAbsolutePath() + (file.isDirectory() ? "/" : ""));
                    break;
                case "content":
                    // Content URIs are loaded through the content store with the URI string
                    // unchanged.
                    loadPackageFromIntent2(LayoutIds.activity_previewer, DataManager.getContentStore(), data.toString());
                    break;
                default:
                    // Other schemes load directly from the intent; shortcuts are logged as an http
                    // source, and any scheme starting with "http" as a web link view.
                    loadPackageFromIntent(LayoutIds.activity_previewer, DataManager.getDefaultStore());
                    if (getIntent().getBooleanExtra("from_shortcut", false))
                        tracker.logOpenSource("http");
                    else if (data.getScheme() != null && data.getScheme().startsWith("http"))
                        tracker.logWebLinkView(data);
                    break;
            }
        } else
            loadPackageFromIntent(LayoutIds.activity_previewer, DataManager.getDefaultStore());

        // The correction row opens a password dialog that locks or unlocks reading of the QCM
        // file, depending on its current encryption state.
        ViewUtils.setClickArea(findViewById(ViewIds.correction_layout), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QcmFile qcm = (QcmFile) getPackage();
                InputDialog.showInput(PreviewerActivity.this, qcm.isEncryptionProtected() ? "Unlock reading" : "Lock reading",
                        qcm.isEncryptionProtected() ? "You are about to unlock reading for this quiz. Enter the correct decryption password" : "You have just found a goodies that let you lock reading of your QCM file with a password. Please be careful when applying password. You have to remain it otherwise, you quiz will be locked forever.",
                        null, "Type the password", new String[]{getString(qcm.isEncryptionProtected() ? StringIds.unlock : StringIds.lock), getString(StringIds.close)},
                        new ResultCallback2<String>() {
                            @Override
                            public void onComplete(String password) {
                                try {
                                    // An empty password is turned into an exception so that the
                                    // catch block shows the failure toast.
                                    if (StringUtils.isEmpty(password))
                                        throw new IllegalArgumentException("Password can't be Null or empty");
                                    if (qcm.isEncryptionProtected()) {
                                        // Permission-protected files first request permission 63
                                        // with the owner password before the encryption is
                                        // changed.
                                        if (qcm.isPermissionProtected()) {
                                            String pwd = QcmMaker.getInstance().getOwnerPasswordProvider().getPassword(qcm);
                                            qcm.requestPermission(63, pwd);
                                        }
                                        // A false return means the password did not open the file;
                                        // it becomes an exception and the save below is skipped.
                                        if (!qcm.openAndDisableEncryptionProtection(password))
                                            throw new IllegalArgumentException("Wrong decryption password");
                                        tracker.logPremiumEvent("qcm_encryption");
                                    } else {
                                        if (qcm.isPermissionProtected()) {
                                            String pwd = QcmMaker.getInstance().getOwnerPasswordProvider().getPassword(qcm);
                                            qcm.requestPermission(63, pwd);
                                        }
                                        qcm.protect(password);
                                        tracker.logPremiumEvent("qcm_decryption");
                                    }
                                    // The change is written only after the lock or unlock
                                    // succeeded.
                                    qcm.save();
                                    Toast.makeText(PreviewerActivity.this, StringIds.done, Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    // The failure message depends on the state after the attempt:
                                    // a file still encrypted gets the wrong-password hint.
                                    Toast.makeText(PreviewerActivity.this, qcm.isEncryptionProtected() ? "decryption password probably incorrect" : getString(StringIds.operation_failed), Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        }).setDismissOnStart(true);
            }
        }, 7);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(MenuIds.menu_previewer, menu);
        optionsMenu = menu;
        // Without a URI, the else branch hides the share, delete, shortcut and download items.
        String uriString = holder.getUriString2();
        if (!StringUtils.isEmpty(uriString)) {
            Uri uri = Uri.parse(uriString);
            int flags = getSupportedOperationFlags2();
            // "Native" means any scheme other than file, such as content or http.
            boolean nativeUri = uri.getScheme() != null && !uri.getScheme().equals(ContentResolver.SCHEME_FILE);
            boolean internal = uri.getAuthority() != null && uri.getAuthority().startsWith(getPackageName());
            boolean webUri = uriString.startsWith("http://") || uriString.startsWith("https://");
            boolean liveEditionAllowed = isLiveEditionAllowed();
            boolean scopedStorage = FileAccess.isScopedStorage();
            // Under scoped storage only file URIs count as a package for the flag-based items.
            boolean isPackage = getPackage() != null && (!scopedStorage || (!nativeUri && !webUri));
            boolean flag_s = isPackage && (flags & 4) != 0;
            boolean flag_l = isPackage && (flags & 2) != 0;
            boolean readable, org, local;
            WorkspaceStorage.UriAlternatives alternatives = this.alternatives;

            // Alternatives resolved in onPackageReady give readability, source authorization and
            // local availability; without them only direct readability is checked and the other
            // two are false.
            if (alternatives != null) {
                readable = alternatives.getAuthorizedUri() != null;
                org = alternatives.isSourceAuthorized();
                local = alternatives.hasFileUri();
            } else {
                readable = FileAccess.isReadable(this, uri);
                org = false;
                local = false;
            }

            boolean liveMode = liveEditionAllowed && flag_l;
            boolean documentUri = DocumentsContract.isDocumentUri(this, uri);
            boolean providedDocument = documentUri && (local || UriUtils.canResolveDocument(this, uri));
            boolean persistentPermission = providedDocument && QcmMaker.getWorkspace().hasPersistedPermission(uri);
            boolean fromResults = getIntent() != null && getIntent().getBooleanExtra("from_shortcut", false);
            // A document URI that no provider resolves and that cannot be read is unreachable;
            // shortcuts are not offered for it.
            boolean unreachableDocument = documentUri && !providedDocument && !readable;
            // True unless the package is edited in place: live mode, not a web URI, a file,
            // internal or resolvable document URI, and readable. For a readable file URI with flag
            // 2 and live edition allowed, this is false, so the details item is hidden and the
            // editor items are shown.
            boolean notEditedInPlace = !(liveMode && !webUri && (!nativeUri || internal || providedDocument) && readable);
            menu.findItem(ViewIds.action_share).setVisible(!webUri);
            menu.findItem(ViewIds.action_details).setVisible(notEditedInPlace);
            menu.findItem(ViewIds.action_delete).setVisible(flag_s || (!nativeUri && !webUri));
            // Delete is pinned to the toolbar for native URIs that no document provider resolves.
            if (nativeUri && !providedDocument)
                menu.findItem(ViewIds.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.findItem(ViewIds.action_download).setVisible(webUri);
            menu.findItem(ViewIds.action_copy_to_workspace).setVisible(!webUri);
            menu.findItem(ViewIds.action_add_to_workspace).setVisible(!liveEditionAllowed && !webUri);
            menu.findItem(ViewIds.action_shortcut).setVisible(!unreachableDocument && !fromResults && !internal && (!providedDocument || !flag_s || webUri));
            menu.findItem(ViewIds.action_edit).setVisible(liveEditionAllowed);
            menu.findItem(ViewIds.action_edit).setIcon(flag_l ? DrawableIds.ic_edit_live : DrawableIds.ic_edit);
            menu.findItem(ViewIds.action_open_editor).setVisible(liveMode);
            menu.findItem(ViewIds.action_open_project).setVisible(liveMode);
            boolean usesOwnWorkspace = QcmMaker.getWorkspace().requiresSaf();

            // Workspace actions are shown only for packages not edited in place that are either in
            // live mode or come from an authorized source in a SAF workspace, and only once a
            // workspace URI exists.
            if (notEditedInPlace && (liveMode && flag_l || org && usesOwnWorkspace) && QcmMaker.getWorkspace().hasWorkspaceUri()) {
                // When the package is edited at a different URI from the first available
                // alternative, copying to the workspace is hidden.
                boolean otherTarget = this.alternatives != null && !Objects.equals(getEditingSignature(), this.alternatives.getFirstAvailableUri().toString());
                menu.findItem(ViewIds.action_copy_to_workspace).setVisible(!otherTarget && !local);
                menu.findItem(ViewIds.action_import).setVisible(usesOwnWorkspace && (local || persistentPermission) && !scopedStorage);
                menu.findItem(ViewIds.action_move_to_workspace).setVisible(usesOwnWorkspace && (local || persistentPermission) && flag_l);

            } else {
                menu.findItem(ViewIds.action_import).setVisible(false);
                menu.findItem(ViewIds.action_move_to_workspace).setVisible(false);
            }

        } else {
            menu.findItem(ViewIds.action_share).setVisible(false);
            menu.findItem(ViewIds.action_delete).setVisible(false);
            menu.findItem(ViewIds.action_shortcut).setVisible(false);
            menu.findItem(ViewIds.action_download).setVisible(false);

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the same listener instance that onCreate registered keeps the event bus from
        // holding the finished activity.
        EventBus.getInstance().unregister(closeListener);
        if (onboarding != null)
            onboarding.dismiss(this);
        if (holder != null)
            holder.refreshImages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.action_delete) {
            // Deletion is confirmed through a dialog; the activity finishes only when the result
            // reports failure.
            PackageDeleteDialog.ofPackage(this, holder.getPackage(), new ResultCallback2<DeleteResult>() {
                @Override
                public void onComplete(DeleteResult h) {
                    finishIfFailed(h);
                }
            });

        } else if (item.getItemId() == ViewIds.action_share)
            exportQcm(holder.getPackage());
        else if (item.getItemId() == ViewIds.action_import) {
            // Opening in place is offered only when the intent granted read, write and persistable
            // permission and the package has operation flag 2; otherwise the import dialog runs
            // directly.
            int flags = getIntent().getFlags();
            boolean readGranted = (flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == Intent.FLAG_GRANT_READ_URI_PERMISSION;
            boolean writeGranted = (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            boolean persistable = (flags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
            boolean liveEditable = hasOperationFlag(2);

            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    openDefault();
                }
            };

            if (liveEditable && readGranted && writeGranted && persistable) {
                QcmDialogs.askOpenInPlace(this, getPackage(), new ResultCallback2<Boolean>() {
                    @Override
                    public void onComplete(Boolean v) {
                        runIfConfirmed(r, v);
                    }
                });
            } else
                r.run();

        } else if (item.getItemId() == ViewIds.action_copy_to_workspace || item.getItemId() == ViewIds.action_move_to_workspace) {
            final QPackage pkg = holder.getPackage();
            final WorkspaceStorage ws = QcmMaker.getWorkspace();
            // Move sets shared, so the callback reloads on the new location; copy offers to
            // preview the copy instead.
            final boolean shared = item.getItemId() == ViewIds.action_move_to_workspace;
            final Runnable changeSharing = new Runnable() {
                @Override
                public void run() {
                    changeSharing(pkg, shared);
                }
            };
            // In single mode without a workspace URI, storage access is requested first and the
            // action runs afterwards.
            if (ws.getStorageMode() == QcmMaker.WorkspaceMode.SINGLE && !ws.hasWorkspaceUri())
                QcmDialogs.requestStorageAccess(this, changeSharing);
            else
                changeSharing.run();

        } else if (item.getItemId() == ViewIds.action_open_project || item.getItemId() == ViewIds.action_open_editor || ((getSupportedOperationFlags2() & 2) != 0 && item.getItemId() == ViewIds.action_edit)) {
            QPackage pkg = holder.getPackage();
            EditorBuilder builder = QcmMaker.getInstance().newDefaultEditorRequest().setTarget(pkg);

            if (item.getItemId() == ViewIds.action_open_editor) {
                builder.setActivity(EditorActivity.class);
            } else
                builder.setActivity(ProjectViewerActivity.class);
            // The editor request starts immediately; a waiting dialog is attached to its handle
            // with a 500L value, and cancelling that dialog cancels the request.
            final EditorBuilder.Handle h = builder.start(this);
            final AlertDialogFragment2 p_ = DialogUtils.createBaseDialog().setCanceledOnTouchOutside2(false);
            // cancelling the waiting dialog cancels the editor request
            p_.addCancelListener(itr -> cancelDialog(h, itr));
            WaitingPromise.promiseFromTask(this, h, new Triplet(new DialogHolder(p_), null, 500L));

        } else if (item.getItemId() == ViewIds.action_add_to_workspace) {
            QPackage pkg = holder.getPackage();
            WorkspaceStorage ws = QcmMaker.getWorkspace();
            final Runnable addToWorkspace = new Runnable() {
                @Override
                public void run() {
                    addToWorkspace(ws, pkg);
                }
            };

            // Same storage-access gate as for copy and move before adding to the workspace.
            if (ws.getStorageMode() == QcmMaker.WorkspaceMode.SINGLE && !ws.hasWorkspaceUri())
                QcmDialogs.requestStorageAccess(this, addToWorkspace);
            else
                addToWorkspace.run();
        } else if (item.getItemId() == ViewIds.action_play)
            startPlayer(holder.getPackage());
        else if (item.getItemId() == ViewIds.action_details)
            QcmDialogs.showDatesDialog(this, holder.getPackage());
        else if (item.getItemId() == ViewIds.action_download) {
            URI uri = QFileUtils.createURI(holder.getUriString2());
            // Downloads start only for schemes containing "http", even if the item is visible.
            if (uri != null && uri.getScheme() != null && uri.getScheme().contains("http")) {
                openInDownloader();
            }
        } else if (item.getItemId() == ViewIds.action_shortcut) {
            ImageLoader loader = holder.getImageLoader();
            QcmDialogs.confirmSaveAndNotify("previewer", this, loader, holder.actionView, holder.getPackage());
        }
        // Every branch ends in the base handler, whose result is returned.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the activity, the shown package's sync state is refreshed.
        if (holder != null)
            holder.refreshSynced();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public boolean onPropertyClick(View view, Property p, int pos) {
        // In timed mode the duration row shows per-question time, so a click opens its help dialog
        // and is consumed; other clicks are logged and left unhandled.
        if (packageConfig != null && packageConfig.getPlayMode() == 1 && "duration".equals(p.getExtra())) {
            String content = getString(StringIds.time_per_question) + ": " + p.value;
            String helpMessage = getString(StringIds.time_per_question_help);
            MessageDialog2.showDialog(this, DrawableIds.ic_info, content, helpMessage, new String[]{getString(StringIds.ok)}, null);
            return true;
        }
        if (tracker != null)
            tracker.logPropertyClick("preview", p.getExtra());

        return false;
    }

    /**
     * Stored in a field so that the same instance can be registered in onCreate and unregistered
     * in onDestroy.
     */
    private final EventBus.EventListener closeListener = (event, payLoad) -> onCloseSelf(event, payLoad);

    /**
     * Shares the package behind a non-cancellable progress dialog; success and failure are logged,
     * failure also shows a snackbar, and onFinished closes the dialog if the activity is still
     * alive and ends the progress indicator in every case.
     */
    protected void exportQcm(QPackage pkg) {

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(StringIds.please_wait));
        dialog.setCancelable(false);
        dialog.show();
        ProgressHelper.begin(this);

        ShareHelper.shareWithCallback(pkg, new CompletionCallback<QPackage>() {
            @Override
            public void onSuccess(QPackage outputFile) {
                onExported(outputFile);
            }

            // Helper called only from onSuccess; it logs the shared package.
            public void onExported(QPackage result) {
                tracker.logShare("PreviewerActivity", result);
            }

            @Override
            public void onError(Throwable e) {
                tracker.logShareFailed("PreviewerActivity");
                Snackbar.make(holder.actionView, StringIds.share_failed, Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }

            @Override
            public void onFinished(boolean cancelled) {
                if (!isFinishing() && dialog != null && dialog.isShowing())
                    dialog.cancel();
                ProgressHelper.end(PreviewerActivity.this);
            }
        });


    }

    /**
     * Builds the play-mode popup from the package's flags. With bit 8 the mode menu is used: flags
     * exactly 8 force training (mode 0) and hide timed, while flags with bits 8 and 1, such as 9,
     * force timed (mode 1) and hide training. Without bit 8 the plain play menu is used. Choosing
     * the timed item applies and saves mode 1, and any other item applies and saves mode 0.
     */
    public PopupMenu createPopupMenu(View anchorBtn) {

        final QPackage pkg = holder.getPackage();
        int flags = PlaySettings.getFlags(pkg);
        PopupMenu menu = new PopupMenu(this, anchorBtn);
        if ((flags & 8) == 8) {
            menu.inflate(MenuIds.menu_play_modes);
            if (flags == 8) {
                getPlaySettings().setPlayMode(pkg, 0);
                menu.getMenu().findItem(ViewIds.action_mode_timed).setVisible(false);
            } else if ((flags & 1) == 1) {
                getPlaySettings().setPlayMode(pkg, 1);
                menu.getMenu().findItem(ViewIds.action_mode_training).setVisible(false);
            }

        } else
            menu.inflate(MenuIds.menu_play);
        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int mode = item.getItemId() == ViewIds.action_mode_timed ? 1 : 0;
                tracker.logPlayModeSet(getPackage(), "preview", mode);
                setPlayMode(mode, true);
                return false;
            }
        });
        return menu;
    }

    @Override
    public LoadTask openPath(Object... args) {
        // The cached flags are reset so that the first read after the reload queries the new
        // package.
        supportedFlags = 0;
        rememberUri(filePath);
        PayLoad payLoad = new PayLoad(args);
        if (payLoad.length() > 0) {
            String uri = payLoad.getStringVariable(0);
            // Only a different URI clears the alternatives and switches filePath; with no
            // arguments, or the same URI, the current path is simply reloaded.
            if (uri != null && !uri.equals(filePath)) {
                alternatives = null;
                filePath = uri;
                rememberUri(uri);
            }
        }
        // After loading, the intent data is rewritten to the loaded package's URI so that later
        // intent reads match what is shown.
        return loadCurrent().onLoaded(result -> updateIntentData((QPackage) result));
    }
}
