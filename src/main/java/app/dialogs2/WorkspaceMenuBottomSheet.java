/*
 * Shows a bottom-sheet menu whose three entries start a project-creation flow, a document picker
 * or a directory-tree picker, and passes the outcome to the caller through a DeferredPromise. A
 * menu click replaces pendingResult, starts the chosen flow, and then hands that promise and the
 * entry index to the IndexMenuListener. The listener's return value decides whether pick toasts
 * are suppressed. Picker results come back in onActivityResult, which persists URI access, may
 * start a folder scan behind a progress dialog, and resolves, rejects or cancels pendingResult. A
 * URI that cannot be resolved as a DocumentInfo goes to the CPSX reader or the previewer instead.
 * Help entries close the sheet, show an info dialog, and reopen a fresh menu when one of that
 * dialog's buttons is pressed.
 */
package app.dialogs2;

import promise.Promise;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.dialog.ProgressDialogFragment;

import app.io2.DeferredPromise;
import app.io2.DocumentFileUtils;
import app.io2.FileAccess;
import app.io2.ProcessPromise;
import app.io2.Triplet;
import app.io2.UriUtils;
import app.io2.WaitingPromise;

import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.CPSXReaderActivity;
import com.solrozo.qcm.activities.DialogActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.quasatro.core.io.QPackage;

import play.PlayRequest;
import com.quasatro.core.interfaces.Decoder;
import app.io2.DecodingPromise;
import task.PromiseTask;
import data.DataManager;
import app.documents.DocumentInfo;
import app.progress.DialogProgressHandle;
import app.feedback.QcmFileManager;
import cache.CacheStore;
import utils.Haptics;
import links.LinkDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet menu of the workspace: create a project, open a file or add a
 * directory, with a help dialog for each entry.
 */
public class WorkspaceMenuBottomSheet extends BottomSheetDialogFragment implements DialogInterface {

    /**
     * Used as the fragment-manager tag in createWithSections and as the cache-store name that
     * holds the one-time directory hint flag.
     */
    public static String TAG = "WorkspaceMenuBottomSheetDialog";
    //create project entry
    public static int SECTION_CREATE_PROJECT = 1 << 0;
    //open file entry
    public static int SECTION_OPEN_FILE = 1 << 1;
    //add directory entry
    public static int SECTION_ADD_DIRECTORY = 1 << 2;

    //the main menu container with buttons
    View rootView;
    //used as pending result to send back to activity , function, etc
    DeferredPromise pendingResult = new DeferredPromise();
    //interface to be notified when menu button are clicked
    WorkspaceMenuBottomSheet.IndexMenuListener menuListener;

    /**
     * These views are looked up in onCreateView and wired in onViewCreated. Both click handlers
     * tell entries apart by comparing the clicked view to these fields by identity.
     */
    View addDirectoryView, openFileView,
            createProjectView,
            permissionHelpView,
            fileHelpView,
            confirmHelpView;
    /**
     * Bit mask of SECTION_* values set by createWithSections. Zero or any non-positive mask shows
     * every entry; otherwise each entry whose bit is missing is hidden. For example, 5 (1 | 4)
     * keeps create project and add directory and hides open file.
     */
    int sectionFlags;
    /**
     * These lists are raw. Entries are cast to the matching DialogInterface listener type when
     * notified, and the add methods refuse duplicates.
     */
    private final List cancelListeners = new ArrayList<>();
    private final List showListeners = new ArrayList<>();
    private final List dismissListeners = new ArrayList<>();
    /**
     * Both flags are read in onPause while the sheet is showing: cancelOnStart cancels the dialog,
     * so cancel listeners fire, and it takes precedence over dismissOnStart, which only dismisses.
     */
    boolean cancelOnStart = false;
    boolean dismissOnStart = false;
    /**
     * When true, onStart skips both the haptic and the show listeners.
     */
    boolean skipShowNotify = false;
    /**
     * Checked first in onStart: when true, the sheet dismisses itself instead of notifying show
     * listeners.
     */
    private boolean dismissOnResume = false;
    /**
     * Reassigned on every menu click from the listener's return value (false without a listener)
     * and read in onActivityResult before any pick toast.
     */
    private boolean suppressToast = false;

    /**
     * Passes a zero mask, so no entry is hidden by sections.
     */
    public static WorkspaceMenuBottomSheet create(FragmentActivity activity,
                                                  WorkspaceMenuBottomSheet.IndexMenuListener listener) {
        return createWithSections(activity, listener, 0);
    }

    /**
     * Both fields are assigned before show(), so onCreateView already sees the mask and the click
     * handlers already see the listener.
     */
    public static WorkspaceMenuBottomSheet createWithSections(FragmentActivity activity,
                                                              WorkspaceMenuBottomSheet.IndexMenuListener listener,
                                                              int sections) {
        WorkspaceMenuBottomSheet dialog = new WorkspaceMenuBottomSheet();
        dialog.sectionFlags = sections;
        dialog.menuListener = listener;
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }

    private AlertDialogFragment2 buildPermissionHelpDialog(final FragmentActivity activity) {
        // Joins two strings with a blank line. Every newline is then turned into <br/> so the
        // breaks survive in the info dialog's markup text.
        String message = activity.getString(StringResources.d9) +
                "\n\n" +
                activity.getString(StringResources.g9);
        message = message.replace("\n", "<br/>");
        final AlertDialogFragment2 info = MessageDialog2.showInfo(activity,
                LayoutIds.G0,
                activity.getString(StringResources.f),
                message);
        // Every link opens through SettingActivity.openLink with the link's own target; long
        // clicks are ignored.
        info.setLinkClickListener(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String text, LinkDialog.LinkType type, String target) {
                SettingActivity.openLink(activity, target);
            }

            @Override
            public void onLongClick(String text) {

            }
        });
        return info;
    }

    /**
     * Runs after the sheet has closed on create project. If all-files access is already granted,
     * it goes straight to the package picker. On API 30 or later it shows a QcmDialogs dialog
     * instead of a runtime request, and on older releases it asks for the storage permission; 123
     * is passed in both cases.
     */
    private void requestStorageAccess(final FragmentActivity activity) {
        if (FileAccess.isExternalStorageManager())
            showStorageDialog(activity);
        else if (Build.VERSION.SDK_INT >= 30) {
            QcmDialogs.showSimpleDialog(activity, 123);
        } else FileAccess.requestStoragePermission(activity, 123);
    }

    /**
     * A plain info dialog with no link handling, unlike the two other help builders.
     */
    private AlertDialogFragment2 buildConfirmHelpDialog(final FragmentActivity activity) {
        final AlertDialogFragment2 info = MessageDialog2.showInfo(activity,
                LayoutIds.G0,
                activity.getString(StringResources.G),
                activity.getString(StringResources.e9));
        return info;
    }

    /**
     * Uses the same newline-to-<br/> conversion and link routing as the permission help.
     */
    private AlertDialogFragment2 buildFileHelpDialog(final FragmentActivity activity) {

        String message = activity.getString(StringResources.h9).replace("\n", "<br/>");
        final AlertDialogFragment2 info = MessageDialog2.showInfo(activity,
                LayoutIds.G0,
                activity.getString(StringResources.a1),
                message);
        info.setLinkClickListener(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String text, LinkDialog.LinkType type, String target) {
                SettingActivity.openLink(activity, target);
            }

            @Override
            public void onLongClick(String text) {

            }
        });
        return info;
    }

    /**
     * Starts the reader and closes the sheet; pendingResult is not touched on this path.
     */
    private void openCpsxReader(final FragmentActivity activity, Uri uri) {
        CPSXReaderActivity.startReader(activity, uri);
        dismiss();
    }

    /**
     * The first call (per the cached flag) records the flag, launches the tree picker and, if that
     * worked, shows an explanatory dialog through DialogActivity 800 ms later. Later calls only
     * launch the picker. In both branches a failed launch shows a QcmDialogs info dialog.
     */
    private void requestDirectoryScan() {
        // Document URI for the root of the primary external storage volume, given to the tree
        // picker as its starting location.
        final Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:");
        final CacheStore storage = QcmMaker.getInstance().getCacheStore(TAG);
        final String key = "has_already_requested_to_add_directory_to_scan";
        final FragmentActivity activity = getActivity();
        if (storage.getBoolean(key, false)) {
            if (!FileAccess.launchTreePicker(this, 24, uri)) {
                QcmDialogs.showInfoDialog(getActivity(), null);
            }

        } else {
            // The flag is saved before the picker launches, so the hint is offered at most once
            // even if that launch fails.
            storage.putBoolean(key, true);
            String message = activity.getString(StringResources.d9) + "<br/><br/>" + activity.getString(StringResources.f9);
            final MessageDialog2 info = MessageDialog2.build(LayoutIds.z0,
                    activity.getString(StringResources.f),
                    message,
                    new String[]{getString(StringResources.s0)}, null);
            // Every link in the hint opens the same fixed settings path, whatever target the link
            // carries. The dialog has no overlay and cannot be cancelled.
            info.setOverlayVisible(false).setLinkClickListener(new LinkDialog.LinkClickListener() {
                @Override
                public void onLinkClicked(String text, LinkDialog.LinkType type, String target) {
                    SettingActivity.openLink(activity, "/workspace/permissions/");
                }

                @Override
                public void onLongClick(String text) {

                }
            }).setCancelable(false);
            // The 800 ms delay lets the picker open first. The hint dialog is only scheduled when
            // the launch succeeded.
            if (FileAccess.launchTreePicker(this, 24, uri)) {
                QcmMaker.postToMainDelayed(() -> startDialogActivity(activity, info), 800);
            } else QcmDialogs.showInfoDialog(getActivity(), null);
        }
    }

    private void pickDocument() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("application/*");
            final FragmentActivity activity = getActivity();
            startActivityForResult(FileAccess.withPersistable(activity, intent, true), 42);
        } catch (Exception e) {
            QcmDialogs.showInfoDialog(getActivity(), null);
        }
    }

    /**
     * Acts only while the dialog is showing, so pausing an already closed sheet does nothing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isDialogShowing()) {
            if (cancelOnStart) {
                final Dialog dialog = getDialog();
                if (dialog != null) dialog.cancel();
            } else if (dismissOnStart) {
                dismiss();
            }
        }
    }

    /**
     * Runs on every start, so the haptic and show listeners fire again each time the sheet comes
     * back to the foreground, for example after a picker closes.
     */
    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dismissOnResume) {
            dismiss();
        } else if (!skipShowNotify) {
            notifyShowListeners(dialog);
        }
    }

    /**
     * Add directory is hidden whenever FileAccess reports file access enabled, even if
     * sectionFlags asked for it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addDirectoryView.setOnClickListener(onMenuClick);
        openFileView.setOnClickListener(onMenuClick);
        createProjectView.setOnClickListener(onMenuClick);
        permissionHelpView.setOnClickListener(onHelpClick);
        fileHelpView.setOnClickListener(onHelpClick);
        confirmHelpView.setOnClickListener(onHelpClick);
        if (FileAccess.isFileAccessEnabled(getContext())) {
            addDirectoryView.setVisibility(View.GONE);
        }
    }

    /**
     * The sheet is dismissed at once and the help dialog follows 100 ms later. The delayed task is
     * queued on rootView while it is still attached, so it runs after the sheet is gone.
     */
    View.OnClickListener onHelpClick = new View.OnClickListener() {

        //reopens this menu once a button of the help dialog is clicked
        private void recreateMenu(FragmentActivity activity, AlertDialogFragment2 inst, int which) {
            create(activity, menuListener);
        }

        // Picks the builder by view identity; any other view yields no dialog. Only a built dialog
        // gets large-icon mode and the listener that reopens the menu.
        private void showHelpDialog(View v, final FragmentActivity activity) {
            AlertDialogFragment2 info = null;

            if (v == confirmHelpView)
                info = buildConfirmHelpDialog(activity);
            else if (v == fileHelpView)
                info = buildFileHelpDialog(activity);
            else if (v == permissionHelpView) {
                info = buildPermissionHelpDialog(activity);
            }
            if (info != null) {
                info.enableLargeIconMode();
                info.addButtonClickListener((inst, which) -> recreateMenu(activity, inst, which));
            }
        }


        @Override
        public void onClick(final View v) {
            // The activity is captured before dismiss, so the delayed task still has a host after
            // the fragment leaves it.
            final FragmentActivity activity = getActivity();
            rootView.postDelayed(() -> showHelpDialog(v, activity), 100);
            dismiss();

        }
    };

    /**
     * Each click creates a fresh pendingResult, so later results settle the promise given to the
     * listener on this click. which is 0, 1 or 2 by entry and stays -1 for any other view. The
     * flow is started before the listener is called.
     */
    View.OnClickListener onMenuClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final FragmentActivity activity = getActivity();
            pendingResult = new DeferredPromise();
            int which = -1;
            if (v == createProjectView) {
                which = 0;
                // Create project runs only after the sheet is gone: this dismiss listener fires
                // once, then 100 ms later asks for storage access with the activity captured at
                // click time.
                addOnDismissListener(new OnDismissListener() {
                    private void handleDismiss(FragmentActivity activity) {
                        requestStorageAccess(activity);
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Removing itself keeps later dismissals from starting the flow again.
                        removeOnDismissListener(this);
                        QcmMaker.postToMainDelayed(() -> handleDismiss(activity), 100);
                    }
                });
                dismiss();
            } else {
                if (v == openFileView) {
                    which = 1;
                    pickDocument();
                } else if (v == addDirectoryView) {
                    which = 2;
                    requestDirectoryScan();
                }
            }
            if (menuListener != null) {
                // A listener returning true hides the pick toasts in onActivityResult. The value
                // is read later, when a picker result arrives.
                suppressToast = menuListener.onIndexMenuClicked(getDialog(), which, pendingResult);
            } else suppressToast = false;
        }
    };

    /**
     * Opens the package picker with no extra callback. A loaded package then opens in the project
     * viewer and settles pendingResult.
     */
    private AlertDialogFragment2 showStorageDialog(FragmentActivity activity) {
        AlertDialogFragment2 createFile;
        createFile = showDialogWithCallback(activity, null);
        return createFile;
    }

    private AlertDialogFragment2 showDialogWithCallback(final FragmentActivity activity, final PackageActionDialog.PackageActionListener callback) {
        // Wraps the optional callback with the load handling before handing it to
        // QcmDialogs.createPicker.
        PackageActionDialog.PackageActionListener listener = createLoadCallback(activity, callback);
        return QcmDialogs.createPicker(activity, listener);
    }

    private static void startDialogActivity(final FragmentActivity activity, MessageDialog2 info) {
        DialogActivity.showDialog(activity, info);
    }

    /**
     * Closes the scan's progress dialog whatever the outcome; the result itself is ignored.
     */
    private static void dismissProgress(ProgressDialogFragment loadDlg, Promise.PromiseResult promiseResult) {
        loadDlg.dismiss();
    }

    /**
     * Called by the folder scan for each package it finds; indexes that package in DataManager.
     */
    private static void registerPackage(QPackage localPackage) {
        DataManager.getInstance().indexPackage(localPackage);
    }

    /**
     * On failure, the error only goes to the caller's callback; pendingResult is not settled on
     * that path. On success, the caller is told first. Then, 800 ms later, an editor request for
     * ProjectViewerActivity is built with the package and host activity, and its intent, error or
     * cancellation resolves, rejects or cancels pendingResult.
     */
    private PackageActionDialog.PackageActionListener createLoadCallback(final FragmentActivity activity, final PackageActionDialog.PackageActionListener callback) {

        return new PackageActionDialog.PackageActionListener() {
            @Override
            public void onFailure(String cause, Uri uri, Throwable error) {
                if (callback != null) {
                    callback.onFailure(cause, uri, error);
                }
            }

            @Override
            public void onSuccess(final QPackage pack) {
                if (callback != null) {
                    callback.onSuccess(pack);
                }
                // new Handler() binds to the calling thread's looper, so this needs onSuccess to
                // arrive on a looper thread.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // pendingResult is read when these callbacks fire, not when the request is
                        // built. A menu click in between would route this outcome to the newer
                        // promise.
                        QcmMaker.getInstance()
                                .newDefaultEditorRequest()
                                .activity(ProjectViewerActivity.class)
                                .withPackage(pack)
                                .withHost(activity)
                                .onSuccess(new processing.Promise.PromiseCallback<Intent>() {
                                    @Override
                                    public void onPromise(Intent promiseResult) {
                                        pendingResult.resolve(promiseResult);
                                    }
                                })
                                .onError(new processing.Promise.PromiseCallback<Throwable>() {
                                    @Override
                                    public void onPromise(Throwable promiseResult) {
                                        pendingResult.reject(promiseResult);
                                    }
                                })
                                .onCancel(new processing.Promise.PromiseCallback<Void>() {
                                    @Override
                                    public void onPromise(Void promiseResult) {
                                        pendingResult.cancel();
                                    }
                                });
                    }
                }, 800);

            }
        };
    }


    /**
     * Cancelling the underlying dialog leads to onCancel and its listeners; nothing happens when
     * there is no dialog.
     */
    @Override
    public void cancel() {
        final Dialog dialog = getDialog();
        if (dialog != null) dialog.cancel();
    }

    /**
     * Both pickers return here; the branching uses the result code and the URI, not the request
     * code. On RESULT_OK, a URI that resolves as a DocumentInfo is reported back or scanned. A URI
     * whose resolve throws is opened as a standalone file. Any other result code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            //grant access persistently
            final Context context = getContext();
            // Only PERSISTED counts as success. Any other outcome still resolves the document, but
            // skips the scan and shows the failure toast instead of the named one.
            boolean persisted = FileAccess.persistUri(getContext(), uri, data.getFlags()
            ) == FileAccess.PersistResult.PERSISTED;
            boolean scanning = false;

            // A scan starts only for a persisted, supported URI while the workspace is enabled.
            // Only a tree URI gets the progress dialog, has pendingResult tied to the scan through
            // forwardTo, and sets scanning.
            if (persisted && QcmMaker.getWorkspace().isEnabled() && UriUtils.isSupportedUri(uri)) {
                final processing.Promise prom = QcmFileManager
                        .getInstance()
                        .scanUris(new Uri[]{uri}, WorkspaceMenuBottomSheet::registerPackage);
                if (DocumentFileUtils.isTreeUri(uri)) {
                    // The progress dialog keeps the screen on and cannot be cancelled by the user.
                    // It closes through onFinally when the scan settles.
                    final ProgressDialogFragment loadDlg = ProgressDialogFragment.showProgress(getActivity(),
                            getString(StringResources.n9) + "\n" + getString(StringResources.Tc)
                    ).setKeepScreenOnFlag(true)
                            .disableCancelable();
                    pendingResult.forwardTo(new ProcessPromise(prom)).onFinally(promiseResult -> dismissProgress(loadDlg, promiseResult));
                    scanning = true;
                }
            }
            try {
                // resolve either returns info, returns null (leading to a FileNotFoundException
                // rejection), or throws, which moves to the standalone-file path in the catch.
                DocumentInfo info = DocumentInfo.resolve(context, uri);
                if (info != null) {
                    if (!suppressToast) {
                        String documentName = AppLinkUtils.getFileNameForUri(context, info.getUri());
                        String message = persisted ? context.getString(StringResources.h3, documentName) : context.getString(StringResources.N6);
                        ToastUtils.makeToast(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                    // Unless a folder scan settles it, the resolved document is handed back directly
                    // through the pending result.
                    if (!scanning) pendingResult.resolve(info);
                    // The working-directory event is logged only when access was persisted,
                    // whether or not a scan started.
                    if (persisted) QcmMaker.getUserStorage().logSafEventNamed("add_working_dir", "sheet_dialog");
                } else {
                    pendingResult.reject(new FileNotFoundException("The selected file path is not a valid local document file: isNULL"));
                }
                // The sheet closes here after both the info and the null outcome. The catch path
                // closes it through openCpsxReader or openPreviewer.
                dismiss();
            } catch (final Exception e) {
                //This is not a workspace file, but lets open it if its a qcm file
                final FragmentActivity activity = getActivity();
                final Uri uri2 = uri;
                processing.Promise prom;
                // For a document URI the file name decides: a .cpsx name opens the reader, and
                // anything else opens the previewer. The first check uses the display name and
                // runs only when toasts are allowed; the second uses info.getName(), so a .cpsx
                // file reaches the reader either way. A non-document URI goes straight to the
                // previewer.
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    DocumentInfo info = DocumentInfo.resolveDocument(context, uri);
                    if (!suppressToast) {
                        String documentName = AppLinkUtils.getFileNameForUri(context, info.getUri());
                        if (documentName != null) {
                            ToastUtils.makeToast(getActivity(), context.getString(StringResources.xc, documentName), Toast.LENGTH_SHORT).show();
                            if (documentName.endsWith(".cpsx")) {
                                openCpsxReader(activity, uri);
                                return;
                            }
                        }
                    }
                    if (info.getName().endsWith(".cpsx")) {
                        openCpsxReader(activity, info.getUri());
                        return;
                    }
                    prom = openPreviewer(activity, info.getUri());
                } else {
                    prom = openPreviewer(activity, uri);
                }
                // A successful preview logs an event. An error releases the URI permission taken
                // above, using the picker's flags.
                prom.onSuccess(new processing.Promise.PromiseCallback<Intent>() {
                    @Override
                    public void onPromise(Intent promiseResult) {
                        QcmMaker.getUserStorage().logSimpleEvent("pick_qcm_file");
                    }
                }).onError(new processing.Promise.PromiseCallback<Throwable>() {
                    @Override
                    public void onPromise(Throwable promiseResult) {
                        FileAccess.releaseUriPermission(activity, uri2, data.getFlags());
                    }
                });
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // The promise already handed out is cancelled, then replaced with a fresh one for any
            // later result.
            pendingResult.cancel();
            pendingResult = new DeferredPromise();
            ToastUtils.makeToastFromResource(getActivity(), StringResources.P3, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Launches the exercise browser in previewer mode for the URI. The launch listener resolves
     * pendingResult with the launch intent. The DecodingPromise maps a Launch to its Intent, and
     * its error and cancellation reject or cancel pendingResult. WaitingPromise then shows the
     * progress fragment with a message and 1000L.
     */
    private processing.Promise openPreviewer(final FragmentActivity context, final Uri uri) {
        processing.Promise prom = new PromiseTask(new DecodingPromise(QcmMaker.getInstance().createExerciseBrowser()
                .setMode(PlayRequest.Mode.PREVIEWER)
                .setActivityClass(PreviewerActivity.class)
                .setUri(uri)
                .setErrorListener(new PlayRequest.ErrorListener() {
                    @Override
                    public boolean onError(PlayRequest.PlayError errorCode, Throwable e) {
                        e.printStackTrace();
                        String message = context.getString(StringResources.y4);
                        String fileName;
                        //check whether it's the qcm extension
                        if (!(uri.toString().contains(".qcm") || (DocumentsContract.isDocumentUri(context, uri)
                                && (fileName = AppLinkUtils.getFileNameForUri(context, uri)) != null
                                && fileName.endsWith(".qcm"))))
                            message += "\n\n" + context.getString(StringResources.u5);

                        DialogUtils.createMessageDialog(context, LayoutIds.B0, context.getString(StringResources.Bk), message);
                        return false;
                    }
                })
                .addLaunchListener(new PlayRequest.LaunchListener() {
                    @Override
                    public boolean onLaunch(PlayRequest.Launch launchInfo) {
                        // The same intent later reaches the PromiseTask through the decoder;
                        // pendingResult is settled here at launch time.
                        pendingResult.resolve(launchInfo.getIntent());
                        return false;
                    }
                })
                .launch(context), (Decoder<Intent, PlayRequest.Launch>) PlayRequest.Launch::getIntent))
                .onError(new processing.Promise.PromiseCallback<Throwable>() {
                    @Override
                    public void onPromise(Throwable promiseResult) {
                        pendingResult.reject(promiseResult);
                    }
                })
                .onCancel(new processing.Promise.PromiseCallback<Void>() {
                    @Override
                    public void onPromise(Void promiseResult) {
                        pendingResult.cancel();
                    }
                });
        final ProgressDialogFragment frag = new ProgressDialogFragment();
        frag.setCanceledOnTouchOutside(false);
        frag.setKeepScreenOnFlag(true);
        // Cancelling the progress dialog only shows a toast. The task and pendingResult are left
        // as they are.
        frag.addOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ToastUtils.makeToastFromResource(context, StringResources.P3, Toast.LENGTH_SHORT).show();
            }
        });

        WaitingPromise.promiseFromTaskWithLongWait(context,
                prom,
                null,
                new Triplet(
                        new DialogProgressHandle(frag), context.getString(StringResources.Pc), 1000L)
        );

        // The sheet closes right away; the progress and error dialogs use the activity captured by
        // the caller.
        dismiss();
        return prom;
    }

    /**
     * Listeners run after the base handling, in the order they were added.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (!cancelListeners.isEmpty()) {
            for (Object _l : cancelListeners) {
                ((OnCancelListener) _l).onCancel(dialog);
            }
        }
    }

    /**
     * @param listener add a cancel listener
     * @return true if add successful, false if already added
     */
    public boolean addOnCancelListener(OnCancelListener listener) {
        if (cancelListeners.contains(listener)) return false;
        cancelListeners.add(listener);
        return true;
    }

    /**
     * Listeners run before super.onDismiss, so they are notified while the fragment is still
     * attached.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        if (!dismissListeners.isEmpty()) {
            //iterate over a copy: listeners may remove themselves while notified
            for (Object _l : new ArrayList<>(dismissListeners)) {
                ((OnDismissListener) _l).onDismiss(dialog);
            }
        }
        super.onDismiss(dialog);
    }

    /**
     * The inflated layout is kept in rootView and reused if the view is created again. The six
     * views are looked up afresh each time, and the section mask is applied again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null)
            rootView = inflater.inflate(StyleIds.M, container, false);
        addDirectoryView = rootView.findViewById(StringIds.t2);
        openFileView = rootView.findViewById(StringIds.G2);
        createProjectView = rootView.findViewById(StringIds.w2);
        permissionHelpView = rootView.findViewById(StringIds.N1);
        fileHelpView = rootView.findViewById(StringIds.S1);
        confirmHelpView = rootView.findViewById(StringIds.Q1);
        if (sectionFlags > 0) {
            if ((sectionFlags & SECTION_CREATE_PROJECT) != SECTION_CREATE_PROJECT)
                createProjectView.setVisibility(View.GONE);
            if ((sectionFlags & SECTION_OPEN_FILE) != SECTION_OPEN_FILE)
                openFileView.setVisibility(View.GONE);
            if ((sectionFlags & SECTION_ADD_DIRECTORY) != SECTION_ADD_DIRECTORY)
                addDirectoryView.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * @param listener add a dismiss listener
     * @return true if add successful, false if already added
     */
    public boolean addOnDismissListener(OnDismissListener listener) {
        if (dismissListeners.contains(listener)) return false;
        dismissListeners.add(listener);
        return true;
    }

    /**
     * @param listener add a show listener
     * @return true if add successful, false if already added
     */
    public boolean addOnShowListener(OnShowListener listener) {
        if (showListeners.contains(listener)) return false;
        showListeners.add(listener);
        return true;
    }

    /**
     * Null until onCreateView first runs.
     */
    public View getContentView() {
        return rootView;
    }

    public boolean isDialogShowing() {
        // False when the fragment has no dialog yet, or after the dialog has been hidden.
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * The haptic fires on every call, even when no show listener is registered.
     */
    protected void notifyShowListeners(Dialog dialog) {
        Haptics.performHaptic(getActivity());
        if (!showListeners.isEmpty()) {
            for (Object _l : showListeners) {
                ((OnShowListener) _l).onShow(dialog);
            }
        }
    }

    /**
     * @param listener the dismiss listener to be removed
     * @return true if removed, false if not existing
     */
    public boolean removeOnDismissListener(OnDismissListener listener) {
        // Safe to call from inside a dismiss notification, because onDismiss loops over a copy of
        // the list.
        return dismissListeners.remove(listener);
    }

    /**
     * Interface to be notified of main menu button clicks
     */
    public static interface IndexMenuListener {

        /**
         * notify index menu listener that a button has been clicked
         *
         * @param dialog        the dialog responsible for the click
         * @param which         the clicked button as index: 0 = create project, 1 = open file, 2 = add directory, -1 = other
         * @param pendingResult a pending result to be resolved or canceled by consumer
         * @return true to suppress the toast messages shown once a document has been picked
         */
        public boolean onIndexMenuClicked(DialogInterface dialog, int which, Promise pendingResult);
    }

    /**
     * The sheet's dialog, over which onboarding tap targets are drawn; null while not shown.
     */
    public android.app.Dialog getDialogContext() {
        return getDialog();
    }
}
