/*
 * Shares quiz packages one at a time through shareWithOptions or in bulk through shareAll, and
 * each returns a promise backed by a DeferredPromise. Both first pass through showShareDialogOnce,
 * which either runs the share at once or hands it to a first-share dialog. They then decide
 * whether to ask about a missing author, or to save the package with the current user before
 * sharing. A single share runs in a ShareTask, whose UploadThread calls sharePackage and settles
 * the promise, while shareAll shares on the calling thread. shareText and shareWithResources send
 * plain text through the system chooser.
 */
package com.solrozo.qcm.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.quasatro.core.entities.Author;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import data.DataManager;

import promises.CompletionCallback;
import promise.Promise;
import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;

import app.io2.DelegatingPromise;
import app.io2.DeferredPromise;

import app.resources3.LayoutIds;
import app.resources3.StringResources;

import app.dialogs2.QcmDialogs;

import app.feedback.QcmFileManager;

import cache.CacheStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class ShareHelper {

    static void sharePackage(QPackage pack, boolean deleteIfFailed) throws IOException {
        sharePromotedPackage(pack, deleteIfFailed);
    }

    private static void sharePromotedPackage(QPackage pack, boolean deleteIfFailed) throws IOException {
        RemoteConfiguration config = QcmMaker.getInstance().getRemoteConfiguration();
        // The distribution package name comes from the remote configuration, with a fixed package
        // name passed to the lookup; an IOException goes up to UploadThread, which rejects the
        // promise.
        DataManager.getPackageSharer().sharePackageTo(pack, deleteIfFailed, config.getSharePromotedDistributionPackageName("com.solrozo.qcm.maker"));
    }

    /**
     * Cette methode affiche un dialogue au premier partage
     *
     * @return true si l'action a été exécutée directement, false si le dialogue a été affiché
     */
    private static boolean showShareDialogOnce(final Runnable runnable) {

        // The flag is written true as soon as the dialog is built, so every later call runs the
        // action directly for as long as the cache store keeps it.
        CacheStore cacheStore = QcmMaker.getInstance().getCacheStore();
        boolean shareActionShown = cacheStore.getBoolean("has_made_qcm_file_share", false);
        FragmentActivity hostActivity = QcmMaker.getInstance().getActivityOfType(FragmentActivity.class);
        // On affiche le dialog au premier partage au total
        if (QcmMaker.getInstance().getInstanceSession().isActive() || shareActionShown || hostActivity == null) {
            // The action runs immediately when an instance session is active, the flag is already
            // set, or no FragmentActivity can host the dialog; true means the action has already
            // run.
            runnable.run();
            return true;
        }

        final AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog(
                hostActivity, LayoutIds.shareDialogIcon, hostActivity.getString(StringResources.shareDialogTitle),
                hostActivity.getString(StringResources.shareDialogMessage),
                new String[]{
                        hostActivity.getString(StringResources.shareDialogAction)
                }, new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 dialog, int which) {

                        // The dialog's single button is the only path that runs the pending
                        // action, so in this case the share waits for that click.
                        runnable.run();
                    }
                }
        ).setKeepScreenOn3(true)
                .setLockOrientation(true)
                .clearLinkAction();

        dialog.setAutoDismiss(false);

        // Once the dialog is shown, its message text is set to 13.5sp.
        dialog.setShowListener(dialogInterface -> applyDialogTextSize(dialog, dialogInterface));

        cacheStore.putBoolean("has_made_qcm_file_share", true);
        return false;
    }

    private static void applyDialogTextSize(AlertDialogFragment2 dialog, DialogInterface dialogInterface) {
        dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
    }

    /**
     * The result is not inspected, so the share goes ahead the same way whatever the save
     * produced.
     */
    private static void runCallback(Runnable shareTask, Promise.PromiseResult result) {
        shareTask.run();
    }

    private static void uploadThenRun(final QPackage pack, final Runnable shareTask) {
        // The cast is only reached for packages that shareWithOptions has checked as QcmFile; the
        // package is saved with the current user, and the share starts in the finally handler.
        QcmFileManager.getInstance().saveWithAuthorAsync((QcmFile) pack, DataManager.getUser()).onFinally(result -> {
            runCallback(shareTask, result);
        });
    }

    /**
     * A resource id of zero or below stands for no text; for example, text 0 leaves out
     * EXTRA_TEXT. The first id becomes the chooser title and the second the EXTRA_TITLE extra.
     */
    public static void shareWithResources(Context context, int title, int action, int subject, int text) {
        shareText(context,
                title > 0 ? context.getString(title) : null,
                action > 0 ? context.getString(action) : null,
                subject > 0 ? context.getString(subject) : null,
                text > 0 ? context.getString(text) : null
        );
    }

    /**
     * @param context Contexte
     * @param chooser le titre du selectionneur d'application
     * @param title   le titre du dialogue
     * @param subject le suject du message
     * @param text    le text du message
     */
    public static void shareText(Context context, String chooser, String title, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (title != null)
            intent.putExtra(Intent.EXTRA_TITLE, title);
        if (subject != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null)
            intent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            // ActivityNotFoundException is caught before the general Exception so that the no-app
            // case gets its own message; a null chooser becomes an empty title.
            context.startActivity(Intent.createChooser(intent, chooser == null ? "" : chooser));
        } catch (ActivityNotFoundException e) {
            ToastUtils.makeToastFromResource(context, StringResources.msg_share_failed_no_app, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            ToastUtils.makeToastFromResource(context, StringResources.msg_share_failed, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Cette methode permet le partage d'un QPackage.
     *
     * @param pack     le fichier à partager
     * @param callback le callback
     * @return Promise
     */
    public static Promise shareWithCallback(QPackage pack, CompletionCallback callback) {
        // Same as shareWithOptions with deleteOnFail false, so a failed share keeps the package.
        return shareWithOptions(pack, callback, false);
    }

    /**
     * Cette methode permet le partage d'un QPackage.
     *
     * @param qPackage     le fichier à partager
     * @param callback     le callback
     * @param deleteOnFail supprimer le package apres un echec
     * @return Promise
     */
    public static Promise shareWithOptions(final QPackage qPackage, CompletionCallback callback, final boolean deleteOnFail) {
        // This deferred is settled by the ShareTask's UploadThread, or cancelled when the user
        // declines to share without an author.
        final DeferredPromise deferred = new DeferredPromise();

        final ShareTask shareTask = new ShareTask(qPackage, deleteOnFail, deferred, callback);
        // Saving first is only chosen for QcmFile packages, because uploadThenRun casts to that
        // type.
        final Runnable uploadThenShare = () -> uploadThenRun(qPackage, shareTask);


        // The returned boolean is not used; whether the action runs now or after the first-share
        // dialog, the promise below is returned at once.
        showShareDialogOnce(new Runnable() {
            @Override
            public void run() {

                // A package counts as made in this context when this summary extra equals
                // QcmMaker.resolveUserId.
                String contextId = qPackage.getSummary().getStringExtra("quasatro_context_instance_id_hash_code");

                Author author = qPackage.getSummary().getAuthor();
                boolean shouldUpdateAuthor = null == author;

                FragmentActivity activity = QcmMaker.getInstance().getActivityOfType(FragmentActivity.class);

                // With no activity, outside SINGLE workspace mode, or for a package from another
                // context, the package is shared as it is with no author checks.
                boolean sharedFromSameContext = null != activity
                        && QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE
                        && Objects.equals(contextId, QcmMaker.resolveUserId());

                if (!sharedFromSameContext) {
                    shareTask.run();
                    return;
                }

                // If the package author matches the current author, the package is saved again
                // first only when it is a QcmFile and the current author was updated later, so the
                // shared copy carries the newer details.
                if (!shouldUpdateAuthor) {
                    // This branch has a non-null author, so author.id cannot throw. For example, a
                    // current user updated at 2000 and a package author at 1000 leads to a save
                    // first, while equal stamps share directly.
                    Author currAuthor = DataManager.getUser();
                    if (currAuthor != null && Objects.equals(currAuthor.id, author.id)) {
                        if (qPackage instanceof QcmFile && currAuthor.getUpdatedAtTimeStamp() > author.getUpdatedAtTimeStamp()) {
                            uploadThenShare.run();
                        } else {
                            shareTask.run();
                        }
                    } else {
                        shareTask.run();
                    }
                } else if (!DataManager.isUserSignedIn()) {
                    // A missing author with nobody signed in asks for confirmation; declining
                    // cancels the promise and reports onFinished(false) without calling onError.
                    boolean dialogShown = QcmDialogs.confirmShareWithoutAuthor(activity, new ResultCallback2() {
                        public void handleResult(Integer result) {
                            if (result == DialogInterface.BUTTON_POSITIVE) {
                                shareTask.run();
                            } else {
                                deferred.cancel();
                                if (callback != null) {
                                    callback.onFinished(false);
                                }
                            }
                        }

                        @Override
                        public void onComplete(Object result) {
                            handleResult((Integer) result);
                        }
                    }, qPackage);

                    // A false return shares at once without waiting for any answer.
                    if (!dialogShown) {
                        shareTask.run();
                    }
                } else {
                    // Signed in with no author on the package, a QcmFile is saved through
                    // saveWithAuthorAsync with the current user before the share; other packages
                    // are shared directly.
                    if (qPackage instanceof QcmFile) {
                        uploadThenShare.run();
                    } else {
                        shareTask.run();
                    }
                }
            }
        });

        // Callers get a DelegatingPromise around the deferred rather than the deferred itself.
        return new DelegatingPromise(deferred);
    }

    /**
     * Unlike shareWithOptions, the share runs on the calling thread and no callback is involved;
     * success resolves with the same list.
     */
    public static Promise shareAll(final List<QPackage> packages) {
        final DeferredPromise deferred = new DeferredPromise();
        final Runnable shareTask = new Runnable() {
            @Override
            public void run() {
                try {
                    DataManager.getPackageSharer().shareAllPackages(packages);
                    deferred.resolve(packages);
                } catch (Exception e) {
                    deferred.reject(e);
                    e.printStackTrace();
                }
            }
        };

        showShareDialogOnce(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = QcmMaker.getInstance().getActivityOfType(FragmentActivity.class);
                // The confirmation is skipped when there is no activity, a user is signed in, or
                // the workspace is DUAL.
                if (activity == null || DataManager.isUserSignedIn() || QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL) {
                    shareTask.run();
                } else {

                    // Only packages from this context that lack an author are listed in the
                    // dialog; for example, three packages with one such package show a dialog
                    // about that one, but a yes shares all three.
                    List<QPackage> packagesWithoutAuthor = new ArrayList<>();
                    for (QPackage p : packages) {
                        boolean hasAuthor = null != p.getSummary().getAuthor();
                        if (Objects.equals(p.getSummary().getStringExtra("quasatro_context_instance_id_hash_code"), QcmMaker.resolveUserId()) && !hasAuthor)
                            packagesWithoutAuthor.add(p);
                    }
                    if (packagesWithoutAuthor.isEmpty()) {
                        shareTask.run();
                        return;
                    }
                    boolean dialogShown = QcmDialogs.confirmShareWithoutAuthor(activity, new ResultCallback2() {
                        public void handleResult(Integer result) {

                            if (result == DialogInterface.BUTTON_POSITIVE) {
                                shareTask.run();
                            } else {
                                // Declining cancels the whole batch, including the packages that
                                // have an author.
                                deferred.cancel();
                            }
                        }

                        @Override
                        public void onComplete(Object result) {
                            handleResult((Integer) result);
                        }
                    }, packagesWithoutAuthor.toArray(new QPackage[packagesWithoutAuthor.size()]));

                    // As in shareWithOptions, a false return shares at once.
                    if (!dialogShown) {
                        shareTask.run();
                    }
                }
            }
        });

        return new DelegatingPromise(deferred);
    }

}
