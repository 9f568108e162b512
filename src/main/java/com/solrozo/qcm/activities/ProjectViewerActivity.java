/*
 * Shows an opened quiz package and lets the user edit its summary (title, description, level,
 * subject, scoring policy, icon, play mode), then play, share or import questions into it. Edits
 * change the package held by summaryHolder and are written by saveChanges, which submits one keyed
 * job per file. isSavingInProgress, awaitPendingSave and waitForPendingSave find that job by the
 * same key, so launching the editor, playing or going back waits for it. The two pending resource
 * lists are applied by the next save and kept across recreation. Icons from the camera (34), the
 * picker (33) or a web link go through loadIconSource, which writes the image and then saves.
 */
package com.solrozo.qcm.activities;

import appres.Anims;
import res.Colors;
import appres.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Menus;
import appres.StringArrays;
import res.Strings;

import tasks.BackgroundTask;

import promises.CompletionCallback;
import promise.Promise;
import callbacks.Reloadable;
import callbacks.ResultCallback2;

import res.StringRes;

import app.dialog.AlertDialogFragment;
import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.dialog.InputDialog;
import app.dialog.ProgressDialogFragment;
import app.dialog.UrlDialogs;

import storage.PlaySettings;
import app.feedback.QcmFileManager;

import utils.Haptics;
import utils.ResourceUtils;
import helpers.OrientationUtil;
import utils.StringUtils;

import events.EventBus;
import links.LinkDialog;
import app.ui.DeleteResult;

import app.dialogs.QcmImportDialog;
import app.dialogs.RatingPolicyEditDialog;

import jobs.KeyedJobs;

import app.media2.ImageEditor;
import app.media2.QcmMediaUtils;

import qcmdialogs.CompatibilityDialog;
import app.dialogs2.KnowledgeLevelDialog;
import app.dialogs2.MessageDialog;
import app.dialogs2.MessageDialog2;
import app.dialogs2.ProjectMoreOptionsDialog;
import app.dialogs2.QcmDialogs;
import qcmdialogs.QnAEditDialog;
import app.dialogs2.RenameQuizDialog;
import app.dialogs2.SubjectChooserDialog;

import data.DataManager;
import data.SummaryPresenter;

import snack.SnackbarHandle;

import app.ui.summary.PackageSummaryHolder;

import tasks.Task;
import processing.MemoryStore;

import app.io2.AppUtils;
import app.io2.DeferredPromise;
import app.io2.ImportCallbacks;
import app.io2.ProcessPromise;
import app.io2.PromiseFactory2;
import app.io2.Triplet;
import app.io2.WaitingPromise;

import app.resources2.StringIds2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;

import app.task.EditorCallbacks;
import com.android.qmaker.core.app.editor.EditorHost;
import com.android.qmaker.core.app.editor.EditorLauncher;
import com.android.qmaker.core.entities.Property;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.core.uis.views.ViewUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.android.quasatro.creator.entities.ImportResult;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.onboardings.ManageCompatibilityOnboarding;
import com.solrozo.qcm.onboardings.RemovePatchOnboarding;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.utils.CompatibilityUtils;
import com.solrozo.qcm.utils.ConstantKeyProvider;
import com.solrozo.qcm.utils.PackagePlayer;
import com.solrozo.qcm.utils.ShareHelper;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.PayLoad;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Acts as the editor host for one package: getFile and getQcmFile expose the loaded file, and the
 * two path lists report resources appended or to be removed. It is also its own listener for taps
 * and long presses on the play-mode, settings, subject, project-action and banner views wired in
 * initViews and onSummaryBound.
 */
public class ProjectViewerActivity extends PackageHost
        implements EditorHost, View.OnClickListener, Reloadable, View.OnLongClickListener {

    /**
     * Play settings for this package, loaded from the editor configurator in onPackageRead.
     * updatePlayModeUi and setGameMode compare an incoming mode with its play mode before storing
     * the new one here and saving it.
     */
    QPackageConfig packageConfig;
    /**
     * True after a recreation (saved state present) or after an activity result. onRestart then
     * skips refreshSynced once and clears the flag, so a freshly restored state or loaded icon is
     * not followed by a sync refresh.
     */
    boolean returningFromActivity;
    /**
     * Holds only the undo bar from removeAllQcms. While it is shown, onClick refuses taps.
     * Dismissing it in any way other than its undo action (timeout, onPause, showDeleteDialog)
     * commits the removal through its dismissal callback.
     */
    Snackbar snackbar;
    /**
     * Set in onCreateOptionsMenu and null before it, so the scroll and app-bar listeners check it
     * before touching menu items.
     */
    Menu optionsMenu;
    /**
     * Set in onSummaryBound when the package carries the "compat_bt_3_and_lower" flag. It shows
     * the fix-compatibility menu item and selects the patch onboarding over the
     * compatibility-management one.
     */
    boolean compatibilityNeeded;
    View bannerView;
    /**
     * Resource paths written into the package since the last save. saveFileTask clears it before
     * writing, and onSaveInstanceState and onCreate carry it across recreation under
     * "pendingResUriToAppend".
     */
    final List pendingAppendUris = new ArrayList();
    /**
     * Resource paths to remove from the package. saveFileTask hands them to
     * QcmMediaUtils.deleteResources and then clears the list. It is filled by chooseSubject and by
     * a committed question removal, and is carried across recreation under
     * "pendingResUriToDelete".
     */
    final List pendingDeleteUris = new ArrayList();
    /**
     * Menu contributors registered through addEditorExtensionAt; each gets onPrepareMenu in
     * onPrepareOptionsMenu. The queue's iterator is weakly consistent, so a contributor added
     * while the menu is being prepared does not make the loop throw.
     */
    final ConcurrentLinkedQueue editorExtensions = new ConcurrentLinkedQueue();
    /**
     * Starts true. It is set false once the app bar is within 10 px of full collapse and true
     * again when it opens, so onAppBarOffsetChanged changes the menu and banner only on these
     * transitions, not on every offset.
     */
    boolean toolbarCollapsed = true;
    ProgressBar progressBar;
    TextView nameField;
    ImageView playModeIcon;
    TextView playModeText;
    TextView playSettingsText;
    NestedScrollView contentScroll;
    AnalyticsLogger analytics;
    /**
     * Passed to every onboarding started after the overview. Being static, a value set once holds
     * for every instance of this screen in the process.
     */
    static boolean skipOnboarding;
    private OnboardingManager onboarding;

    /**
     * Whether any part of the play-mode icon is on screen. getLocalVisibleRect overwrites the rect
     * taken from the root's hit rect and returns false once the icon is scrolled fully out, which
     * is when the scroll listener in initViews shows the add-quiz item.
     */
    private boolean isPlayIconVisible() {
        Rect scrollBounds = new Rect();
        View head = findViewById(Ids.game_mode_icon);
        View v = head.getRootView();
        v.getHitRect(scrollBounds);
        return (head.getLocalVisibleRect(scrollBounds));
    }

    private boolean isCheckupEnabled() {
        // Read from the intent on every call, so putting "checkup_enable" on the intent (after a
        // Q&A edit or a share retry) turns validation on for later onStart, save and read
        // callbacks.
        return getIntent().getBooleanExtra("checkup_enable", false);
    }

    private void chooseKnowledgeLevel() {
        // The dialog starts at the summary's minimum level and reports the choice through
        // onComplete, which casts it to KnowledgeLevel. The summary is updated before saveAsync so
        // the save writes the new level and shows the saved message.
        KnowledgeLevelDialog.newInstance(this, summaryHolder.getSummary().getMinLevel(), new ResultCallback2() {
            public void onLevelSelected(KnowledgeLevel edited) {
                analytics.logKnowledgeLevelSelected("ProjectViewerActivity", edited);
                summaryHolder.updateKnowledgeLevel(edited);
                saveAsync();
            }

            @Override
            public void onComplete(Object result) {
                onLevelSelected((KnowledgeLevel) result);
            }
        });
    }

    // Document URIs, and plain file paths that are not folders, can be written in place.
    private boolean isDocumentOrContentUri() {
        Uri uri = Uri.parse(getFileUri());
        if (DocumentsContract.isDocumentUri(this, uri)) {
            return true;
        }
        return !((uri.getScheme() != null && !uri.getScheme().equals("file")) || uri.getPath() == null || uri.getPath().endsWith("/"));
    }

    public QcmFile getFile() {
        // Casts the host's package; the cast throws ClassCastException if the loaded package is
        // not a QcmFile.
        return (QcmFile) getQPackage();
    }

    @Override
    public QcmFile getQcmFile() {
        return getFile();
    }

    /**
     * Resources written into the package while it is open here (appended at the next save).
     */
    @Override
    public List<String> getAvailablePaths() {
        return pendingAppendUris;
    }

    /**
     * Resources to drop from the package at the next save; one written again leaves this list.
     */
    @Override
    public List<String> getMissedPaths() {
        return pendingDeleteUris;
    }

    public boolean hasPendingResources() {
        // True when either pending list has an entry. saveIfChanged uses it to save after the
        // more-options dialog closes only when resources were added or queued for removal.
        return (getPendingAppendUris() != null && !getPendingAppendUris().isEmpty()) || (getPendingDeleteUris() != null && !getPendingDeleteUris().isEmpty());
    }

    public List getPendingAppendUris() {
        return pendingAppendUris;
    }

    public List getPendingDeleteUris() {
        return pendingDeleteUris;
    }

    public Bundle getExtras() {
        return null;
    }

    public Menu getMenu() {
        return optionsMenu;
    }

    public boolean isSavingInProgress() {
        // The key must match the one createSaveTask submits under and awaitPendingSave looks up. A
        // running task stored under it means a save for this very file is in progress.
        return MemoryStore.getDefault().isRunning("editor_changes_saving:" + getFileUri());
    }

    private void setPlayMode(int playMode) {
        // Passing true writes the mode to the editor play settings in addition to updating the
        // icon and text.
        updatePlayModeUi(playMode, true);
    }

    private void showPlaySettings() {
        openSettingsEditor("play_settings_configurator_editor");
    }

    private void showPlayModeMenu() {
        PopupMenu popupMenu = new PopupMenu(this, playModeText);
        popupMenu.inflate(Menus.popup_game_mode);
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any item other than the strict one selects mode 0; the strict item selects mode
                // 1. Returning false leaves the click unconsumed for the menu.
                int playMode = 0;

                if (item.getItemId() == Ids.game_mode_strict) {
                    playMode = 1;
                }

                analytics.logPlayModeSet(getQPackage(), "editor", playMode);
                setPlayMode(playMode);
                return false;
            }
        });
    }

    private void showQuestionsMenu(final View anchor, final String label) {

        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        // The popup, its anchor and the section label are dispatched on the event bus after the
        // popup is shown, so listeners of "open_questions_menu" receive them in that order and can
        // adjust a menu that is already visible.
        Object[] payload = {popupMenu,
                anchor, label
        };
        popupMenu.getMenuInflater().inflate(Menus.popup_qcm_more_options, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {


                if (item.getItemId() == Ids.add_questions) {
                    // Starts the default editor with the menu's label as the section, so new
                    // questions are added under that section.
                    QcmMaker.getInstance()
                            .newDefaultEditorRequest()
                            .setSection(label)
                            .start(ProjectViewerActivity.this);
                } else if (item.getItemId() == Ids.import_action) {
                    analytics.logShowImport("pvw_prop");
                    importQPackage();
                } else if (item.getItemId() == Ids.clear) {
                    analytics.logQuestionsCleared();
                    // Clearing first asks for confirmation; the removal itself happens in
                    // removeAllQcms.
                    showDeleteDialog();
                }


                return false;
            }
        });

        EventBus.getInstance().dispatch("open_questions_menu", payload);

    }

    private boolean isStorageTextVisible() {
        Rect scrollBounds = new Rect();
        // Same visibility test as isPlayIconVisible, applied to the play bar. onPrepareOptionsMenu
        // hides the edit-banner item while the bar is visible and no icon is set.
        View head = findViewById(Ids.play_bar);
        View v = head.getRootView();
        v.getHitRect(scrollBounds);
        return (head.getLocalVisibleRect(scrollBounds));
    }

    private PopupMenu showGameModeMenu(View anchor) {
        // Flags from the package's play settings; bit 8 marks a play mode this package does not
        // support.
        int playMode = PlaySettings.getFlags(summaryHolder.getPackage());
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.inflate(Menus.popup_game_mode);

        // Marks at most one item with a warning sign. For flags equal to 8 the strict item is
        // marked; for 9 (8 plus bit 1) the training item is; other values with bit 8 mark nothing.
        // The marked item, or null, becomes target for onGameModeChosen.
        MenuItem selectedItem = null;

        // bit 8 flags a play mode that this package does not support
        if ((playMode & 8) == 8) {
            if (playMode == 8) {
                selectedItem = popupMenu.getMenu().findItem(Ids.game_mode_strict);
                selectedItem.setTitle(getString(Strings.cap_play_in_exam_mode) + " \u26A0");
            } else if ((playMode & 1) == 1) {
                selectedItem = popupMenu.getMenu().findItem(Ids.game_mode_training);
                selectedItem.setTitle(getString(Strings.cap_play_in_default_mode) + " \u26A0");
            }

        }
        final MenuItem target = selectedItem;
        popupMenu.show();

        // target is null when nothing was marked, in which case onGameModeChosen applies the
        // chosen mode at once.
        popupMenu.setOnMenuItemClickListener(item -> onGameModeChosen(target, item));

        return popupMenu;
    }

    private boolean isSnackbarShown() {
        return snackbar != null && snackbar.isShown();
    }

    private void showDeleteDialog() {
        // Dismissing the undo bar of an earlier removal commits it through that bar's callback
        // before a new confirmation is asked for.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        // The dialog reports the pressed button; only BUTTON_POSITIVE goes on to removeAllQcms.
        MessageDialog2.showDialog(this, Drawables.ic_delete_qa, getString(Strings.warning), getString(Strings.confirm_delete_question_and_answers_message), new String[]{getString(Strings.confirm_yes), getString(Strings.confirm_no)}, integer -> onPermissionConfirmed((Integer) integer));
    }

    private void importQPackage() {
        // The dialog result flows into importAndShow, which adds the questions, saves, imports
        // their resources and reports failures as toasts.
        QcmImportDialog.newInstance(this, the -> importAndShow((ImportResult) the), getFile());
    }


    private void onPermissionConfirmed(Integer integer) {
        if (integer == DialogInterface.BUTTON_POSITIVE) {
            removeAllQcms();
        }
    }

    public void updateSubjectIcon() {
        handleSubjectIcon(getFile());
    }

    private void changeImage() {
        try {

            // The image entry's URI decides the path: a web link cannot be cropped here and only
            // gets an alert, anything else opens the crop editor on the icon view.
            String uri = getFile().getResEditor().getImageResEntry().getUriString();

            if (uri.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {//this is a web link

                analytics.logWebLinkCrop("ProjectViewerActivity");
                AlertDialogFragment.newInstance(this, Drawables.ic_web_link, getString(Strings.this_action_will_fetch_this_image), getString(Strings.message_alert_web_link),
                        new String[]{getString(Strings.ok)},
                        null);

                return;

            }


            new ImageEditor.ImageEditorBuilder()
                    .setCache(summaryHolder.getCache())
                    .setResEditor(getFile().getResEditor())
                    .withFragment(this)
                    .startCrop(summaryHolder.iconView, new ImageEditor.ImageEditListener() {
                        @Override
                        public boolean onImageSaved(QPackage.Section.Entry entry, Bitmap file) {

                            // The path cache is invalidated before the new entry is cached so the
                            // icon view does not reuse the old bitmap. saveChanges(true) then
                            // persists the entry without the saved message or progress snackbar.
                            summaryHolder.getPathCache().invalidate(entry.getAbsolutePath());

                            summaryHolder.getEntryCache().put(entry);//update cache
                            saveChanges(true);//persist changes

                            return false;
                        }

                        @Override
                        public boolean onImageCancelled(QPackage.Section.Entry file) {
                            return false;
                        }
                    });
        } catch (Exception e) {

            // Any exception while preparing the crop ends in a long snackbar on the icon view
            // whose dismiss action just closes it.
            e.printStackTrace();

            Snackbar.make(summaryHolder.iconView, Strings.msg_image_crop_error, Snackbar.LENGTH_LONG)
                    .setAction(Strings.dismiss, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).show();
        }

    }

    private boolean onGameModeChosen(MenuItem item, MenuItem selected) {
        // selected is the item the user picked and item is the one marked with a warning, if any.
        // The strict item maps to mode 1 and every other item to mode 0.
        int playMode = (selected.getItemId() == Ids.game_mode_strict) ? 1 : 0;

        final int mode = playMode;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                setGameMode(mode);
            }
        };


        // Picking the marked item shows a warning first; any other pick applies the mode at once.
        if (item != null && item.getItemId() == selected.getItemId()) {

            // The dialog's checked state is kept in DialogUtils.memoryFlags under
            // "play_mode_non_supported_" plus the mode, e.g. play_mode_non_supported_1. The
            // message wraps the chosen title, with its warning sign removed, in a link and turns
            // newlines into <br/>. The dialog callback applies the mode.
            AlertDialogFragment2 df = DialogUtils.showCheckableDialogWithStore(false, DialogUtils.memoryFlags, "play_mode_non_supported_" + playMode, null, this, Drawables.ic_play_mode_warning, getString(Strings.warning),
                    getString(Strings.play_mode_not_supported_yet,
                            "<a href='#game_mode'>" + selected.getTitle().toString().replace(" \u26A0", "") + "</a>").replace("\n", "<br/>"), getString(StringRes.play), new String[]{getString(StringRes.cancel)}, integer -> {
                        task.run();
                    });

            // No dialog came back, so the mode is applied without the warning. Otherwise the
            // dialog gets a separator and large icon, and its link opens the game-mode help tinted
            // with the exam colour for mode 1 and the primary colour otherwise.
            if (df == null) {
                task.run();
            } else {
                df.setSeparatorVisible(true);
                df.enableLargeIconMode();
                df.updateLargeIconMode(true);
                df.setLinkClickListener((url, type, title) -> openGameModeHelp(url, type, title), getColor(playMode == 1 ? Colors.exam_mode : Colors.colorPrimary));
            }

            return false;
        } else {
            task.run();
        }

        return false;
    }

    private void openGameModeHelp(String url, LinkDialog.LinkType type, String title) {
        // The link's URL, type and title are not used; the help always shows the same sanitised
        // message.
        QcmMaker.getAnalytics().logSystemEvent("project_unsupported_more_about_game_mode");
        MarkdownActivity.startWithString(this, QcmMaker.sanitizeText(getString(Strings.more_about_game_mode_message)));
    }

    private void launchIconPicker() {
        launchImagePicker();
    }

    private void launchImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);


        startActivityForResult(intent, 33);
    }

    @Override
    public boolean onSummaryViewClick(View anchor, SummaryPresenter feature, final QPackage qPackage) {

        // Returns true for each anchor it handles and false otherwise. The edit action goes to
        // saveWithPasswords, which waits for a pending save and then launches the editor with the
        // intent's passwords.
        if (anchor.getId() == Ids.action_edit_project) {

            saveWithPasswords(qPackage);
            return true;
        }

        if (anchor.getId() == Ids.ratingPolicyText) {
            // The scoring dialog is built inline and dispatched on the event bus as the payload's
            // only element, after its height cap is set.
            Object[] payload = {
                    RatingPolicyEditDialog.createForPolicy(this, qPackage.getSummary().getConfig().getRatingPolicyDefinition(), new ResultCallback2() {
                        public void onPolicyChosen(RatingPolicyDefinition edited) {

                            // Read before updateRatingPolicy: when the package had no policy yet,
                            // its grey hint text has to switch to the large style once a policy is
                            // chosen.
                            boolean ratingEnabled = qPackage.getSummary().getConfig().getRatingPolicyDefinition() != null;

                            summaryHolder.updateRatingPolicy(edited);

                            if (!ratingEnabled) {
                                applyLargeTextStyle(summaryHolder.ratingView);
                            }

                            saveAsync();
                        }

                        @Override
                        public void onComplete(Object result) {
                            onPolicyChosen((RatingPolicyDefinition) result);
                        }
                    })
            };

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager.getDefaultDisplay();//One of its functions is to provide you with the display size.

            Point displaySize = new Point();//Now we create a Point (android.graphics.Point).
            // The dialog height is capped at half the display height, e.g. 960 px on a display
            // 1920 px tall.
            defaultDisplay.getSize(displaySize);

            ((RatingPolicyEditDialog) payload[0]).setMaxHeight(displaySize.y / 2);

            EventBus.getInstance().dispatch("show_scoring_policy_selector", payload);

            return true;
        }

        if (anchor.getId() == Ids.knowledgeLevelText) {
            chooseKnowledgeLevel();
            return true;
        }


        if (anchor.getId() == Ids.subject_layout_with_data) {
            chooseSubject();
            return true;
        }

        // Remaining text views: the title opens the rename dialog and the description an input
        // dialog. Any other text view leaves second null and falls through to false.
        if (anchor instanceof TextView) {
            final QSummary summary = qPackage.getSummary();

            String title, content, initialValue;
            ResultCallback2 second = null;

            final TextView anchorView = (TextView) anchor;

            int id = anchor.getId();

            initialValue = anchorView.getText().toString();

            if (id == Ids.packageTitleTextView) {
                // A successful rename shows the saved message and refreshes the summary; errors
                // are not reported here.
                QcmDialogs.showFileDialog(this, (QcmFile) qPackage, new RenameQuizDialog.RenameListener() {
                    @Override
                    public void onSuccess(QcmFile qcmFile) {
                        Snackbar.make(summaryHolder.authorView, Strings.msg_saved, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        refresh();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                })
                        .setTitle(getString(Strings.cap_rename))
                        .setPositiveButtonText(getString(Strings.save));
                return true;
            } else if (id == Ids.descriptionTextView) {
                title = getString(Strings.cap_edit_description);
                content = getString(Strings.hint_enter_description);
                // The dialog starts from the stored description, not from the view's text, which
                // may be the hint.
                initialValue = summary.getDescription();

                second = new ResultCallback2() {
                    public void onDescriptionEntered(String edited) {
                        // The new description is set on the package, saved, and the summary
                        // refreshed.
                        qPackage.getSummary().setDescription(edited);
                        saveAsync();
                        refresh();
                    }

                    @Override
                    public void onComplete(Object result) {
                        onDescriptionEntered((String) result);
                    }
                };

            } else {
                title = content = "";
            }


            if (second != null) {
                InputDialog.show(this, title, null, initialValue, content, second);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onSummaryRefreshed(View container, SummaryPresenter feature, QPackage qPackage, boolean changed) {
        // onPackageRead runs again only when the refresh found a change, so the play-mode UI,
        // checkup and recent-files entry follow the new content.
        if (changed) {
            onPackageRead(qPackage, false);
        }
    }

    private void chooseSubject() {

        SubjectChooserDialog.newInstance(this, summaryHolder.getSummary().getSubject(), summaryHolder.getSubjects(), new ResultCallback2() {
            public void onSubjectSelected(Subject edited) {

                analytics.logSubjectSelected("ProjectViewerActivity", edited);

                Subject oldOne = getFile().getSummary().getSubject();


                // An old subject icon stored inside the package (a URI starting with res/) is
                // queued for deletion at the next save; Uri.parse of res/x.png has no scheme and
                // its path is res/x.png. Icons stored elsewhere are left alone.
                if (oldOne != null && !TextUtils.isEmpty(oldOne.getIconUri()) && oldOne.getIconUri().startsWith("res/")) {
                    Uri uri = Uri.parse(oldOne.getIconUri());
                    pendingDeleteUris.add(uri.getPath());
                }

                summaryHolder.updateSubject(edited);
                updateSubjectView(edited);
                saveAsync();
            }

            @Override
            public void onComplete(Object result) {
                onSubjectSelected((Subject) result);
            }
        });

    }

    void showSupportedOrdersMenu(final TextView target, final ResultCallback2 callback) {
        PopupMenu popupMenu = new PopupMenu(target.getContext(), target);
        popupMenu.getMenuInflater().inflate(Menus.popup_supported_orders, popupMenu.getMenu());
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                target.setText(item.getTitle());
                if (callback != null) {
                    // Maps the picked item to an order string, e.g. order_quiz_default to
                    // quiz,default; any other id gives all. labelForOrder maps these strings back
                    // to their labels.
                    String order = item.getItemId() == Ids.order_quiz ? "quiz"
                            : item.getItemId() == Ids.order_quiz_default ? "quiz,default"
                            : item.getItemId() == Ids.order_default_quiz ? "default,quiz"
                            : item.getItemId() == Ids.order_default ? "default" : "all";
                    callback.onComplete(order);
                }
                return false;
            }
        });
    }

    private void updateSubjectView(Subject edited) {
        // A null subject shows the empty subject row and hides the filled one; a subject shows the
        // filled row with an edit icon at its end.
        if (edited == null) {
            findViewById(Ids.subject_layout).setVisibility(View.VISIBLE);
            findViewById(Ids.subject_layout_with_data).setVisibility(View.GONE);
        } else {
            findViewById(Ids.subject_layout).setVisibility(View.GONE);
            findViewById(Ids.subject_layout_with_data).setVisibility(View.VISIBLE);
            Drawable e = getResources().getDrawable(Drawables.ic_mode_edit_grey_600_18dp);
            summaryHolder.subjectTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, e, null);
        }
    }

    private void finishSaving(EditorLauncher saver, final QPackage qPackage, Boolean dirty) {
        // Launches the prepared editor request and logs the edition; dirty is true when a save was
        // still running when the edit was asked for, which is logged as a warning.
        saver.start(ProjectViewerActivity.this);
        analytics.logQuestionEdition("ProjectViewerActivity", qPackage);
        if (dirty) {
            analytics.logSystemWarning("save_progressing_edit_q_and_a");
        }

    }

    private void saveWithPasswords(final QPackage qPackage) {
        // Disabled for 2 seconds so a double tap does not queue two editor launches.
        ViewUtils.disableFor(summaryHolder.actionView, 2000);

        String ownerPassword = getIntent().getStringExtra("ownerPassword");
        String userPassword = getIntent().getStringExtra("userPassword");


        EditorLauncher saver = QcmMaker.getInstance().newDefaultEditorRequest()
                .setPackage(qPackage);

        // Empty or missing passwords from the intent add no key provider; given ones are passed to
        // the editor as constant key providers.
        if (!StringUtils.isEmpty(ownerPassword)) {
            saver.setOwnerKeyProvider(new ConstantKeyProvider(ownerPassword));
        }
        if (!StringUtils.isEmpty(userPassword)) {
            saver.setUserKeyProvider(new ConstantKeyProvider(userPassword));
        }

        // The editor starts only after any running save finishes, with a progress dialog shown
        // while waiting.
        waitForPendingSave(true, wasSaving -> finishSaving(saver, qPackage, (Boolean) wasSaving));
    }

    public boolean addEditorExtension(EditorActivity.MenuContributor contributor) {
        // -1 is passed as the position.
        return addEditorExtensionAt(contributor, -1);
    }

    public boolean addEditorExtensionAt(EditorActivity.MenuContributor contributor, int position) {
        return AppUtils.addToQueue(editorExtensions, contributor, true, position);
    }

    private void runChecks() {

        // Nothing is checked once the activity is finishing.
        if (isFinishing()) return;

        QPackage qPackage = summaryHolder.getPackage();

        try {
            // validate reports problems through one CheckupException; each error in its list is
            // shown on its field.
            ImportCallbacks.validate(qPackage);
        } catch (ImportCallbacks.CheckupException e) {
            e.printStackTrace();
            if (!e.isEmpty()) {
                for (ImportCallbacks.CheckupError checkupError : e.getErrors()) {
                    showValidationError(checkupError);
                }
            }
        }

    }

    private void showValidationError(ImportCallbacks.CheckupError error) {

        String message = getString(Strings.correct_error_hint) + "...";

        TextView toBlame = null;


        // Codes 1000, 1001, 1004 and 1005 map to the title, level, description and rating views.
        // Any other code leaves toBlame null, and nothing is shown for it.
        switch (error.getCode()) {
            case 1000: {
                toBlame = nameField;
                message = getString(StringRes.error_missing_title);
                // The title label is hidden while the title carries the error and shown again by
                // the watcher below.
                findViewById(Ids.project_title_label).setVisibility(View.GONE);
                break;
            }
            case 1001: {
                toBlame = summaryHolder.levelView;
                message = getString(StringRes.error_missing_level);
                break;
            }
            case 1004: {
                toBlame = summaryHolder.descriptionView;
                message = getString(StringRes.error_missing_description);
                break;
            }

            case 1005: {
                toBlame = summaryHolder.ratingView;
                message = getString(StringRes.error_missing_rating);
                break;
            }
        }

        // A view already showing an error is skipped, so repeated checkups do not stack watchers
        // on it. The view is made focusable so requestFocus can move to it.
        if (toBlame != null && toBlame.getError() == null) {

            toBlame.setFocusable(true);
            toBlame.setFocusableInTouchMode(true);

            toBlame.requestFocus();

            toBlame.setError(message);
            final String originalText = toBlame.getText().toString();
            final TextView focusedView = toBlame;

            toBlame.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Ignores changes that leave the text as it was when the error was set; the
                    // first real change removes this watcher and clears the error.
                    if (originalText.equals(s.toString())) return;

                    focusedView.removeTextChangedListener(this);
                    focusedView.setError(null);

                    if (focusedView == nameField) {
                        findViewById(Ids.project_title_label).setVisibility(View.VISIBLE);
                    }
                }
            });
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Validation runs on every start while the checkup flag is on.
        if (isCheckupEnabled()) runChecks();
    }

    private void reloadWithPackage(QPackage file) {
        // Copies the current intent and swaps its data for the reloaded package's URI, keeping the
        // MIME type, so later getIntent readers see the new location.
        Intent newIntent = new Intent(getIntent());

        Uri uri = Uri.parse(file.getUriString());

        newIntent.setDataAndType(uri, newIntent.getType());

        setIntent(newIntent);
    }

    private Void saveFileTask() throws IOException {
        // Runs as the keyed save job. The append list is cleared, queued deletions are applied and
        // cleared, for writable locations the subject icon is resolved into the package, and then
        // Quasatro.save writes the package. An IOException fails the job's promise.
        QcmFile qPackage = getFile();

        if (getPendingAppendUris() != null) {
            getPendingAppendUris().clear();
        }

        if (getPendingDeleteUris() != null) {
            QcmMediaUtils.deleteResources(pendingDeleteUris, getFile());
            getPendingDeleteUris().clear();
        }

        if (isDocumentOrContentUri()) {
            updateSubjectIcon();
        }

        Quasatro.save(qPackage);

        return null;
    }


    private void onSaved(Void copy) {
        // After a save the icon is reloaded bypassing the cache, the banner hidden and the
        // playable state updated.
        summaryHolder.reloadIconNoCache();

        if (bannerView != null) bannerView.setVisibility(View.GONE);

        updatePlayableState();

    }


    private void onSavingCancelled(Void v) {
        // A cancelled save shows a toast and then reloads the package.
        ToastUtils.makeToastFromResource(this, StringIds2.msg_saving_cancelled, Toast.LENGTH_SHORT).show();
        reload();
    }

    private void hideProgress(Promise.PromiseResult the) {
        progressBar.setVisibility(View.GONE);
    }

    private void showSaveError(Throwable error) {
        error.printStackTrace();
        // While finishing, the error goes out as a toast because the snackbar's view is leaving;
        // otherwise a long snackbar shows.
        if (isFinishing()) {
            ToastUtils.makeToast(this, error.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            Snackbar.make(summaryHolder.authorView, Strings.msg_saving_error, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    private void showSavedMessage(Void copy) {
        Snackbar.make(summaryHolder.authorView, Strings.msg_saved, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

    private void saveAndNotify(boolean complete, final DeferredPromise deferred, Object the) {
        // Saves and then settles deferred to match: success resolves it after an optional checkup,
        // an error rejects it, a cancel cancels it. complete is passed as silent, so true
        // suppresses the saved message and snackbar.
        saveChanges(complete)
                .thenOn(copy -> onSaveComplete(deferred, (Void) copy))
                .onError(fault -> rejectWith(deferred, fault))
                .onCancel(canceled -> cancelPromise(deferred, canceled));
    }

    private void onSaveComplete(DeferredPromise deferred, Void copy) {
        if (isCheckupEnabled()) {
            runChecks();
        }

        deferred.resolveEmpty();
    }

    private static void rejectWith(DeferredPromise deferred, Throwable the) {
        deferred.reject(the);
    }

    private static void cancelPromise(DeferredPromise deferred, Void copy) {
        deferred.cancel();
    }

    private static void cancelDeferred(DeferredPromise deferred, Void copy) {
        deferred.cancel();
    }

    private static void cancelIfPending(Promise promise, Void copy) {
        // Only a save still running is cancelled; a finished one is left as it is.
        if (promise != null && !promise.isDone()) {
            promise.cancel();
        }
    }

    private void saveWithPassword(String key, Boolean lockFile) {
        Intent intent = getIntent();
        String userPassword = intent.getStringExtra("userPassword");

        // Plays the file through PackagePlayer with the given play-settings key and the user
        // password from the intent. lockFile true means a save was running when play was
        // requested, which is logged as a warning.
        PackagePlayer.playPackageSafely(this, getFile(), "ProjectViewerActivity", key, userPassword);
        if (lockFile) {
            analytics.logSystemWarning("save_progressing_try_edition");
        }

    }

    private void onSaveError(DeferredPromise deferred, Throwable eror) {
        // The cause is wrapped with the generic error message, and the summary is refreshed.
        deferred.reject(new IllegalStateException(getString(Strings.msg_error), eror));
        refresh();
    }

    private void onResourcesImported(DeferredPromise deferred, ImportResult result, Void copy) {
        refresh();
        // Resources are imported only if the caller has not cancelled; deferred resolves with what
        // importResources returns.
        if (!deferred.isCancelled()) {
            deferred.resolve(QcmMediaUtils.importResources(this, getString(Strings.msg_importing_resources), result.resourceEntries, getFile(), true));
        }
    }

    private Promise importResult(ImportResult result) {
        List<Qcm> qcmList = result.qcmList;
        // A non-empty question list is added and saved, and then its resources are imported.
        // Otherwise the rejection is picked in order: no source and a type other than qxt gives
        // InvalidQPackageException, a null list NoQcmException, an empty list EmptyQcmException.
        // For example a qxt import with an empty list ends in EmptyQcmException with a null
        // source.
        if (qcmList != null && !qcmList.isEmpty()) {
            try {
                summaryHolder.getPackage().getQuestionnaire().addQcmList(qcmList);
                final DeferredPromise deferred = new DeferredPromise();
                // The save's error and cancel propagate to deferred; its success starts the
                // resource import.
                Promise saving = saveAsync()
                        .onError(fault -> deferred.reject(fault))
                        .onCancel(canceled -> cancelDeferred(deferred, canceled))
                        .thenOn(copy -> onResourcesImported(deferred, result, (Void) copy));
                // Cancelling the returned promise cancels the save if it has not finished.
                deferred.onCancel(canceled -> cancelIfPending(saving, canceled));
                return deferred;
            } catch (IOException e) {
                return PromiseFactory2.reject(e);
            }
        }

        QPackage source = result.getSource();
        if (source == null && !Objects.equals(result.sourceType, "qxt")) {
            return PromiseFactory2.reject(new QPackage.InvalidQPackageException("The QPackage from the ImportResult is Null"));
        }
        if (qcmList == null) {
            return PromiseFactory2.reject(new ImportCallbacks.NoQcmException(source));
        }
        return PromiseFactory2.reject(new ImportCallbacks.EmptyQcmException(source));
    }

    public Promise importAndShow(ImportResult result) {
        // Errors become toasts by type; the promise is returned for further chaining.
        return importResult(result).onError(fault -> showErrorMessage(fault));
    }

    public Promise saveAsync() {
        return saveChanges(false);
    }

    public Promise saveChanges(boolean silent) {

        // Read before submitting, so it reports a save that was already running.
        boolean saving = isSavingInProgress();

        Promise promise = createSaveTask();

        // a save already running for this file is only joined, not observed twice
        if (!saving || !(promise instanceof ProcessPromise)) {
            // Each new save restores the file on failure and reruns the checkup when it settles.
            promise.onError(fault -> onSaveFailed(fault))
                    .onFinally(finished -> onCheckupResult(finished));

            // When not silent: the saved message on success, a toast and reload on cancel, and an
            // indefinite snackbar tied to the promise that dismisses itself.
            if (!silent) {
                promise.thenOn(copy -> showSavedMessage((Void) copy));
                promise.onCancel(canceled -> onSavingCancelled(canceled));
                Snackbar s = Snackbar.make(summaryHolder.authorView, StringIds2.msg_saving_in_progress, Snackbar.LENGTH_INDEFINITE);
                WaitingPromise.attachPromiseWithCallbackFlag(this, promise, new Triplet(new SnackbarHandle(s).setAutoDismiss(true), getString(Strings.msg_saving), 1000L), null, null, true);
            }
        }

        return promise;
    }

    private Promise createSaveTask() {
        // Grouped under the file URI and named by the same key that isSavingInProgress and
        // awaitPendingSave use.
        String key = "editor_changes_saving:" + getFileUri();
        return KeyedJobs.submit(getFile().getUriString(), () -> saveFileTask(), new Object[0], key);
    }

    private Promise awaitPendingSave() {
        // A stored task means a save is running and is wrapped so callers can wait on it;
        // otherwise an already resolved promise is returned.
        Task task = MemoryStore.getInstance().get("editor_changes_saving:" + getFileUri(), Task.class);
        if (task != null) {
            return new ProcessPromise(task);
        }
        return PromiseFactory2.resolve(null);
    }

    public Promise waitForPendingSave(boolean showDialog, ResultCallback2 callback) {
        boolean saving = isSavingInProgress();
        // The progress dialog appears only when asked for and a save is running.
        ProgressDialogFragment dialog = showDialog && saving ? ProgressDialogFragment.showProgress(this, getString(Strings.msg_waiting_for_save)) : null;
        Promise promise = awaitPendingSave().thenOn(copy -> onSaveWaitDone(dialog, saving, showDialog, callback, (Void) copy));
        if (dialog != null) {
            promise.onFinally(finished -> dismissUnlessSucceeded(dialog, finished));
        }
        return promise;
    }

    private void onSaveWaitDone(ProgressDialogFragment dialog, boolean wasSaving, boolean showDialog, ResultCallback2 callback, Void copy) {
        // When the progress dialog is no longer showing, the callback is skipped and the waiting
        // action abandoned. Otherwise the callback receives whether a save was running, and a
        // toast confirms that it was saved.
        if (dialog == null || dialog.isDialogShowing()) {
            if (wasSaving && showDialog) {
                ToastUtils.showToastFromResource(this, Strings.msg_saved, Toast.LENGTH_LONG);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
            if (callback != null) {
                callback.onComplete(wasSaving);
            }
        }
    }

    private static void dismissUnlessSucceeded(ProgressDialogFragment dialog, Promise.PromiseResult result) {
        // On any final state other than 255 a still-open dialog is dismissed here; on 255 it is
        // left to onSaveWaitDone.
        if (result.getState() != 255 && dialog.isDialogShowing()) {
            dialog.dismiss();
        }
    }

    private void onSaveFailed(Throwable error) {
        error.printStackTrace();
        Snackbar.make(summaryHolder.authorView, Strings.msg_saving_error, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
        // The file is restored through QcmFileManager and then reloaded by ReloadCallback.
        QcmFileManager.getInstance().restore(getFile(), true).thenOn(new ReloadCallback(this));
    }

    private void onCheckupResult(Promise.PromiseResult result) {
        if (isCheckupEnabled()) {
            runChecks();
        }
    }

    private void onExitChecked(DeleteResult checked) {
        // Finishes only when the copy dialog reports success; otherwise a generic error toast.
        if (!checked.isSuccess()) {
            ToastUtils.makeToastFromResource(this, Strings.msg_error, Toast.LENGTH_SHORT)
                    .show();
        } else {
            finish();
        }
    }

    private Promise loadPackage(String path, boolean rename) {
        final QcmFile qPackage = (QcmFile) summaryHolder.getPackage();

        // Rejects without a loaded package and, further down, without a path.
        if (qPackage == null) {
            return PromiseFactory2.reject(new IllegalStateException(getString(Strings.msg_error)));
        } else if (path != null) {

            final DeferredPromise deferred = new DeferredPromise();

            MemoryStore.getDefault().execute(new BackgroundTask() {
                @Override
                protected Void doInBackground(Task.PromiseArgs args) throws IOException {

                    // Web links are stored as the icon URI as they are; content URIs are read
                    // through the content resolver, other paths as files. The image entry is named
                    // by the path's hash code, so the same path always yields the same name.
                    if (path.startsWith("http://") || path.startsWith("https://")) {
                        qPackage.setIconUri(path);
                    } else {
                        if (path.startsWith("content://")) {
                            Uri uri = Uri.parse(path);
                            InputStream is = getContentResolver().openInputStream(uri);
                            qPackage.getResEditor().setImage(is, String.valueOf(path.hashCode()));
                        } else {
                            qPackage.getResEditor().setImage(new FileInputStream(path), String.valueOf(path.hashCode()));
                        }
                    }


                    return null;
                }
            }).thenOn(copy -> saveAndNotify(rename, deferred, copy))
                    .onError(fault -> onSaveError(deferred, (Throwable) fault));


            // deferred settles after the save started by saveAndNotify; a failure of the image
            // step rejects it with a wrapped error and refreshes.
            return deferred;
        }

        return PromiseFactory2.reject(new IllegalStateException(getString(Strings.cant_update_this_project)));
    }

    @Override
    protected void onAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onAppBarOffsetChanged(appBarLayout, verticalOffset);


        // Within 10 px of full collapse, e.g. a 400 px range at offset -395 gives 5. Entering that
        // state shows the edit-banner item and hides the banner; leaving it hides the item when
        // there is no icon and shows the banner only without an icon.
        if (appBarLayout.getTotalScrollRange() + verticalOffset <= 10) {
            if (toolbarCollapsed) {
                if (optionsMenu != null)
                    optionsMenu.findItem(Ids.action_edit_banner).setVisible(true);

                if (bannerView != null)
                    bannerView.setVisibility(View.INVISIBLE);
            }
            toolbarCollapsed = false;
        } else {
            if (!toolbarCollapsed) {
                boolean hasIcon = summaryHolder.hasIcon();
                if (optionsMenu != null && !hasIcon) {
                    optionsMenu.findItem(Ids.action_edit_banner).setVisible(false);
                }

                if (bannerView != null) {
                    bannerView.setVisibility(hasIcon ? View.GONE : View.VISIBLE);
                }
            }
            toolbarCollapsed = true;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        findViewById(Ids.subject_layout).setOnClickListener(this);

        View playSection = findViewById(Ids.action_edit_project);

        // analytics is created here, so it is null until initViews runs; onPropertyClick checks
        // for that.
        analytics = AnalyticsLogger.getInstance(this);

        playModeIcon = (ImageView) findViewById(Ids.game_mode_icon);
        playSettingsText = (TextView) findViewById(Ids.action_game_settings);
        contentScroll = (NestedScrollView) findViewById(Ids.contentScrollView);

        playModeIcon.setOnClickListener(this);
        playSettingsText.setOnClickListener(this);

        playSettingsText.setOnLongClickListener(this);

        contentScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            boolean menuVisible = false;

            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {


                QcmFile qPackage = getFile();
                if (qPackage == null) return;

                if (optionsMenu != null) {
                    // The add-quiz item shows only when the play-mode icon is scrolled out of view
                    // and the package has at least one question.
                    menuVisible = !isPlayIconVisible();

                    optionsMenu.findItem(Ids.add_quiz_action)
                            .setVisible(menuVisible && qPackage.getQcmCount() > 0);
                }


            }

        });

        playModeText = (TextView) findViewById(Ids.play_mode);
        playModeText.setOnClickListener(this);

        playSection.setOnLongClickListener(this);


    }


    @Override
    public void onSummaryBound(View container, SummaryPresenter feature, QPackage qPackage) {
        compatibilityNeeded = CompatibilityUtils.hasCompatibilityFlag(qPackage, "compat_bt_3_and_lower");

        nameField = (TextView) findViewById(Ids.project_title);
        bannerView = findViewById(Ids.banner);
        // Tapping the banner opens the icon-source menu through showMainMenu.
        bannerView.setOnClickListener(this);

        QSummary summary = qPackage.getSummary();
        String title = summary.getTitle();
        setTitle(ResourceUtils.formatTitle(title));
        collapsingToolbar.setTitle(title);

        summaryHolder.actionView.setText(getString(Strings.cap_play).toUpperCase());

        // Without an icon the banner is shown and the icon view cleared; with one the banner is
        // hidden.
        if (StringUtils.isEmpty(summary.getIconUri())) {
            bannerView.setVisibility(View.VISIBLE);
            summaryHolder.iconView.setImageBitmap(null);
        } else {
            bannerView.setVisibility(View.GONE);
        }

        // An empty description shows the hint in the small grey style.
        if (StringUtils.isEmpty(summary.getDescription())) {
            applySmallTextStyle(summaryHolder.descriptionView);
            summaryHolder.descriptionView.setText(getString(Strings.hint_enter_description));
        } else {
            applyLargeTextStyle(summaryHolder.descriptionView);
        }

        boolean largeLevelTextStyle = false;

        if (summary.getMinLevel() == null || summary.getRecommendedLevel() == null) {
            applySmallTextStyle(summaryHolder.levelView);
            summaryHolder.levelView.setText(getString(Strings.no_knowledge_level_cap));
            summaryHolder.levelView.setGravity(Gravity.LEFT);
        } else {
            largeLevelTextStyle = true;
            summaryHolder.levelView.setGravity(Gravity.CENTER);
        }

        // Auto-sizes between 12 sp and 16 sp when levels are set, or up to 20 sp for the
        // placeholder text, in 1 sp steps.
        summaryHolder.levelView.setAutoSizeTextTypeUniformWithConfiguration(12, largeLevelTextStyle ? 16 : 20, 1, TypedValue.COMPLEX_UNIT_SP);

        updateSubjectView(summary.getSubject());

        if (summary.getConfig().getRatingPolicyDefinition() == null) {
            applySmallTextStyle(summaryHolder.ratingView);
            summaryHolder.ratingView.setText(Strings.note_alert_prop_project_view);
        }

        List list = summaryHolder.getAdapter().getProperties();

        int length = list.size();
        // Inserts two rows before the last two properties. With 10 rows i is 8: supports goes in
        // at 8 if row 8 is not one; then if row 7 is not the protection row, protection goes in at
        // 8 too, ending up before supports. A trailing buildToolsVersion row is then removed.
        int i = length - 2;

        boolean mustNotify = false;

        if (!"supports".equals(((Property) list.get(i)).getExtra())) {
            list.add(i, Property.create(getString(Strings.supported_orders_cap), labelForOrder(qPackage.getSummary().getStringExtra("supports")), "supports"));
            mustNotify = true;
        }

        if (!"config_editing_protected".equals(((Property) list.get(length - 3)).getExtra())) {
            list.add(i, Property.create(getString(Strings.permission_protection_cap), getString(summary.isPermissionProtected() ? Strings.yes : Strings.no), "config_editing_protected"));
            mustNotify = true;
        }

        if ("buildToolsVersion"
                .equals(((Property) list.get(list.size() - 1)).getExtra())) {
            list.remove(list.size() - 1);
            mustNotify = true;
        }

        if (mustNotify) {
            // Notifies two rows starting at length - 4, i.e. from row 6 when there were 10 rows.
            summaryHolder.getAdapter().notifyItemRangeChanged(length - 4, 2);
        }

        // The overview onboarding has precedence. Only when it does not start does the patch
        // onboarding run for packages needing compatibility, or else the compatibility-management
        // one when enabled.
        if (onboarding != null && !onboarding.start(this, "project_viewer", "overview", false, qPackage)) {
            if (compatibilityNeeded)
                onboarding.start(this, "project_viewer", RemovePatchOnboarding.NAME, skipOnboarding, qPackage);
            else if (ManageCompatibilityOnboarding.isEnable()) {
                onboarding.start(this, "project_viewer", ManageCompatibilityOnboarding.NAME, skipOnboarding, qPackage);
            }

        }


    }


    public EditorCallbacks.SaveDelegate getSaveDelegate() {
        return null;
    }

    private String labelForOrder(String order) {
        // String.valueOf turns a null order into "null", which falls through to all orders.
        switch (String.valueOf(order)) {
            case "quiz,default":
                return getString(Strings.order_quiz_then_base);
            case "default,quiz":
                return getString(Strings.order_base_then_quiz);
            case "quiz":
                return getString(Strings.order_quiz_only);
            case "default":
                return getString(Strings.order_base_only);
            default:
                return getString(Strings.all_orders);
        }
    }


    private void openSettingsEditor(String key) {
        // Both entry points are disabled for 2 seconds against double taps.
        ViewUtils.disableFor(playModeIcon, 2000);
        ViewUtils.disableFor(playSettingsText, 2000);

        QcmFile f = getFile();
        // With questions, play starts after any running save; without any, the remove-confirmation
        // dialog is shown instead.
        if (f.getConfig().getTotalQuestionCount() > 0) {
            waitForPendingSave(true, wasSaving -> saveWithPassword(key, (Boolean) wasSaving));
        } else {
            QcmDialogs.showRemoveConfirm(this, f, "ProjectViewerActivity");
        }
    }

    private void resetIconDescription() {
        setIconDescription(null);
    }

    private void showIconLinkDialog() {

        // Only an existing http icon link prefills the dialog; other icon URIs leave it empty.
        String title = getFile() != null ? getFile().getIconUri() : null;

        if (title != null && !title.startsWith("http")) {
            title = null;
        }

        UrlDialogs.show(this, Drawables.ic_link, getString(Strings.cap_enter_link), title, getString(Strings.hint_enter_valid_image_link), new ResultCallback2() {
            public void onUrlEntered(String url) {
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                if (url.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                    openUrl(url);
                } else {//invalid url
                    Snackbar.make(summaryHolder.authorView, Strings.invalid_web_link, Snackbar.LENGTH_LONG)
                            .show();
                }
            }

            @Override
            public void onComplete(Object result) {
                onUrlEntered((String) result);
            }
        });


    }


    private void setIconDescription(String description) {

        try {

            // Starts the camera capture under request code 34. The returned image name is kept as
            // the icon view's content description, which onActivityResult reads back as the path
            // to load.
            String imageName = QcmMediaUtils.captureImageFromActivity(this, 34, description);

            summaryHolder.iconView.setContentDescription(imageName);


        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.makeToastFromResource(this, Strings.msg_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void clearIcon() {
        QcmFile qPackage = (QcmFile) summaryHolder.getPackage();

        if (qPackage != null) {

            // The icon is cleared in the package, saved, then cleared on screen, and the playable
            // state updated.
            qPackage.clearIcon();
            saveAsync();
            summaryHolder.clearIcon();

            updatePlayableState();

        }
    }

    public Promise openUrl(String url) {
        return loadIconSource(url, false);
    }

    public Promise loadIconSource(String path, boolean check) {


        // A non-empty path shows a placeholder, hides the banner and shows progress before
        // loading; an empty or null path goes straight to loadPackage.
        if (!TextUtils.isEmpty(path)) {
            if (bannerView != null) bannerView.setVisibility(View.GONE);

            if (summaryHolder.iconView != null) {
                summaryHolder.iconView.setImageResource(Drawables.cat_bg);
                summaryHolder.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            progressBar.setVisibility(View.VISIBLE);

            updatePlayableState();
        }

        // On success the icon is reloaded, errors are shown, and the progress bar hides once the
        // promise settles.
        return loadPackage(path, check)
                .thenOn(unused -> onSaved((Void) unused))
                .onError(fault -> showSaveError(fault))
                .onFinally(finished -> hideProgress(finished));
    }

    private void removeAllQcms() {
        try {
            // Resource URIs of every question are collected before clearQcm, which drops the
            // questions that list them.
            List uris = new ArrayList();
            QcmFile qPackage = getFile();

            for (Qcm qcm : qPackage.getQuestionnaire().getQcms()) {
                uris.addAll(qcm.getResourceUris());//store all resource in order to remove them
            }

            qPackage.clearQcm();


            // Only the displayed count is set to 0 here; nothing is saved until the undo bar
            // closes.
            Property property = summaryHolder.getAdapter().getProperty("totalQuestionCount");
            String oldValue = property.value;
            final int questionCountIndex = summaryHolder.getAdapter().getProperties().indexOf(property);

            property.value = "0";
            summaryHolder.getAdapter().notifyItemChanged(questionCountIndex);



            snackbar = Snackbar.make(summaryHolder.authorView, Strings.msg_text_all_qcm_removed, 7000)
                    .setAction(Strings.cap_undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Undo restores the displayed count; the dismissal callback then skips
                            // the save and refresh.
                            property.value = oldValue;
                            summaryHolder.getAdapter().notifyItemChanged(questionCountIndex);
                        }
                    });

            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // Any dismissal except the undo action queues the collected resources for
                    // deletion, saves and refreshes.
                    if (event != BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION) {
                        pendingDeleteUris.addAll(uris);
                        saveAsync();
                        refresh();

                    }
                }
            });

            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.makeToastFromResource(this, Strings.msg_saving_error, Toast.LENGTH_LONG).show();
        }
    }

    private void showUndoSnack() {
        // The icon disappears at once and the banner returns. clearIcon runs only when the bar
        // closes without its cancel action; cancelling instead refreshes the summary.
        summaryHolder.clearIcon();

        bannerView.setVisibility(View.VISIBLE);

        Snackbar.make(summaryHolder.iconView, Strings.message_removing_project_icon, Snackbar.LENGTH_LONG)
                .setAction(Strings.cap_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtils.makeToastFromResource(ProjectViewerActivity.this, Strings.cap_undo, Toast.LENGTH_LONG).show();
                        refresh();
                    }
                })
                .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        if (event != BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION) {
                            clearIcon();
                        }
                    }
                })
                .show();
    }

    private void showMySpaceSnack(QcmFile qPackage1) {
        Snackbar.make(summaryHolder.actionView, Strings.project_saved_and_ready_to_play, Snackbar.LENGTH_LONG)
                .setAction(Strings.go_to, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens page 0 of MySpace after 1000 ms and finishes this screen.
                        MySpaceActivity.startPageDelayed(ProjectViewerActivity.this, 0, 1000);
                        finish();
                    }
                }).show();
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreation counts as returning, so the next onRestart skips one sync refresh.
        returningFromActivity = savedInstanceState != null;

        if (savedInstanceState != null) {
            ArrayList uris = savedInstanceState.getStringArrayList("pendingResUriToAppend");
            ArrayList duris = savedInstanceState.getStringArrayList("pendingResUriToDelete");

            if (uris != null && !uris.isEmpty())
                pendingAppendUris.addAll(uris);

            if (duris != null && !duris.isEmpty())
                pendingDeleteUris.addAll(duris);
        }

        setContentLayout(Layouts.activity_project_viewer, DataManager.getEnvironment());


        progressBar = (ProgressBar) findViewById(Ids.progressBar);

        onboarding = OnboardingManager.getInstance();
    }

    @Override
    protected void onSummaryHolderCreated(PackageSummaryHolder holder) {
        super.onSummaryHolderCreated(holder);

        Drawable r = getResources().getDrawable(Drawables.ic_person_grey600_24dp);
        Drawable e = getResources().getDrawable(Drawables.ic_mode_edit_grey_600_18dp);

        // Placeholder icon 0; the author row gets a person icon, no padding and no click. Name,
        // description, rating and level get a trailing edit icon.
        holder.setPlaceholderIconRes(0);
        holder.authorView.setPadding(0, 0, 0, 0);
        holder.authorView.setPaddingRelative(0, 0, 0, 0);
        holder.authorView.setCompoundDrawablePadding(0);
        holder.authorView.setCompoundDrawablesWithIntrinsicBounds(r, null, null, null);
        holder.authorView.setClickable(false);

        holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, e, null);
        holder.descriptionView.setCompoundDrawablesWithIntrinsicBounds(null, null, e, null);
        holder.ratingView.setCompoundDrawablesWithIntrinsicBounds(null, null, e, null);
        holder.levelView.setCompoundDrawablesWithIntrinsicBounds(null, null, e, null);

        TypedValue valueLargest = new TypedValue();

        // Resolves the theme's selectable background so the name row shows touch feedback; the
        // same value goes to the row binder.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, valueLargest, true);

        holder.nameView.setBackgroundResource(valueLargest.resourceId);
        holder.nameView.setClickable(true);
        // The level and the scoring policy are edited by a tap too (onSummaryViewClick).
        holder.levelView.setOnClickListener(holder);
        holder.ratingView.setOnClickListener(holder);


        holder.levelView.setTextSize(20);

        holder.nameView.setPadding(0, 0, 10, 0);
        holder.levelView.setPadding(12, 0, 22, 0);
        holder.difficultyView.setPadding(12, 0, 22, 0);

        ((LinearLayout.LayoutParams) holder.difficultyView.getLayoutParams()).setMargins(0, 0, 30, 0);
        ((LinearLayout.LayoutParams) holder.nameView.getLayoutParams()).setMargins(0, 0, 0, 0);

        Drawable playIcon = getResources().getDrawable(Drawables.ic_arrow_drop_down_black_24dp);
        holder.getAdapter().setItemLayout(Layouts.item_property);
        // Rows use item_property and are bound by ConfigRowBinder, which gets the drop-down and
        // edit icons.
        holder.getAdapter().setItemBinder(new ConfigRowBinder(this, valueLargest, holder, playIcon, e));
    }

    private void applyLargeTextStyle(TextView v) {
        applyTextStyle(v, Dimens.text_large);
    }

    private void applySmallTextStyle(TextView v) {
        applyGrayTextStyle(v, Dimens.text_small);
    }

    private void applyGrayTextStyle(TextView view, int dimen) {
        // Converts a pixel dimension to a dp value for setTextSize, which takes sp: 28 px at
        // density 2 gives 14.
        float textSize = getResources().getDimension(dimen) / getResources().getDisplayMetrics().density;

        view.setTextColor(0xFFAAAAAA);
        view.setTextSize(textSize);
    }

    private void applyTextStyle(TextView v, int dimen) {
        // Same conversion from the rounded pixel size; the colour follows the created-date view.
        float textSize = getResources().getDimensionPixelSize(dimen) / getResources().getDisplayMetrics().density;

        v.setTextColor(summaryHolder.createdView.getCurrentTextColor());
        v.setTextSize(textSize);
    }


    @Override
    public void onClick(View v) {
        // While the removal undo bar is shown, taps only show a wait message.
        if (isSnackbarShown()) {
            ToastUtils.makeToastFromResource(this, Strings.msg_wait, Toast.LENGTH_LONG).show();
            return;
        }

        if (v.getId() == Ids.banner) {
            showMainMenu();
        } else if (v.getId() == Ids.subject_layout) {
            chooseSubject();
        } else if (v.getId() == Ids.game_mode_icon) {
            // The mode icon opens play settings, the settings text opens the game-mode menu, and
            // the mode text the mode popup.
            showPlaySettings();
            return;
        } else if (v.getId() == Ids.action_game_settings) {
            showGameModeMenu(v);
            return;
        } else if (v == playModeText) {
            showPlayModeMenu();
            return;
        }

    }

    public void showMainMenu() {
        PopupMenu popupMenu = new PopupMenu(bannerView.getContext(), bannerView);
        popupMenu.inflate(Menus.popup_editor_banner);
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {


                // Camera, gallery picker or web link as the new icon source.
                if (item.getItemId() == Ids.action_take_picture) {
                    resetIconDescription();
                } else if (item.getItemId() == Ids.icon_picker) {
                    launchIconPicker();
                } else if (item.getItemId() == Ids.action_edit_image_link) {
                    showIconLinkDialog();
                }

                return false;
            }
        });


    }

    public void showOrderPopup(View clickView, ResultCallback2 done) {

        PopupMenu popupMenu = new PopupMenu(clickView.getContext(), clickView);
        popupMenu.inflate(Menus.popup_qcm_order);
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (done != null) {
                    // Reports the item's order attribute, not its id.
                    done.onComplete(item.getOrder());
                }

                return false;
            }
        });

    }

    public void showBooleanPopup(View clickView, ResultCallback2 done) {

        PopupMenu popupMenu = new PopupMenu(clickView.getContext(), clickView);
        popupMenu.inflate(Menus.popup_edit_boolean);

        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (done != null) {
                    // Reports true only for the true item, false for any other.
                    done.onComplete((item.getItemId() == Ids.true_menu));
                }

                return false;
            }
        });

    }

    public void showLanguageMenu(final TextView target, final ResultCallback2 callback) {
        PopupMenu popupMenu = new PopupMenu(target.getContext(), target);

        // The device language label, e.g. English, EN, in the same form as the array's entries.
        String defaultLanguage = ResourceUtils.formatTitle(Locale.getDefault().getDisplayLanguage()) + ", " + Locale.getDefault().getLanguage().toUpperCase();
        List list = new ArrayList(Arrays.asList(getResources().getStringArray(StringArrays.languages)));

        int i = 0, order = 0;

        // Item ids equal indices into list, so onMenuSelected can map an id back. With 3 languages
        // the ids are 0 to 2; the device language, when missing, gets 3 and All languages 4, and
        // list grows to 5.
        for (i = 0; i < list.size(); i++) {
            order = i;
            popupMenu.getMenu().add(Menu.NONE, order, order, (CharSequence) list.get(i));
        }

        if (!list.contains(defaultLanguage)) {
            ++order;
            popupMenu.getMenu().add(Menu.NONE, order, order, defaultLanguage);
            list.add(defaultLanguage);
        }

        ++order;

        popupMenu.getMenu().add(Menu.NONE, order, order, getString(Strings.all_languages));
        list.add(getString(Strings.all_languages));

        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(item -> onMenuSelected(callback, list, item));
    }

    private boolean onMenuSelected(ResultCallback2 callback, List languages, MenuItem item) {
        if (callback != null) {
            String selected;
            // Ids inside the list give its entry; others fall back to the item title. The code is
            // trimmed and upper-cased: English, EN gives EN.
            if (item.getItemId() < languages.size()) {
                selected = extractLabel((String) languages.get(item.getItemId()));
            } else {
                analytics.logUnknownLanguage("out_bound");

                selected = item.getTitle() != null ? extractLabel(item.getTitle().toString()) : getString(Strings.unknown);
            }
            callback.onComplete(selected.trim().toUpperCase());
        }

        return false;
    }

    private String extractLabel(String label) {
        String code = null;

        // Returns the part after the first comma when there is one, else the whole label; a label
        // without a comma, such as the all-languages entry, comes back whole.
        String[] split = label.split(",");

        if (split.length >= 2) {
            code = split[1];
        } else {
            code = label;
        }

        if (code == null) {
            code = getString(Strings.unknown);
        }

        return code;
    }

    @Override
    protected boolean onPackageRead(QPackage read, boolean rebuilt) {
        Log.d("ProjectViewerActivity", "current-read: " + read.getUriString());

        Intent intent = getIntent();
        String userPassword = intent.getStringExtra("userPassword");
        String ownerPassword = intent.getStringExtra("ownerPassword");

        if (read instanceof QcmFile) {
            QcmFile qPackage = (QcmFile) read;

            // An owner password that is not granted permission 63 stops the read by returning
            // false before the super call.
            if (!StringUtils.isEmpty(ownerPassword) && !qPackage.requestPermission(63, ownerPassword)) {
                return false;
            }

            if (!StringUtils.isEmpty(userPassword)) {
                // An encrypted package is opened with the user password unless already open; a
                // SecurityException also returns false.
                if (qPackage.isEncryptionProtected()) {
                    if (!qPackage.isEncryptionProtectionOpened()) {
                        try {
                            qPackage.openEncryptionProtection(userPassword);
                        } catch (com.quasatro.core.security.SecurityManager.SecurityException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                }
            }
        }

        QPackageConfig config = QPackageConfig.defaultOne();

        // Stored play settings for this package, on top of the default config.
        packageConfig = getPlayModePreference().load(read, config);

        final PlaySettings.Configurator pref = getPlayModePreference();

        // With no play-mode preference yet and at least one question, the mode text pulses.
        if (!pref.isSet()) {
            if (read.getSummary().getConfig().getTotalQuestionCount() > 0) {
                playModeText.setAnimation(AnimationUtils.loadAnimation(this, Anims.pulse_animation));
            }
        }

        updatePlayModeUi(packageConfig.getPlayMode(), false);

        if (isCheckupEnabled()) {
            // The checkup runs 500 ms after the read.
            QcmMaker.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    runCheckup();
                }
            }, 500);
        }

        // Recorded in recent files with the writable flag from isDocumentOrContentUri.
        QcmMaker.getRecentFiles().push(read, isDocumentOrContentUri());

        updatePlayableState(); //update playable state

        return super.onPackageRead(read, rebuilt);
    }

    void runCheckup() {
        runChecks();
    }

    private void updatePlayModeUi(int mode, boolean write) {
        if (mode == 0) {
            playModeText.setText(Strings.play_mode_default);
            playModeIcon.setImageResource(Drawables.game_mode_auto_24dp);
        } else if (mode == 1) {
            playModeIcon.setImageResource(Drawables.game_mode_manual_24dp);
        } else {
            playModeIcon.setImageResource(Drawables.game_mode_auto_24dp);
        }

        // A mode differing from the stored one invalidates the file's cached data in DataManager.
        if (mode != packageConfig.getPlayMode()) {
            DataManager.getInstance().invalidate(getFileUri());
        }

        playModeText.setText("");
        Drawable drawable = getResources().getDrawable(Drawables.ic_arrow_drop_down_black_24dp);
        playModeText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);

        onPlayModeChanged(mode);

        // Only with write and a non-negative mode is the config updated and saved to the editor
        // play settings.
        if (write && mode >= 0) {
            packageConfig.setPlayMode(mode);
            getPlayModePreference().save(summaryHolder.getPackage(), packageConfig);
        }
    }

    private void onPlayModeChanged(int mode) {

    }

    /**
     * Saves the mode, opens play settings, then updates the view. Because write is true, the view
     * update saves once more. A changed mode invalidates the file's cached data first, as the view
     * update no longer sees the change.
     */
    private void setGameMode(int mode) {
        if (mode != packageConfig.getPlayMode())
            DataManager.getInstance().invalidate(getFileUri());
        packageConfig.setPlayMode(mode);
        getPlayModePreference().save(summaryHolder.getPackage(), packageConfig);

        showPlaySettings();
        analytics.logPlayModeSet(getQPackage(), "project", mode);
        updatePlayModeUi(mode, true);
    }

    private PlaySettings.Configurator getPlayModePreference() {
        // Every play-mode read and write here goes through the editor configurator.
        return QcmMaker.getPlaySettings("play_settings_configurator_editor");
    }

    private void showErrorMessage(Throwable error) {
        // IOException gives the saving error, missing or empty questions the cannot-import
        // message, anything else the generic error.
        if (error instanceof IOException) {
            ToastUtils.makeToastFromResource(this, Strings.msg_saving_error, Toast.LENGTH_LONG)
                    .show();
        } else if (error instanceof ImportCallbacks.NoQcmException || error instanceof ImportCallbacks.EmptyQcmException) {
            ToastUtils.makeToastFromResource(this, Strings.msg_cant_import_pkg, Toast.LENGTH_LONG)
                    .show();
        } else {
            ToastUtils.makeToastFromResource(this, Strings.msg_error, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    protected void onPackageReadError(String tag, Throwable error) {
        super.onPackageReadError(tag, error);
    }

    protected void openPackage(QPackage qPackage) {
        // A non-cancelable progress dialog and a locked orientation cover the share; onFinished
        // cancels the dialog and unlocks.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(Strings.msg_sharing_qpack));
        progressDialog.setCancelable(false);
        progressDialog.show();

        OrientationUtil.lockScreenOrientation(this);
        // The last argument is true when the workspace uses the DUAL storage mode.
        ShareHelper.shareWithOptions(qPackage, new CompletionCallback() {
            public void onShared(QPackage copy) {
                if (isFinishing()) return;

                analytics.logShare("ProjectViewerActivity", copy);
            }

            @Override
            public void onError(Throwable error) {
                if (isFinishing()) return;

                MessageDialog.createFileError(ProjectViewerActivity.this, Drawables.ic_share_error, getString(Strings.msg_invalid_qpack), (QcmFile) qPackage, error, false, new ResultCallback2() {
                    public void onRetry(Integer output) {
                        // Retry turns on the checkup flag and validates, so invalid fields are
                        // marked.
                        getIntent().putExtra("checkup_enable", true);
                        runCheckup();//re-check
                    }

                    @Override
                    public void onComplete(Object result) {
                        onRetry((Integer) result);
                    }
                });
                analytics.logShareFailed("ProjectViewerActivity");
            }

            @Override
            public void onFinished(boolean completely) {
                if (isFinishing()) return;

                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                OrientationUtil.unlockScreenOrientation(ProjectViewerActivity.this);
            }

            @Override
            public void onSuccess(Object result) {
                onShared((QPackage) result);
            }
        }, QcmMaker.getWorkspace().getStorageMode() == QcmMaker.WorkspaceMode.DUAL);
    }


    @Override
    protected Task createLoadTask(String path) {

        Intent intent = getIntent();
        Author author = null;

        // An author in the extras is passed to the file manager; a failed parcel read leaves it
        // null.
        if (intent.hasExtra("editor_author")) {

            try {
                author = (Author) intent.getParcelableExtra("editor_author");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String ownerPassword = intent.getStringExtra("ownerPassword");
        String userPassword = intent.getStringExtra("userPassword");

        // Opens the file with both passwords from the intent.
        return QcmFileManager.getInstance().open(path, ownerPassword, userPassword, author);
    }

    @Override
    protected void refresh() {
        super.refresh();
        updatePlayableState();
    }

    @Override
    public Promise reload(Object... args) {
        // The current path is tracked, and a different first argument becomes the new path and is
        // tracked too; after the reload the intent is rewritten to the package's URI.
        PackageHost.trackFile(filePath);
        PayLoad payload = new PayLoad(args);
        if (payload.length() > 0) {
            String path = payload.getStringVariable(0);
            if (path != null && !path.equals(filePath)) {
                filePath = path;
                PackageHost.trackFile(path);
            }
        }
        return reloadPackage().thenOn(qPackage -> reloadWithPackage((QPackage) qPackage));
    }


    private void handleSubjectIcon(final QcmFile qPackage) {

        Subject subject = qPackage.getSummary().getSubject();

        if (subject == null || TextUtils.isEmpty(subject.getIconUri())) {
            return;
        }

        try {
            Uri uri = Uri.parse(subject.getIconUri());
            // Only local icons outside the package are resolved: no scheme and not under res/, or
            // the file scheme. /storage/a.png is resolved under subject/, while res/subject/a.png
            // and https links are left.
            if ((uri.getScheme() == null && !uri.toString().startsWith("res/")) || Objects.equals(uri.getScheme(), "file")) {

                QcmMediaUtils.resolveEditorIconEntry(this, subject, "subject/", true, true);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Menus.project_viewer_action_menu, menu);
        optionsMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked. 33 relaunches the picker and 34 the camera
        // capture; QMService is told of the grant either way.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


            if (requestCode == 33) { //launch pick image from gallery
                launchImagePicker();
            } else if (requestCode == 34) {
                resetIconDescription();
            }

            QMService.onPermissionGranted(this);
        } else {
            Snackbar.make(bannerView, Strings.msg_permission_denied, Snackbar.LENGTH_LONG)
                    .setAction(Strings.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .show();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (summaryHolder != null) {
            summaryHolder.refreshImages();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Marks that the activity came back from another screen; the next onRestart skips one sync
        // refresh.
        returningFromActivity = true;

        if (resultCode == Activity.RESULT_OK) {


            // Camera (34) results give the path kept in the icon's content description; picker
            // (33) results give the returned URI.
            if (requestCode == 34 || requestCode == 33) {

                final String path;

                if (requestCode == 34) {
                    path = summaryHolder.iconView.getContentDescription() + "";
                } else if (requestCode == 33) {
                    path = data.getData().toString();
                } else {
                    path = null;
                }


                if (path != null) {

                    loadIconSource(path, true)
                            .thenOn(new Promise.PromiseListener() {
                                public void onLoaded(Void object) {
                                    Uri cameraCacheFile = Uri.parse(path);

                                    // only the camera capture is a temporary copy of ours
                                    if (requestCode == 34 && (cameraCacheFile.getScheme() == null || "file".equals(cameraCacheFile.getScheme()))) {
                                        // Only a camera capture stored as a local file is deleted
                                        // after loading; picked URIs are left alone.
                                        File file = new File(cameraCacheFile.getPath());
                                        file.delete();//remove it
                                    }

                                    final Snackbar sb = Snackbar.make(summaryHolder.descriptionView, Strings.msg_image_loaded, Snackbar.LENGTH_LONG)
                                            .setAction(Strings.replace, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    changeImage();
                                                }
                                            });

                                    // The loaded message, with a replace action that opens the
                                    // crop editor, appears 800 ms later.
                                    summaryHolder.iconView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sb.show();
                                        }
                                    }, 800);
                                }

                                @Override
                                public void onPromise(Object result) {
                                    onLoaded((Void) result);
                                }
                            });

                } else {
                    Snackbar.make(summaryHolder.descriptionView, Strings.msg_error, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }


            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Snackbar.make(summaryHolder.descriptionView, Strings.msg_cancelled, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else {
            Snackbar.make(summaryHolder.descriptionView, Strings.msg_saving_error, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (item.getItemId() == Ids.action_save) {
            // The copy dialog finishes the screen on success.
            QcmDialogs.showCopyDialog(this, (QcmFile) summaryHolder.getPackage(), copied -> onExitChecked((DeleteResult) copied));
        } else if (id == Ids.action_take_picture) {
            resetIconDescription();
        } else if (id == Ids.icon_picker) {
            launchIconPicker();
        } else if (id == Ids.action_edit_image_link) {
            showIconLinkDialog();
        } else if (id == Ids.add_quiz_action) {
            showGameModeMenu(ViewUtils.findMenuItemView(toolbar, item));
        } else if (id == Ids.action_preview) {
            checkAndOpen(getFile());
        } else if (id != Ids.action_edit_q_and_a && id != Ids.no_questions_overview) {
            if (id == Ids.action_delete_image) {
                showUndoSnack();
            } else if (id == Ids.action_edit_crop_image) {
                changeImage();
            } else if (id == Ids.import_action) {
                analytics.logShowImport("pvw_menu");
                importQPackage();
            } else if (id == Ids.action_manage_compatibility) {
                analytics.logSystemEvent("manage_compatibility");
                CompatibilityDialog.show(this, getFile(), state -> onCheckupDone((Integer) state));
            } else if (id == Ids.action_fix_compatibility) {
                QcmDialogs.showFixCompatibilityDialog(this, getFile(), new ResultCallback2() {
                    public void onCompatibilityFixed(Integer result) {
                        analytics.logSystemEvent("fix_compatibility_" + result);
                        // Only result 255 rebuilds the menu and refreshes the summary.
                        if (result.intValue() == 255) {
                            invalidateOptionsMenu();
                            refresh();
                        }
                    }

                    @Override
                    public void onComplete(Object result) {
                        onCompatibilityFixed((Integer) result);
                    }
                });

            } else if (id == Ids.more_options) {

                // The more-options dialog goes on the event bus; when it closes, pending resource
                // changes are saved.
                Object[] payload = {ProjectMoreOptionsDialog.create(this, this, di -> saveIfChanged(di))};
                EventBus.getInstance().dispatch("edit_more_options", payload);
            }
        } else {
            final QcmFile qPackage = getFile();
            QnAEditDialog.show(this, qPackage, new ResultCallback2() {
                public void onEdited(Boolean edited) {
                    if (edited) {
                        // An edit shows the ready-to-play bar; either way the checkup flag is
                        // turned on and validation runs.
                        showMySpaceSnack(qPackage);
                    }
                    getIntent().putExtra("checkup_enable", true);
                    runChecks();
                }

                @Override
                public void onComplete(Object result) {
                    onEdited((Boolean) result);
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveIfChanged(DialogInterface dialogInterface) {
        if (hasPendingResources()) {
            saveChanges(false);
        }
    }

    private void onCheckupDone(Integer state) {
        refresh();
    }

    protected void checkAndOpen(final QPackage qPackage) {
        // Opens at once when an author is set. Otherwise confirmShareWithoutAuthor decides: false
        // opens at once too, true means its dialog calls back and only -1 (BUTTON_POSITIVE) opens.
        if (DataManager.isAuthorDefined() || !QcmDialogs.confirmShareWithoutAuthor(this, new ResultCallback2() {
            public void onPermissionResult(Integer result) {
                if (result.intValue() == -1) {
                    openPackage(qPackage);
                }
            }

            @Override
            public void onComplete(Object result) {
                onPermissionResult((Integer) result);
            }
        })) {
            openPackage(qPackage);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismissing here commits a pending question removal through its callback.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // With an icon, the delete, crop and edit-banner items show; without one, edit banner
        // shows only while the play bar is off screen.
        if (summaryHolder.getSummary() != null && !StringUtils.isEmpty(summaryHolder.getSummary().getIconUri())) {
            menu.findItem(Ids.action_delete_image).setVisible(true);
            menu.findItem(Ids.action_edit_banner).setVisible(true);
            menu.findItem(Ids.action_edit_crop_image).setVisible(true);
            menu.findItem(Ids.action_edit_banner).setIcon(Drawables.color_lens_white_24dp);
            collapsingToolbar.setTitle(getTitle());
        } else {
            boolean playIconVisible = isStorageTextVisible();
            menu.findItem(Ids.action_edit_banner).setVisible(!playIconVisible);
            menu.findItem(Ids.action_edit_banner).setIcon(Drawables.color_palette_white_24dp);
            menu.findItem(Ids.action_delete_image).setVisible(false);
            menu.findItem(Ids.action_edit_crop_image).setVisible(false);
        }

        // Devices without a camera hide the take-picture item.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            menu.findItem(Ids.action_take_picture).setVisible(false);
        }

        QcmFile qPackage = getFile();

        if (qPackage != null) {
            String uri = qPackage.getIconUri();
            if (StringUtils.isEmpty(uri)) {
                menu.findItem(Ids.action_delete_image).setVisible(false);
            }

            menu.findItem(Ids.action_fix_compatibility).setVisible(compatibilityNeeded);

            // Packages of another system hide the Q&A edit entries.
            if (qPackage.getSystem() != DataManager.getEnvironment().getSystem()) {
                menu.findItem(Ids.action_edit_q_and_a).setVisible(false);
                menu.findItem(Ids.no_questions_overview).setVisible(false);
            }

        } else {
            menu.findItem(Ids.action_fix_compatibility).setVisible(false);
        }

        if (!editorExtensions.isEmpty()) {
            for (EditorActivity.MenuContributor contributor : (ConcurrentLinkedQueue<EditorActivity.MenuContributor>) editorExtensions) {
                contributor.onPrepareMenu(menu);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back waits for a running save with a dialog; the back action itself runs only from the
        // callback.
        waitForPendingSave(true, wasSaving -> onBackConfirmed((Boolean) wasSaving));
    }

    private void onBackConfirmed(Boolean wasDirty) {
        if (wasDirty) {
            analytics.logSystemWarning("save_progressing_cancel");
        }

        super.onBackPressed();
    }

    @Override
    public boolean onLongClick(View v) {
        // Long-pressing the edit action opens import; the settings text plays with the latest
        // storage settings instead of the editor ones. Both vibrate for 45 ms.
        if (v.getId() == Ids.action_edit_project) {
            Haptics.vibrate(this, 45L);
            importQPackage();
        } else if (v.getId() == Ids.action_game_settings) {
            Haptics.vibrate(this, 45L);
            openSettingsEditor("play_settings_configurator_storage_latest");
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies of the lists go into the bundle.
        outState.putStringArrayList("pendingResUriToAppend", new ArrayList(pendingAppendUris));
        outState.putStringArrayList("pendingResUriToDelete", new ArrayList(pendingDeleteUris));

    }

    @Override
    protected void onRestart() {
        super.onRestart();


        // Sync refresh only when not returning from a result or recreation; the flag is cleared
        // either way.
        if (!returningFromActivity && summaryHolder != null) {
            summaryHolder.refreshSynced();
        }

        returningFromActivity = false;
    }

    @Override
    public boolean onPropertyClick(View anchor, Property property, int position) {
        // Supports and protection rows open an explanation dialog and are consumed; other rows are
        // logged and left to the caller.
        if ("supports".equals(property.getExtra())) {
            MessageDialog2.showDialog(this, Drawables.ic_orders, getString(Strings.supported_orders_cap) + " : " + property.value, getString(Strings.ul_supported_orders), new String[]{getString(Strings.ok)}, null);
            return true;
        }

        if ("config_editing_protected".equals(property.getExtra())) {
            MessageDialog2.showDialog(this, Drawables.ic_lock, getString(Strings.edit_protection) + " : " + property.value, getString(Strings.ul_permission_protection), new String[]{getString(Strings.ok)}, null);
            return true;
        }

        if (analytics != null) {
            analytics.logConfigDetails("projectview", property.getExtra());
        }

        return false;
    }

    /**
     * A popup on the anchor with the summary's timing details: the question count, the questions
     * per session (when drawn at random), the test duration (unlimited at 5 hours or more, or
     * below 0) and the computed duration when one is stored in the extras.
     */
    static PopupMenu showDurationPopup(Activity activity, View anchor, QSummary summary) {
        QSummary.Config config = summary.getConfig();
        PopupMenu popup = new PopupMenu(activity, anchor);
        Menu menu = popup.getMenu();
        menu.add(activity.getString(StringRes.totalQuestionCountLabel) + " : " + config.getTotalQuestionCount()).setEnabled(false);
        if (config.isRandomEnable())
            menu.add(activity.getString(StringRes.maxRandomLabel) + " : " + config.getMaxQuestionCountPerSession()).setEnabled(false);
        long duration = config.getDuration();
        // Durations of 5 hours (18,000,000 ms) or more, or negative, show as unlimited; 90 minutes
        // goes through timeToString.
        menu.add(activity.getString(StringRes.durationLabel) + " : " + ((duration >= 5 * 60 * 60 * 1000 || duration < 0)
                ? activity.getString(StringRes.unlimitedLabel) : com.quasatro.core.utils.ToolKits.timeToString(duration))).setEnabled(false);
        // -1 when the extras lack a computed duration, so only positive values add a row.
        long computed = summary.getExtras().getLong(QcmMaker.DurationConstants.computeDurationKey, -1L);
        if (computed > 0)
            menu.add(activity.getString(app.resources3.StringResources.labelComputedDuration) + " : " + com.quasatro.core.utils.ToolKits.timeToString(computed)).setEnabled(false);
        popup.show();
        return popup;
    }
}
