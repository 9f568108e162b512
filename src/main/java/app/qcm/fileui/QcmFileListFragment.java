/*
 * Shows the packages found on device storage as a RecyclerView page with swipe-to-refresh, and
 * launches play, preview, import, share, shortcut and subject-detail actions from each row. Load
 * requests from onStart, reload, requestRefresh, onRefresh and the permission result all end in
 * loadWithFlags, which keeps one loadTask from QcmFileManager.startScanProcess and drives the
 * spinner, progress dialog and snackbars from bit flags. Between loads, mediaEventListener patches
 * single rows as DataManager reports package changes, and storageConfigListener rebinds every row
 * on a storage configuration event. The adapter, loadTask, pendingLoads, lastLoadFlags and resumed
 * are shared by these paths. The adapter takes the picture loaders that onAttach creates, and
 * onDetach removes the two listeners that onAttach registers.
 */
package app.qcm.fileui;

import common.Activeable;
import common.ContentHolder;
import contracts.FilterResettable;
import contracts.ItemSource;
import contracts.PageHost;
import contracts.Pageable;
import common.Refreshable;
import callbacks.ResultCallback2;
import common.Scrollable;
import contracts.SelectionProvider;

import app.dialog.AlertDialogFragment;
import app.dialog.AlertDialogFragment2;

import app.io2.FileAccess;
import app.io2.PictureLoader;
import task.PromiseTask;
import kit.Tasks;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.core.uis.views.ViewUtils;
import com.solrozo.qcm.activities.QcmFileActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.ShareHelper;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.utils.PackagePlayer;
import com.solrozo.qcm.utils.PackagePreviewer;
import com.solrozo.qcm.utils.PackageTitleProvider;
import com.solrozo.qcm.utils.QPackageImporter;
import com.solrozo.qcm.utils.QcmCertificateChecks;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;

import app.dialogs2.MessageDialog;
import app.dialogs2.PackageDeleteDialog;
import app.dialogs2.QcmDialogs;
import app.dialogs2.SubjectDetailsDialog;

import storage.PlaySettings;
import app.feedback.QcmFileManager;
import app.feedback.WorkspaceStorage;

import resources.AnimIds;
import app.resources3.ArrayIds;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;

import adapters.QPackageAdapter;
import layouts.GridConfig;

import helpers.OrientationUtil;
import utils.StringUtils;

import com.quasatro.core.utils.PayLoad;
import events.EventBus;
import toolkit.EventData;
import data.FilteredList;
import images.ImageLoader;
import links.LinkDialog;
import toolkit.TextFormatter;

import data.DataManager;
import data.PackageVersions;
import data.DataEvents;
import data.SubjectCatalog;

import widgets.RecyclerItemClickListener;
import widgets.SearchHelper;

import scrolling.PageScroller;

import filters.Filterable;
import functions.Predicate;

import processing.Promise;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Storage page fragment built on BaseListFragment; it implements the paging, activation, filter,
 * item-source, scroll, selection, refresh and content contracts, and many of those methods only
 * forward to the adapter, to onPageShown or to reload.
 */
@Deprecated
public class QcmFileListFragment extends BaseListFragment implements QPackageAdapter.PackageClickListener,
        AlertDialogFragment2.ButtonClickListener,
        CompoundButton.OnCheckedChangeListener,
        SwipeRefreshLayout.OnRefreshListener,
        Pageable,
        Activeable,
        Filterable,
        ItemSource,
        Scrollable,
        SelectionProvider,
        Refreshable,
        FilterResettable,
        ContentHolder {
    /** The app's analytics logger. */
    final AnalyticsLogger analytics = QcmMaker.getUserStorage();
    /**
     * Found by id in onViewCreated; applyLayoutSpec and the load callbacks use it without a null
     * check, so they need the view to exist.
     */
    RecyclerView recyclerView;
    /**
     * Replaced on every applyLayoutSpec call that rebuilds the view, but the new adapter receives
     * the old item list, so the loaded packages survive a layout switch.
     */
    QPackageAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Created in onAttach: this one scales row thumbnails, the next one loads subject icons with a
     * placeholder; both are handed to every adapter built by applyLayoutSpec.
     */
    private PictureLoader thumbnailLoader;
    private PictureLoader subjectIconLoader;
    /**
     * Set in onAttach only when the activity implements PageHost; when it stays null,
     * openStoragePackage starts the imported project at once instead of scrolling to the project
     * page first.
     */
    PageHost host;
    /**
     * Last column/layout pair given to applyLayoutSpec; columns above 0 select a grid, otherwise a
     * plain list.
     */
    GridConfig layoutSpec;
    /**
     * Index 0 to 3 of the item layout (grid, small grid, list, compact); nextDisposition cycles it
     * and onPrepareOptionsMenu picks the menu icon from it.
     */
    int disposition;

    /**
     * The current scan started by loadWithFlags; a newer call either cancels it or is dropped
     * while it runs, and refreshContent and reloadAsync attach to it.
     */
    Promise loadTask;
    /**
     * Created anew by each load whose flags hold bits 8 and 2, and cancelled in whenDone once the
     * task has stopped.
     */
    ProgressDialog progressDialog;
    /**
     * Indefinite "refreshing" bar with a cancel action, shown only while a load runs over a
     * non-empty list; whenDone, onStop and onPageHidden dismiss it.
     */
    Snackbar statusSnackbar;
    /**
     * Holds either the "scan completed" bar or the "scan incomplete" retry bar; a new load
     * dismisses it unless its flags hold bits 16 and 2.
     */
    Snackbar actionSnackbar;

    /**
     * When false, whenDone never offers the retry snackbar.
     */
    boolean autoRefreshEnabled = true;
    /**
     * When false, onStart does not load anything.
     */
    boolean refreshOnResume = true;
    /**
     * Rebinds every row on the "storage_access_configuration_changed" event registered in
     * onAttach, and returns false in every case.
     */
    private EventBus.EventListener storageConfigListener = new EventBus.EventListener() {
        @Override
        public boolean onEvent(String eventName, EventData arguments) {
            // Only acts while the page is shown, an adapter exists and a workspace has been saved;
            // otherwise the event is ignored.
            if (isPageShown() && adapter != null
                    && QcmMaker.getWorkspace().hasSavedWorkspace()) {
                adapter.notifyDataSetChanged();
            }

            return false;
        }
    };
    /**
     * Counts load requests: +1 when loadWithFlags starts, -1 when the user cancels from the status
     * bar, back to 0 on success and when the page is hidden; whenDone offers a retry at 2 or more
     * and the retry bar is shorter from 4 on.
     */
    int pendingLoads = 0;
    /**
     * Flags (including any added 64) of the last started load; starts at -1 so the first request
     * always compares as greater.
     */
    int lastLoadFlags = -1;
    /**
     * Keeps the rows in step with DataManager change events without a full rescan; synchronized on
     * the listener so two events never patch the list at the same time.
     */
    private DataEvents.DataEventListener mediaEventListener = new DataEvents.DataEventListener() {
        @Override
        public synchronized void onDataEvent(QSystem sys, int msg, String mediaUri, PayLoad dataBundle) {
            // Read once so the whole event works on the same adapter even if applyLayoutSpec swaps
            // the field meanwhile; before any layout exists the event is ignored.
            QPackageAdapter pkgAdapter = adapter;
            if (pkgAdapter == null)
                return;
            try {
                // Code 2: when the URI is shown, the row is replaced by another package with the
                // same id if DataManager still has one, otherwise the URI's row is removed; an
                // unknown URI only rebinds the list.
                if (2 == msg) {
                    QPackage qcmFile = pkgAdapter.findByUri(mediaUri);
                    if (qcmFile != null) {
                        String id = qcmFile.getSummary().getId();
                        List<QPackage> qcms = DataManager.getInstance().getPackagesById(id);
                        if (qcms.size() > 0) {  // Update
                            updateIcons(qcmFile);
                            int pos = pkgAdapter.indexOfPackage(qcmFile);
                            if (pos >= 0) {
                                // Orders a after b when PackageVersions.compare returns 3 and
                                // before it otherwise, so the element left at index 0 is the one
                                // that replaces the row.
                                Collections.sort(qcms, new Comparator<QPackage>() {
                                    @Override
                                    public int compare(QPackage a, QPackage b) {
                                        int cmp = PackageVersions.compare(a, b);
                                        return cmp == 3 ? 1 : -1;
                                    }
                                });
                                // Passing true here, unlike the false used elsewhere, is the
                                // adapter's own option; the row is replaced in place at the same
                                // position.
                                pkgAdapter.set(pos, qcms.get(0), true);
                            } else {
                                pkgAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // No package with that id is left, so the row goes and the loaders get
                            // the removed package's icon URIs.
                            pkgAdapter.removeUri(mediaUri);
                            updateIcons(qcmFile);
                        }
                    } else
                        pkgAdapter.notifyDataSetChanged();
                } else if (5 == msg) {
                    // Code 5: the URI's row is refreshed in place, or the payload package is added
                    // at the top when no row matches.
                    int pos = pkgAdapter.indexOfUri(mediaUri);

                    // The payload's first variable is read only when the payload is non-empty, so
                    // a bare event leaves mutacion null.
                    QPackage mutacion = dataBundle.length() == 0 ? null : dataBundle.getVariable(0, QPackage.class);
                    // When the URI itself is not shown, any shown URI of a package with the
                    // payload's id counts as the same row; the loop stops at the first hit.
                    if (pos < 0 && mutacion != null) {  //To Support Collection Mutations
                        List<QPackage> cols = DataManager.getInstance().getPackagesById(mutacion.getSummary().getId());
                        for (QPackage col : cols) {
                            pos = pkgAdapter.indexOfUri(col.getUriString());
                            if (pos >= 0)
                                break;
                        }
                    }

                    // The row is re-read from mediaUri, not taken from the payload; it is set
                    // without notifying and then rebound with notifyItemChanged.
                    if (pos >= 0) {    // Update Shared States
                        QPackageImpl updatedQcm = DataManager.getInstance().readPackage(mediaUri);
                        QPackage oQcf = pkgAdapter.getItem(pos);
                        updateIcons(oQcf);
                        pkgAdapter.set(pos, updatedQcm, false);
                        pkgAdapter.notifyItemChanged(pos);
                    } else {
                        // Without a payload package nothing is added and the list is only rebound.
                        if (mutacion != null)
                            pkgAdapter.add(0, mutacion);
                        pkgAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Captured once for codes 3 and 4; the code 4 branch reads getFilter() again
                    // instead.
                    Predicate filter = getFilter();

                    // Code 4: a shown URI is just rebound; otherwise the file is read and either
                    // replaces a shown version of the same id or is added at the top.
                    if (4 == msg) {
                        int pos = pkgAdapter.indexOfUri(mediaUri);
                        if (pos >= 0) {
                            pkgAdapter.notifyItemChanged(pos);
                            return;
                        }
                        // Reads the file through the event's QSystem; a failure here or a null
                        // result ends in the outer catch and leaves the list unchanged.
                        QcmFile qcmFile = sys.read(mediaUri);

                        List<String> qcms = DataManager.getInstance().getUrisById(qcmFile.getId());
                        // Sorted with the same rule as code 2; a URI whose file cannot be read
                        // compares as 0 instead of throwing.
                        Collections.sort(qcms, new Comparator<String>() {

                            @Override
                            public int compare(String o1, String o2) {
                                try {
                                    QPackage a = DataManager.getInstance().getFile(o1);
                                    QPackage b = DataManager.getInstance().getFile(o2);
                                    int cmp = PackageVersions.compare(a, b);
                                    return cmp == 3 ? 1 : -1;
                                } catch (Exception e) {
                                    return 0;
                                }
                            }
                        });
                        // Other versions exist when the id maps to two or more URIs, or to a
                        // single URI different from the new file's; e.g. ["a"] for new file "a"
                        // goes to the else branch and adds the file.
                        if (qcms != null && (qcms.size() > 1
                                || (qcms.size() == 1 && !Objects.equals(qcms.get(0), qcmFile.getUriString())))) {
                            for (int i = 0; i < qcms.size(); i++) {
                                String s = qcms.get(i);
                                QPackage f = DataManager.getInstance().getFile(s);
                                if (f != null && !Objects.equals(f.getUriString(), qcmFile.getUriString())) {
                                    // Looked up by package first and by URI as a fallback; the
                                    // first shown version found is replaced and the event ends.
                                    int posf = pkgAdapter.indexOfPackage(f);
                                    if (posf < 0)
                                        posf = pkgAdapter.indexOfUri(s);

                                    if (posf >= 0) {    // Update Collection
                                        // When the current filter rejects the old version, its row
                                        // is overwritten and the filter is cleared so the new file
                                        // stays visible; otherwise the adapter's update is used.
                                        if (QcmFileListFragment.this.getFilter() != null
                                                && !QcmFileListFragment.this.getFilter().apply(f)) {
                                            pkgAdapter.set(posf, qcmFile, false);
                                            setFilter(null);
                                        } else
                                            pkgAdapter.update(posf, qcmFile);
                                        return;
                                    }
                                }
                            }
                        } else {
                            // A filter that rejects the new file is cleared after the add, so the
                            // added row is not hidden at once.
                            if (QcmFileListFragment.this.getFilter() != null
                                    && !QcmFileListFragment.this.getFilter().apply(qcmFile)) {
                                pkgAdapter.add(0, qcmFile, false);
                                setFilter(null);
                            } else
                                pkgAdapter.add(0, qcmFile);
                            // Scrolls to the top so the newly added package is in view.
                            recyclerView.smoothScrollToPosition(0);
                        }
                    } else if (3 == msg) {

                        // Code 3: the package is re-read from mediaUri and its row is moved to the
                        // top, or, if absent, written over a row showing another URI of the same
                        // id.
                        int pos = pkgAdapter.indexOfUri(mediaUri);
                        QPackageImpl qcmFile = DataManager.getInstance().readPackage(mediaUri);

                        // The old row's icons are handed to the loaders before the row is
                        // overwritten.
                        if (pos >= 0) {    // Update to first pos
                            QPackage oQcf = pkgAdapter.getItem(pos);
                            updateIcons(oQcf);
                            pkgAdapter.set(pos, qcmFile, false);

                            // If the updated package fails the captured filter, the filter is
                            // cleared and the event ends without moving or scrolling.
                            if (filter != null
                                    && !filter.apply(qcmFile)) {
                                setFilter(null);
                                return;
                            } else if (pos > 0) {
                                // Brings the row to the top with a swap in the backing list and a
                                // move notification; a row already at 0 is only rebound.
                                Collections.swap(pkgAdapter.getItems(), pos, 0);
                                pkgAdapter.notifyItemMoved(pos, 0);
                            } else if (pos == 0)
                                pkgAdapter.notifyItemChanged(0);
                        } else {
                            // An empty list just takes the package and the event ends without
                            // scrolling.
                            if (pkgAdapter.isEmpty()) {
                                pkgAdapter.add(qcmFile);
                                return;
                            }
                            // The first shown URI sharing the package id is updated with the new
                            // package and the event ends there.
                            List<String> qcms = DataManager.getInstance().getUrisById(qcmFile.getSummary().getId());
                            for (String parentUri : qcms) {
                                pos = pkgAdapter.indexOfUri(parentUri);
                                if (pos >= 0) {
                                    pkgAdapter.update(pos, qcmFile);
                                    return;
                                }
                                if (parentUri != null && parentUri.equals(mediaUri)) {
                                    if (pos >= 0) {
                                        pkgAdapter.getItems().remove(pos);
                                        pkgAdapter.getItems().add(0, qcmFile);
                                        if (pos > 0) {
                                            Collections.swap(pkgAdapter.getItems(), pos, 0);
                                            pkgAdapter.notifyItemMoved(pos, 0);
                                        }
                                        return;
                                    }
                                } else {
                                    if (pos >= 0) {
                                        pkgAdapter.getItems().remove(pos);
                                        pkgAdapter.notifyItemRemoved(pos);
                                        pkgAdapter.add(0, qcmFile);
                                    }
                                }
                            }
                        }
                        // When no row matched, pos is negative and is clamped to 0, so the list
                        // scrolls to the top.
                        if (pos < 0)
                            pos = 0;
                        recyclerView.smoothScrollToPosition(pos);
                    }
                }
            } catch (Exception e) {
                // Any exception while patching only prints its trace; the list keeps whatever
                // changes were already made.
                e.printStackTrace();
            }
        }
    };
    /**
     * True between onPageShown and onPageHidden; isPageShown and isActive return it, and onStart
     * also loads when it is set.
     */
    boolean resumed = false;
    /**
     * Runs for each bound row: counts the packages sharing the row's id and shows the count badge,
     * which opens QcmFileActivity for that package, only when there are several.
     */
    private QPackageAdapter.PackageFilter itemBinder = new QPackageAdapter.PackageFilter() {
        @Override
        public boolean accept(QPackageAdapter.PackageViewHolder vh, int position, QPackage qp) {
            if (qp != null && qp.getSummary() != null && !StringUtils.isEmpty(qp.getSummary().getId())) {
                int count = DataManager.getInstance().countPackages(qp.getSummary().getId());
                if (vh.progressView != null) {
                    final QPackage finalQcm = qp;
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QcmFileActivity.start(getActivity(), finalQcm);
                        }
                    };
                    vh.progressView.setOnClickListener(clickListener);
                    // e.g. a count of 3 shows the badge with text "3"; a count of 1 hides it with
                    // GONE so it takes no space.
                    boolean visible = count > 1;
                    vh.progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
                    if (vh.countView != null) {
                        vh.countView.setText(count + "");
                    }
                }
            }
            // Returns false for every row.
            return false;
        }
    };

    public QcmFileListFragment() {
    }

    /**
     * Starts a scan whose feedback is chosen by bit flags, each tested with hasFlag so all bits of
     * a mask must be set: 294 (256+32+4+2) shows the swipe spinner and, on a non-empty list, the
     * status bar; 138 (128+8+2) shows the progress dialog and the completion bar; 1 shows no
     * indicator.
     */
    private synchronized void loadWithFlags(int flags) {
        if (loadTask != null && loadTask.isRunning()) {
            // A running load is cancelled only for numerically greater flags; e.g. while a load
            // with lastLoadFlags 102 runs, a request with 1 is dropped and one with 294 restarts
            // the scan.
            if (flags > lastLoadFlags)
                loadTask.cancel();
            else
                return;
        }

        // A new load clears the previous result bar unless its flags hold bits 16 and 2.
        if (actionSnackbar != null && actionSnackbar.isShown()
                && !hasFlag(flags, 18)) {
            actionSnackbar.dismiss();
        }

        // Bits 8 and 2 together open a modal progress dialog; otherwise bits 4 and 2 together only
        // show the swipe spinner.
        if (hasFlag(flags, 10)) {
            String message = getActivity().getString(StringResources.message_loading);
            WorkspaceStorage wk = QcmMaker.getWorkspace();
            if (wk.hasSavedWorkspace()) {
                List dirs = wk.getPersistedFolders();
                // With a saved workspace the message names "directory" for zero or one persisted
                // folder and "directories" for more.
                message = getActivity().getString(StringResources.message_loading_from, getString(dirs.size() <= 1 ? StringResources.directory : StringResources.directories).toLowerCase());
            }
            progressDialog = new ProgressDialog(this.getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(message);
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Keeps the screen on while the dialog is up so a long scan is not interrupted
                    // by the display turning off.
                    if (progressDialog.getWindow().getDecorView() != null)
                        progressDialog.getWindow().getDecorView().setKeepScreenOn(true);
                }
            });
            // Bit 4096 stops the back key from closing the dialog; touches outside never close it.
            if (hasFlag(flags, 4096)) {
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        } else if (hasFlag(flags, 6)) {
            swipeRefresh.setRefreshing(true);
        }

        // Counted before the scan starts so the status bar test and the retry logic see this
        // request.
        pendingLoads++;

        QcmFileManager manager = QcmFileManager.getInstance();
        long lastScannedQcms = QMService.getLastPackageScanTime();
        long lastScannedMedia = QMService.getLastMediaScanTime();
        // Stored by whenDone after a caller-requested scan; -1 when no such scan has finished yet.
        long lastScannedItems = DataManager.getPreferences().getLong("last_qcmfile_page_media_scan", -1);

        // Cleanup bit 64 is added when the package scan time is at least both media scan times, or
        // when the caller already set it; e.g. 38 becomes 102.
        boolean autoCleanup = (lastScannedQcms >= lastScannedMedia && lastScannedQcms >= lastScannedItems)
                || hasFlag(flags, 64);
        final int flags2;
        // Bit 128 logs a disk scan and keeps the flags as given, so cleanup is not added for it.
        if (hasFlag(flags, 128)) {
            analytics.logDiskScan();
            flags2 = flags;
        } else if (autoCleanup) {
            flags2 = flags | 64;
        } else {
            flags2 = flags;
        }

        // The status bar is shown only over a non-empty list; its cancel action lowers
        // pendingLoads and cancels the running task.
        if (hasFlag(flags, 18) || (pendingLoads > 0 && hasFlag(flags, 38))) {
            if (adapter != null && !adapter.isEmpty()) {
                statusSnackbar = Snackbar.make(swipeRefresh, StringResources.message_refreshing, Snackbar.LENGTH_INDEFINITE).setAction(StringResources.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (loadTask != null && loadTask.isRunning()) {
                            pendingLoads--;
                            loadTask.cancel();
                        }
                    }
                });
                statusSnackbar.show();
            }
        }
        // The scan time is only remembered when the caller itself asked for flag 64
        final boolean scanningSession = (flags & 64) != 0;
        // The scan receives the augmented flags, the current filter and the adapter's live item
        // list; the adapter must already exist here.
        loadTask = manager.startScanProcess(flags2, getFilter(), adapter.getItems(), new QcmFileManager.ScanListener() {
            @Override
            public void onBatchScanned(List pkgs, boolean force, int lastTries) {
                if (getActivity() == null) {
                    return;
                }

                // The spinner stops as soon as a batch arrives after the task has ended.
                if (loadTask != null && !loadTask.isRunning()) {
                    swipeRefresh.setRefreshing(false);
                }

                // Batches replace the list unless they are forced and of the same size as what is
                // shown, which avoids a rebind when nothing changed in count.
                if (!force || pkgs.size() != getCount()) {
                    getPackageAdapter().setItems(pkgs);
                }

                // An empty batch shows the empty view; otherwise the play button of the first row
                // may get its highlight.
                if (pkgs.isEmpty())
                    onEmptyContent();
                else
                    animateFirstItem();
            }
        }).onState(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                if (adapter != null && adapter.getItemCount() > 0)
                    animateFirstItem();

                // Registered with onState for state -200; with bit 128 it leaves an indefinite
                // "scan completed" bar whose OK action only dismisses it, as a Snackbar action
                // does.
                if (hasFlag(flags, 128)) {
                    actionSnackbar = Snackbar.make(swipeRefresh, StringResources.message_scan_completed, Snackbar.LENGTH_INDEFINITE).setAction(StringResources.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    actionSnackbar.show();
                }
            }
        }, -200).onError(new Promise.PromiseCallback<Throwable>() {
            @Override
            public void onPromise(Throwable parameter) {
                // Errors are only printed; whenDone still runs the cleanup below.
                if (parameter != null)
                    parameter.printStackTrace();
            }
        }).onSuccess(new Promise.PromiseCallback<List>() {
            @Override
            public void onPromise(List parameter) {
                // A successful scan clears every counted request, so the retry test in whenDone
                // sees 0.
                pendingLoads = 0;
            }
        }).whenDone(new Promise.PromiseCallback<Promise>() {
            @Override
            public void onPromise(Promise promise) {
                if (getActivity() == null) {
                    return;
                }
                if (statusSnackbar != null) {
                    statusSnackbar.dismiss();
                }
                int state = promise.getState();
                // Only states -200 and 255 record the scan time and may offer a retry; any other
                // final state skips both.
                if (state == -200 || state == 255) {
                    if (scanningSession) {
                        DataManager.getPreferences().putLong("last_qcmfile_page_media_scan", System.currentTimeMillis());
                    }

                    // A retry is offered only while auto refresh is on, the page is shown, storage
                    // access is granted and both this and the latest load carried bit 2.
                    if (QcmFileListFragment.this.autoRefreshEnabled && isPageShown() && FileAccess.hasStoragePermission(getActivity()) && hasFlag(flags, 2)) {
                        // It also needs at least two counted requests and no bit 8192 in the
                        // flags.
                        if (hasFlag(QcmFileListFragment.this.lastLoadFlags, 2) && QcmFileListFragment.this.pendingLoads >= 2 && !hasFlag(flags, 8192)) {
                            showScanRetrySnackbar();
                        }
                    }
                }
                // The spinner and progress dialog are closed only once the task has stopped, so a
                // restarted load keeps its own indicator.
                if (loadTask != null && !loadTask.isRunning()) {
                    swipeRefresh.setRefreshing(false);
                    if (hasFlag(flags, 10)) {
                        if (progressDialog != null)
                            progressDialog.cancel();
                    }
                }
            }
        });
        // Stored after the task is set up, so the next call compares against this load's augmented
        // flags.
        lastLoadFlags = flags2;
    }

    /**
     * Hands the package with its subject icon URI (when it has a subject) and its summary icon URI
     * to the two picture loaders; a null package is ignored.
     */
    private void updateIcons(QPackage qp) {
        if (qp == null)
            return;

        QSummary summary = qp.getSummary();

        // Subject icon wrapper
        Subject subject = summary.getSubject();
        if (subject != null)
            subjectIconLoader.takeBitmap(qp, subject.getIconUri());

        thumbnailLoader.takeBitmap(qp, summary.getIconUri());
    }

    /**
     * Tells whether every bit of <code>compare</code> is set in <code>flags</code>.
     */
    private boolean hasFlag(int flags, int compare) {
        return (flags & compare) == compare;
    }

    public static QcmFileListFragment newInstance() {
        return new QcmFileListFragment();
    }

    /**
     * Checks the package's certificate and plays it with the storage page settings when the result
     * is RESULT_OK, 50, or 52 with access level flags equal to 1; any other result does nothing.
     */
    private void confirmAction(final QPackage qp) {
        QcmCertificateChecks.checkCertificate(qp, this.getActivity(), new QcmCertificateChecks.ResultCallback() {
            @Override
            public void onResult(int resultCode, int accessLevelFlags) {
                if (resultCode == Activity.RESULT_OK
                        || resultCode == 50
                        || (resultCode == 52 && accessLevelFlags == 1)) {
                    configureStorage(qp);
                }
            }
        });
    }

    /**
     * Asks for confirmation with the sanitized package title and pins a home screen shortcut on
     * the positive button; packages without a summary are ignored.
     */
    private void confirmHide(QPackage qpf) {
        if (qpf == null || qpf.getSummary() == null)
            return;

        final QPackage finalQcf = qpf;
        AlertDialogFragment.newInstance(getActivity(), DrawableIds.ic_confirm, getString(StringResources.title_confirm), getString(StringResources.message_confirm_package, StringUtils.sanitize(qpf.getSummary().getTitle())),
                new String[]{getString(StringResources.yes), getString(StringResources.cancel)}, new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer choice) {
                        if (choice == DialogInterface.BUTTON_POSITIVE)
                            createShortcut(finalQcf);
                    }
                });
    }

    /**
     * Builds the package delete dialog for the given packages through PackageDeleteDialog.
     */
    private AlertDialogFragment2 prepareQcms(QPackage... qps) {
        return PackageDeleteDialog.ofPackages(getActivity(), qps);
    }

    /**
     * Imports the package into a project; on completion the host first scrolls to the project page
     * and the project is previewed from the scroll callback, or at once when there is no host.
     */
    private void openStoragePackage(QPackage qcm) {

        QPackageImporter.importPackage("storage_qcm_page", getActivity(), qcm, new ResultCallback2<QProject>() {
            @Override
            public void onComplete(final QProject project) {
                if (host != null) {
                    host.scrollPage(PageScroller.PROJECT_PAGE, new PageScroller.PageScrollCallback() {
                        @Override
                        public void onPageScroll(ViewPager pager, int pos, int state, int pages) {
                            startPackage(project);
                        }
                    });
                } else {
                    startPackage(project);
                }
            }
        });


    }

    /**
     * Plays the package with the storage page play settings; any failure shows a short error toast
     * instead of propagating.
     */
    private void configureStorage(QPackage qcm) {
        try {
            PackagePlayer.playPackageWith(getActivity(), qcm, "storage_qcm_page", "play_settings_configurator_storage_latest");
        } catch (Exception ex) {
            ToastUtils.makeToastFromResource(getActivity(), StringResources.error_occurred, Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

    /**
     * Offers a rescan after an incomplete scan; nothing is shown once the fragment has left its
     * activity.
     */
    private void showScanRetrySnackbar() {
        if (getActivity() == null) {
            return;
        }
        try {
            actionSnackbar = Snackbar.make(swipeRefresh, StringResources.message_scan_incomplete, Snackbar.LENGTH_LONG)
                    .setAction(StringResources.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 138 holds bits 128, 8 and 2, so the retry opens the progress dialog
                            // and ends with the completion bar.
                            loadWithFlags(138);
                        }
                    });
            // e.g. with 3 counted requests the bar stays 5000 ms; from 4 on it uses the short
            // duration.
            if (pendingLoads < 4)
                actionSnackbar.setDuration(5000);
            else
                actionSnackbar.setDuration(Snackbar.LENGTH_SHORT);
            actionSnackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.makeToastFromResource(getActivity(), StringResources.message_scan_incomplete, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Touch listener for the rows whose click and long-click callbacks are both empty; row actions
     * come through onPackageClick instead.
     */
    private RecyclerView.OnItemTouchListener createScrollListener() {
        return new RecyclerItemClickListener(recyclerView) {
            @Override
            protected void onItemClick(View view, int position) {
            }

            @Override
            protected void onItemLongClick(View view, int position) {
            }
        };
    }

    /**
     * Pins a shortcut drawn with the thumbnail loader and logs whether it was created; nothing
     * happens without a summary.
     */
    private void createShortcut(QPackage qp) {
        if (qp != null && qp.getSummary() != null) {
            boolean created = AppLinkUtils.pinShortcutWithIcon(getActivity(), qp, thumbnailLoader.getImageLoader());
            analytics.logDesktopShortcutAdded("storage_qcm_page", qp, created);
            if (created) {
                // The action moves the task to the back so the home screen with the new shortcut
                // comes into view.
                Snackbar.make(recyclerView, StringResources.message_shortcut_created, Snackbar.LENGTH_LONG).setAction(StringResources.action_go_home, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null) {
                            getActivity().moveTaskToBack(true);
                        }
                    }
                }).show();
            } else {
                // On failure a dialog names the package title with a single OK button.
                MessageDialog.create(getActivity(), DrawableIds.ic_error, getString(StringResources.title_shortcut_failed),
                        getString(StringResources.message_shortcut_failed, qp.getSummary().getTitle()), "",
                        new String[]{getString(StringResources.ok)}, null);
            }
        }
    }

    /**
     * Gives the first row's play button a highlight animation while no storage play configuration
     * is set.
     */
    private void animateFirstItem() {
        if (getCount() <= 0) {
            return;
        }
        RecyclerView.ViewHolder holder = getRecyclerView().findViewHolderForAdapterPosition(0);
        // A null holder means row 0 is not laid out yet, so nothing is animated.
        if (holder == null) {
            return;
        }
        View view = holder.itemView.findViewById(StringIds.button_play);
        if (view == null) {
            return;
        }
        if (!getPlayConfigurator().isSet()) {
            view.setAnimation(AnimationUtils.loadAnimation(getActivity(), AnimIds.highlight));
        }
    }

    /**
     * Previews the package with the storage page play settings; failures end in a short toast.
     */
    private void startPackage(QPackage qp) {
        try {
            PackagePreviewer.previewWithSettings(getActivity(), qp, "play_settings_configurator_storage_latest");
        } catch (Exception ex) {
            ToastUtils.makeToastFromResource(getActivity(), StringResources.error_occurred, Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The layout item cycles to the next disposition and the event is consumed.
        if (item.getItemId() == StringIds.action_disposition) {
            nextDisposition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The icon shows the current disposition; a value outside 0..3 leaves the icon unchanged.
        switch (disposition) {
            case 0:
                menu.findItem(StringIds.action_disposition).setIcon(DrawableIds.ic_disposition_grid);
                break;
            case 1:
                menu.findItem(StringIds.action_disposition).setIcon(DrawableIds.ic_disposition_small_grid);
                break;
            case 2:
                menu.findItem(StringIds.action_disposition).setIcon(DrawableIds.ic_disposition_list);
                break;
            case 3:
                menu.findItem(StringIds.action_disposition).setIcon(DrawableIds.ic_disposition_compact);
                break;
        }

        // Binds the search view to keyword suggestions from DataManager; a picked suggestion
        // previews its package and collapses the search.
        MenuItem searchItem = menu.findItem(StringIds.action_search);
        if (searchItem != null) {
            final PackageTitleProvider titleProvider = new PackageTitleProvider(getActivity()) {
                @Override
                protected List search(String query) {
                    // e.g. "  algebra  basics " is trimmed and split on runs of whitespace into
                    // ["algebra", "basics"].
                    return DataManager.getInstance().searchByKeywords(query.trim().split("\\s+"));
                }

                @Override
                protected boolean onSuggestionClick(Object item, int pos) {
                    return openPackage((QPackage) item, pos);
                }

                protected boolean openPackage(QPackage qcm, int position) {
                    try {
                        PackagePreviewer.preview(getActivity(), qcm);
                    } catch (Exception ex) {
                        ToastUtils.makeToastFromResource(getActivity(), StringResources.error_occurred, Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                    final MenuItem c = searchItem;
                    c.collapseActionView();
                    return false;
                }
            };
            SearchView buttonSearch = (SearchView) searchItem.getActionView();
            SearchHelper.bind(buttonSearch, titleProvider);
        }

    }

    /**
     * Falls back to the RecyclerView's adapter while the field is still null.
     */
    public QPackageAdapter getPackageAdapter() {
        return adapter == null ? (QPackageAdapter) recyclerView.getAdapter() : adapter;
    }

    /**
     * Handles the clicks on the views of a package item.
     */
    @Override
    public void onPackageClick(View v, final QPackage qcmFile, int pos) {
        final int viewId = v.getId();
        final QSummary summary = qcmFile.getSummary();
        final Context ctx = getActivity();
        // Dispatches by the clicked view id; an id not listed here does nothing.
        if (viewId == StringIds.button_menu) {
            showItemMenu(v, qcmFile);
        } else if (viewId == StringIds.button_play) {
            showPlayModeMenu(v, qcmFile);
        } else if (viewId == StringIds.button_action) {

            // The button is disabled for 2000 ms so repeated taps do not start several certificate
            // checks.
            ViewUtils.disableFor(v, 2000);
            confirmAction(qcmFile);
        } else if (viewId == StringIds.button_start) {
            startPackage(qcmFile);
        } else if (viewId == StringIds.button_delete) {
            prepareQcms(qcmFile);
        } else if (viewId == StringIds.button_subject) {
            // A package without a subject shows the catalog's default subject.
            Subject subject = summary.getSubject();
            if (subject == null)
                subject = SubjectCatalog.Defaults.DEFAULT_SUBJECT;

            ImageLoader loader = DataManager.getInstance().getImageLoader(qcmFile);
            SubjectDetailsDialog.newInstance(getActivity(), loader, subject);
        }
    }

    /**
     * Safe Method to get {@link QPackage} at the given position
     */
    @Override
    public QPackage getItem(int pos) {
        return adapter != null ? adapter.getItem(pos) : null;
    }

    /**
     * The same settings key is given to the adapter, the player and the previewer, so all share
     * one configuration.
     */
    public PlaySettings.Configurator getPlayConfigurator() {
        return QcmMaker.getPlaySettings("play_settings_configurator_storage_latest");
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Whether the list currently holds items.
     */
    public boolean hasContent() {
        return adapter != null && !adapter.isEmpty();
    }

    /**
     * Whether the list still waits for a load: nothing shown yet, or a requested load has not
     * completed.
     */
    public boolean hasPendingRefresh() {
        return !hasContent() || pendingLoads > 0;
    }

    public void clearSelection() {
        if (adapter != null) adapter.clearSelection();
    }

    /**
     * While disabled, clicks on the rows and their action buttons are ignored.
     */
    public void setActionsEnabled(boolean enabled) {
        if (adapter != null) adapter.setClickListener(enabled ? this : null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 123 is handled; a grant loads with 294, a denial or an empty result
        // shows the permission reason with an action that asks again.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 123) {
                loadWithFlags(294);
            }
        } else if (requestCode == 123) {
            showEmptyReason(StringResources.message_storage_permission_required);
            Snackbar.make(swipeRefresh, TextFormatter.format(getString(StringResources.message_storage_permission_required)),
                    Snackbar.LENGTH_LONG).setAction(StringResources.action_allow, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                }
            }).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads when the page was shown before or nothing is listed yet: 38 for an empty list
        // (spinner), 1 otherwise (silent reload).
        if (refreshOnResume && (resumed || !hasContent())) {
            loadWithFlags(!hasContent() ? 38 : 1);
        }
    }

    /**
     * Picks the empty view text: workspace unavailable, no package in the saved folders, or no
     * package; without storage access it shows the permission reason instead.
     */
    protected void onEmptyContent() {
        if (isDetached()) {
            return;
        }

        if (FileAccess.hasStoragePermission(getActivity())) {
            WorkspaceStorage workspace = QcmMaker.getWorkspace();
            String message;
            if (workspace.hasSavedWorkspace() && !workspace.canAccessWorkspace()) {
                message = getString(StringResources.message_workspace_unavailable);
            } else if (workspace.hasSavedWorkspace()) {
                // The folder word is plural only for more than one persisted folder.
                message = getString(StringResources.message_no_package_in, getString(workspace.getPersistedFolders().size() > 1 ? StringResources.directories : StringResources.directory).toLowerCase());
            } else {
                message = getString(StringResources.message_no_package);
            }
            showEmptyView(DrawableIds.ic_empty, message);
        } else
            showEmptyReason(StringResources.message_storage_permission_required);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Timed bars are dismissed when the fragment stops, while an indefinite "scan completed"
        // bar stays.
        if (actionSnackbar != null && actionSnackbar.isShown()
                && actionSnackbar.getDuration() != Snackbar.LENGTH_INDEFINITE)
            actionSnackbar.dismiss();

        if (statusSnackbar != null && statusSnackbar.isShown()) {
            statusSnackbar.dismiss();
        }
    }

    protected void showEmptyReason(int reason) {
        showEmptyView(DrawableIds.ic_empty, reason);
    }

    @Override
    public void onPageHidden() {
        // Hiding the page forgets every counted request and removes both bars.
        resumed = false;
        pendingLoads = 0;
        if (actionSnackbar != null) {
            actionSnackbar.dismiss();
        }

        if (statusSnackbar != null) {
            statusSnackbar.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getContext().getString(StringResources.title_storage));
        recyclerView = (RecyclerView) findViewById(StringIds.recycler_view);
        swipeRefresh = (SwipeRefreshLayout) findViewById(StringIds.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);


        // The stored disposition, 0 by default, is applied without reload; the first load comes
        // from onStart.
        int disposition = DataManager.getPreferences().getInt("disposition", 0);
        applyDisposition(disposition, false);
    }

    @Override
    public SubjectCatalog.Listing getSubjectSelection() {
        // When the items are a FilteredList, the selection is built from its criteria; otherwise
        // DataManager's default selection is returned.
        if (adapter != null && adapter.getItems() instanceof FilteredList) {
            return SubjectCatalog.of(((FilteredList) adapter.getItems()).getCriteria());
        }
        return DataManager.getInstance().getDefaultSelection();
    }

    public void hideEmptyView() {
        if (isDetached()) {
            return;
        }
        // isDetached() is tested again inside the posted runnable because the runnable runs later.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isDetached()) {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void setRefreshOnResume(boolean v) {
        this.refreshOnResume = v;
    }

    public void setAutoRefreshEnabled(boolean v) {
        autoRefreshEnabled = v;
    }

    /**
     * Sets up the list presentation with the given item layout and column count.
     */
    public void setLayout(int layout, int columnCount) {
        setLayoutSpec(new GridConfig(layout, columnCount));
    }

    public void setLayoutSpec(GridConfig spec) {
        this.layoutSpec = spec;
        applyLayoutSpec(spec, true);
    }

    /**
     * Unlike applyDisposition, the columns here depend only on being a tablet (4 or 2 for the
     * grid, 6 or 3 for the small grid); the adapter is rebuilt, the list reloaded and the choice
     * saved.
     */
    public void setDisposition(int disposition) {
        this.disposition = disposition;
        int column = 1;
        boolean correctOrientation = OrientationUtil.isTablet(getActivity());
        switch (disposition) {
            case 0:
                setLayout(LayoutIds.item_package_grid, correctOrientation ? 4 : 2);
                break;
            case 1:
                setLayout(LayoutIds.item_package_small_grid, correctOrientation ? 6 : 3);
                break;
            case 2:
                setLayout(LayoutIds.item_package_list, column);
                break;
            case 3:
                setLayout(LayoutIds.item_package_compact, column);
                break;
        }

        // Saved under "disposition" so onViewCreated restores it next time.
        DataManager.getPreferences().putInt("disposition", disposition);
    }

    /**
     * Opens the row's overflow menu; each entry forwards to the matching action and the click is
     * never reported as handled.
     */
    public void showItemMenu(View view, final QPackage a) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        popup.inflate(ArrayIds.package_item);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == StringIds.menu_action) {
                    confirmAction(a);
                } else if (item.getItemId() == StringIds.menu_option) {
                    handlePackageOption(a);
                } else if (item.getItemId() == StringIds.menu_delete) {
                    prepareQcms(new QPackage[]{a});
                } else if (item.getItemId() == StringIds.menu_details) {
                    QcmDialogs.showDatesDialog(QcmFileListFragment.this.getActivity(), a);
                } else if (item.getItemId() == StringIds.menu_start) {
                    startPackage(a);
                } else if (item.getItemId() == StringIds.menu_import) {
                    openStoragePackage(a);
                } else if (item.getItemId() == StringIds.menu_hide) {
                    confirmHide(a);
                }
                return false;
            }
        });
    }

    @Override
    protected void onContentChanged(Object data) {
        super.onContentChanged(data);
    }

    /**
     * Shows the play mode menu of the given package.
     */
    public PopupMenu showPlayModeMenu(View view, QPackage a) {
        return showPlayModeMenuWithListener(view, a, null);
    }

    public PopupMenu showPlayModeMenuWithListener(View v, final QPackage qcm, PopupMenu.OnMenuItemClickListener listener) {
        // Bit 8 of the package's play flags selects the full menu; flags of exactly 8 force mode 0
        // and hide the alternate item, bits 8 and 1 force mode 1 and hide the default item.
        final int currentStatus = PlaySettings.getFlags(qcm);
        final PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        if ((currentStatus & 8) == 8) {
            popupMenu.inflate(ArrayIds.play_mode_full);
            if (currentStatus == 8) {
                getPlayConfigurator().setPlayMode(qcm, 0);
                popupMenu.getMenu().findItem(StringIds.menu_play_mode_alternate).setVisible(false);
            } else if ((currentStatus & 1) == 1) {
                getPlayConfigurator().setPlayMode(qcm, 1);
                popupMenu.getMenu().findItem(StringIds.menu_play_mode_default).setVisible(false);
            }
        } else {
            popupMenu.inflate(ArrayIds.play_mode);
        }

        popupMenu.show();
        final PopupMenu.OnMenuItemClickListener callListener = listener;
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                QPackageConfig cfg = getPlayConfigurator().getConfig(qcm);

                // The alternate item saves mode 1 and every other item saves mode 0 into the
                // package's config.
                int mode = item.getItemId() == StringIds.menu_play_mode_alternate ? 1 : 0;
                analytics.logPlayModeSet(qcm, "item", mode);
                cfg.setPlayMode(mode);
                getPlayConfigurator().save(qcm, cfg);
                // The extra listener decides the return value; without one the click is reported
                // as not handled.
                return callListener != null && callListener.onMenuItemClick(item);
            }
        });
        return popupMenu;
    }

    /**
     * Reloads the list, or asks for the storage access when it is missing.
     */
    @Override
    public void onRefresh() {
        if (FileAccess.hasStoragePermission(getActivity())) {
            // 294 includes bit 256, so requestRefresh skips its own permission check here.
            requestRefresh(294);
        } else {
            // The access request dialog stops the swipe spinner once shown, since no load started.
            QcmDialogs.showFileAccessRequest(this, 123).addShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    swipeRefresh.setRefreshing(false);
                }
            });
        }

    }

    /**
     * Switches to the next layout.
     *
     * @return The current disposition
     */
    public int nextDisposition() {
        // Cycles 0, 1, 2, 3, then back to 0.
        disposition++;
        if (disposition > 3)
            disposition = 0;
        setDisposition(disposition);
        if (analytics != null)
            analytics.logDispositionDelayed("storage_qcm_page", disposition);
        return disposition;
    }

    @Override
    public boolean reapplyFilter() {
        // Pushes the current filter into the item list again and rebinds.
        setFilter(getFilter());
        return true;
    }

    public void refreshContent(final ResultCallback2<List<QPackage>> callback) {
        reload();
        // The callback receives the result of whatever loadTask holds after reload; if a running
        // load was kept, that earlier task is the one observed.
        if (loadTask != null)
            loadTask.whenDone(new Promise.PromiseCallback<Promise>() {
                @Override
                public void onPromise(Promise promise) {
                    if (callback != null)
                        callback.onComplete((List<QPackage>) promise.getResult());
                }
            });
    }

    /**
     * Launches a refresh of the list, unless the storage access is missing and
     * flag 256 does not allow going on without it.
     */
    public boolean requestRefresh(int flags) {
        // Without bit 256 and without storage access, the spinner stops, access is asked with code
        // 123 and false is returned.
        if (!hasFlag(flags, 256)
                && !FileAccess.hasStoragePermission(getActivity())) {
            swipeRefresh.setRefreshing(false);

            FileAccess.requestStoragePermission(this, 123);
            return false;
        }
        loadWithFlags(flags);
        return true;
    }

    @Override
    public int getCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    public boolean reload(Object... args) {
        if (getActivity() == null) {
            return false;
        }
        // Defaults to 1 with content and 38 for an empty list; a first argument of 0 or more
        // replaces it.
        int flag = hasContent() ? 1 : 38;
        if (args != null && args.length > 0) {
            EventData bundle = new EventData(args);
            int reqFlags = bundle.getIntVariable(0);
            flag = reqFlags >= 0 ? reqFlags : flag;
        }
        requestRefresh(flag);
        return true;
    }

    @Override
    public boolean isContentEmpty() {
        return adapter == null || adapter.isEmpty();
    }

    @Override
    public void scrollTo(final int position, int anchor) {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PageHost)
            host = (PageHost) context;

        // Each attach creates fresh loaders, which the next adapter build picks up.
        thumbnailLoader = DataManager.getInstance().createPictureLoader();

        // The pixel size is divided by the screen density back into dp; e.g. 150 px at density 2.0
        // gives 75, and the cast drops any fraction.
        int size75 = (int) (getResources().getDimensionPixelSize(DimenIds.thumbnail_size) / getResources().getDisplayMetrics().density);
        thumbnailLoader.getImageLoader().setSize(size75);

        subjectIconLoader = DataManager.getInstance().createPictureLoader();
        subjectIconLoader.getImageLoader().setPlaceholder(DrawableIds.ic_subject_placeholder);
        subjectIconLoader.getImageLoader().setErrorImage(DrawableIds.ic_subject_placeholder);
        subjectIconLoader.getImageLoader().setSize(ImageLoader.ICON_SIZE);

        // Both listeners are registered when attached and removed in onDetach(), so events stop reaching
        // a detached page.
        DataManager.getPrimaryEvents().register(mediaEventListener);
        EventBus.getInstance().register(storageConfigListener, "storage_access_configuration_changed");
    }

    @Override
    public boolean isPageShown() {
        return resumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(LayoutIds.fragment_package_list);
        setHasOptionsMenu(true);
    }

    /**
     * Filters the items list using the criteria of the given <code>predicate</code>.
     */
    @Override
    public void setFilter(Predicate predicate) {
        // After the base class stores the predicate, the stored value is read back and pushed into
        // the item list when that list is Filterable, followed by a full rebind.
        super.setFilter(predicate);
        if (adapter != null && adapter.getItems() instanceof Filterable) {
            predicate = getFilter();
            Filterable filter = (Filterable) adapter.getItems();
            filter.setFilter(predicate);
            getPackageAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean state) {
        int count = adapter.getItemCount();
        setFilter(getFilter());
        int newCount = adapter.getItemCount();
        // onContentLoaded is called only when the filter changed the number of rows.
        if (count != newCount)
            onContentLoaded(adapter.getItems());
        // The switch state is stored under "showInstalled" and logged as 0 when checked and 1 when
        // unchecked.
        DataManager.getPreferences().putBoolean("showInstalled", state);
        if (analytics != null)
            analytics.logDispositionDelayed("storage_qcm_page", !state ? 1 : 0);

        // Without storage access a reload follows, which ends in the permission request.
        if (getActivity() != null && !FileAccess.hasStoragePermission(getActivity())) {
            reload();
        }
    }

    @Override
    public void onClick(AlertDialogFragment2 dialog, int which) {
        // Any dialog button re-applies the current filter so the list matches the changes made in
        // the dialog.
        setFilter(getFilter());
    }

    @Override
    public void onLinkClicked(String command, LinkDialog.LinkType type, String rAttrValue) {
        super.onLinkClicked(command, type, rAttrValue);
    }

    @Override
    public void onPageShown() {
        // The screen log uses the stored "showInstalled" switch, true by default, as 0 and false
        // as 1.
        resumed = true;
        if (adapter != null) {
            if (analytics != null)
                analytics.logScreenFocusWithDisposition(this.getActivity(), this, "storage_qcm_page", DataManager.getPreferences().getBoolean("showInstalled", true) ? 0 : 1);

            if (adapter.getItemCount() > 0) {
                animateFirstItem();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The layout switch item is made visible before the base class handles the menu.
        menu.findItem(StringIds.action_disposition).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onDestroyView() {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);

        // A load still running when the view goes away is cancelled, so its callbacks stop
        // touching the destroyed views.
        if (loadTask != null && loadTask.isRunning()) {
            loadTask.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Undoes both registrations from onAttach so events stop reaching a detached page.
        EventBus.getInstance().unregister(storageConfigListener);
        DataManager.getPrimaryEvents().unregister(mediaEventListener);

        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        super.onDetach();
    }

    /**
     * Sets up the list presentation with the given item layout and column count,
     * rebuilding the adapter and reloading when <code>updateView</code> is set.
     */
    public void applyLayout(int layout, int columnCount, boolean updateView) {
        applyLayoutSpec(new GridConfig(layout, columnCount), updateView);
    }

    /**
     * Sets up the list presentation matching the given <code>graphicalDisposition</code>.
     */
    public void applyDisposition(int graphicalDisposition, boolean updateView) {
        this.disposition = graphicalDisposition;
        switch (graphicalDisposition) {
            case 0:
                WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                // e.g. a phone gives 2 columns in portrait and 3 in landscape (rotation 90 or
                // 270); a tablet doubles them to 4 or 6.
                int countInRow = 2;
                if (getActivity() != null) {
                    final int displayOrient = windowManager.getDefaultDisplay().getRotation();
                    if (displayOrient == Surface.ROTATION_90
                            || displayOrient == Surface.ROTATION_270) {
                        countInRow = 3;
                    }
                    if (OrientationUtil.isTablet(getActivity())) {
                        countInRow *= 2;
                    }
                }
                applyLayout(LayoutIds.item_package_grid, countInRow, updateView);
                break;
            case 1:
                // The small grid always has 3 columns here; list and compact use one column.
                applyLayout(LayoutIds.item_package_small_grid, 3, updateView);
                break;
            case 2:
                applyLayout(LayoutIds.item_package_list, 1, updateView);
                break;
            case 3:
                applyLayout(LayoutIds.item_package_compact, 1, updateView);
                break;
        }

    }

    public void applyLayoutSpec(GridConfig spec, final boolean updateView) {
        layoutSpec = spec;

        // The adapter is rebuilt on the first call, when the RecyclerView has none, or when
        // updateView is set; otherwise the existing one is reused.
        if (recyclerView.getAdapter() == null || updateView) {

            QPackageAdapter savedAdapter = adapter;
            // Keeps the previous adapter's item list, or starts with none, so switching layouts
            // keeps the loaded packages.
            adapter = new QPackageAdapter(spec.layout, savedAdapter == null ? null : savedAdapter.getItems());
            adapter.setPlaceholder(DrawableIds.ic_package_placeholder);
            adapter.setLoaders(thumbnailLoader, subjectIconLoader, DataManager.getIconCache());
            adapter.addItem(itemBinder);
            adapter.setEngine("play_settings_configurator_storage_latest");

            LinearLayoutManager lm;
            // Grid columns come from the spec; 0 or fewer gives a single-column linear list.
            if (spec.columns > 0) {
                lm = new GridLayoutManager(getContext(), spec.columns);
            } else {
                lm = new LinearLayoutManager(getContext());
            }

            recyclerView.setLayoutManager(lm);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            recyclerView.addOnItemTouchListener(createScrollListener());
        } else {
            adapter = (QPackageAdapter) recyclerView.getAdapter();
        }
        adapter.setClickListener(this);
        // Turns adapter changes into page updates: a full change shows the empty view or reports
        // the content, insertions report the content, and removals show the empty view once
        // nothing is left.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (adapter.isEmpty()) {
                    onEmptyContent();
                } else {
                    onContentChanged(adapter.getItems());
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onContentChanged(adapter.getItems());
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (adapter.isEmpty())
                    onEmptyContent();
            }
        });

        // With updateView the options menu is rebuilt for the new icon and the list is reloaded.
        if (updateView) {
            getActivity().invalidateOptionsMenu();

            reload();
        }
    }

    @Override
    public Promise reloadAsync(Object... args) {
        // reload returns false only when no activity is attached, which gives a failed task;
        // otherwise loadTask is wrapped in a PromiseTask.
        return reload(args) ? new PromiseTask(loadTask) : Tasks.failed(new RuntimeException("Unable to reload the content"));
    }


    /**
     * Shares the package with other apps.
     */
    private void handlePackageOption(QPackage qPackage) {
        ShareHelper.shareWithCallback(qPackage, null);
    }

    /**
     * The activity showing this page.
     */
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    /**
     * Reloads the list and hands it to the callback once loaded (see refreshContent).
     */
    public void runWithLoaded(ResultCallback2<List<QPackage>> callback) {
        refreshContent(callback);
    }

    /**
     * Shows the play mode menu of the package (see showPlayModeMenu).
     */
    public PopupMenu showDefaultMenu(View view, QPackage qPackage) {
        return showPlayModeMenu(view, qPackage);
    }

    /**
     * Makes this the shown page (see onPageShown).
     */
    @Override
    public void activate() {
        onPageShown();
    }

    /**
     * Whether this is the shown page: from onPageShown until the page stops.
     */
    @Override
    public boolean isActive() {
        return resumed;
    }
}
