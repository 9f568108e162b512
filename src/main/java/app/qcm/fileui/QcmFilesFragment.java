/*
 * Shows the user's quiz packages in a RecyclerView, loads them through QcmFileManager scans and
 * keeps the list current from DataManager events, so it does not need a full reload for each
 * change. onAttach builds the two icon loaders and registers packageEventListener, and onDetach
 * unregisters it. onViewCreated binds the views and applies the card layout. onStart,
 * swipe-to-refresh, the permission result and refreshSafe all feed loadPackages, which stores its
 * task in loadTask and reports to the list, task and items listeners. Row taps go through
 * onPackageClick and popup menus, and a long press opens a SelectionController whose ActionMode
 * takes over the adapter's click listener until it ends.
 */
package app.qcm.fileui;

import common.Activeable;
import common.Countable;
import common.FragmentHost;
import common.Listable;
import promise.Promise;
import callbacks.Reloadable;
import common.Resettable;
import callbacks.ResultCallback2;
import common.Scrollable;

import app.dialog.AlertDialogFragment;
import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;

import app.io2.FileAccess;
import app.io2.PictureLoader;
import app.io2.ProcessPromise;
import app.io2.PromiseFactory2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.R;

import com.android.qmaker.core.app.editor.EditorBuilder;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.core.uis.views.ViewUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.PackageHost;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.activities.QcmFileActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.solrozo.qcm.utils.PackagePlayer;
import com.solrozo.qcm.utils.PackagePreviewer;
import com.solrozo.qcm.utils.PackageTitleProvider;
import com.solrozo.qcm.utils.QcmCertificateChecks;
import com.solrozo.qcm.utils.ShareHelper;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.QcmFileUtils;
import com.quasatro.core.utils.ToolKits;

import layouts.GridConfig;
import drawer.ObjectPredicate;

import app.dialogs2.FileEditorDialog;
import app.dialogs2.QcmDialogs;
import app.dialogs2.MessageDialog;
import app.dialogs2.PackageDeleteDialog;
import app.dialogs2.SubjectDetailsDialog;

import storage.PlaySettings;
import app.feedback.QcmFileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import data.DataManager;
import data.DataEvents;
import data.SubjectCatalog;

import filters.Filterable;
import functions.Predicate;

import toolkit.ActivityWatcher;
import data.FilteredList;
import images.ImageLoader;
import links.LinkDialog;
import com.quasatro.core.utils.PayLoad;
import toolkit.TextFormatter;


import widgets.RecyclerItemClickListener;
import widgets.SearchHelper;

import adapters.QPackageAdapter;

import adapters.ItemListAdapter;

import utils.StringUtils;

import checksum.StreamChecksum;

import filesystem.DirectoryRef;

import storage.AppDirectories;

import play.PlayRequest;

/**
 * The fragment is its own adapter click listener, swipe-refresh listener and checkbox listener.
 * Hosts drive it through the small interfaces: reload and refreshSafe start loads, reset and
 * activate set the active flag, and getCount, getItem and isEmpty read the current adapter.
 */
public class QcmFilesFragment extends BaseListFragment implements QPackageAdapter.PackageClickListener, AlertDialogFragment2.ButtonClickListener, CompoundButton.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener, Scrollable, Filterable, Resettable, Activeable, Reloadable, Countable, Listable {
    /** The app's analytics logger. */
    final AnalyticsLogger analytics = QcmMaker.getUserStorage();
    RecyclerView recyclerView;
    /**
     * Stays null until applyLayoutConfig runs with a RecyclerView present, and is replaced
     * whenever that method builds a new adapter, so most readers check it for null first.
     */
    QPackageAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created in onAttach. It loads package icons for the adapter, refreshIcons and shortcut
     * pinning, while subjectIconLoader does the same for subject icons.
     */
    private PictureLoader iconLoader;
    private PictureLoader subjectIconLoader;
    /**
     * Kept so that a layout rebuild can remove the previous listener before adding a new one;
     * otherwise each rebuild would stack another long-press handler on the same RecyclerView.
     */
    private RecyclerView.OnItemTouchListener itemTouchListener;
    FragmentHost host;
    GridConfig layoutConfig;
    /**
     * Chooses the row layout in applyDisposition and setDisposition: 0 grid, 1 dense, 2 list, 3
     * compact, 4 card. cycleDisposition steps only through 0 to 3.
     */
    int disposition;
    /**
     * The scan currently running or last started. loadPackages cancels it or keeps it, reload
     * wraps it, and onDestroyView cancels it if it is still running.
     */
    processing.Promise loadTask;
    /**
     * Created only for mode 138. The whenDone callback cancels it once no task is running.
     */
    ProgressDialog progressDialog;
    Snackbar refreshSnackbar;
    /**
     * Holds either the disk-scan suggestion or the scan-completed notice. Both share this field,
     * so the newer one replaces the older reference.
     */
    Snackbar scanSnackbar;
    ObjectPredicate<List<QPackage>> listLoadedListener;
    ObjectPredicate<processing.Promise> taskListener;
    ItemsListener selectionListener;
    /**
     * Only read in whenDone. It gates the disk-scan suggestion together with the storage
     * permission.
     */
    boolean autoRefresh = true;
    /**
     * Counts loadPackages calls since the last reset. Cancelling a refresh from the snackbar takes
     * one back off. whenDone reads it to decide on suggesting a disk scan, and suggestDiskScan
     * reads it to pick a shorter duration.
     */
    int retryCount = 0;
    /**
     * The effective mode of the last started load, or -1 before any. A running task is only
     * replaced by a call with a higher mode, and whenDone compares against it.
     */
    int lastLoadMode = -1;
    /**
     * Set by activate and cleared by reset. onStart reloads when it is true, and whenDone only
     * suggests a disk scan while it is true.
     */
    boolean active = false;
    /**
     * Registered in onAttach and removed in onDetach. It patches the adapter for single-package
     * events by event type, without starting a new scan.
     */
    private DataEvents.DataEventListener packageEventListener = new DataEvents.DataEventListener() {
        @Override
        public void onDataEvent(QSystem system, int eventType, String qPackageUri, PayLoad qPackages) {
            // The adapter is read once because it may be null before any layout has been applied;
            // in that case the event is dropped.
            QPackageAdapter currentAdapter = QcmFilesFragment.this.adapter;
            if (currentAdapter == null) {
                return;
            }
            // For type 2, a listed package only gets its icons refreshed; its row stays in the
            // adapter here.
            if (2 == eventType) {
                QPackage removed = currentAdapter.findByUri(qPackageUri);

                if (removed != null) {
                    adapter.findPackage(qPackageUri);
                    QcmFilesFragment.this.refreshIcons(removed);
                }
            } else if (5 == eventType) {
                // For type 5, a package already listed is synced if it is a QcmFile, its icons are
                // refreshed, and its row is passed to notifyItemChanged(). Otherwise the first entry of the
                // event's result set is inserted at the top.
                int index = currentAdapter.indexOfUri(qPackageUri);

                if (index >= 0) {
                    QPackage qp = adapter.getItem(index);
                    if (qp != null && qp instanceof QcmFile)
                        Quasatro.syncAsync((QcmFile) qp, false);
                    QcmFilesFragment.this.refreshIcons(qp);
                    adapter.notifyItemChanged(index);
                } else {
                    // An empty payload inserts nothing, but notifyDataSetChanged still runs so the
                    // rows are redrawn.
                    if (qPackages.length() > 0) {
                        QPackage variable = (QPackage) qPackages.getVariable(0);
                        if (variable != null)
                            adapter.add(0, variable);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Captured once for the type 3 branch. The type 4 branch calls getFilter() again
                // itself.
                Predicate filter = getFilter();

                try {
                    // For type 4, a package already listed only gets notifyItemChanged() on its row. Otherwise it
                    // is read from the system and inserted at index 0.
                    if (4 == eventType) {
                        int index = QcmFilesFragment.this.adapter.indexOfUri(qPackageUri);

                        if (index >= 0) {
                            adapter.notifyItemChanged(index);
                            return;
                        }

                        // read may throw for an unreadable uri. The catch below prints the error,
                        // and the list is left as it was.
                        QcmFile file = system.read(qPackageUri);

                        // A new file that the active filter rejects is added through the
                        // three-argument add, and then setFilter(null) drops the filter so the
                        // active filter no longer applies to the list.
                        if (getFilter() != null && !getFilter().apply(file)) {
                            adapter.add(0, file, false);
                            QcmFilesFragment.this.setFilter(null);
                        } else
                            adapter.add(0, file);
                    } else if (3 == eventType) {
                        int indexOfUri = QcmFilesFragment.this.adapter.indexOfUri(qPackageUri);
                        QPackage qPackage;

                        // For a listed package, a QcmFile is synced. If the current filter rejects
                        // it, the filter is cleared and the method returns before
                        // onPackageModified. Otherwise, when the package is not at the top, the
                        // entries at its index and at 0 trade places; for example, index 3 swaps
                        // with index 0.
                        if (indexOfUri >= 0) {
                            qPackage = (QPackage) adapter.getItemAt(indexOfUri, QcmFile.class);

                            if (qPackage != null && qPackage instanceof QcmFile) {
                                Quasatro.syncAsync((QcmFile) qPackage, false);

                            }
                            if (filter != null && !filter.apply(qPackage)) {
                                QcmFilesFragment.this.setFilter(null);
                                return;
                            }
                            if (indexOfUri > 0) {
                                Collections.swap(QcmFilesFragment.this.adapter.getItems(), indexOfUri, 0);

                                QcmFilesFragment.this.adapter.notifyItemMoved(indexOfUri, 0);
                            }
                        } else {
                            // An unlisted package is read from the system, and its rank is looked
                            // up in DataManager before the related uris are walked.
                            qPackage = system.read(qPackageUri);
                            int rank = DataManager.getInstance().getPackageRank(qPackage);
                            // For an unlisted package, the related ids are walked in order. A
                            // related id listed below the top while this package's rank is 1 only
                            // gets notifyItemChanged() on its row. The package's own id moves it to the top. Any
                            // other listed related id is removed and the package is inserted at
                            // index 0.
                            for (String id : DataManager.getInstance().getUrisById(qPackage.getSummary().getId())) {

                                indexOfUri = QcmFilesFragment.this.adapter.indexOfUri(id);

                                if (indexOfUri > 0 && rank == 1) {
                                    adapter.notifyItemChanged(indexOfUri);
                                    return;
                                } else if (id.equals(qPackageUri)) {
                                    if (indexOfUri >= 0) {
                                        QcmFilesFragment.this.adapter.getItems().remove(indexOfUri);
                                        QcmFilesFragment.this.adapter.getItems().add(0, qPackage);
                                        if (indexOfUri > 0) {
                                            Collections.swap(QcmFilesFragment.this.adapter.getItems(), indexOfUri, 0);

                                            QcmFilesFragment.this.adapter.notifyItemMoved(indexOfUri, 0);
                                        }
                                    }
                                    // Both this return and the one in the rank branch skip
                                    // onPackageModified below.
                                    return;
                                } else if (indexOfUri >= 0) {
                                    QcmFilesFragment.this.adapter.getItems().remove(indexOfUri);
                                    QcmFilesFragment.this.adapter.notifyItemRemoved(indexOfUri);
                                    QcmFilesFragment.this.adapter.add(0, qPackage);
                                }
                            }
                        }
                        // Reached for a listed package that passes the filter, and for an unlisted
                        // one whose loop over related uris ends without returning. It refreshes
                        // the icons and indexes the package in DataManager.
                        QcmFilesFragment.this.onPackageModified(qPackage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Runs as each row binds. For a package with a non-blank summary id it counts the packages
     * sharing that id. The badge is visible only when the count is above 1; for example, 3
     * packages with one id show a badge reading "3", and tapping it opens QcmFileActivity for that
     * package. The icon view is hidden when the summary has no icon uri. Packages without an id
     * leave the holder's views as they are.
     */
    private QPackageAdapter.PackageFilter itemBindListener = new QPackageAdapter.PackageFilter() {
        @Override
        public boolean accept(QPackageAdapter.PackageViewHolder holder, int i, QPackage qPackage) {
            if (qPackage != null && qPackage.getSummary() != null && !StringUtils.isBlank(qPackage.getSummary().getId())) {
                int count = DataManager.getInstance().countPackages(qPackage.getSummary().getId());

                if (holder.badgeView != null) {
                    holder.badgeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QcmFileActivity.start(getActivity(), qPackage);
                        }
                    });

                    holder.badgeView.setVisibility((count <= 1 ? View.GONE : View.VISIBLE));
                    if (holder.countView != null) {
                        holder.countView.setText(String.valueOf(count));
                    }
                }

                holder.iconView.setVisibility(StringUtils.isBlank(qPackage.getSummary().getIconUri()) ? View.GONE : View.VISIBLE);
            }
            return false;
        }
    };
    boolean uniformIcons = false;

    /**
     * Pins a launcher shortcut built with the package icon loader and logs whether it was created.
     * On success, a snackbar offers to send the task to the back so the home screen shows. On
     * failure, a message dialog names the package title.
     */
    private void addShortcut(QPackage qPackage) {
        if (qPackage == null || qPackage.getSummary() == null)
            return;

        boolean created = AppLinkUtils.pinShortcutWithIcon(getActivity(), qPackage, iconLoader.getImageLoader());

        analytics.logDesktopShortcutAdded("qcm_file_page", qPackage, created);

        if (created)
            Snackbar.make(recyclerView, R.string.shortcut_created, Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_go_home, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null)
                                getActivity().moveTaskToBack(true);
                        }
                    }).show();
        else
            MessageDialog.create(
                    getActivity()
                    , R.drawable.ic_error, getString(R.string.shortcut_failed_title)
                    , getString(R.string.shortcut_failed_message, qPackage.getSummary().getTitle())
                    , ""
                    , new String[]{getString(R.string.ok)}
                    , null
            );

    }

    /**
     * Adds the pulse hint to the first row's play-mode button, but only while the default play
     * settings are unset. It stops silently when the list is empty, when row 0 has no holder
     * (findViewHolderForAdapterPosition returns null for rows not laid out) or when that layout
     * has no play-mode view.
     */
    private void animateFirstItem() {
        if (getCount() <= 0)
            return;
        RecyclerView.ViewHolder holder = getRecyclerView().findViewHolderForAdapterPosition(0);

        if (holder == null)
            return;

        View actionsView = holder.itemView.findViewById(R.id.play_mode);

        if (actionsView == null)
            return;

        if (!getPlayModeSettings().isSet())
            actionsView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.hint_pulse));
    }

    /**
     * Builds a previewer request with live editing and the latest play-settings configurator, then
     * launches it. The request is returned so that selection mode can attach a launch listener to
     * it. It is null only when building failed before the assignment; a failure during launch
     * still returns the built request.
     */
    private PlayRequest previewPackage(QPackage qPackage) {
        PlayRequest playRequest = null;
        try {
            Bundle extras = new Bundle();
            extras.putString("play_setting_configurator_name", "play_settings_configurator_storage_latest");
            extras.putBoolean("allows_live_edition", true);

            playRequest = QcmMaker.getInstance().createExerciseBrowser()
                    .setPackage(qPackage)
                    .putExtras(extras)
                    .setActivityClass(PreviewerActivity.class)
                    .setMode(PlayRequest.Mode.PREVIEWER);

            playRequest.launch(getActivity());
        } catch (Exception e) {
            ToastUtils.makeToastFromResource(getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return playRequest;
    }

    // Modes: 1 automatic refresh, 38 manual refresh, 86 media scan, 138 full disk scan.
    private synchronized void loadPackages(int mode) {
        // A running task is only replaced by a higher mode. For example, with a manual refresh
        // (38) running, an automatic one (1) returns at once, while a full disk scan (138) cancels
        // it and starts over.
        if (loadTask != null && loadTask.isRunning()) {

            if (mode <= lastLoadMode)
                return;

            loadTask.cancel();
        }

        // Automatic refreshes (mode 1) leave an existing scan snackbar alone. Every other mode
        // passes it to dismiss() first.
        if (scanSnackbar != null && scanSnackbar.isShown() && mode != 1) {
            scanSnackbar.dismiss();
        }

        // Manual and media-scan loads show the swipe spinner, and a full disk scan shows a modal
        // progress dialog that taps outside cannot close. Automatic loads show neither.
        if (38 == mode || 86 == mode) {
            swipeRefreshLayout.setRefreshing(true);
        } else if (138 == mode) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getActivity().getString(R.string.scanning_storage));
            // Keeps the screen on only while the progress dialog is showing, when its window has a
            // decor view.
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (progressDialog.getWindow().getDecorView() != null)
                        progressDialog.getWindow().getDecorView().setKeepScreenOn(true);

                }
            });
            progressDialog.show();
        }

        // Counted before the scan starts, so the whenDone check of retryCount >= 2 is already true
        // on the second load since the last reset.
        retryCount++;
        QcmFileManager fileManager = QcmFileManager.getInstance();
        long mediaScanned = QMService.getLastMediaScanTime();
        long timeScheduled = QMService.getLastScheduled();
        long lastMediaScanned = DataManager.getPreferences().getLong("last_qcmfile_page_media_scan", -1);

        // A media scan is added only when the last media scan time is at least both the scheduled
        // time and the time saved by this page. For example, scan 500, scheduled 400, saved 450
        // gives true, while scan 500 with saved 600 gives false. The default of -1 never blocks
        // it, and mode 86 forces it.
        boolean mustMediaScan = mediaScanned < timeScheduled || mediaScanned < lastMediaScanned ? false : true;

        if (86 == mode)
            mustMediaScan = true;

        // Recorded as lastLoadMode at the end. It is promoted to 86 when a non-disk load adds
        // media paths, so a later manual refresh (38) is ignored while that scan runs.
        int loadMode = mode;

        // The cache is off for every load. Paths are added only for a full scan (every scan root)
        // or for a media scan (the public Downloads and Bluetooth folders), and whenDone uses
        // hasPaths to decide whether to store the scan time.
        QcmFileManager.ScanOptions options = new QcmFileManager.ScanOptions();
        options.setUseCache(false);

        if (138 == mode) {
            List<File> all = DataManager.getInstance().getScanRoots();

            for (File f : all)
                options.addPath(f.getAbsolutePath());

            analytics.logDiskScan();
        } else if (mustMediaScan) {
            options.addPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            options.addPath(Environment.getExternalStoragePublicDirectory("Bluetooth").getAbsolutePath());
            loadMode = 86;
        }

        // The cancellable refreshing snackbar appears only for manual or media loads over a
        // non-empty list. Its cancel action takes back the retry count so the cancelled attempt
        // does not count toward the suggestion.
        if (86 == mode || 38 == mode) {
            if (adapter != null && !adapter.isEmpty()) {
                refreshSnackbar = Snackbar.make(swipeRefreshLayout, R.string.refreshing_list, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (loadTask != null && loadTask.isRunning()) {
                                    retryCount--;
                                    loadTask.cancel();
                                }
                            }
                        });
                refreshSnackbar.show();
            }
        }

        // The requested mode, not the promoted loadMode. The callbacks below compare against it,
        // so a mode 1 load promoted to 86 still does not count as a manual refresh for the
        // suggestion.
        final int finalMode = mode;

        // The scan receives the current filter, the options, the adapter's current items and
        // iconCheckSorter. Callbacks are chained on the result: thenOn gets the List, whenState is
        // given -200, the same state whenDone later checks, onError gets the Throwable, and
        // whenDone gets the task itself.
        loadTask = fileManager.scanWithOptions(getFilter(), options, adapter.getItems(), iconCheckSorter).thenOn(
                new processing.Promise.PromiseCallback<List>() {
                    @Override
                    public void onPromise(List param) {
                        // Each callback stops when getActivity() returns null, because the dialogs,
                        // snackbars and service start below need it.
                        if (getActivity() == null)
                            return;
                        // The scan result replaces the adapter items. The service is started if it
                        // is not running, and an empty result goes to finishIfEmpty, which closes
                        // the hosting activity.
                        getLayoutAdapter().setItems((List<QPackage>) param);

                        if (!QMService.isRunning())
                            QMService.start(getActivity());

                        if (param.isEmpty())
                            finishIfEmpty();
                        else
                            animateFirstItem();

                        // Update id 1 marks the arrival of a list. The state callback sends 2 and
                        // onError sends -1, so an ItemsListener can tell the stages apart.
                        notifyItemsUpdated(1);
                    }
                })
                .whenState(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null)
                            return;

                        if (adapter != null && adapter.getItemCount() > 0) {
                            adapter.notifyDataSetChanged();
                            animateFirstItem();
                        }

                        // Only a full disk scan leaves this indefinite notice. Its empty OK action
                        // is there so the user can close it, as Snackbar closes when its action is
                        // tapped, and onStop leaves indefinite snackbars in place.
                        if (finalMode == 138) {
                            scanSnackbar = Snackbar.make(swipeRefreshLayout, R.string.scan_completed,
                                    Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    });
                            scanSnackbar.show();
                        }

                        notifyItemsUpdated(2);

                    }
                }, -200)
                .onError(new processing.Promise.PromiseCallback<Throwable>() {
                    @Override
                    public void onPromise(Throwable error) {

                        if (error != null)
                            error.printStackTrace();

                        notifyItemsUpdated(-1);
                    }
                })
                .whenDone(new processing.Promise.PromiseCallback<processing.Promise>() {
                    @Override
                    public void onPromise(processing.Promise task) {
                        if (getActivity() == null)
                            return;

                        if (refreshSnackbar != null)
                            refreshSnackbar.dismiss();


                        // States -200 and 255 count as completed loads. The scan time is stored
                        // only when paths were scanned, and then the disk-scan suggestion is
                        // considered.
                        int state = task.getState();

                        if (state == -200 || state == 255) {
                            if (options.hasPaths())
                                DataManager.getPreferences().putLong("last_qcmfile_page_media_scan", System.currentTimeMillis());

                            if (autoRefresh && FileAccess.hasStoragePermission(getActivity())) {
                                // A disk scan is suggested only when this load and the last
                                // started load were both manual or media, storage access is
                                // granted, the page is active, and either items exist or this is
                                // at least the second load since reset. For example, two empty
                                // manual refreshes in a row lead to the suggestion.
                                if ((86 == finalMode || 38 == finalMode)
                                        && (86 == lastLoadMode || 38 == lastLoadMode)
                                        && isActive()) {
                                    if (hasItems() || retryCount >= 2) {
                                        suggestDiskScan();

                                    }
                                }

                            }
                        }

                        // A callback from an older, replaced task finds loadTask still running and
                        // leaves the newer load's spinner and dialog alone.
                        if (loadTask != null && !loadTask.isRunning()) {
                            swipeRefreshLayout.setRefreshing(false);

                            if (138 == finalMode && progressDialog != null) {
                                progressDialog.cancel();
                            }
                        }
                    }
                });

        // The task listener learns of each new task. The list-loaded listener is chained only when
        // it is already set at load time, so one set later waits for the next load.
        if (loadTask != null) {
            if (taskListener != null) {
                try {
                    taskListener.test(loadTask);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (listLoadedListener != null) {
                loadTask.thenOn(new processing.Promise.PromiseCallback<List>() {
                    @Override
                    public void onPromise(List param) {
                        dispatchListLoaded(param);
                    }
                });

            }
        }
        // Set after the chain is built, so every callback above that reads lastLoadMode sees this
        // load's effective mode.
        lastLoadMode = loadMode;
    }

    /**
     * The "default" configurator read by animateFirstItem, onPlayModeSelected and
     * showPlayModeMenu, so all three work on the same per-package settings.
     */
    private PlaySettings.Configurator getPlayModeSettings() {
        return QcmMaker.getPlaySettings("default");
    }

    /**
     * The subject icon is refreshed only when a subject is set. The summary itself is read without
     * a null check, so callers pass packages that have one.
     */
    private void refreshIcons(QPackage qPackage) {
        if (qPackage == null)
            return;
        Subject subject = qPackage.getSummary().getSubject();

        if (subject != null)
            subjectIconLoader.refresh(qPackage, subject.getIconUri());
        iconLoader.refresh(qPackage, qPackage.getSummary().getIconUri());
    }

    private void onPackageModified(QPackage qPackage) {
        refreshIcons(qPackage);
        DataManager.getInstance().indexPackage(qPackage);
    }

    /**
     * The primary menu item stores play mode 1 and any other item stores 0, saved per package in
     * the default settings. Returning false leaves the click unconsumed for the popup.
     */
    private boolean onPlayModeSelected(final QPackage qPackage, MenuItem item) {
        QPackageConfig config = getPlayModeSettings().getConfig(qPackage);

        int inputMode = 0;

        if (item.getItemId() == R.id.play_mode_primary)
            inputMode = 1;
        else
            inputMode = 0;

        analytics.logPlayModeSet(qPackage, "item", inputMode);
        config.setPlayMode(inputMode);
        getPlayModeSettings().save(qPackage, config);


        return false;
    }

    /**
     * Passes a null list when no adapter exists yet, so an ItemsListener must accept null.
     */
    private void notifyItemsUpdated(int event) {
        QPackageAdapter current = adapter;
        dispatchItemsUpdated(current != null ? current.getItems() : null, event);
    }

    private void dispatchItemsUpdated(List list, int event) {
        if (selectionListener != null)
            selectionListener.onItemsUpdated(list, event);

    }

    /**
     * Opens the package in the given editor activity, or in ProjectViewerActivity when none is
     * given. On launch, PackageHost opens the request id. The builder is returned so that
     * selection mode can chain its own launch listener.
     */
    private EditorBuilder openEditor(QPackage qPackage, final Class activityClass) {
        EditorBuilder builder = QcmMaker.getInstance().newDefaultEditorRequest()
                .forPackage(qPackage)
                .activity(activityClass == null ? ProjectViewerActivity.class : activityClass)
                .onLaunch(new EditorBuilder.OnLaunchListener() {
                    @Override
                    public boolean onLaunched(EditorBuilder.EditorResult result) {

                        PackageHost.openById(result.getRequest().getId());
                        return false;
                    }
                });

        builder.launch(getActivity());

        return builder;
    }

    /**
     * Plays only for result -1, for 50, or for 52 together with error code 1. Any other
     * certificate result leaves the package unplayed without a message here.
     */
    private void checkAndPlay(final QPackage qPackage) {
        QcmCertificateChecks.checkCertificate(qPackage, getActivity(), new QcmCertificateChecks.ResultCallback() {
            @Override
            public void onResult(int result, int errorCode) {
                if (result == -1 || result == 50 ||
                        (result == 52
                                && errorCode == 1)) {

                    playPackage(qPackage);
                }
            }
        });
    }

    /**
     * The shortcut is added only for -1, the value of DialogInterface.BUTTON_POSITIVE; cancelling
     * does nothing.
     */
    private void confirmShortcut(final QPackage qPackage) {
        if (qPackage == null || qPackage.getSummary() == null)
            return;

        AlertDialogFragment.newInstance(
                getActivity(),
                R.drawable.ic_shortcut,
                getString(R.string.create_shortcut_title),
                getString(R.string.create_shortcut_message, StringUtils.toDisplayText(qPackage.getSummary().getTitle())),
                new String[]{getString(R.string.create), getString(R.string.cancel)},
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        if (which.intValue() == -1)
                            addShortcut(qPackage);
                    }
                }
        );

    }

    /**
     * Returns the dialog so that selection mode can add a button listener and end the selection
     * after a confirmed delete.
     */
    private AlertDialogFragment2 showDeleteDialog(QPackage qPackage) {

        return PackageDeleteDialog.ofPackages(getActivity(), qPackage);
    }

    /**
     * Flag bit 8 offers the two-mode menu. Flags of exactly 8 store mode 0 and hide the primary
     * item; flags with bit 1 as well, such as 9, store mode 1 and hide the secondary item. Flags
     * without bit 8, such as 1, get the default menu.
     */
    private void showPlayModeMenu(View anchor, QPackage qPackage, int i) {
        int inputMode = PlaySettings.getFlags(qPackage);
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        if ((inputMode & 8) == 8) {
            popupMenu.inflate(R.menu.play_modes);

            if (inputMode == 8)
            {
                getPlayModeSettings().setPlayMode(qPackage, 0);
                popupMenu.getMenu().findItem(R.id.play_mode_primary).setVisible(false);
            }
            else if ((inputMode & 1) == 1)
            {
                getPlayModeSettings().setPlayMode(qPackage, 1);
                popupMenu.getMenu().findItem(R.id.play_mode_secondary).setVisible(false);
            }
        } else
            popupMenu.inflate(R.menu.play_mode_default);

        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(item ->  onPlayModeSelected(qPackage, item));
    }
    /**
     * Opens the file access dialog for a QcmFile and always shows its checkbox unchecked. A save
     * with sync finishes the hosting activity, and errors are ignored. Other package types are
     * skipped.
     */
    private void showFileDialog(QPackage qPackage) {
        if (qPackage instanceof QcmFile) {
            FileEditorDialog.FileEditorListener listener = null;

            listener = new FileEditorDialog.FileEditorListener() {
                @Override
                public void onFileSaved(QcmFile file, String uri, boolean sync) {
                    if (sync)
                        QcmFilesFragment.this.getActivity().finish();
                }

                @Override
                public void onFileError(Throwable error) {
                }
            };

            AlertDialogFragment2 dialog = QcmDialogs.showFileAccessDialog(getActivity(), (QcmFile) qPackage, listener);

            dialog.setShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    dialog.getCheckBox().setChecked(false);
                }
            });

        }
    }

    /**
     * Failures while playing become a short error toast instead of escaping to the click handler.
     */
    private void playPackage(QPackage qPackage) {
        try {
            PackagePlayer.playPackage(getActivity(), qPackage, "qcm_file_page");
        } catch (Exception e) {
            ToastUtils.makeToastFromResource(getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private void showFileOptions(QPackage qPackage) {
        if (qPackage instanceof QcmFile) {
            QcmDialogs.showFileAccessDialog(getActivity(), (QcmFile) qPackage, null);
        }
    }

    /**
     * Offers a full disk scan (mode 138) from a snackbar. It stays 5000 ms while retryCount is
     * below 4 and uses LENGTH_SHORT from the fourth load onward. If the snackbar cannot be built,
     * a long toast shows the same text.
     */
    private void suggestDiskScan() {
        if (getActivity() == null)
            return;
        try {
            scanSnackbar = Snackbar.make(swipeRefreshLayout, R.string.suggest_disk_scan,
                    Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_scan, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QcmFilesFragment.this.loadPackages(138);
                        }
                    });

            scanSnackbar.setDuration(retryCount >= 4 ? Snackbar.LENGTH_SHORT : 5000);
            scanSnackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.makeToastFromResource(getActivity(), R.string.suggest_disk_scan, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Taps are left to the adapter's click listener. A long press starts selection mode on that
     * position, and negative positions (no row under the touch) are ignored.
     */
    private RecyclerView.OnItemTouchListener createItemTouchListener() {
        return new RecyclerItemClickListener(recyclerView) {
            @Override
            protected void onItemClick(View view, int i) {

            }

            @Override
            protected void onItemLongClick(View view, int i) {
                if (i < 0)
                    return;

                QcmFilesFragment.this.selectItems(i);
            }
        };
    }

    /**
     * Maps popup menu ids to the row actions. Selection mode also reuses it for single-item
     * actions it does not handle itself. It always returns false.
     */
    private PopupMenu.OnMenuItemClickListener createMenuListener(final QPackage qPackage) {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_play)
                    checkAndPlay(qPackage);
                else if (item.getItemId() == R.id.action_share)
                    sharePackage(qPackage);
                else if (item.getItemId() == R.id.action_delete) {
                    showDeleteDialog(qPackage);
                } else if (item.getItemId() == R.id.action_details)
                    QcmDialogs.showDatesDialog(getActivity(), qPackage);
                else if (item.getItemId() == R.id.action_preview) {
                    previewPackage(qPackage);
                } else if (item.getItemId() == R.id.action_open) {
                    openEditor(qPackage, ProjectViewerActivity.class);
                } else if (item.getItemId() == R.id.action_shortcut)
                    QcmFilesFragment.this.confirmShortcut(qPackage);
                else if (item.getItemId() == R.id.action_file_options)
                    showFileOptions(qPackage);
                else if (item.getItemId() == R.id.action_edit_file)
                    showFileDialog(qPackage);
                return false;
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_disposition) {
            cycleDisposition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps a layout resource and column count into a GridConfig; refresh decides whether a new
     * adapter is built and the list reloaded.
     */
    public void applyLayout(int resId, int count, boolean refresh) {
        applyLayoutConfig(new GridConfig(resId, count), refresh);
    }

    /**
     * Dispatches by the id of the tapped child view. The play button is disabled for 2000 ms so a
     * quick second tap does not start a second certificate check. A package without a subject
     * shows the default subject's details.
     */
    @Override
    public void onPackageClick(View view, QPackage qPackage, int i) {
        int id = view.getId();

        QSummary summary = qPackage.getSummary();

        if (id == R.id.more_button)
            showItemMenu(view, qPackage, i);
        else if (id == R.id.play_mode)
            showPlayModeMenu(view, qPackage, i);
        else if (id == R.id.play_button) {
            ViewUtils.disableFor(view, 2000);
            checkAndPlay(qPackage);
        } else if (id == R.id.preview_button)
            previewPackage(qPackage);
        else if (id == R.id.delete_button) {
            showDeleteDialog(qPackage);
        } else if (id == R.id.subject_view) {
            Subject subject = summary.getSubject();
            if (subject == null)
                subject = SubjectCatalog.Defaults.DEFAULT_SUBJECT;
            final ImageLoader loader = DataManager.getInstance().getImageLoader(qPackage);
            SubjectDetailsDialog.newInstance(getActivity(), loader, subject);
        } else if (id == R.id.details_button) {
            QcmDialogs.showDatesDialog(getActivity(), qPackage);
        } else if (id == R.id.options_button) {
            showItemMenu(view, qPackage, i);
        }
    }

    /**
     * Unlike setDisposition, this stores no preference. The dense layout uses 3 columns and the
     * list and compact layouts use one; an unknown mode leaves the layout untouched.
     */
    public void applyDisposition(int mode, boolean refresh) {
        disposition = mode;

        // Grid uses 2 columns in portrait and 3 in landscape. Card uses 1 span in portrait and 2
        // in landscape. When getActivity() returns null, the defaults of 2 apply.
        switch (disposition) {
            case 1:
                applyLayout(R.layout.item_package_dense, 3, refresh);
                break;
            case 0: {
                int columns = 2;
                if (getActivity() != null) {
                    int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                        columns = 3;

                }
                applyLayout(R.layout.item_package_grid, columns, refresh);
            }
            break;
            case 2:
                applyLayout(R.layout.item_package_list, 1, refresh);
                break;
            case 3:
                applyLayout(R.layout.item_package_compact, 1, refresh);
                break;
            case 4:
                int cardSpan = 2;
                if (getActivity() != null) {
                    int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270)
                        cardSpan = 1;
                }
                applyLayout(R.layout.item_package_card, cardSpan, refresh);
                break;
        }
    }

    /**
     * Reuses the attached adapter when one exists and refresh is false. Otherwise it builds a new
     * adapter carrying over the current items, and installs a new layout manager, animator and
     * touch listener. A data observer is registered in both cases, and refresh reloads the list.
     */
    public void applyLayoutConfig(GridConfig config, boolean refresh) {
        layoutConfig = config;

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() != null && !refresh) {
            adapter = (QPackageAdapter) recyclerView.getAdapter();
        } else {
            adapter = new QPackageAdapter(
                    config.layout,
                    adapter != null ? adapter.getItems() : null
            ) {
                @Override
                public PackageViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                    // Type 0 keeps the adapter's configured layout, and every other type inflates
                    // the single-row layout.
                    if (type == 0)
                        return super.onCreateViewHolder(parent, type);

                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_package_row, parent, false);

                    return new PackageViewHolder(v);
                }

                @Override
                public int getItemViewType(int position) {
                    // Only the first row can use the configured layout, and only when its summary
                    // has an icon uri. For example, a first package without an icon, and every
                    // later package, get view type 1 and the row layout.
                    if (position == 0) {
                        QPackage p = getItemAt(position, QPackage.class);

                        if (p != null && p.getSummary() != null) {
                            if (StringUtils.isBlank(p.getSummary().getIconUri()))
                                return 1;
                        }
                        return 0;
                    }

                    return 1;
                }
            };
            adapter.setPlaceholder(R.drawable.placeholder_package);
            adapter.setLoaders(iconLoader, subjectIconLoader, DataManager.getDefaultImageLoader());
            adapter.addItem(this.itemBindListener);
            RecyclerView.LayoutManager layoutManager;

            // A positive column count gives a grid, otherwise a linear list. In landscape both are
            // replaced by a two-column vertical staggered grid with gap handling 0
            // (GAP_HANDLING_NONE).
            if (config.columns > 0)
                layoutManager = new GridLayoutManager(getContext(), config.columns);
            else
                layoutManager = new LinearLayoutManager(getContext());


            int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                layoutManager = new StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL);

                ((StaggeredGridLayoutManager) layoutManager).setGapStrategy(0);
            }

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            // Removing the previous listener first keeps one long-press handler per RecyclerView
            // across rebuilds.
            if (itemTouchListener != null)
                recyclerView.removeOnItemTouchListener(itemTouchListener);
            itemTouchListener = createItemTouchListener();
            recyclerView.addOnItemTouchListener(itemTouchListener);
        }

        adapter.setClickListener(this);

        // A full change or a removal that empties the list closes the page through finishIfEmpty.
        // Inserts and non-emptying removals pass the items to the list-loaded listener.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (adapter.isEmpty())
                    finishIfEmpty();
                else
                    onContentChanged(adapter.getItems());
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onContentChanged(adapter.getItems());
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (adapter.isEmpty())
                    finishIfEmpty();
                else
                    dispatchListLoaded(adapter.getItems());

            }
        });

        // The options menu is rebuilt so its disposition icon matches, then a reload starts
        // through the permission check.
        if (refresh) {
            getActivity().invalidateOptionsMenu();
            refreshSafe();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Disposition 4 has no case, so the card layout keeps whatever icon the menu item already
        // has.
        if (menu.findItem(R.id.action_disposition) != null) {
            switch (disposition) {
                case 0:
                    menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_disposition_grid);
                    break;
                case 2:
                    menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_disposition_list);
                    break;
                case 1:
                    menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_disposition_dense);
                    break;
                case 3:
                    menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_disposition_compact);
                    break;
            }
        }

        MenuItem searchItem = menu.findItem(R.id.action_search);

        if (searchItem != null) {
            SearchView v = (SearchView) searchItem.getActionView();

            // Search suggestions come from a keyword search over all indexed packages, not just
            // the listed ones. Picking one previews it and collapses the search view, and preview
            // failures become a toast.
            SearchHelper.bind(v, new PackageTitleProvider(getActivity()) {
                @Override
                protected List search(String query) {
                    return DataManager.getInstance().searchByKeywords(new String[]{query});
                }

                @Override
                protected boolean onSuggestionClick(Object item, int position) {
                    return openSearchResult((QPackage) item, position);
                }

                protected boolean openSearchResult(QPackage qPackage, int position) {

                    try {
                        PackagePreviewer.preview(getActivity(), qPackage);
                    } catch (Exception e) {
                        ToastUtils.makeToastFromResource(getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    searchItem.collapseActionView();

                    return false;
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 123 is shared with refreshIfConnected and the Allow action below. A grant
        // starts a manual load, and a denial shows the empty message and a snackbar that asks
        // again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 123)
                loadPackages(38);
        } else if (requestCode == 123) {
            showEmptyMessage(R.string.storage_permission_denied);
            Snackbar.make(swipeRefreshLayout, TextFormatter.format(getString(R.string.storage_permission_denied)), Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_allow, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                        }
                    }).show();
        }
    }

    /**
     * Falls back to the RecyclerView's adapter while the field is null; that path requires the
     * view to exist.
     */
    public QPackageAdapter getLayoutAdapter() {
        return adapter == null ? (QPackageAdapter) recyclerView.getAdapter() : adapter;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Selected positions are saved only when a selection exists. onViewStateRestored posts
        // them back to selectItems 500 ms after the view state is restored.
        if (state != null && adapter != null && adapter.hasSelection()) {
            state.putIntegerArrayList("current_selected_index", new ArrayList<Integer>(adapter
                    .getSelectedPositions()));
        }
    }

    @Override
    public QPackage getItem(int position) {
        QPackageAdapter current = adapter;
        return current != null ? current.getItem(position) : null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads when the page is active or the list is empty: an empty list gets a manual load
        // (38), otherwise an automatic one (1). For example, an inactive page that already has
        // items does not reload on start.
        if (active || !hasItems())
            loadPackages(!hasItems() ? 38 : 1);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The scan snackbar is handled only when getDuration() differs from LENGTH_INDEFINITE, so the one
        // built after a full scan stays. The refresh snackbar has no such check.
        if (scanSnackbar != null && scanSnackbar.isShown() && scanSnackbar.getDuration() != Snackbar.LENGTH_INDEFINITE)
            scanSnackbar.dismiss();

        if (refreshSnackbar != null && refreshSnackbar.isShown())
            refreshSnackbar.dismiss();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Clears the active flag and the retry count, so the next whenDone needs two fresh loads
     * before it suggests a disk scan, and closes both snackbars.
     */
    @Override
    public void reset() {
        active = false;
        retryCount = 0;

        if (scanSnackbar != null)
            scanSnackbar.dismiss();
        if (refreshSnackbar != null)
            refreshSnackbar.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedBundle) {
        super.onViewCreated(view, savedBundle);
        setTitle(getContext().getString(R.string.my_files));
        recyclerView = ((RecyclerView) findViewById(R.id.recycler_view));
        swipeRefreshLayout = ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh));
        swipeRefreshLayout.setOnRefreshListener(this);
        // Starts in the card layout without a refresh. Loading is left to onStart.
        applyDisposition(4, false);
    }

    public boolean hasItems() {
        return adapter != null && !adapter.isEmpty();
    }

    @Override
    public SubjectCatalog.Listing getSubjectFilter() {
        // Uses the criteria of a filtered item list when there is one, otherwise DataManager's
        // default selection.
        return adapter != null && adapter.getItems() instanceof FilteredList ?
                SubjectCatalog.of(((FilteredList) adapter.getItems()).getCriteria()) : DataManager.getInstance().getDefaultSelection();
    }

    @Override
    public void onViewStateRestored(Bundle savedState) {
        super.onViewStateRestored(savedState);
        if (savedState != null && adapter != null && savedState.containsKey("current_selected_index")) {
            final ArrayList indexes = savedState.getIntegerArrayList("current_selected_index");
            if (indexes != null && !indexes.isEmpty()) {
                final Integer[] array = new Integer[indexes.size()];
                if (recyclerView != null) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectItems((Integer[]) indexes.toArray(array));
                        }
                    }, 500);
                }
            }
        }
    }

    protected void dispatchCurrentList() {
        if (adapter != null)
            dispatchListLoaded(adapter.getItems());
    }

    /**
     * Listener failures are printed and never reach the load chain or the adapter observer that
     * called this method.
     */
    protected void dispatchListLoaded(List list) {
        try {
            if (listLoadedListener != null)
                listLoadedListener.test(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the hosting activity once the list is empty, then shows a short toast. A detached
     * fragment does nothing, and the method relies on the adapter being set.
     */
    protected void finishIfEmpty() {
        if (isDetached())
            return;

        if (adapter.isEmpty() && getActivity() != null) {
            getActivity().finish();
            ToastUtils.makeToast(getActivity(), "La liste est désormais vide...", Toast.LENGTH_SHORT).show();
        }
    }

    protected void showEmptyMessage(int messageRes) {
        showEmptyView(R.drawable.ic_empty, messageRes);
    }

    @Override
    protected void onContentChanged(Object value) {
        super.onContentChanged(value);
        dispatchListLoaded((List<QPackage>) value);
    }

    @Override
    public void onRefresh() {
        // A swipe asks for a manual load, which first checks storage access.
        refreshIfConnected(38);
    }

    public void setLayout(int resId, int gridCount) {
        setLayoutConfig(new GridConfig(resId, gridCount));
    }

    public void setLayoutConfig(GridConfig config) {
        layoutConfig = config;
        applyLayoutConfig(config, true);
    }

    /**
     * Also stores the mode in the "disposition" preference. The grid here is fixed at 2 columns,
     * and mode 4 only stores the preference without changing the layout. Each layout change goes
     * through setLayout with a refresh, so the list reloads.
     */
    public void setDisposition(int mode) {
        disposition = mode;

        switch (disposition) {
            case 0:
                setLayout(R.layout.item_package_grid, 2);
                break;
            case 3:
                setLayout(R.layout.item_package_compact, 1);
                break;
            case 2:
                setLayout(R.layout.item_package_list, 1);
                break;
            case 1:
                setLayout(R.layout.item_package_dense, 3);
                break;
        }
        DataManager.getPreferences().putInt("disposition", mode);
    }

    public void setItemsListener(ItemsListener listener) {
        selectionListener = listener;
    }

    public void setListLoadedListener(ObjectPredicate<List<QPackage>> listener) {
        listLoadedListener = listener;
    }

    @Override
    public int getCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    public void setTaskListener(ObjectPredicate<processing.Promise> listener) {
        taskListener = listener;
    }

    @Override
    public boolean isEmpty() {
        return adapter == null || adapter.isEmpty();
    }

    public void showItemMenu(View view, QPackage qPackage, int i) {
        QcmMaker.WorkspaceMode mode = QcmMaker.getWorkspaceMode();
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);

        // The dual workspace mode gets its own action menu; both menus go through
        // createMenuListener.
        popupMenu.inflate(mode == QcmMaker.WorkspaceMode.DUAL ? R.menu.package_actions_dual : R.menu.package_actions);
        popupMenu.show();


        popupMenu.setOnMenuItemClickListener(createMenuListener(qPackage));
    }

    @Override
    public void scrollTo(int position, int offset) {
        // Only the position is used, and the scroll is animated.
        if (recyclerView != null)
            recyclerView.smoothScrollToPosition(position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentHost)
            host = ((FragmentHost) context);

        iconLoader = DataManager.getInstance().createPictureLoader();
        // The pixel size is divided by the display density to get the size in dp. For example, 96
        // px at density 2.0 gives 48.
        int size = (int) (getResources().getDimensionPixelSize(R.dimen.package_icon_size) / getResources().getDisplayMetrics().density);
        iconLoader.getImageLoader().setSize(size);
        subjectIconLoader = DataManager.getInstance().createPictureLoader();
        subjectIconLoader.setDiskCacheSize(R.drawable.ic_subject);
        subjectIconLoader.setMemoryCacheSize(R.drawable.ic_subject);


        subjectIconLoader.getImageLoader().setSize(ImageLoader.DEFAULT_SIZE);

        // Registered on attach. onDetach() removes it.
        DataManager.getPrimaryEvents().register(packageEventListener);
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * A new controller is created on each call. No indexes selects all rows, one index starts a
     * single selection, and several indexes select each of them.
     */
    public SelectionController selectItems(Integer... indexes) {
        SelectionController controller = new SelectionController();
        controller.startSelection(indexes);
        return controller;
    }

    public int cycleDisposition() {
        // Steps 0, 1, 2, 3 and back to 0. Card mode 4 is never reached, and from 4 the next value,
        // 5, wraps to 0.
        disposition++;

        if (disposition > 3)
            disposition = 0;

        setDisposition(disposition);
        AnalyticsLogger logger = analytics;
        if (logger != null)
            logger.logDispositionDelayed("qcm_file_page", disposition);

        return disposition;
    }

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentLayout(R.layout.fragment_qcm_files);
        setHasOptionsMenu(true);
    }

    /**
     * Without storage access it stops the spinner, requests permission with code 123 and returns
     * false, so the load happens later in onRequestPermissionsResult.
     */
    public boolean refreshIfConnected(int mode) {
        if (FileAccess.hasStoragePermission(getActivity()))
            loadPackages(mode);
        else {
            swipeRefreshLayout.setRefreshing(false);
            FileAccess.requestStoragePermission(this, 123);
            return false;
        }
        return true;
    }

    public boolean refreshSafe(Object... args) {
        if (getActivity() == null)
            return false;

        // Reloads automatically when items exist and manually when empty. It returns true whenever
        // getActivity() is present, even if access is then requested instead of loading.
        refreshIfConnected(hasItems() ? 1 : 38);
        return true;
    }

    @Override
    public void setFilter(Predicate predicate) {
        super.setFilter(predicate);
        // The filter is pushed down to the item list only when that list is Filterable, then the
        // rows are redrawn; otherwise only the base class keeps it.
        if (adapter != null && adapter.getItems() instanceof Filterable) {
            Predicate f = getFilter();
            ((Filterable) adapter.getItems()).setFilter(f);
            getLayoutAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The count is taken before the filter is reapplied, and the list is dispatched only when
        // the number of rows changed. The preference stores the checked state, and analytics logs
        // 1 when the box is unchecked.
        int currentCount = adapter.getItemCount();

        setFilter(getFilter());
        if (currentCount != adapter.getItemCount()) {
            dispatchCurrentList();
        }
        DataManager.getPreferences().putBoolean("showInstalled", isChecked);
        AnalyticsLogger logger = analytics;
        if (logger != null)
            logger.logDispositionDelayed("qcm_file_page", !isChecked ? 1 : 0);

        // Without storage access, refreshSafe leads to a permission request.
        if (getActivity() != null && !FileAccess.hasStoragePermission(getActivity()))
            refreshSafe();
    }

    @Override
    public void onClick(AlertDialogFragment2 dialog, int which) {
        // Any dialog button reapplies the current filter, so rows whose state changed in the
        // dialog are shown or hidden again.
        setFilter(getFilter());
    }

    @Override
    public void onLinkClicked(String s, LinkDialog.LinkType type, String extra) {
        super.onLinkClicked(s, type, extra);
    }

    @Override
    public void activate() {
        // Logging and the hint animation need an adapter. The hint runs only when rows exist.
        active = true;
        if (adapter != null) {
            AnalyticsLogger logger = analytics;
            if (logger != null)
                logger.logScreenFocusWithDisposition(getActivity(), this, "qcm_file_page", !DataManager.getPreferences().getBoolean("showInstalled", true) ? 1 : 0);
            if (adapter.getItemCount() > 0)
                animateFirstItem();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.findItem(R.id.action_disposition);
        if (item != null)
            item.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
        // Cancels a running scan before the views go, as its callbacks use the swipe layout and
        // adapter.
        if (loadTask != null && loadTask.isRunning())
            loadTask.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        selectionListener = null;
        // Pairs with the register call in onAttach; selectionListener is dropped so no updates
        // reach the old host.
        DataManager.getPrimaryEvents().unregister(packageEventListener);
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
        super.onDetach();
    }

    /**
     * Runs one ActionMode over the adapter that is current when selection starts. The activity
     * watcher ends the selection on activity events except configuration changes, and the
     * adapter's click listener is replaced while the mode lasts.
     */
    public class SelectionController {
        ActionMode actionMode;
        QPackageAdapter selectedAdapter;
        ActivityWatcher.Callback activityListener = new ActivityWatcher.Callback() {

            @Override
            public void onRun(Activity activity, int event) {
                if (actionMode != null && !activity.isChangingConfigurations())
                    finishSelection();
            }
        };

        public boolean finishSelection() {
            if (actionMode != null) {
                actionMode.finish();
                return true;
            }
            return false;
        }

        public ActionMode startSelection(Integer... ids) {
            QcmFilesFragment fragment = QcmFilesFragment.this;
            final FragmentActivity activity = fragment.getActivity();
            selectedAdapter = fragment.adapter;

            // A selection starts only once per controller, and only in an AppCompatActivity.
            // Otherwise the returned mode is null.
            if (actionMode == null && activity instanceof AppCompatActivity)
            {
                actionMode = activity.startActionMode(new ActionMode.Callback() {

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        activity.getMenuInflater().inflate(R.menu.selection_single, menu);

                        selectedAdapter.setActionsVisible(true);


                        // A single index out of range makes onCreateActionMode return false, which
                        // aborts the action mode. Example: index 5 in a 3-row list starts nothing.
                        if (ids != null && ids.length == 1) {
                            int i = ids[0];

                            if (i >= 0 && selectedAdapter.getItemCount() > i) {
                                selectedAdapter.toggleSelection(i);
                                ActivityWatcher.watch(QcmMaker.getInstance(), activity.getClass(), activityListener, ActivityWatcher.DEFAULT_EVENTS);

                                mode.setTitle(selectedAdapter.getItem(i).getSummary().getTitle());
                            } else
                                return false;
                        } else {
                            ActivityWatcher.watch(QcmMaker.getInstance(), activity.getClass(), activityListener, ActivityWatcher.DEFAULT_EVENTS);

                            if (ids == null || ids.length == 0)
                                selectedAdapter.selectAll();
                            else
                                selectedAdapter.select(ids);

                            mode.setTitle(activity.getResources().getQuantityString(R.plurals.selected_items, selectedAdapter.getSelectedCount(), selectedAdapter.getSelectedCount()));
                        }
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                        // With one package selected, the single-item actions are handled here and
                        // the rest go to createMenuListener. Share, select all, merge and delete
                        // by id apply only when the count is not 1.
                        if (selectedAdapter.getSelectedCount() == 1) {
                            QPackage packageItem = selectedAdapter.getSelectedItem(0);

                            if (item.getItemId() == R.id.action_delete) {
                                fragment.showDeleteDialog(packageItem).addButtonClickListener(new AlertDialogFragment2.ButtonClickListener() {
                                    @Override
                                    public void onClick(AlertDialogFragment2 dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE)
                                            finishSelection();
                                    }
                                });
                            }
                            else if(item.getItemId() == R.id.action_preview) {
                                PlayRequest previewRequest = fragment.previewPackage(packageItem);
                                if (previewRequest != null)
                                    previewRequest.addLaunchListener(new PlayRequest.LaunchListener() {
                                                      @Override
                                                      public boolean onLaunch(PlayRequest.Launch event) {
                                                          finishSelection();
                                                          return false;
                                                      }
                                                  }
                                        );
                            }
                            else if (item.getItemId() == R.id.action_edit || item.getItemId() == R.id.action_view)
                            {
                                fragment.openEditor(packageItem, item.getItemId() == R.id.action_edit ? EditorActivity.class : ProjectViewerActivity.class)
                                        .onLaunch(new EditorBuilder.OnLaunchListener() {
                                            @Override
                                            public boolean onLaunched(EditorBuilder.EditorResult result) {
                                                finishSelection();
                                                return false;
                                            }
                                        });
                            } else if (item.getItemId() == R.id.action_open) {
                                // The only branch that reports the click as handled; it does
                                // nothing else.
                                return true;
                            } else {
                                fragment.createMenuListener(packageItem).onMenuItemClick(item);
                            }
                        } else if (item.getItemId() == R.id.action_share) {
                            ShareHelper.shareAll(selectedAdapter.getSelectedItems()).onError(new Promise.PromiseListener<Throwable>() {
                                @Override
                                public void onPromise(Throwable error) {
                                    ToastUtils.makeToastFromResource(activity, R.string.operation_failed, Toast.LENGTH_LONG).show();
                                    DialogUtils.createMessageDialog(activity, R.drawable.ic_warning, activity.getString(R.string.error_occurred), activity.getString(R.string.error_details));
                                }
                            });
                        } else if (item.getItemId() == R.id.action_select_all) {
                            // Toggles: with every row selected it clears the selection, otherwise
                            // it selects all. invalidate then refreshes the menu title and icon.
                            if (selectedAdapter.getSelectedCount() == selectedAdapter.getItemCount())
                                selectedAdapter.clearSelection();
                            else
                                selectedAdapter.selectAll();
                            actionMode.invalidate();
                        } else if (item.getItemId() == R.id.action_merge) {
                            DialogUtils.createInputDialogWithoutIcon(activity, "Merge quizzes", "You are about to merge " + selectedAdapter.getSelectedCount() + " selected quizzes into a single qcm file. Please enter below the name of your merged creation.",
                                    null, "Project name", new String[]{activity.getString(R.string.merge), activity.getString(R.string.dismiss)}, new ResultCallback2<String>() {
                                        @Override
                                        public void onComplete(String text) {
                                            // The merged file goes to the "merges" directory as
                                            // the typed name plus ".qcm", with a newly generated
                                            // id. The runnable opens the result in the project
                                            // viewer and finishes the activity. When
                                            // showCheckableDialog returns null, the runnable runs
                                            // at once. The selection ends after both success and
                                            // an IO failure.
                                            DirectoryRef reducer = AppDirectories.getDirectory(activity, "merges");

                                            try {
                                                QSummary summary = new QSummary(text);
                                                summary.setId(ToolKits.generateID(DataManager.getIdSeed()));
                                                final QPackage qp = QcmFileUtils.mergeQPackages(
                                                        "file://" + reducer.child(text + ".qcm").getAbsolutePath()
                                                        , summary
                                                        , selectedAdapter.getSelectedItems().toArray(new QPackage[selectedAdapter.getSelectedCount()])
                                                );

                                                final Runnable runnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        QcmMaker.getUserStorage().logSimpleEvent("merged_quizzes_file_page");
                                                        QcmMaker.getInstance().newDefaultEditorRequest().activity(ProjectViewerActivity.class).forPackage(qp).launch(activity);
                                                        activity.finish();
                                                    }
                                                };


                                                if (DialogUtils.showCheckableDialog(false, "quizzes_merge_dev_caution_dialog", activity, R.drawable.ic_success, "Merged successfully", "Your selected quizzes has been merged successfully. Click on the 'OK' button when you are ready to open your brand new merged quiz.\n\nNb: This feature is not yet completely finalized and may dysfunction. Even if it is free for now for test purpose through the QuizMaker-plus, please be aware that it is part of premium features and may consume premium points on newest updates when completely finalized.", activity.getString(R.string.do_not_show_again), new String[]{activity.getString(R.string.ok)}, new ResultCallback2<Integer>() {
                                                    @Override
                                                    public void onComplete(Integer which) {
                                                        runnable.run();
                                                    }
                                                }) == null) {
                                                    runnable.run();
                                                }

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                ToastUtils.makeToastFromResource(activity, R.string.operation_failed, Toast.LENGTH_LONG).show();
                                            }
                                            finishSelection();
                                        }
                                    });

                        } else if (item.getItemId() == R.id.action_delete) {
                            PackageDeleteDialog.ofPackageList(activity, selectedAdapter.getSelectedItems())
                                    .addButtonClickListener(new AlertDialogFragment2.ButtonClickListener() {
                                        @Override
                                        public void onClick(AlertDialogFragment2 dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE)
                                                finishSelection();
                                        }
                                    });
                        } else if (item.getItemId() == R.id.action_group) {
                            DialogUtils.createSimpleMessageDialog(activity, "Not yet implemented", "Once done, it will allow to group multiple quizzes into a single group depending on your preferred characteristics. Such a kind of quiz directory to help to better organize your quizzes.");
                        }

                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Restores the fragment as click listener, clears the selection, hides the
                        // row actions and stops watching the activity, so a new controller can
                        // start cleanly.
                        actionMode = null;
                        selectedAdapter.clearSelection();
                        selectedAdapter.setClickListener(fragment);
                        selectedAdapter.setActionsVisible(false);
                        ActivityWatcher.unwatch(activityListener);
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Swaps in the multiple or single menu by count. With several selected,
                        // the select-all item reads "unselect" once every row is selected. A count
                        // of 0 returns false and leaves the menu unchanged.
                        int count = selectedAdapter.getSelectedCount();
                        if (count > 1) {
                            menu.clear();
                            activity.getMenuInflater().inflate(R.menu.selection_multiple, menu);
                            mode.setTitle(activity.getResources().getQuantityString(R.plurals.selected_items, count, count));


                            MenuItem item = menu.findItem(R.id.action_select_all);

                            if (item != null) {
                                boolean all = count >= selectedAdapter.getItemCount();

                                item.setTitle(all ? R.string.unselect_all : R.string.select_all);

                                item.setIcon(all ? R.drawable.ic_deselect_all : R.drawable.ic_select_all);
                            }
                            return true;
                        } else if (count == 1) {
                            menu.clear();

                            activity.getMenuInflater().inflate(R.menu.selection_single, menu);
                            QPackage pk = selectedAdapter.getSelectedItems().get(0);
                            mode.setTitle(pk.getSummary().getTitle());
                            return true;
                        }
                        return false;
                    }
                }, ActionMode.TYPE_PRIMARY);

                selectedAdapter.setClickListener(new QPackageAdapter.PackageClickListener() {
                    @Override
                    public void onPackageClick(View view, QPackage qPackage, int position) {
                        // Each tap toggles that row. Deselecting the last one ends the mode,
                        // otherwise the menu and title are refreshed.
                        if (actionMode != null) {
                            selectedAdapter.toggleSelection(position);
                            if (selectedAdapter.hasSelection()) {
                                actionMode.invalidate();
                            } else
                                finishSelection();
                        }
                    }
                });
            }
            return actionMode;
        }
    }

    @Override
    public Promise reload(Object... params) {
        // Wraps loadTask as it stands after refreshSafe. When a permission request replaced the
        // load, that is the previous task, or null if none was started. Without an activity the
        // promise is rejected.
        if (refreshSafe(params))
            return new ProcessPromise(loadTask);

        return PromiseFactory2.reject(new RuntimeException("Unable to reload the content"));
    }

    public interface ItemsListener {
        /**
         * loadPackages sends 1 when a list arrives, 2 from its state callback and -1 on error; the
         * list may be null.
         */
        public void onItemsUpdated(List items, int updateId);
    }

    private ObjectPredicate<Object> iconCheckSorter = new ObjectPredicate<Object>() {
        @Override
        public boolean test(Object param) {
            // test always returns false after updating uniformIcons.
            return checkUniformIcons((List<QPackage>) param);
        }

        public boolean checkUniformIcons(List<QPackage> packages) {
            // Sorts the scan list in place, newest updated timestamp first; for example,
            // timestamps 10, 30, 20 become 30, 20, 10.
            Collections.sort(packages, new Comparator<QPackage>() {
                @Override
                public int compare(QPackage first, QPackage second) {
                    return first.getSummary().getUpdatedAtTimeStamp() < second.getSummary().getUpdatedAtTimeStamp() ? 1
                            : (first.getSummary().getUpdatedAtTimeStamp() > second.getSummary().getUpdatedAtTimeStamp() ? -1 : 0);
                }
            });

            try {
                String icon = null;
                String newIcon;

                // The first checksum becomes the reference, and any later non-null checksum that
                // differs sets uniformIcons false. For example, checksums A, A, B stop at B. A
                // failure opening an icon also ends with false.
                for (QPackage pk : packages) {
                    try (InputStream is = pk.getResource().getIconEntry().openInputStream()) {
                        newIcon = StreamChecksum.of(is);
                    }

                    if (icon == null)
                        icon = newIcon;

                    if (newIcon != null && !newIcon.equals(icon)) {
                        uniformIcons = false;
                        return false;

                    }
                }

                uniformIcons = true;
            } catch (Exception e) {
                e.printStackTrace();
                uniformIcons = false;
            }

            return false;
        }
    };

    /**
     * Shares the package with other apps.
     */
    private void sharePackage(QPackage qPackage) {
        ShareHelper.shareWithCallback(qPackage, null);
    }

    /**
     * Told of each loaded list (see setListLoadedListener).
     */
    public void setCountCallback(ObjectPredicate listener) {
        setListLoadedListener(listener);
    }

    /**
     * Told of each load task started (see setTaskListener).
     */
    public void setPromiseFilter(ObjectPredicate listener) {
        setTaskListener(listener);
    }

    /**
     * Lists only the packages the predicate accepts (see setFilter).
     */
    public void setPackageFilter(Predicate filter) {
        setFilter(filter);
    }

    /**
     * Leaves the page inactive while its screen is stopped (see reset).
     */
    public void pause() {
        reset();
    }

    /**
     * Makes the page active again when its screen starts (see activate).
     */
    public void resume() {
        activate();
    }
}
