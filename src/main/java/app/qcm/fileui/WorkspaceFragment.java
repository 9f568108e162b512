/*
 * A quiz-package list page in an Android fragment. A RecyclerView with swipe-to-refresh shows the
 * packages. refreshContent starts a cached QcmFileManager scan whose flag bits choose the progress
 * UI, the depth of the scan and how each batch is applied to the adapter. engineListener then
 * updates single rows as DataManager reports changes, so a full rescan is not needed after each
 * edit. A long press opens a SelectionActionMode for single or bulk actions. The layout choice (0
 * to 3) is kept in preferences. The item list is also stored in a static map keyed by the fragment
 * tag, so it survives recreation.
 */
package app.qcm.fileui;

import adapters.QPackageAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.qmaker.core.app.editor.EditorLauncher;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.core.uis.views.ViewUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.PackageHost;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.activities.QcmFileActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.solrozo.qcm.utils.PackagePlayer;
import com.solrozo.qcm.utils.PackagePreviewer;
import com.solrozo.qcm.utils.ShareHelper;
import com.solrozo.qcm.utils.PackageTitleProvider;
import com.solrozo.qcm.utils.QcmCertificateChecks;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Pair;
import com.quasatro.core.utils.QcmFileUtils;
import com.quasatro.core.utils.ToolKits;

import core.BackHandler;
import common.Activeable;
import common.ContentHolder;
import common.Countable;
import common.FragmentHost;
import contracts.ItemSource;
import common.PageListener;
import promise.Promise;
import common.Queryable;
import app.core.ResultCallback;
import callbacks.ResultCallback2;
import common.Scrollable;

import app.dialog.AlertDialogFragment2;
import app.dialogs2.MessageDialog2;
import app.dialog.DialogUtils;

import functions.Predicate;
import filters.Filterable;

import helpers.OrientationUtil;
import utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import toolkit.ActivityWatcher;
import events.EventBus;
import toolkit.EventData;
import data.FilteredList;
import images.ImageLoader;
import links.LinkDialog;
import com.quasatro.core.utils.PayLoad;

import layouts.GridConfig;

import data.DataEvents;
import data.DataManager;
import data.PackageVersions;
import data.SubjectCatalog;

import play.PlayRequest;

import app.dialogs2.MessageDialog;
import app.dialogs2.PackageDeleteDialog;
import app.dialogs2.QcmDialogs;
import app.dialogs2.RenameQuizDialog;
import app.dialogs2.SubjectDetailsDialog;

import app.resources3.ArrayIds;
import app.resources3.AttrIds;
import app.resources3.ColorIds;
import app.resources3.DrawableIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import storage.PlaySettings;
import app.feedback.QcmFileManager;
import app.feedback.WorkspaceStorage;

import tasks.Task;

import app.io2.AppUtils;
import app.io2.DecodingPromise;
import app.io2.FileAccess;
import app.io2.PictureLoader;
import app.io2.ProcessPromise;
import app.io2.PromiseFactory2;
import toolkit.TextFormatter;
import tasks.ProgressDisplay;
import app.io2.WaitingPromise;

import app.progress.DialogProgressHandle;
import app.dialog.ProgressDialogFragment;

import widgets.RecyclerItemClickListener;
import widgets.SearchHelper;

/**
 * Owns one adapter at a time, rebuilt by setupAdapter. Most methods read adapter, recyclerView and
 * swipeRefresh directly, so refreshContent and the event handlers expect onViewCreated to have run
 * and the adapter to exist.
 */
public class WorkspaceFragment extends ContentListFragment implements QPackageAdapter.PackageClickListener, AlertDialogFragment2.ButtonClickListener, CompoundButton.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener, ItemSource, Filterable, Scrollable, PageListener, Activeable, Countable, Queryable, ContentHolder, BackHandler {
    /** The app's analytics logger. */
    final AnalyticsLogger analytics = QcmMaker.getUserStorage();

    /**
     * Request code for the storage permission request. onRequestPermissionsResult acts only when
     * this same code comes back, refreshing with flags 294 or showing the grant prompt.
     */
    static final int FILE_REQUEST_CODE = 123;
    /**
     * Configurator name shared by the player, the previewer, the adapter engine and
     * getPlayConfigurator. All of them read and write play settings under this one key.
     */
    public static final String LATEST_STORAGE_CONFIGURATOR = "play_settings_configurator_storage_latest";

    /**
     * Static, so item lists survive this fragment being recreated. It is keyed by getTag(): written in
     * onSaveInstanceState, read in onViewStateRestored, and cleared in onDetach once getActivity() is finishing.
     */
    static final HashMap<String, List<QPackage>> savedSelections = new HashMap<>();
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    QPackageAdapter adapter;
    /**
     * When false, the retry snackbar offered in whenDone after repeated unsuccessful refreshes is
     * not shown.
     */
    boolean autoRefreshEnabled = true;
    /**
     * When false, onStart never triggers a refresh.
     */
    boolean refreshOnResume = true;
    /**
     * Assigned in onAttach only when the context implements FragmentHost; otherwise it stays null.
     */
    FragmentHost host;
    /**
     * Loader for package icons. onAttach sizes it in density-independent units taken from the
     * icon_size dimension.
     */
    private PictureLoader primaryLoader;
    /**
     * Loader for subject icons. It uses the subject drawable as both placeholder and error image.
     */
    private PictureLoader fallbackLoader;

    public static WorkspaceFragment newInstance() {
        return new WorkspaceFragment();
    }

    /**
     * Last layout applied through setupAdapter, applyGridConfig or applyLayout.
     */
    GridConfig gridConfig;
    /**
     * Layout index from 0 to 3: grid, small grid, list and compact. onPrepareOptionsMenu picks the
     * toolbar icon from it, and toggleDisposition cycles it.
     */
    int disposition;
    /**
     * The scan currently started by refreshContent. Callers use it to chain whenDone callbacks and
     * to cancel it from the loading snackbar or in onDestroyView.
     */
    Task loadTask;
    /**
     * Blocking dialog, created only when the refresh flags contain both bits 8 and 2 (mask 10).
     */
    ProgressDialog progressDialog;
    /**
     * Indefinite "loading in progress" snackbar with a cancel action. It is dismissed in whenDone,
     * onStop and onPageUnselected.
     */
    Snackbar retrySnackbar;
    /**
     * Holds whichever of the retry, scan-failed or rescan-finished snackbars was shown last.
     */
    Snackbar errorSnackbar;

    /**
     * Notified in notifyAttach, notifyViewCreated and notifyDetach, in queue order.
     */
    ConcurrentLinkedQueue<LifecycleListener> lifecycleListeners = new ConcurrentLinkedQueue<>();
    /**
     * Signature of the last applied scan batch. A batch with the same signature leaves the list
     * untouched unless the refresh carried flag 2048.
     */
    int contentSignature = 0;

    /**
     * Registered in onAttach for "storage_access_configuration_changed". The adapter is notified only
     * when storage uses a document tree. It returns false for every event.
     */
    private EventBus.EventListener storageListener = new EventBus.EventListener() {
        @Override
        public boolean onEvent(String n, EventData optionals) {
            if (isViewAttached()) {
                if (adapter != null) {
                    WorkspaceStorage storage = QcmMaker.getWorkspace();
                    if (storage.requiresSaf()) adapter.notifyDataSetChanged();
                }
            }
            return false;
        }
    };

    /**
     * Counts refreshContent calls since the last successful scan. Success and onPageUnselected
     * reset it to 0, and a user cancel lowers it by one. At 2 or more the retry snackbar may
     * appear; at 4 or more that snackbar becomes short.
     */
    int refreshCount = 0;
    /**
     * Starts at -1. Because -1 has every bit set, the first whenDone check of
     * hasFlag(lastRefreshFlags, 2) passes. Later it holds the realFlags of the latest call, which
     * refreshContent compares against new requests while a scan runs.
     */
    int lastRefreshFlags = -1;

    /**
     * Keeps the visible list in step with DataManager without a rescan. Event codes 2, 5, 4 and 3
     * each patch the adapter in a different way, and other codes leave it untouched. The method is
     * synchronized, so two events never edit the adapter at once.
     */
    private DataEvents.DataEventListener engineListener = new DataEvents.DataEventListener() {
        @Override
        public synchronized void onDataEvent(QSystem engine, int event, String param, PayLoad optionals) {
            if (adapter == null) {
                return;
            }
            // Any exception below is only printed, so a failed update leaves the list as it was.
            try {
                // Event 2: the row for the given URI is either replaced by another version with
                // the same summary id or removed when no version is left.
                if (2 == event) {
                    QPackage qPackage = adapter.findByUri(param);
                    if (qPackage != null) {
                        String subject = qPackage.getSummary().getId();
                        List<QPackage> versions = DataManager.getInstance().getPackagesById(subject);
                        // Icons are refreshed before the row is replaced, so the loaders are
                        // called with the package that is about to leave the list.
                        if (versions.size() > 0) {
                            updatePackageIcons(qPackage);
                            int index = adapter.indexOf(qPackage);
                            if (index >= 0) {
                                // The comparator returns 1 when PackageVersions.compare yields 3
                                // and -1 otherwise; it never returns 0. The element at index 0
                                // after sorting is the one that takes the row.
                                Collections.sort(versions, new Comparator<QPackage>() {
                                    public int compareItems(QPackage o1, QPackage o2) {
                                        return PackageVersions.compare(o1, o2) == 3 ? 1 : -1;
                                    }

                                    @Override
                                    public int compare(QPackage o1, QPackage o2) {
                                        return compareItems(o1, o2);
                                    }
                                });

                                QPackage package_ = versions.get(0);
                                adapter.set(index, package_, true);
                            } else {
                                // The package was found by URI but indexOf did not locate it, so
                                // the whole list is redrawn instead of one row.
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // No version with this id remains, so the row for the URI is dropped.
                            adapter.removeUri(param);
                            updatePackageIcons(qPackage);
                        }
                    } else adapter.notifyDataSetChanged();
                } else if (5 == event) {
                    int position = adapter.indexOfUri(param);
                    // The payload may be empty. In that case the fallback search by id is skipped
                    // and nothing is inserted.
                    QPackage content = optionals.length() == 0 ? null : optionals.getVariable(0, QPackage.class);
                    // Example: the param URI is not listed but a sibling version is at row 2. The
                    // loop stops with position 2, and that row is replaced by the package read
                    // from param.
                    if (position < 0 && content != null) {
                        List<QPackage> versions = DataManager.getInstance().getPackagesById(content.getSummary().getId());
                        for (QPackage version : versions) {
                            String uri = version.getUriString();
                            position = adapter.indexOfUri(uri);
                            if (position >= 0) break;
                        }
                    }
                    if (position >= 0) {
                        WorkspaceStorage storage = QcmMaker.getWorkspace();
                        // resolveAuthorizedUri can return null; the raw param string is then read
                        // as it is.
                        Uri shared = storage.resolveAuthorizedUri(Uri.parse(param));
                        QcmFile qcmFile = DataManager.getInstance().readPackage(shared == null ? param : shared.toString());
                        QPackage oldContent = adapter.getItem(position);
                        updatePackageIcons(oldContent);
                        // set is called with false and the row is notified explicitly right after,
                        // so only that row redraws.
                        adapter.set(position, qcmFile, false);
                        adapter.notifyItemChanged(position);
                    } else {
                        // No matching row: the payload package, if any, is put at the top and the
                        // whole list is redrawn.
                        if (content != null) adapter.add(0, content);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // The filter is read once here for the event 3 branch. The event 4 branch
                    // calls getFilter() again each time it needs it.
                    Predicate filter = getFilter();
                    // Event 4: the file for the URI is placed in the list. It either replaces a
                    // row of another version with the same id or is added at the top.
                    if (4 == event) {
                        int position = adapter.indexOfUri(param);
                        // Already listed, so redrawing that row is enough.
                        if (position >= 0) {
                            adapter.notifyItemChanged(position);
                            return;
                        }
                        QcmFile qcmFile = engine.read(param);
                        List<String> versions = DataManager.getInstance().getUrisById(qcmFile.getId());
                        // Each compare loads both files through DataManager. A load failure makes
                        // the pair compare as 0, so the sort still completes.
                        Collections.sort(versions, new Comparator<String>() {
                            public int compareItems(String o1, String o2) {
                                try {
                                    return PackageVersions.compare(DataManager.getInstance().getFile(o1), DataManager.getInstance().getFile(o2)) == 3 ? 1 : -1;
                                } catch (Exception exception) {
                                    return 0;
                                }
                            }

                            @Override
                            public int compare(String o1, String o2) {
                                return compareItems(o1, o2);
                            }
                        });
                        // True when some other version exists: more than one URI for the id, or a
                        // single URI that differs from this file's own.
                        if (versions != null && (versions.size() > 1 || versions.size() == 1 && !Objects.equals(versions.get(0), qcmFile.getUriString()))) {
                            for (int i = 0; i < versions.size(); i++) {
                                String version = versions.get(i);
                                QPackage oldFile = DataManager.getInstance().getFile(version);
                                // Only versions other than the new file itself are considered; the
                                // first of them with a listed row is replaced.
                                if (oldFile != null && !Objects.equals(oldFile.getUriString(), qcmFile.getUriString())) {
                                    int index = adapter.indexOf(oldFile);
                                    // The row is looked up by object first and, if that fails, by
                                    // the version URI string.
                                    if (index < 0) index = adapter.indexOfUri(version);
                                    if (index >= 0) {
                                        // The old row passed the filter but may not match it any
                                        // more. The row is replaced quietly and the filter is
                                        // cleared; setFilter(null) then redraws the whole list, so
                                        // the new file shows.
                                        if (getFilter() != null && !getFilter().apply(oldFile)) {
                                            adapter.set(index, qcmFile, false);
                                            setFilter(null);
                                            return;
                                        }
                                        adapter.update(index, qcmFile);
                                        return;
                                    }
                                }
                            }
                        } else {
                            // With no other version listed, the file goes to the top. If the
                            // active filter would hide it, the filter is cleared so the new item
                            // is seen.
                            if (getFilter() != null && !getFilter().apply(qcmFile)) {
                                adapter.add(0, qcmFile, false);
                                setFilter(null);
                            } else {
                                adapter.add(0, qcmFile);
                            }
                            // The list is scrolled to the top so the inserted row is visible.
                            recyclerView.smoothScrollToPosition(0);
                        }
                    } else if (3 == event) {
                        int position = adapter.indexOfUri(param);
                        WorkspaceStorage storage = QcmMaker.getWorkspace();
                        Uri shared = storage.resolveAuthorizedUri(Uri.parse(param));
                        QPackageImpl qPackage = DataManager.getInstance().readPackage(shared == null ? param : shared.toString());
                        // When the URI is listed, its row is replaced first, and only then are the
                        // filter and the position checked.
                        if (position >= 0) {
                            QPackage oldContent = adapter.getItem(position);
                            updatePackageIcons(oldContent);
                            adapter.set(position, qPackage, false);
                            // If the current filter rejects the updated package, clearing it
                            // redraws everything and no move is made.
                            if (filter != null && !filter.apply(qPackage)) {
                                setFilter(null);
                                return;
                            }
                            if (position > 0) {
                                // Collections.swap exchanges the two entries. For example, with
                                // the item at 3, the old top item moves to 3 and the updated one
                                // to 0, and notifyItemMoved(3, 0) animates the pair.
                                Collections.swap(adapter.getItems(), position, 0); // move the item to the top of the list
                                adapter.notifyItemMoved(position, 0);
                            } else if (position == 0) adapter.notifyItemChanged(0);
                        } else {
                            // With nothing listed there is nothing to match, so the package is
                            // simply appended.
                            if (adapter.isEmpty()) {
                                adapter.add(qPackage);
                                return;
                            }
                            // Every known URI of the same summary id is tried. The first one that
                            // has a row is replaced in place.
                            List<String> versions = DataManager.getInstance().getUrisById(qPackage.getSummary().getId());
                            for (String jsonPath : versions) {
                                String uri = jsonPath;
                                position = adapter.indexOfUri(uri);
                                if (position >= 0) {
                                    adapter.update(position, qPackage);
                                    return;
                                } else if (uri != null && uri.equals(param)) {
                                    if (position >= 0) {
                                        adapter.getItems().remove(position);
                                        adapter.getItems().add(0, qPackage);
                                        if (position > 0) {
                                            Collections.swap(adapter.getItems(), position, 0); // move the item to the top of the list
                                            adapter.notifyItemMoved(position, 0);
                                        }
                                        return;
                                    }
                                } else if (position >= 0) {
                                    adapter.getItems().remove(position);
                                    adapter.notifyItemRemoved(position);
                                    adapter.add(0, qPackage);
                                }
                            }
                        }
                        // position holds the last lookup result. A negative value scrolls to the
                        // top.
                        recyclerView.smoothScrollToPosition(position >= 0 ? position : 0);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    boolean refreshing = false;

    /**
     * Does nothing when getActivity() is null. When scanning is not possible, it proceeds only if storage
     * is still accessible.
     */
    private void showRetrySnackbar() {
        if (getActivity() == null) return;
        // Without storage permission the snackbar is still shown when the workspace can be reached
        // another way.
        if (!FileAccess.hasStoragePermission(getActivity())) {
            if (!QcmMaker.getWorkspace().canAccessWorkspace()) return;
        }
        try {
            errorSnackbar = Snackbar.make(swipeRefresh, StringResources.scan_retry_message, Snackbar.LENGTH_LONG);
            errorSnackbar.setAction(StringResources.action_retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry uses flags 138 = 128 + 8 + 2. These give the blocking progress dialog,
                    // hide the empty view, log a full disk scan and show the rescan-finished
                    // snackbar at the end.
                    refreshContent(138);
                }
            });
            // After 4 or more unsuccessful refreshes in a row, the prompt is shortened to
            // LENGTH_SHORT; before that it stays 5000 ms.
            errorSnackbar.setDuration(refreshCount >= 4 ? Snackbar.LENGTH_SHORT : 5000);
            errorSnackbar.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            ToastUtils.makeText(getActivity(), StringResources.scan_retry_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Added to the RecyclerView only the first time an adapter is attached, so rebuilding the
     * adapter does not stack listeners. A long press on a valid row starts selection mode with
     * that row; a plain click only prints.
     */
    private RecyclerView.OnItemTouchListener createItemTouchListener() {
        return new RecyclerItemClickListener(recyclerView) {
            @Override
            protected void onItemClick(View view, int position) {
                System.out.println("clicked");
            }

            @Override
            protected void onItemLongClick(View view, int position) {
                if (position >= 0) {
                    selectItems(position);
                }
            }
        };
    }

    /**
     * Maps the popup-menu item ids to actions on the given package. It always returns false, and
     * the single-selection action mode reuses it for ids it does not handle itself.
     */
    private PopupMenu.OnMenuItemClickListener createItemMenuListener(final QPackage a) {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == StringIds.action_play) {
                    configurePlayMode(a);
                } else if (item.getItemId() == StringIds.action_share) {
                    sharePackage(a);
                } else if (item.getItemId() == StringIds.action_delete) {
                    showDeleteDialog(a);
                } else if (item.getItemId() == StringIds.action_details) {
                    QcmDialogs.showDatesDialog(getActivity(), a);
                } else if (item.getItemId() == StringIds.action_preview) {
                    createPreviewer(a);
                } else if (item.getItemId() == StringIds.action_open_project) {
                    createEditorPair(a, ProjectViewerActivity.class);
                } else if (item.getItemId() == StringIds.action_shortcut) {
                    confirmShowPackage(a);
                } else if (item.getItemId() == StringIds.action_rename) {
                    showFileDialogFor(a);
                } else if (item.getItemId() == StringIds.action_file_info) {
                    showFileAccess(a);
                }
                return false;
            }
        };
    }

    /**
     * Reached only after the user confirms in confirmShowPackage. It pins a launcher shortcut that
     * uses the primary icon loader and logs whether the request was accepted. On success it offers
     * a snackbar action that moves the task to the back; on failure it shows a dialog naming the
     * package title.
     */
    private void showPackageDialog(QPackage a) {
        if (a == null || a.getSummary() == null) {
            return;
        }
        boolean confirmed = AppLinkUtils.pinShortcutWithIcon(getActivity(), a, primaryLoader.getImageLoader());
        analytics.logDesktopShortcutAdded("workspace_page", a, confirmed);
        if (confirmed) {
            Snackbar.make(recyclerView, StringResources.shortcut_created, Snackbar.LENGTH_LONG).setAction(StringResources.action_go_home, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().moveTaskToBack(true);
                    }
                }
            }).show();
        } else MessageDialog.create(getActivity(), LayoutIds.ic_shortcut_failed, getString(StringResources.shortcut_failed_title), getString(StringResources.shortcut_failed_message, a.getSummary().getTitle()), "", new String[]{getString(StringResources.action_ok)}, null);
    }

    private void notifyAttach(Context c) {
        for (LifecycleListener lifecycleListener : lifecycleListeners)
            lifecycleListener.onAttach(c);
    }

    private void notifyDetach() {
        for (LifecycleListener lifecycleListener : lifecycleListeners)
            lifecycleListener.onDetach();
    }

    private void notifyViewCreated(View view, Bundle savedInstanceState) {
        for (LifecycleListener lifecycleListener : lifecycleListeners)
            lifecycleListener.onViewCreated(view, savedInstanceState);
    }

    /**
     * Returns whether the listener was in the queue.
     */
    public boolean removeLifecycleListener(LifecycleListener listener) {
        return lifecycleListeners.remove(listener);
    }

    public void addLifecycleListener(LifecycleListener listener) {
        // Adds through AppUtils.addToQueue; how that call orders or de-duplicates entries is
        // decided there.
        AppUtils.addToQueue(lifecycleListeners, listener, true, -1);
    }

    /**
     * Pulses the play button of the first row. Nothing happens when the list is empty, when row 0
     * has no bound view holder (for example when scrolled off screen) or when play settings are
     * already set.
     */
    private void animateFirstItem() {
        if (getCount() <= 0) return;
        RecyclerView.ViewHolder vh = getRecyclerView().findViewHolderForAdapterPosition(0);
        if (vh == null) return;
        View v = vh.itemView.findViewById(StringIds.play_button);
        if (v == null) return;
        if (getPlayConfigurator().isSet()) return;
        v.setAnimation(AnimationUtils.loadAnimation(getActivity(), AttrIds.pulse));
    }

    /**
     * Shown from whenDone only for refreshes that carry flag 1024 and do not qualify for the retry
     * snackbar.
     */
    private void showScanError() {
        errorSnackbar = Snackbar.make(swipeRefresh, StringResources.scan_failed, Snackbar.LENGTH_SHORT).setAction(StringResources.action_ok, view -> dismissAction(view));
        errorSnackbar.show();
    }

    /**
     * Kept empty: a Snackbar dismisses itself when its action is clicked, so the OK action needs
     * no code.
     */
    private static void dismissAction(View v) {

    }

    /**
     * Builds a previewer-mode PlayRequest that uses the shared configurator and allows live edits,
     * then launches it. It returns null when building fails. If only the launch fails, the built
     * request is still returned, after a toast.
     */
    private PlayRequest createPreviewer(QPackage a) {
        PlayRequest req = null;
        try {
            Bundle args = new Bundle();
            args.putString("play_setting_configurator_name", LATEST_STORAGE_CONFIGURATOR);
            args.putBoolean("allows_live_edition", true);
            req = QcmMaker.getInstance().createExerciseBrowser().setPackage(a).putExtras(args).setActivityClass(PreviewerActivity.class).setMode(PlayRequest.Mode.PREVIEWER);
            req.launch(getActivity());
        } catch (Exception ex) {
            ToastUtils.makeText(getActivity(), StringResources.error_occurred, Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
        return req;
    }

    /**
     * Starts an editor session for the package; the activity defaults to ProjectViewerActivity
     * when request is null. It returns the EditorLauncher as first, so callers can add listeners,
     * and as second a promise that shows a non-cancelable progress dialog while waiting and then
     * decodes the session result to its Intent.
     */
    private android.util.Pair createEditorPair(QPackage a, Class request) {
        EditorLauncher editor = QcmMaker.getInstance().editor();
        EditorLauncher.Session editorRequest = editor.setPackage(a)
                .setActivity(request == null ? ProjectViewerActivity.class : request)
                .addListener(event -> onEditorAction(event))
                .start(getActivity());

        Promise promise = WaitingPromise.attachPromise(getActivity(), editorRequest, new ProgressDisplay(new DialogProgressHandle(ProgressDialogFragment.create(null).disableCancelable()), null, 5000L));
        DecodingPromise result = new DecodingPromise(promise, (Decoder<Intent, Pair>) input -> extractIntent(input));
        return android.util.Pair.create(editor, result);
    }

    /**
     * Starts a scan whose flag bits drive the UI. 8+2 shows a blocking dialog, 4096 makes it
     * non-cancelable, 4+2 shows the swipe spinner and 2 hides the empty view. 64 forces a deep
     * scan, 128 logs a disk scan and reports when it ends, and 2048 streams items and always
     * applies batches. 16+2 keeps an open error snackbar, 1024 reports failure and 8192 suppresses
     * the retry prompt.
     */
    private synchronized void refreshContent(final int flags) {
        // A running scan is kept when the new request's flags are not greater than the last ones.
        // For example, a running 102 (38 with 64 added) causes a following 38 to be ignored, while
        // 1318 cancels it and starts over.
        if (loadTask != null && loadTask.isRunning()) {
            if (flags <= lastRefreshFlags) {
                return;
            }
            loadTask.cancel();
        }

        if (errorSnackbar != null && errorSnackbar.isShown()) {
            // Flags containing 16 and 2 leave an open error snackbar on screen; any other refresh
            // dismisses it.
            if (!hasFlag(flags, 18)) errorSnackbar.dismiss();
        }

        if (hasFlag(flags, 10)) {
            swipeRefresh.setRefreshing(false);
            // getActivity() must be non-null here. When storage uses document trees, the message
            // names "directory" or "directories" according to the number of persisted folders.
            String message = getActivity().getString(StringResources.loading_content);
            WorkspaceStorage localStorage = QcmMaker.getWorkspace();
            if (localStorage.requiresSaf()) {
                List directories = localStorage.getPersistedFolders();
                String item = getString(directories.size() <= 1 ? StringResources.directory : StringResources.directories);
                message = getActivity().getString(StringResources.loading_content_from, item.toLowerCase());
            }

            (progressDialog = new ProgressDialog(getActivity())).setCanceledOnTouchOutside(false);
            progressDialog.setMessage(message);
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Keeps the screen on while the blocking dialog is visible, so a long scan is
                    // not cut off by the display sleeping.
                    if (progressDialog.getWindow().getDecorView() != null)
                        progressDialog.getWindow().getDecorView().setKeepScreenOn(true);
                }
            });
            if (hasFlag(flags, 4096)) {
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        } else if (hasFlag(flags, 6)) {
            swipeRefresh.setRefreshing(true);
        }
        if (hasFlag(flags, 2)) {
            View view = emptyView;
            if (view != null) {
                if (view.getVisibility() != View.GONE)
                    view.setVisibility(View.GONE);
            }
        }
        // Counted before the scan starts. The loading snackbar test below and the retry test in
        // whenDone both rely on this increment.
        refreshCount++;
        QcmFileManager mgr = QcmFileManager.getInstance();
        boolean deepRefresh = false;
        long cellDelay = QMService.getLastPackageScanTime();
        long jobsDelay = QMService.getLastMediaScanTime();
        long scanDelay = DataManager.getPreferences().getLong("last_qcmfile_page_media_scan", -1);
        // Deep scan when the last package scan is at least as recent as both the last media scan
        // and the time stored by this page. For example, with times 500, 400 and 300 the result is
        // deep; with 500, 600 and 300 it is not.
        deepRefresh = deepRefresh || (cellDelay >= jobsDelay && cellDelay >= scanDelay);
        deepRefresh |= hasFlag(flags, 64);

        int realFlags;
        // With 128 the flags are used as given, so a full disk scan is not widened by the deep
        // bit.
        if (hasFlag(flags, 128)) {
            realFlags = flags;
            analytics.logDiskScan();
        } else if (deepRefresh) realFlags = flags | 64;
        else realFlags = flags;

        // The loading snackbar appears only when rows are already shown, and either 16+2 is set or
        // 32+4+2 is set after at least one refresh.
        if (hasFlag(flags, 18) || refreshCount > 0 && hasFlag(flags, 38)) {
            if (adapter != null && !adapter.isEmpty()) {
                retrySnackbar = Snackbar.make(swipeRefresh, StringResources.loading_in_progress, Snackbar.LENGTH_INDEFINITE).setAction(StringResources.action_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (loadTask != null && loadTask.isRunning()) {
                            // A user cancel takes back this call's increment, so an abandoned scan
                            // does not count toward the retry prompt.
                            refreshCount--;
                            loadTask.cancel();
                        }
                    }
                });
                retrySnackbar.show();
            }
        }
        // Read from the caller's flags, not realFlags. The page's scan time is stored only when 64
        // was requested, not when it was added because of timestamps.
        boolean deferScanTime = (flags & 64) != 0;
        // With 2048 each scanned package is posted to the main thread. There it replaces its row
        // if present or is appended at the end.
        ResultCallback<QPackage> refreshCallback = !hasFlag(realFlags, 2048) ? null : new ResultCallback<QPackage>() {
            private void updateItem(QPackage content) {
                int index = adapter.indexOf(content);
                if (index >= 0) adapter.update(index, content);
                else adapter.add(content);
            }

            @Override
            public void onResult(QPackage content) {
                QcmMaker.postToMain(() -> updateItem(content));
            }
        };
        QcmFileManager.ScanProcess scan;
        // Runs over the current filter and the items already listed, so adapter must exist.
        // Batches are delivered to the listener below.
        loadTask = scan = mgr.startScanProcessCached(realFlags, getFilter(), adapter.getItems(), new QcmFileManager.ScanListener() {
            @Override
            public void onBatchScanned(List contentList, boolean areOldItems, int contentSignature) {
                // Batches that arrive after the fragment left its activity are dropped.
                if (getActivity() == null) return;
                boolean showResult = hasFlag(realFlags, 2048);
                if (loadTask != null && !loadTask.isRunning())
                    swipeRefresh.setRefreshing(false);
                // Example: two batches both carrying signature 7 and no 2048 flag. The first
                // replaces the items and updates contentSignature; the second is skipped.
                if (showResult || WorkspaceFragment.this.contentSignature != contentSignature) {
                    Log.d("workspace_page", "contentSignature=" + contentSignature + ", oldContentSignature=" + WorkspaceFragment.this.contentSignature);
                    WorkspaceFragment.this.contentSignature = contentSignature;
                    getAdapterOrRecycler().setItems(contentList); // replace items
                    onContentLoaded(contentList);
                }
            }
        }, null, refreshCallback);
        scan.onState(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                if (adapter != null && adapter.getItemCount() > 0) {
                    animateFirstItem();
                }
                // Only full disk scans (flag 128) report completion, with an indefinite snackbar
                // the user must dismiss.
                if (hasFlag(flags, 128)) {
                    errorSnackbar = Snackbar.make(swipeRefresh, StringResources.rescan_finished, Snackbar.LENGTH_INDEFINITE);
                    errorSnackbar.setAction(StringResources.action_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    errorSnackbar.show();
                }
            }
        }, -200).onError(new Task.TaskCallback<Throwable>() {
            @Override
            public void onPromise(Throwable e) {
                if (e != null) e.printStackTrace();
            }
        }).onSuccess(new Task.TaskCallback<List>() {
            @Override
            public void onPromise(List value) {
                // A successful scan restarts the count that drives the retry prompt.
                refreshCount = 0;
            }
        }).whenDone(new Task.TaskCallback<Task>() {
            @Override
            public void onPromise(Task task) {
                // Skipped once the fragment has left its activity, so no view or snackbar is
                // touched afterwards.
                if (getActivity() == null) return;

                if (adapter != null && adapter.isEmpty()) {
                    showEmptyMessage();
                } else animateFirstItem();

                if (retrySnackbar != null) retrySnackbar.dismiss();
                int code = task.getState();
                // These steps run only when the finished task reports state -200 or 255.
                if (code == -200 || code == 255) {
                    if (deferScanTime) DataManager.getPreferences().putLong("last_qcmfile_page_media_scan", System.currentTimeMillis());
                    // The retry prompt needs auto-refresh, a selected page, non-document-tree
                    // storage, bit 2 in both this request and lastRefreshFlags, and at least 2
                    // refreshes since the last success. Otherwise a 1024 request gets the short
                    // failure snackbar.
                    if (autoRefreshEnabled && isPageSelected() && !QcmMaker.getWorkspace().requiresSaf() && hasFlag(flags, 2)
                            && hasFlag(lastRefreshFlags, 2) && refreshCount >= 2) {
                        if (!hasFlag(flags, 8192)) showRetrySnackbar();
                    } else if (hasFlag(flags, 1024)) showScanError();
                }

                // If a newer scan replaced this one and is still running, the spinner and dialog
                // are left for it to close.
                if (loadTask == null || loadTask.isRunning()) {
                    return;
                }
                swipeRefresh.setRefreshing(false);
                // The progress dialog is cancelled here only for flags with bits 8 and 2.
                if (hasFlag(flags, 10) && progressDialog != null)
                    progressDialog.cancel();
            }
        });
        // Stores the widened flags, so a later request is compared against what actually ran.
        lastRefreshFlags = realFlags;
    }

    // a flag counts as set only when all of its bits are set
    private boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Passes the subject icon to the fallback loader when the package has a subject, and the
     * package icon to the primary loader. Null packages are ignored.
     */
    private void updatePackageIcons(QPackage qPackage) {
        if (qPackage == null) return;
        Subject subject = qPackage.getSummary().getSubject();
        if (subject != null) {
            fallbackLoader.takeBitmap(qPackage, subject.getIconUri());
        }
        primaryLoader.takeBitmap(qPackage, qPackage.getSummary().getIconUri());
    }

    /**
     * Forwards the editor's response data to PackageHost; returning false leaves the event to any
     * other listeners.
     */
    private static boolean onEditorAction(EditorLauncher.Event response) {
        PackageHost.onEditorResult(response.getResponse().getData());
        return false;
    }

    private static Intent extractIntent(Pair pair) {
        return (Intent) pair.first;
    }

    /**
     * Plays under the shared configurator and tags the call with this page's name. Any failure
     * becomes a toast.
     */
    private void playWithSettings(QPackage a) {
        try {
            PackagePlayer.playPackageWith(getActivity(), a, "workspace_page", LATEST_STORAGE_CONFIGURATOR);
        } catch (Exception e) {
            ToastUtils.makeText(getActivity(), StringResources.error_occurred, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Plays only when the certificate check returns RESULT_OK, 50, or 52 together with resultCode
     * 1. Any other outcome does nothing here.
     */
    private void configurePlayMode(QPackage a) {
        QcmCertificateChecks.checkCertificate(a, getActivity(), new QcmCertificateChecks.ResultCallback() {
            @Override
            public void onResult(int result, int resultCode) {
                if (result == Activity.RESULT_OK || result == 50 || result == 52 && resultCode == 1) {
                    playWithSettings(a);
                }
            }
        });
    }

    /**
     * Builds a non-cancelable delete dialog that reports its result. The dialog is returned so
     * callers, such as selection mode, can attach button listeners.
     */
    private AlertDialogFragment2 showDeleteDialog(QPackage... packages) {
        AlertDialogFragment2 dlg = PackageDeleteDialog.ofPackages(getActivity(), packages).setShowResult(true);
        dlg.setCancelable(false);
        return dlg;
    }

    /**
     * A null package or summary is ignored. The title is sanitized before it is inserted into the
     * message, and only the RESULT_OK choice goes on to pin the shortcut.
     */
    private void confirmShowPackage(QPackage a) {
        if (a == null || a.getSummary() == null) return;
        MessageDialog2.showDialog(getActivity(), LayoutIds.ic_shortcut, getString(StringResources.shortcut_confirm_title), getString(StringResources.shortcut_confirm_message, StringUtils.sanitize(a.getSummary().getTitle())),
                new String[]{getString(StringResources.action_create), getString(StringResources.action_cancel)}, new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        if (result.intValue() == Activity.RESULT_OK) showPackageDialog(a);
                    }
                });
    }

    /**
     * Uses the package directly when it is already a QcmFile; otherwise the file is read from its
     * URI. When a rename fails, the list is quietly refreshed with flags 1.
     */
    private void showFileDialogFor(QPackage a) {
        QcmFile file = a instanceof QcmFile ? (QcmFile) a : DataManager.getInstance().readPackage(a.getUriString());
        if (file != null) {
            QcmDialogs.showFileDialog(getActivity(), file, new RenameQuizDialog.RenameListener() {
                @Override
                public void onSuccess(QcmFile a) {
                }

                @Override
                public void onError(Throwable error) {
                    refreshIfAllowed(1);
                }
            });
        } else ToastUtils.makeText(getActivity(), StringResources.operation_failed, Toast.LENGTH_SHORT).show();
    }

    private void showFileAccess(QPackage a) {
        if (a instanceof QcmFile) {
            QcmDialogs.showFileAccessDialog(getActivity(), (QcmFile) a, null);
        }
    }

    /**
     * Flag 256 skips the permission check. Without it and without permission, the spinner is
     * stopped and a request is sent; the scan then runs from onRequestPermissionsResult.
     */
    public boolean refreshIfAllowed(int flags) {
        if (hasFlag(flags, 256) || FileAccess.hasStoragePermission(getActivity())) {
            refreshContent(flags);
            return true;
        } else {
            swipeRefresh.setRefreshing(false);
            FileAccess.requestStoragePermission(this, FILE_REQUEST_CODE);
        }
        return false;
    }

    /**
     * Uses flags 1 when rows are shown and 38 when the list is empty. A first optional int >= 0
     * overrides this. It returns false only when getActivity() is null, even if permission is then
     * requested instead of loading.
     */
    public boolean reloadContent(Object... optionals) {
        if (getActivity() == null) return false;
        int flags = hasSelection() ? 1 : 38;
        if (optionals != null && optionals.length > 0) {
            // The first optional is read as an int; a negative value keeps the default flags.
            int requestedFlags = new EventData(optionals).getIntVariable(0);
            if (requestedFlags >= 0) flags = requestedFlags;
        }
        refreshIfAllowed(flags);
        return true;
    }

    /**
     * Chooses among three messages: storage not reachable, empty folders (singular or plural by
     * folder count) and an empty workspace. Without storage permission the permission message is
     * shown instead.
     */
    protected void showEmptyMessage() {
        if (isDetached()) return;
        if (FileAccess.hasStoragePermission(getActivity())) {
            WorkspaceStorage localStorage = QcmMaker.getWorkspace();
            String message;
            if (localStorage.requiresSaf() && !localStorage.canAccessWorkspace()) {
                message = getString(StringResources.storage_not_accessible);
            } else if (localStorage.requiresSaf()) {
                String item = getString(localStorage.getPersistedFolders().size() > 1 ? StringResources.directories : StringResources.directory);
                message = getString(StringResources.empty_directories, item.toLowerCase());
            } else {
                message = getString(StringResources.empty_workspace);
            }
            showEmptyView(LayoutIds.ic_empty, message);
        } else showPermissionSnackbar(StringResources.storage_permission_required);
    }

    /**
     * Shows the message in the empty view, not in a snackbar.
     */
    protected void showPermissionSnackbar(int message) {
        showEmptyView(LayoutIds.ic_empty, message);
    }

    @Override
    public boolean handleBackPress() {
        // Reapplies the current filter so the adapter redraws; it always reports the back press as
        // handled.
        setFilter(getFilter());
        return true;
    }

    @Override
    public void onClick(AlertDialogFragment2 alertDialogFragment, int choice) {
        setFilter(getFilter());
    }

    @Override
    public void onPageSelected() {
        // refreshing doubles as the page-selected state that isPageSelected returns and that
        // onStart and whenDone read.
        refreshing = true;
        if (adapter != null) {
            if (analytics != null) {
                // The logged value is 0 when showInstalled is on (default true) and 1 when it is
                // off.
                analytics.logScreenFocusWithDisposition(getActivity(), this, "workspace_page", DataManager.getPreferences().getBoolean("showInstalled", true) ? 0 : 1);
            }
            if (adapter.getItemCount() > 0) {
                animateFirstItem();
            }
        }
    }

    @Override
    public void onPageUnselected() {
        refreshing = false;
        // Leaving the page clears the retry counter, so a later visit starts counting again.
        refreshCount = 0;
        if (errorSnackbar != null) errorSnackbar.dismiss();
        if (retrySnackbar != null) retrySnackbar.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes when the page is selected or nothing is listed. It uses 38 (spinner, hide
        // empty view) for an empty list and the quiet 1 otherwise.
        if (refreshOnResume && (refreshing || !hasSelection()))
            refreshContent(!hasSelection() ? 38 : 1);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Indefinite snackbars, such as the rescan-finished notice, stay until the user dismisses
        // them.
        if (errorSnackbar != null && errorSnackbar.isShown() && errorSnackbar.getDuration() != Snackbar.LENGTH_INDEFINITE) {
            errorSnackbar.dismiss();
        }
        if (retrySnackbar != null && retrySnackbar.isShown()) {
            retrySnackbar.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        // The scan is cancelled before the view goes, so no batch or whenDone callback writes to
        // dead views.
        if (loadTask != null && loadTask.isRunning()) {
            loadTask.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Undoes the registrations made in onAttach. Lifecycle listeners are told about the detach only
        // after super.onDetach().
        EventBus.getInstance().unregister(storageListener);
        DataManager.getPrimaryEvents().unregister(engineListener);
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        String name = getTag();
        if (name != null) {
            FragmentActivity activity = getActivity();
            if (activity != null && activity.isFinishing()) {
                savedSelections.remove(name);
            }
        }
        super.onDetach();
        notifyDetach();
    }

    /**
     * The swipe gesture uses 1318 = 1024 + 256 + 32 + 4 + 2: failure snackbar, no second
     * permission check, spinner, hidden empty view and a loading snackbar. Without permission the
     * access request dialog is shown and the spinner stops once it appears.
     */
    @Override
    public void onRefresh() {
        if (FileAccess.hasStoragePermission(getActivity())) {
            refreshIfAllowed(1318);
        } else {
            QcmDialogs.showFileAccessRequest(this, FILE_REQUEST_CODE)
                    .addShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            swipeRefresh.setRefreshing(false);
                        }
                    });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Expects the inflated menu to contain the layout toggle item already.
        menu.findItem(StringIds.action_disposition).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The icon follows the current layout index; values outside 0 to 3 leave it unchanged.
        switch (disposition) {
            case 0:
                menu.findItem(StringIds.action_disposition).setIcon(LayoutIds.ic_disposition_grid);
                break;
            case 1:
                menu.findItem(StringIds.action_disposition).setIcon(LayoutIds.ic_disposition_small_grid);
                break;
            case 2:
                menu.findItem(StringIds.action_disposition).setIcon(LayoutIds.ic_disposition_list);
                break;
            case 3:
                menu.findItem(StringIds.action_disposition).setIcon(LayoutIds.ic_disposition_compact);
                break;
        }
        MenuItem searchItem = menu.findItem(StringIds.action_search);
        if (searchItem != null) {
            SearchHelper.bind((SearchView) searchItem.getActionView(), new PackageTitleProvider(getActivity()) {
                @Override
                protected List search(String query) {
                    // The query is trimmed and split on runs of whitespace, and the parts are used
                    // as search keywords. For example, "math  quiz " gives ["math", "quiz"].
                    return DataManager.getInstance().searchByKeywords(query.trim().split("\\s+"));
                }

                @Override
                protected boolean onSuggestionClick(Object item, int position) {
                    return openSuggestion((QPackage) item, position);
                }

                // Opens the previewer for the chosen suggestion, collapses the search view and
                // returns false.
                protected boolean openSuggestion(QPackage qPackage, int position) {
                    try {
                        PackagePreviewer.preview(getActivity(), qPackage);
                    } catch (Exception e) {
                        ToastUtils.makeText(getActivity(), StringResources.error_occurred, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    searchItem.collapseActionView();
                    return false;
                }
            });
        }
    }

    @Override
    public void setFilter(Predicate filter) {
        // The base class stores the filter. When the adapter's item list is itself Filterable, the
        // stored filter is pushed into it and the list redraws; engineListener relies on this
        // redraw when it clears the filter.
        super.setFilter(filter);
        if (adapter != null && adapter.getItems() instanceof Filterable) {
            filter = getFilter();
            (((Filterable) adapter.getItems())).setFilter(filter);
            getAdapterOrRecycler().notifyDataSetChanged();
        }
    }

    /**
     * Sets columns by device class (grid 2 or 4, small grid 3 or 6, list and compact 1), rebuilds
     * the adapter with a reload and persists the index. Values outside 0 to 3 are persisted
     * without a layout change.
     */
    public void storeDisposition(int disposition) {
        this.disposition = disposition;
        boolean largeScreen = OrientationUtil.isTablet(getActivity());
        switch (disposition) {
            case 0:
                setGridConfig(StyleIds.item_grid, largeScreen ? 4 : 2);
                break;
            case 1:
                setGridConfig(StyleIds.item_small_grid, largeScreen ? 6 : 3);
                break;
            case 2:
                setGridConfig(StyleIds.item_list, 1);
                break;
            case 3:
                setGridConfig(StyleIds.item_compact, 1);
                break;
        }
        DataManager.getPreferences().putInt("disposition", disposition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == StringIds.action_disposition) {
            toggleDisposition();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    /**
     * Cycles 0 → 1 → 2 → 3 → 0, then applies and logs the new layout.
     */
    public int toggleDisposition() {
        ++disposition;
        if (disposition > 3) disposition = 0;
        storeDisposition(disposition);
        if (analytics != null) analytics.logDispositionDelayed("workspace_page", disposition);
        return disposition;
    }

    public void setGridConfig(int style, int columns) {
        applyGridConfig(new GridConfig(style, columns));
    }

    public void applyGridConfig(GridConfig config) {
        gridConfig = config;
        setupAdapter(config, true);
    }

    public void applyLayout(int style, int columns, boolean reset) {
        setupAdapter(new GridConfig(style, columns), reset);
    }

    /**
     * Builds a new adapter when the RecyclerView has none or reset is true, carrying over the old
     * item list. Otherwise it keeps the attached one. Each call adds another data observer, and a
     * reset also rebuilds the menu and reloads content.
     */
    public void setupAdapter(GridConfig config, boolean reset) {
        gridConfig = config;
        if (recyclerView.getAdapter() == null || reset) {
            adapter = new QPackageAdapter(config.layout, adapter == null ? null : adapter.getItems());
            adapter.setPlaceholder(LayoutIds.ic_placeholder);
            adapter.setLoaders(primaryLoader, fallbackLoader, DataManager.getIconCache());
            adapter.setEngine(LATEST_STORAGE_CONFIGURATOR);
            adapter.addItem(packageFilter);
            // A positive column count gives a grid; zero or less gives a plain vertical list.
            LinearLayoutManager manager = config.columns > 0 ? new GridLayoutManager(getContext(), config.columns) : new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(manager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // The touch listener is added only when no adapter was attached yet; see
            // createItemTouchListener.
            if (recyclerView.getAdapter() == null) recyclerView.addOnItemTouchListener(createItemTouchListener());
            recyclerView.setAdapter(adapter);
        } else adapter = (QPackageAdapter) recyclerView.getAdapter();
        adapter.setClickListener(this);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // An empty result shows the empty message; otherwise the base class is told the
                // content changed.
                if (adapter.isEmpty()) showEmptyMessage();
                else {
                    onContentChanged(adapter.getItems());
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (adapter.isEmpty()) showEmptyMessage();
            }

            @Override
            public void onItemRangeInserted(int fromPosition, int itemsMoved) {
                onContentChanged(adapter.getItems());
            }
        });
        if (reset) {
            getActivity().invalidateOptionsMenu();
            reloadContent();
        }
    }

    /**
     * Runs for each bound row. It shows a versions button with the count when more than one
     * package shares the row's summary id, and hides it for rows without an id. It always returns
     * false.
     */
    private QPackageAdapter.PackageFilter packageFilter = new QPackageAdapter.PackageFilter() {
        private void openVersions(QPackage qPackage, View v) {
            QcmFileActivity.start(getActivity(), qPackage);
        }

        @Override
        public boolean accept(QPackageAdapter.PackageViewHolder holder, int position, QPackage qPackageItem) {
            if (qPackageItem == null || qPackageItem.getSummary() == null || StringUtils.isEmpty(qPackageItem.getSummary().getId())) {
                if (holder.versionsButton != null) holder.versionsButton.setVisibility(View.GONE);
                return false;
            }

            int count = DataManager.getInstance().countPackages(qPackageItem.getSummary().getId());
            if (holder.versionsButton != null) {
                View.OnClickListener opener = v -> openVersions(qPackageItem, v);
                holder.versionsButton.setOnClickListener(opener);
                holder.versionsButton.setVisibility(count <= 1 ? View.GONE : View.VISIBLE);
                if (holder.versionsCount != null) holder.versionsCount.setText("" + count);
            }
            return false;
        }
    };

    /**
     * Falls back to the RecyclerView's adapter while the field is still null.
     */
    public QPackageAdapter getAdapterOrRecycler() {
        return adapter == null ? (QPackageAdapter) recyclerView.getAdapter() : adapter;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        setTitle(getContext().getString(StringResources.workspace_title));
        recyclerView = (RecyclerView) findViewById(StringIds.recycler_view);
        swipeRefresh = (SwipeRefreshLayout) findViewById(StringIds.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        // Restores the stored layout without reset, so an adapter is created only when the
        // RecyclerView has none, and no reload is triggered here.
        applyDisposition(DataManager.getPreferences().getInt("disposition", 0), false);
        notifyViewCreated(root, savedInstanceState);
    }

    /**
     * Unlike storeDisposition, this neither persists the index nor reloads unless force is true.
     * Case 0 sizes columns from the rotation and the tablet check; cases 1 to 3 use fixed counts.
     */
    public void applyDisposition(int d, boolean force) {
        disposition = d;
        switch (d) {
            case 0:
                int numColumns = 2;
                // Requires an attached activity: the window manager is taken from getActivity()
                // before the null check below.
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                if (getActivity() != null) {
                    Display display = wm.getDefaultDisplay();
                    int screenRotation = display.getRotation();
                    if (screenRotation == Surface.ROTATION_90 || screenRotation == Surface.ROTATION_270) {
                        numColumns = 3;
                        android.util.Pair screenSize = ViewUtils.getScreenSize(getActivity());
                        float width = ((Integer) screenSize.first).intValue();
                        // Compares the first screen dimension with the second divided by the
                        // first. For example, 1920 and 1080 give 1080/1920 = 0.5625, and 1920 ≥
                        // 0.5625, so a landscape screen gets 4 columns; a tablet then doubles that
                        // to 8.
                        if (width >= ((Integer) screenSize.second).intValue() / width) numColumns = 4;
                    }
                    if (OrientationUtil.isTablet(getActivity())) {
                        numColumns *= 2;
                    }
                }
                applyLayout(StyleIds.item_grid, numColumns, force);
                break;
            case 1:
                applyLayout(StyleIds.item_small_grid, 3, force);
                break;
            case 2:
                applyLayout(StyleIds.item_list, 1, force);
                break;
            case 3:
                applyLayout(StyleIds.item_compact, 1, force);
                break;
        }
    }

    /**
     * Calls back at once with the current items when any are listed. Otherwise it waits for the
     * running scan, or starts one through loadContent.
     */
    public void whenContentReady(final ResultCallback2 task) {
        if (task != null) {
            if (adapter != null && !adapter.isEmpty()) {
                task.onComplete(adapter.getItems());
            } else if (loadTask != null && loadTask.isRunning()) {
                loadTask.whenDone(new Task.TaskCallback<Task>() {
                    @Override
                    public void onPromise(Task promise) {
                        task.onComplete((List) promise.getResult());
                    }
                });
            } else {
                loadContent(task);
            }
        }
    }

    public void loadContent(ResultCallback2 task) {
        loadContent(task, null);
    }

    /**
     * A non-null flags value goes through the permission check in refreshIfAllowed; null uses
     * reloadContent's defaults. The callback is chained onto whatever loadTask holds afterwards.
     */
    public void loadContent(final ResultCallback2 task, Integer flags) {
        if (flags != null) {
            refreshIfAllowed(flags);
        } else {
            reloadContent();
        }
        if (loadTask != null) {
            loadTask.whenDone(new Task.TaskCallback<Task>() {
                @Override
                public void onPromise(Task promise) {
                    if (task != null) {
                        task.onComplete((List) promise.getResult());
                    }
                }
            });
        }
    }

    /**
     * True whenever rows are listed. It does not look at row selection.
     */
    public boolean hasSelection() {
        return adapter != null && !adapter.isEmpty();
    }

    public void setRefreshOnResume(boolean refreshOnResume) {
        this.refreshOnResume = refreshOnResume;
    }

    public void setAutoRefresh(boolean autoRefreshEnabled) {
        this.autoRefreshEnabled = autoRefreshEnabled;
    }

    /**
     * Fails only when reloadContent returns false. Otherwise it wraps the current loadTask, which
     * may be a scan started earlier if the new request was ignored.
     */
    @Override
    public Promise reload(Object... optionals) {
        if (!reloadContent(optionals)) {
            return PromiseFactory2.reject(new RuntimeException("Unable to reload the content"));
        }
        return new ProcessPromise(loadTask);
    }

    @Override
    protected void onContentChanged(Object content) {
        super.onContentChanged(content);
    }

    /**
     * Reapplies the filter and reports content loaded only when the row count changed, for example
     * from 10 to 6. It then persists and logs the choice, and reloads only when storage permission
     * is missing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean showInstalled) {
        int count = adapter.getItemCount();
        setFilter(getFilter());
        if (count != adapter.getItemCount()) onContentLoaded(adapter.getItems());
        DataManager.getPreferences().putBoolean("showInstalled", showInstalled);
        if (analytics != null) analytics.logDispositionDelayed("workspace_page", showInstalled ? 0 : 1);
        if (getActivity() == null) return;
        if (!FileAccess.hasStoragePermission(getActivity())) reloadContent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // After permission is granted, the refresh uses 294 = 256 + 32 + 4 + 2: no further
            // permission check, spinner, hidden empty view and a loading snackbar.
            if (requestCode == FILE_REQUEST_CODE)
                refreshContent(294);
        } else {
            // A denial shows the permission message in the empty view, plus a snackbar whose
            // action asks for write permission again under the same code.
            if (requestCode == FILE_REQUEST_CODE) {
                showPermissionSnackbar(StringResources.storage_permission_required);
                Snackbar.make(swipeRefresh, TextFormatter.format(getString(StringResources.storage_permission_required)), Snackbar.LENGTH_LONG).setAction(StringResources.action_grant, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, FILE_REQUEST_CODE);
                    }
                }).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Selected positions go into the bundle. The item list goes into savedSelections under the
        // fragment tag, and only when it is non-empty.
        if (outState != null && adapter != null) {
            if (adapter.hasSelection()) {
                ArrayList<Integer> selected = new ArrayList<>(adapter.getSelectedPositions());
                outState.putIntegerArrayList("current_selected_index", selected);
            }
            if (!adapter.isEmpty()) {
                String id = getTag();
                savedSelections.put(id, adapter.getItems());
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Without a bundle or an adapter nothing is restored, and the stored list is not read
        // either.
        if (savedInstanceState == null || adapter == null) return;
        if (savedInstanceState.containsKey("current_selected_index")) {
            List<Integer> toBeSelected = savedInstanceState.getIntegerArrayList("current_selected_index");
            if (toBeSelected != null && !toBeSelected.isEmpty()) {
                final Integer[] selectedIndexes = new Integer[toBeSelected.size()];
                if (recyclerView != null) {
                    // The posted runnable runs after onViewStateRestored returns, which is after the saved items
                    // are set just below. The restored positions then refer to those items.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Positions are re-selected only if they still exist;
                            // SelectionActionMode checks the bounds when there is a single index.
                            selectItems(toBeSelected.toArray(selectedIndexes));
                        }
                    }, 500);
                }
            }
        }
        // The stored list replaces whatever the adapter holds and is reported as loaded content,
        // before any new scan delivers.
        String id = getTag();
        if (id != null) {
            List<QPackage> items = savedSelections.get(id);
            if (items != null && !items.isEmpty()) {
                getAdapterOrRecycler().setItems(items);
                onContentLoaded(items);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentLayout(StyleIds.fragment_workspace);
        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentHost) host = (FragmentHost) context;
        primaryLoader = DataManager.getInstance().createPictureLoader();
        // The icon size is converted from pixels to density-independent units. For example, 96 px
        // at density 2.0 gives 48.
        int size = (int) (getResources().getDimensionPixelSize(DrawableIds.icon_size) / getResources().getDisplayMetrics().density);
        primaryLoader.getImageLoader().setSize(size);
        fallbackLoader = DataManager.getInstance().createPictureLoader();
        fallbackLoader.getImageLoader().setPlaceholder(LayoutIds.ic_subject);
        fallbackLoader.getImageLoader().setErrorImage(LayoutIds.ic_subject);
        fallbackLoader.getImageLoader().setSize(ImageLoader.DEFAULT_SIZE);
        // These registrations are paired with the removals in onDetach.
        DataManager.getPrimaryEvents().register(engineListener);
        EventBus.getInstance().register(storageListener, "storage_access_configuration_changed");
        notifyAttach(context);
    }

    @Override
    public void onPackageClick(View v, QPackage a, int position) {
        // Dispatches on the id of the tapped view. The menu button opens the action menu and the
        // play button opens the play-mode menu. The quick-play button is disabled for 2000 ms so a
        // double tap does not start two plays.
        int id = v.getId();
        QSummary summary = a.getSummary();
        if (id == StringIds.menu_button) {
            showItemMenuWithListener(v, a);
        } else if (id == StringIds.play_button) {
            showItemMenu(v, a);
        } else if (id == StringIds.quick_play_button) {
            ViewUtils.disableFor(v, 2000);
            configurePlayMode(a);
        } else if (id == StringIds.preview_button) {
            createPreviewer(a);
        } else if (id == StringIds.delete_button) {
            showDeleteDialog(a);
        } else if (id == StringIds.subject_button) {
            Subject subject = summary.getSubject();
            // A package without a subject shows the catalog's default subject.
            if (subject == null) subject = SubjectCatalog.Defaults.DEFAULT_SUBJECT;
            ImageLoader loader = DataManager.getImageLoader(a);
            SubjectDetailsDialog.newInstance(getActivity(), loader, subject);
        }
    }

    public PopupMenu showItemMenuWithListener(View view, QPackage qPackage) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.inflate(ArrayIds.package_item);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(createItemMenuListener(qPackage));
        return popupMenu;
    }

    public PopupMenu showItemMenu(View view, QPackage qPackage) {
        return showPlayModeMenu(view, qPackage, null);
    }

    public PopupMenu showPlayModeMenu(View view, QPackage a, PopupMenu.OnMenuItemClickListener listener) {
        // With bit 8 set the toggle menu is shown. Exactly 8 stores mode 0 and hides the primary
        // entry; 8 plus bit 1 stores mode 1 and hides the secondary entry. Without bit 8 the plain
        // play-mode menu is shown.
        int playFlags = PlaySettings.getFlags(a);
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        if ((playFlags & 8) == 8) {
            popupMenu.inflate(ArrayIds.play_mode_toggle);
            if (playFlags == 8) {
                getPlayConfigurator().setPlayMode(a, 0);
                popupMenu.getMenu().findItem(StringIds.play_mode_primary).setVisible(false);
            } else if ((playFlags & 1) == 1) {
                getPlayConfigurator().setPlayMode(a, 1);
                popupMenu.getMenu().findItem(StringIds.play_mode_secondary).setVisible(false);
            }
        } else {
            popupMenu.inflate(ArrayIds.play_mode);
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                QPackageConfig config = getPlayConfigurator().getConfig(a);
                // The primary entry maps to mode 1 and any other entry to 0. The mode is saved
                // under the package, then the click is passed to the optional listener.
                int playMode = item.getItemId() == StringIds.play_mode_primary ? 1 : 0;
                analytics.logPlayModeSet(a, "item", playMode);
                config.setPlayMode(playMode);
                getPlayConfigurator().save(a, config);
                return listener != null ? listener.onMenuItemClick(item) : false;
            }
        });
        return popupMenu;
    }

    @Override
    public QPackage getItem(int absolutePosition) {
        // Returns null until the adapter exists.
        return adapter == null ? null : adapter.getItem(absolutePosition);
    }

    @Override
    public void onLinkClicked(String param, LinkDialog.LinkType hops, String platform) {
        super.onLinkClicked(param, hops, platform);
    }

    @Override
    public boolean isContentEmpty() {
        return adapter == null ? true : adapter.isEmpty();
    }

    /**
     * Scrolls to the first argument; the second is ignored.
     */
    @Override
    public void scrollTo(int code, int newScrollPosition) {
        if (recyclerView != null) recyclerView.smoothScrollToPosition(code);
    }

    @Override
    public boolean isPageSelected() {
        return refreshing;
    }

    @Override
    public int getCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Override
    public SubjectCatalog.Listing getQuery() {
        // Uses the default selection unless the adapter's items are a FilteredList; in that case
        // it is built from that list's criteria.
        return adapter == null || !(adapter.getItems() instanceof FilteredList) ? DataManager.getInstance().getDefaultSelection() : SubjectCatalog.of(((FilteredList) adapter.getItems()).getCriteria());
    }

    public PlaySettings.Configurator getPlayConfigurator() {
        return QcmMaker.getPlaySettings(LATEST_STORAGE_CONFIGURATOR);
    }

    /**
     * Each call creates a new SelectionActionMode. Its start does nothing when the activity is not
     * an AppCompatActivity.
     */
    public SelectionActionMode selectItems(final Integer... selectedIndexes) {
        SelectionActionMode selectionMode = new SelectionActionMode();
        selectionMode.start(selectedIndexes);
        return selectionMode;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void clearSelection() {
        if (adapter != null) adapter.clearSelection();
    }

    public void hideEmptyView() {
        if (isDetached()) return;
        // getView() must be non-null when the fragment is not detached; the hide is posted to the
        // view's queue.
        getView().post(new Runnable() {
            @Override
            public void run() {
                // The isDetached() check is repeated because the state may change before the posted
                // runnable runs.
                if (isDetached() == false && emptyView != null) emptyView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Drives the contextual action bar for selected rows. While it is active, row taps toggle
     * selection instead of opening actions. onDestroyActionMode restores the fragment as click
     * listener and stops watching the activity.
     */
    public class SelectionActionMode {
        ActionMode actionMode;
        QPackageAdapter adapter;

        /**
         * Ends the mode on a watched activity event, unless the activity is only changing
         * configuration, for example on rotation, so the mode survives that change.
         */
        ActivityWatcher.Callback listener = new ActivityWatcher.Callback() {
            @Override
            public void onRun(Activity activity, int orientation) {
                if (actionMode != null && !activity.isChangingConfigurations())
                    SelectionActionMode.this.finish();
            }
        };

        public boolean finish() {
            if (actionMode != null) {
                actionMode.finish();
                return true;
            } else return false;
        }

        /**
         * Captures the fragment's current adapter, so a later adapter rebuild does not affect this
         * mode.
         */
        public ActionMode start(final Integer... selectedIndexes) {
            final FragmentActivity activity = getActivity();
            this.adapter = WorkspaceFragment.this.adapter;
            if (actionMode == null && activity instanceof AppCompatActivity) {
                actionMode = activity.startActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        activity.getMenuInflater().inflate(ArrayIds.selection_single, menu);
                        adapter.setSelectionMode(true);
                        // A single index must be in range. For example, index 5 with 3 rows is
                        // logged and returns false, which cancels the action mode.
                        if (selectedIndexes != null && selectedIndexes.length == 1) {
                            int index = selectedIndexes[0];
                            if (index >= 0 && adapter.getItemCount() > index) {
                                adapter.toggleSelection(index);
                                ActivityWatcher.watch(QcmMaker.getInstance(), activity.getClass(), listener, ActivityWatcher.DEFAULT_EVENTS);
                                // updates action bar title.
                                mode.setTitle(adapter.getItem(index).getSummary().getTitle());
                                return true;
                            }
                            Log.d("workspace_page", "childAdapterPosition=" + selectedIndexes + ", Adapter.itemCount=" + adapter.getItemCount());
                            return false;
                        }
                        ActivityWatcher.watch(QcmMaker.getInstance(), activity.getClass(), listener, ActivityWatcher.DEFAULT_EVENTS);
                        // Several indexes are selected as given; no index at all selects every
                        // row.
                        if (selectedIndexes != null && selectedIndexes.length != 0) {
                            adapter.select(selectedIndexes);
                        } else {
                            adapter.selectAll();
                        }
                        int selectedCount = adapter.getSelectedCount();
                        mode.setTitle(activity.getResources().getQuantityString(ColorIds.selected_count, selectedCount, selectedCount));
                        return true;
                    }

                    // Switches to the multi-selection menu when more than one row is selected and
                    // to the single menu for exactly one. With none selected it returns false, so
                    // the menu is left unchanged.
                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        int numTimes = adapter.getSelectedCount();
                        if (numTimes > 1) {
                            menu.clear();
                            activity.getMenuInflater().inflate(ArrayIds.selection_multiple, menu);
                            mode.setTitle(activity.getResources().getQuantityString(ColorIds.selected_count, numTimes, numTimes));
                            MenuItem toggleAllItem = menu.findItem(StringIds.action_select_all);
                            if (toggleAllItem != null)
                                toggleAllItem.setIcon(numTimes >= adapter.getItemCount() ? LayoutIds.ic_deselect_all : LayoutIds.ic_select_all);
                            return true;
                        } else if (numTimes == 1) {
                            menu.clear();
                            activity.getMenuInflater().inflate(ArrayIds.selection_single, menu);
                            mode.setTitle(adapter.getSelectedItems().get(0).getSummary().getTitle());
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // With exactly one row selected, delete, preview, edit and view-project
                        // end the mode when their dialog or launch completes. Any other id falls
                        // through to the per-item popup actions; action_open_project returns true
                        // with no further action.
                        if (adapter.getSelectedCount() == 1) {
                            QPackage qPackage = adapter.getSelectedItem(0);
                            if (item.getItemId() == StringIds.action_delete) {
                                showDeleteDialog(qPackage).addButtonClickListener(new AlertDialogFragment2.ButtonClickListener() {
                                    @Override
                                    public void onClick(AlertDialogFragment2 alertDialogFragment, int choice) {
                                        // Choice -1 ends the mode; other choices leave the
                                        // selection as it is.
                                        if (choice == -1) SelectionActionMode.this.finish();
                                    }
                                });
                            } else if (item.getItemId() == StringIds.action_preview) {
                                PlayRequest previewRequest = createPreviewer(qPackage);
                                if (previewRequest != null) previewRequest.addLaunchListener(new PlayRequest.LaunchListener() {
                                    @Override
                                    public boolean onLaunch(PlayRequest.Launch request) {
                                        SelectionActionMode.this.finish();
                                        return false;
                                    }
                                });
                            } else if (item.getItemId() == StringIds.action_edit || item.getItemId() == StringIds.action_view_project) {
                                ((EditorLauncher) createEditorPair(qPackage, item.getItemId() == StringIds.action_edit ? EditorActivity.class : ProjectViewerActivity.class).first)
                                        .addListener(new EditorLauncher.Listener() {
                                            @Override
                                            public boolean onEvent(EditorLauncher.Event request) {
                                                SelectionActionMode.this.finish();
                                                return false;
                                            }
                                        });
                            } else if (item.getItemId() == StringIds.action_open_project) {
                                return true;
                            } else
                                createItemMenuListener(qPackage).onMenuItemClick(item);
                        } else if (item.getItemId() == StringIds.action_share) {
                            ShareHelper.shareAll(adapter.getSelectedItems()).onError(new Promise.Callback<Throwable>() {
                                @Override
                                public void onPromise(Throwable error) {
                                    ToastUtils.makeText(activity, StringResources.operation_failed, Toast.LENGTH_LONG).show();
                                    DialogUtils.createMessageDialog(activity, LayoutIds.ic_error, activity.getString(StringResources.error_occurred), activity.getString(StringResources.share_failed_message));
                                }
                            });
                        } else if (item.getItemId() == StringIds.action_select_all) {
                            // Toggles between selecting everything and clearing, then invalidates
                            // the mode so the menu and title follow.
                            if (adapter.getSelectedCount() == adapter.getItemCount()) {
                                adapter.clearSelection();
                            } else adapter.selectAll();
                            actionMode.invalidate();
                        } else if (item.getItemId() == StringIds.action_merge) {
                            // merge quizzes
                            DialogUtils.createInputDialogWithoutIcon(activity, "Merge quizzes", "You are about to merge " + adapter.getSelectedCount() + " selected quizzes into a single qcm file. Please enter below the name of your merged creation.",
                                    null, "Project name",
                                    new String[]{activity.getString(StringResources.action_merge), activity.getString(StringResources.action_abort)}, new ResultCallback2<String>() {
                                        @Override
                                        public void onComplete(String name) {
                                            try {
                                                QSummary summary = new QSummary(name);
                                                summary.setId(DataManager.getInstance().generateId());
                                                WorkspaceStorage storage = QcmMaker.getWorkspace();
                                                String path = storage.requiresSaf() ? storage.buildChildDocumentUri(name + ".qcm").toString() : "file://" + storage.getChildFile(name + ".qcm").getAbsolutePath();
                                                final QPackage other = QcmFileUtils.mergeQPackages(path, summary, adapter.getSelectedItems().toArray(new QPackage[adapter.getSelectedCount()]));
                                                final Runnable onDismiss = () -> {
                                                    QcmMaker.getUserStorage().logSimpleEvent("merged_quizzes_home_page");
                                                    QcmMaker.getInstance().editor().setActivity(ProjectViewerActivity.class).setPackage(other).start(activity);
                                                };

                                                // A null result means the caution dialog was not
                                                // shown, so the project viewer opens at once.
                                                // Otherwise it opens when the dialog closes.
                                                if (DialogUtils.showCheckableDialog(false, "quizzes_merge_dev_caution_dialog", activity, LayoutIds.ic_merge,
                                                        "Merged successfully", "Your selected quizzes have been merged successfully. Click on the 'OK' button when you are ready to open your brand new merged quiz."
                                                                + "\n\nNb: This feature is not yet completely finalized and may dysfunction. Even if it is free for now for test purpose through the QuizMaker-plus, please be aware that it is part of premium features and may consume premium points on newest updates when completely finalized.",
                                                        activity.getString(StringResources.do_not_show_again),
                                                        new String[]{activity.getString(StringResources.action_ok)}, new ResultCallback2<Integer>() {
                                                            @Override
                                                            public void onComplete(Integer result) {
                                                                onDismiss.run();
                                                            }
                                                        }) == null) onDismiss.run();

                                            } catch (IOException err) {
                                                err.printStackTrace();
                                                ToastUtils.makeText(activity, StringResources.operation_failed, Toast.LENGTH_LONG).show();
                                            }
                                            // Runs after both success and failure, so the mode
                                            // always ends once a merge is attempted.
                                            SelectionActionMode.this.finish();
                                        }
                                    });
                        } else if (item.getItemId() == StringIds.action_delete) {
                            PackageDeleteDialog.ofPackageList(activity, adapter.getSelectedItems()).addButtonClickListener(new AlertDialogFragment2.ButtonClickListener() {
                                @Override
                                public void onClick(AlertDialogFragment2 alertDialogFragment, int choice) {
                                    // Choice -1 ends the mode, as in the single-item delete.
                                    if (choice == -1) SelectionActionMode.this.finish();
                                }
                            });
                        } else if (item.getItemId() == StringIds.action_group) {
                            DialogUtils.createSimpleMessageDialog(activity, "Not yet implemented", "Once done, it will allow to group multiple quizzes into a single group depending on your preferred characteristics. Such a kind of quiz directory to help to better organize your quizzes.");
                        }
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Clearing actionMode lets start create a new mode next time. The
                        // temporary click listener is replaced by the fragment again.
                        actionMode = null;
                        adapter.clearSelection();
                        adapter.setClickListener(WorkspaceFragment.this);
                        adapter.setSelectionMode(false);
                        ActivityWatcher.unwatch(listener);
                    }
                }, ActionMode.TYPE_PRIMARY);
                // Installed only when the mode was requested. Taps toggle the row; removing the
                // last selected row ends the mode.
                adapter.setClickListener(new QPackageAdapter.PackageClickListener() {
                    @Override
                    public void onPackageClick(View v, QPackage item, int position) {
                        if (actionMode != null) {
                            adapter.toggleSelection(position);
                            if (adapter.hasSelection()) // items are still selected
                                actionMode.invalidate();
                            else SelectionActionMode.this.finish();
                        }
                    }
                });
            }
            return actionMode;
        }
    }

    /**
     * Notified from onAttach, onViewCreated and onDetach with the same arguments those methods receive. Listeners are
     * kept in a concurrent queue so they can be added or removed while notifications run.
     */
    public interface LifecycleListener {
        public void onAttach(Context c);

        public void onViewCreated(View view, Bundle savedInstanceState);

        public void onDetach();
    }

    /**
     * Shares the package with other apps.
     */
    private void sharePackage(QPackage a) {
        // No completion callback is passed.
        ShareHelper.shareWithCallback(a, null);
    }

    /**
     * The activity showing this page.
     */
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    /**
     * The number of packages listed (same as getCount).
     */
    public int getItemCount() {
        return getCount();
    }

    /**
     * Whether the page's list is in place (its view is created), as the tours wait for it.
     */
    public boolean isContentLoaded() {
        // Only the view's existence is checked; the list may still be empty or loading.
        return getView() != null;
    }

    /**
     * Reloads the list with the default flags (see reloadContent).
     */
    public boolean refresh() {
        return reloadContent();
    }

    /**
     * Makes this the selected page (see onPageSelected).
     */
    @Override
    public void activate() {
        onPageSelected();
    }

    /**
     * Whether this is the selected page (isPageSelected).
     */
    @Override
    public boolean isActive() {
        return isPageSelected();
    }
}
