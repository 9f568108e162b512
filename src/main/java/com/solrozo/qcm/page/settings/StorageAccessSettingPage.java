/*
 * Settings screen for storage access and workspace folders. It covers the storage permission, the
 * choice of whether SAF-only mode stays enforced, one main working folder and a list of extra
 * persisted folders. onCreate builds the adapter, and onViewCreated wires the views and the row
 * click listener and then calls refresh. refresh rebuilds the permission text, the main folder
 * text and the folder list from the workspace returned by QcmMaker. A removed folder leaves the
 * list at once, but its location is only deleted when the undo snackbar is dismissed. Picking a
 * main folder, adding a persisted folder or completing a removal sets workingDirChanged, which
 * onDetach reads.
 */
package com.solrozo.qcm.page.settings;

import data.DataManager;

import core.BackHandler;
import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;

import app.io2.DocumentFileUtils;
import app.io2.FileAccess;
import app.io2.Triplet;

import app.resources3.DrawableIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import app.dialogs2.QcmDialogs;

import adapters.ItemListAdapter;
import decorations.DividerDecoration;
import events.EventBus;
import ui.BaseFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class StorageAccessSettingPage extends BaseFragment implements View.OnClickListener, BackHandler {

    TextView permissionText, mainDirText, addDirText;
    View listContainer;
    RecyclerView recyclerView;
    FileLocationAdapter adapter;
    TextView permissionStatusText;

    /**
     * Set by setMainWorkingDir, by addWorkingDir on a persisted folder, and by a successful delete
     * in the snackbar callback; it is never reset to false.
     */
    boolean workingDirChanged = false;
    /**
     * Lazy cache for isLegacyStorage, null until the first call, so Environment is queried at most
     * once per page instance.
     */
    Boolean legacyStorage;
    /**
     * Pending removal snackbar, or null. onDismissed clears it, and onDetach dismisses it if it is
     * still shown.
     */
    Snackbar snackbar;

    public StorageAccessSettingPage() {
    }

    /**
     * Static bridges to private instance methods, called with this page from the anonymous
     * snackbar and click listeners.
     */
    static void applyListVisibility(StorageAccessSettingPage page, boolean hasLocation) {
        page.updateListVisibility(hasLocation);
    }

    static void refreshDirectoryText(StorageAccessSettingPage page) {
        page.updateDirectoryText();
    }

    /**
     * While true, hasStorageAccess reports false whatever the workspace says.
     */
    static boolean ignoreSafFlag;

    /**
     * WorkspaceSettingPage calls this to choose between showing the storage settings link and the
     * main folder picker entry.
     */
    public static boolean hasStorageAccess() {
        return !ignoreSafFlag && QcmMaker.getWorkspace().canAccessWorkspace();
    }

    /**
     * Requests the storage permission, or lets the user opt in or out of SAF
     * when the permission is already granted.
     */
    private void requestStorageAccess() {
        final FragmentActivity context = getActivity();
        // Three cases. If storage access is not supported, the download dialog is shown. If the
        // permission is already granted, the user switches between the file API and SAF-only.
        // Without the permission, the permission request starts.
        if (!FileAccess.isStorageAccessSupported(context))
            QcmDialogs.showDownloadApkDialog(context);
        else if (FileAccess.hasStoragePermission(context)) {
            // With the file API usable, the user confirms turning SAF-only off. If no dialog comes
            // back, the request runs at once; otherwise the dialog's callback runs it through
            // runIgnoreSafRequest with the chosen result code.
            if (QcmMaker.getWorkspace().canUseFileApi()) {
                Runnable request = () -> applyIgnoreSaf(context);
                AlertDialogFragment2 dialog = DialogUtils.showCheckableDialog(
                        false, "full_storage_access_caution", context,
                        LayoutIds.B0,
                        context.getString(StringResources.Qi),
                        context.getString(StringResources.v4),
                        context.getString(StringResources.hf),
                        new String[]{context.getString(StringResources.o0)},
                        i -> runIgnoreSafRequest(request, i));

                if (dialog == null) request.run();
                else {
                    dialog
                            .setMessageTextSize(getResources().getDimension(DrawableIds.r))
                            .setLineSpacing(1F, 1.1F)
                            .setJustificationMode(1)
                            .setForceStackButtons(true);

                    // Logged only when the caution dialog is actually shown, not when the request
                    // ran directly.
                    QcmMaker.getUserStorage().logSimpleEvent("request_ignore_saf_4");
                }
            } else {
                // Without the file API, the user is asked to opt into SAF. The Boolean result
                // becomes the SAF-only flag as is, and the page then redraws.
                FileAccess.requestSafOptIn(getActivity(), 34, new ResultCallback2<Boolean>() {
                    @Override
                    public void onComplete(Boolean nr) {
                        QcmMaker.getUserStorage().logSimpleEvent("opt_in_saf_" + nr + "_" + Build.VERSION.SDK_INT);
                        QcmMaker.getWorkspace().setSafOnlyEnforced(nr);
                        StorageAccessSettingPage.this.refresh();
                    }
                });
            }
        } else {
            // Below API 30 the request runs at once. From API 30 up it also runs at once when
            // isLegacyStorage is false, and otherwise only after the caution dialog. For example,
            // on API 30 with legacy external storage still in effect, isLegacyStorage returns
            // false and no dialog appears.
            Runnable request = () -> requestStoragePermission();
            if (Build.VERSION.SDK_INT < 30) {
                QcmMaker.getUserStorage().logSimpleEvent("request_storage_permission_1");
                request.run();
            } else if (!isLegacyStorage()) {
                request.run();
            } else {
                AlertDialogFragment2 dialog = DialogUtils.showCheckableDialog(
                        false, "full_storage_access_caution", context,
                        LayoutIds.B0,
                        context.getString(StringResources.Qi),
                        context.getString(StringResources.v4),
                        context.getString(StringResources.hf),
                        new String[]{context.getString(StringResources.o0)},
                        i -> runStoragePermissionRequest(request, i));

                if (dialog == null) request.run();
                else {
                    dialog.setMessageTextSize(getResources().getDimension(DrawableIds.r))
                            .setLineSpacing(1F, 1.1F)
                            .setJustificationMode(1)
                            .setForceStackButtons(true);
                    QcmMaker.getUserStorage().logSimpleEvent("request_storage_permission_4");
                }
            }
        }
    }

    /**
     * Turns SAF-only enforcement off so the file API can be used. The toast is skipped if the
     * activity is finishing, but the flag change and refresh still happen.
     */
    private void applyIgnoreSaf(FragmentActivity context) {
        if (!context.isFinishing())
            ToastUtils.makeToastFromResource(context, StringResources.Bo, Toast.LENGTH_LONG).show();

        QcmMaker.getUserStorage().logSimpleEvent("apply_ignore_saf");
        QcmMaker.getWorkspace().setSafOnlyEnforced(false);
        refresh();
    }

    /**
     * Logs the dialog result code, then runs the request whatever that code is.
     */
    private static void runIgnoreSafRequest(Runnable request, Integer resultCode) {
        QcmMaker.getUserStorage().logSimpleEvent("request_ignore_saf_" + resultCode);
        request.run();
    }

    /**
     * Uses request code 34. A grant clears SAF-only enforcement and a denial enforces it, then the
     * page redraws. On API 29 and up with legacy storage active, "_legacy" is appended to the
     * event name, for example grant_storage_permission_true_legacy.
     */
    private void requestStoragePermission() {
        FileAccess.requestStoragePermission(this, 34, new ResultCallback2<Boolean>() {
            @Override
            public void onComplete(Boolean nr) {
                QcmMaker.getUserStorage().logSimpleEvent("grant_storage_permission_" + nr
                        + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Environment.isExternalStorageLegacy()) ? "_legacy" : ""));

                QcmMaker.getWorkspace().setSafOnlyEnforced(!nr);
                StorageAccessSettingPage.this.refresh();
            }
        });
    }
    /**
     * Same pattern as runIgnoreSafRequest: log the result code, then always run the request.
     */
    private static void runStoragePermissionRequest(Runnable request, Integer resultCode) {
        QcmMaker.getUserStorage().logSimpleEvent("request_storage_permission_" + resultCode);
        request.run();
    }

    /**
     * Stores pair.first as the workspace folder and reloads the workspace manager so it sees the
     * new folder. It then redraws the folder text and the list, because the list leaves out
     * whichever folder is now the main one.
     */
    private void setMainWorkingDir(Triplet<Uri, Integer, FileAccess.PersistResult> pair) {
        QcmMaker.getUserStorage().logSimpleEvent("main_working_dir");
        QcmMaker.getWorkspace().saveWorkspaceUri(pair.first);

        // This flag makes onDetach dispatch "storage_access_configuration_changed" once the page is
        // left.
        workingDirChanged = true;
        DataManager.getWorkspaceManager().reload();

        updateDirectoryText();
        refreshFileList();
    }

    private void addWorkingDir(FragmentActivity context, Triplet<Uri, Integer, FileAccess.PersistResult> pair) {
        // Only a folder whose permission was persisted is added. Any other persist result shows a
        // toast and changes nothing.
        if (pair.third != FileAccess.PersistResult.PERSISTED)
            ToastUtils.makeToastFromResource(context, StringResources.N6, Toast.LENGTH_LONG).show();
        else {
            QcmMaker.getUserStorage().logSafEventNamed("add_working_dir", "settings");

            workingDirChanged = true;
            DataManager.getWorkspaceManager().reload();

            // The new uri is added to the adapter directly instead of re-reading
            // getPersistedFolders through refreshFileList.
            adapter.addItem(pair.first);
            updateListVisibility(true);
        }
    }

    /**
     * Shows exactly one of the two views: the list when true, the empty text when false.
     */
    private void updateListVisibility(boolean hasAdditional) {
        if (hasAdditional) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    private void updateDirectoryText() {
        FragmentActivity context = getActivity();
        // The status text gets a second string appended only while the file API is usable.
        if (QcmMaker.getWorkspace().canUseFileApi())
            permissionStatusText.setText(getString(StringResources.re) + " " + getString(StringResources.se));
        else permissionStatusText.setText(getString(StringResources.re));

        // With no workspace uri, a prompt string followed by "..." is shown instead of a path.
        Uri dir = QcmMaker.getWorkspace().getWorkspaceUri();
        if (dir != null) {
            String displayPath = AppLinkUtils.getDisplayPathForUri(context, dir);
            mainDirText.setText(displayPath);
        } else mainDirText.setText(getString(StringResources.Vg) + "...");
    }

    /**
     * The list container is hidden entirely while the file API is unusable. Rows come from the
     * persisted folders minus the main workspace uri. For example, persisted [A, B] with main A
     * gives one row, B, while persisted [A] with main A leaves the adapter empty and shows the
     * empty text.
     */
    private void refreshFileList() {
        boolean visible = QcmMaker.getWorkspace().canUseFileApi();
        listContainer.setVisibility(visible ? View.VISIBLE : View.GONE);

        List<Uri> additionalUris = QcmMaker.getWorkspace().getPersistedFolders();
        Uri mainLocation = QcmMaker.getWorkspace().getWorkspaceUri();
        if (additionalUris != null && !additionalUris.isEmpty()) {
            adapter.clearItems();
            for (Uri uri : additionalUris) {
                // the main location is not listed among the additional ones
                if (mainLocation == null || !DocumentFileUtils.isSameUri(uri, mainLocation))
                    adapter.appendItem(uri, false);
            }

            // Rows are appended with false, and after the loop a single notifyDataSetChanged
            // redraws them all.
            if (!adapter.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    private void updatePermissionText() {
        // One string is used when the permission is granted but the file API is not in use
        // (SAF-only). The other covers no permission, or the file API in use.
        permissionText.setText(FileAccess.hasStoragePermission(getActivity()) && !QcmMaker.getWorkspace().canUseFileApi() ? StringResources.M : StringResources.j);
    }

    /**
     * The row leaves the adapter at once and the real deletion waits for the snackbar to be
     * dismissed, so undo only has to put the row back at its old position.
     */
    private void showRemoveSnackbar(final Uri uri, final int position) {
        final FragmentActivity context = getActivity();
        adapter.removeItem(uri);
        updateListVisibility(!adapter.isEmpty());
        snackbar = Snackbar.make(recyclerView, StringResources.id, Snackbar.LENGTH_LONG)
                .setAction(StringResources.Z1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo reinserts the uri at its old index. No deletion follows, because
                        // onDismissed returns early for DISMISS_EVENT_ACTION while the view is
                        // attached.
                        refreshDirectoryText(StorageAccessSettingPage.this);
                        applyListVisibility(StorageAccessSettingPage.this, true);
                        adapter.insertItem(position, uri);
                    }
                })
                .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        StorageAccessSettingPage.this.snackbar = null;
                        // With the view gone, no UI is touched. A successful delete is announced
                        // on the EventBus here directly instead of through workingDirChanged.
                        if (!isViewAttached()) {
                            if (QcmMaker.getWorkspace().deleteLocation(uri))
                                EventBus.getInstance().dispatch("storage_access_configuration_changed");

                            return;
                        } else if (event == DISMISS_EVENT_ACTION) return;

                        // If deleteLocation fails, the row comes back with a short toast only
                        // while the app still holds document permission on the uri; otherwise the
                        // row stays removed.
                        if (!QcmMaker.getWorkspace().deleteLocation(uri)) {
                            refreshDirectoryText(StorageAccessSettingPage.this);

                            if (FileAccess.hasDocumentPermission(context, uri)) {
                                applyListVisibility(StorageAccessSettingPage.this, true);
                                adapter.insertItem(position, uri);

                                ToastUtils.makeToastFromResource(context, StringResources.ze, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Successful deletion marks the change for onDetach and reloads the
                            // workspace manager so it no longer sees the folder.
                            workingDirChanged = true;
                            DataManager.getWorkspaceManager().reload();

                            refreshDirectoryText(StorageAccessSettingPage.this);
                            QcmMaker.getUserStorage().logSimpleEvent("remove_working_dir");
                        }
                    }
                });

        snackbar.show();
    }

    /**
     * Shown in place of the RecyclerView whenever no extra folder is listed.
     */
    TextView emptyText;

    @Override
    public void onResume() {
        super.onResume();
        // Saves the workspace state each time the page resumes.
        QcmMaker.getWorkspace().save();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        recyclerView = findViewById(StringIds.s3);
        mainDirText = findViewById(StringIds.J1);
        addDirText = findViewById(StringIds.c1);
        permissionText = findViewById(StringIds.e);
        permissionStatusText = findViewById(StringIds.K1);
        listContainer = findViewById(StringIds.t3);
        emptyText = findViewById(StringIds.F3);

        // All three views share this page's onClick, which tells them apart by comparing the
        // clicked view with these fields.
        permissionText.setOnClickListener(this);
        mainDirText.setOnClickListener(this);
        addDirText.setOnClickListener(this);
        // adapter is created in onCreate, so onCreate must run before this point.
        adapter.setItemClickListener(new ItemViewClickListener() {
            @Override
            public void onItemClick(View view, Uri uri, int position) {
                // Delete button. If the app has permission on the main workspace uri, removal
                // starts at once; otherwise the folder is first checked against the main folder.
                if (view.getId() == StringIds.s) {
                    final FragmentActivity context = getActivity();

                    if (FileAccess.hasDocumentPermission(context, QcmMaker.getWorkspace().getWorkspaceUri()))
                        showRemoveSnackbar(uri, position);
                    else {
                        boolean mainSubdir = false;
                        // If the check throws, the error is printed and mainSubdir stays false, so
                        // the removal goes ahead without a confirmation.
                        try {
                            mainSubdir = DocumentFileUtils.isChildOf(context, DocumentFileUtils.getPrimaryUri(context, uri), QcmMaker.getWorkspace().getWorkspaceUri());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (mainSubdir) {
                            // removing a location containing the main directory needs a confirmation
                            AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog(context, LayoutIds.B0,
                                    context.getString(StringResources.co),
                                    context.getString(StringResources.Zf),
                                    new String[]{
                                            context.getString(StringResources.A),
                                            context.getString(StringResources.Z1)},
                                    (dlg, which) -> {
                                        // The positive button resets the main folder text to the
                                        // prompt before removing. Any other button only shows a
                                        // toast, and the folder stays in the list.
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            mainDirText.setText(getString(StringResources.Vg) + "...");

                                            removeLocation(StorageAccessSettingPage.this, uri, position);
                                        }
                                        else ToastUtils.makeToastFromResource(context, StringResources.jf, Toast.LENGTH_SHORT).show();
                                    });

                            // The message line spacing is applied from the show listener rather
                            // than right after the dialog is built.
                            dialog.addShowListener((dlg) -> dialog
                                    .getMessageView()
                                    .setLineSpacing(1F, 1.1F));
                        } else
                            removeLocation(StorageAccessSettingPage.this, uri, position);
                    }
                } else if (view.getId() == StringIds.F2) {
                    final FragmentActivity context = getActivity();
                    String data = AppLinkUtils.canOpenUri(context, uri) ?
                            getString(StringResources.xc, AppLinkUtils.getDisplayPathForUri(context, uri))
                            : getString(StringResources.Lj);

                    ToastUtils.makeToast(getActivity(), data, Toast.LENGTH_SHORT).show();
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), LayoutIds.d, 1));
        recyclerView.setAdapter(adapter);

        // First fill of every text and the list, now that the views and adapter are wired.
        refresh();
    }

    /**
     * Returns false without touching any view when the view is not attached, so late permission or
     * picker callbacks do nothing. Otherwise it redraws the permission text, the folder text and
     * the list, in that order.
     */
    public boolean refresh() {
        if (!isViewAttached()) return false;

        updatePermissionText();
        updateDirectoryText();
        refreshFileList();

        return true;
    }

    public TextView getPermissionText() {
        return permissionText;
    }

    public TextView getAddDirText() {
        return addDirText;
    }

    public TextView getMainDirText() {
        return mainDirText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(StyleIds.I);
        adapter = new FileLocationAdapter();
    }

    @Override
    public void onClick(View v) {
        // The main folder uses the persisted picker, starting at the current workspace folder.
        // Adding a folder uses the plain picker. The permission text starts requestStorageAccess.
        if (v == mainDirText) {
            Uri dir = QcmMaker.getWorkspace().getWorkspaceUri();
            DialogUtils.pickDocumentPersisted(getActivity(), pair -> setMainWorkingDir(pair), dir, true);
        } else if (v == addDirText) {
            final FragmentActivity context = getActivity();

            DialogUtils.pickDocument(context, pair -> addWorkingDir(context, pair));
        } else if (v == permissionText)
            requestStorageAccess();
    }

    /**
     * Returns true below Android 10, else whether the app is not using
     * legacy external storage. The result is cached.
     */
    public boolean isLegacyStorage() {
        // For example, on API 28 the result is true and Environment is never queried.
        if (legacyStorage == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) legacyStorage = !Environment.isExternalStorageLegacy();
            else legacyStorage = true;
        }

        return legacyStorage;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A shown snackbar is dismissed so its onDismissed handles the pending deletion rather
        // than leaving it undone.
        if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
        if (workingDirChanged) EventBus.getInstance().dispatch("storage_access_configuration_changed");
    }

    /**
     * Static bridge used by the delete dialog's lambda and the row click listener to start a
     * removal.
     */
    static void removeLocation(StorageAccessSettingPage page, Uri uri, int position) {
        page.showRemoveSnackbar(uri, position);
    }

    /**
     * Receives clicks from a row's delete and info buttons. The view argument tells which was
     * pressed, and position is the row's current adapter position.
     */
    public interface ItemViewClickListener {
        void onItemClick(View view, Uri uri, int position);
    }

    static class FileLocationViewHolder extends RecyclerView.ViewHolder {
        View root, deleteButton, infoButton;
        TextView pathView, indexView;

        public FileLocationViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            pathView = itemView.findViewById(StringIds.W4);
            indexView = itemView.findViewById(StringIds.G4);
            deleteButton = itemView.findViewById(StringIds.s);
            infoButton = itemView.findViewById(StringIds.F2);
        }

        /**
         * index is zero-based and the label shows index + 1, so the row at position 0 reads "1".
         */
        public void bindLocation(Uri uri, int index) {
            final Context context = pathView.getContext();
            String text = AppLinkUtils.getDisplayPathForUri(context, uri);

            pathView.setText(text);
            indexView.setText(index + 1 + "");
        }
    }

    static class FileLocationAdapter extends ItemListAdapter<Uri, FileLocationViewHolder> {

        ItemViewClickListener itemClickListener;

        @Override
        public FileLocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(StyleIds.j0, parent, false);
            return new FileLocationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FileLocationViewHolder holder, int position) {
            // Rows are rebound on every bind, so each bind attaches a fresh listener to both
            // buttons.
            holder.bindLocation(getItem(position), position);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time because rows shift after removals and
                    // undo inserts. A click during a layout change, when the position is
                    // NO_POSITION, is ignored, as is any click before a listener is set.
                    int pos = holder.getAdapterPosition();
                    if (itemClickListener != null && pos != RecyclerView.NO_POSITION)
                        itemClickListener.onItemClick(view, getItem(pos), pos);
                }
            };

            holder.deleteButton.setOnClickListener(listener);
            holder.infoButton.setOnClickListener(listener);
        }

        public void setItemClickListener(ItemViewClickListener listener) {
            itemClickListener = listener;
        }
    }
}
