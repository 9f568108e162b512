/*
 * Builds an import dialog that offers five sources: a QCM package file, a QXT text file, a
 * document for AI extraction, a camera scan, and a free-text AI prompt. Each chosen source is
 * turned into an ImportResult that reaches the caller's completionCallback. The file options start
 * a system picker under request codes 10, 11 and 12, and onActivityResult routes each code to its
 * reader. Readers report through importWithDefaults or deliverImportResult and then finishImport,
 * while failures go to reportImportError. Four queues of transforms, entity listeners and error
 * handlers can be filled through the add methods and are applied during each import. Many steps
 * first dispatch an EventBus signal, and a false return stops that step.
 */
package app.dialogs;

import results.PackageResult;

import promise.BasePromise;
import app.core.ResultCallback;
import callbacks.MenuFilter;
import callbacks.ResultCallback2;

import data.DataManager;

import adapters.OptionsAdapter;

import app.dialog.AlertDialogFragment;
import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;

import app.io2.AppUtils;
import app.io2.ImportCallbacks;
import app.io2.ProcessPromise;
import app.io2.Triplet;
import app.io2.WaitingPromise;

import app.resources2.DrawableIds;
import app.resources2.IdIds;
import app.resources2.LayoutIds;
import app.resources2.PluralIds;
import app.resources2.StringIds2;

import decorations.DividerDecoration;

import functions.ValueSupplier;

import importers.QxtImportTask;
import importers.QxtImporter;

import network.NetworkUtils;

import promise.Promise;

import quiz.AiPromptDialog;

import tasks.BackgroundTask;

import images.ImageLoader;
import links.LinkDialog;
import events.EventBus;

import waiting.DialogWaitingHandler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.creator.entities.ImportResult;
import com.android.quasatro.creator.plugins.gpt.core.DocumentQcmExtractor;
import com.android.quasatro.creator.plugins.gpt.core.TextPromptQcmGenerator;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.Pair;
import com.quasatro.core.utils.QxtParser;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A dialog fragment that also listens for clicks on its own option list. newInstance sets the
 * package and the callback before showing it. Most import paths dismiss this dialog once the work
 * starts, so later callbacks use an activity captured beforehand instead of getActivity().
 */
public class QcmImportDialog extends AlertDialogFragment2 implements OptionsAdapter.OnOptionClickListener {
    /**
     * Maps option positions outside the five built-in cases to callbacks. onOptionClicked looks a
     * callback up by position and passes it that position as its result.
     */
    final SparseArray actionCallbacks = new SparseArray();
    /**
     * QCM transforms are chained in insertion order, each one receiving the previous one's output.
     * A concurrent queue can take new registrations while an import iterates it without throwing
     * ConcurrentModificationException, because its iterators are weakly consistent.
     */
    final ConcurrentLinkedQueue qcmTransforms = new ConcurrentLinkedQueue();
    /**
     * List transforms are applied to the whole list of imported QCMs, chained in insertion order
     * like qcmTransforms.
     */
    final ConcurrentLinkedQueue listTransforms = new ConcurrentLinkedQueue();
    /**
     * Entity listeners are told about each entity found during a QCM or QXT import. When the queue
     * is empty, no listener lambda is built and the importers skip that step.
     */
    final ConcurrentLinkedQueue entityListeners = new ConcurrentLinkedQueue();
    /**
     * Error handlers are consulted in order by reportImportError before any default error dialog.
     * The first one that returns true ends the error handling.
     */
    final ConcurrentLinkedQueue errorHandlers = new ConcurrentLinkedQueue();
    OptionsAdapter adapter;
    /**
     * Registered while the field is initialised, because the Activity Result API needs launchers
     * registered before the fragment is created. It receives the document scanner's result and
     * hands it to handleScanResult.
     */
    ActivityResultLauncher<IntentSenderRequest> intentSenderLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            QcmImportDialog.this.handleScanResult(result);
        }
    });
    /**
     * May be null. Every delivery path checks it before calling onComplete.
     */
    ResultCallback2 completionCallback;
    /**
     * Set by newInstance. Its summary config supplies the AI prompt locale, and when it is null
     * the locale is left null.
     */
    QPackage qPackage;
    RecyclerView recyclerView;

    /**
     * The entry argument is not read. With transforms A then B registered, the result is
     * B(A(qcm)), and with an empty queue the input Qcm comes back unchanged.
     */
    private Qcm applyQcmTransforms(String entry, Qcm qcm) {
        MenuFilter filter;
        Iterator it = qcmTransforms.iterator();
        while (it.hasNext()) {
            filter = (MenuFilter)it.next();
            qcm = (Qcm) filter.apply(qcm);
        }
        return qcm;
    }

    /**
     * Calls each registered listener in queue order, forwarding the create flag as received.
     */
    private void notifyEntityListeners(Qcm.QcmEntity entity, boolean create) {
        Iterator it = entityListeners.iterator();
        while (it.hasNext()) {
            ((ImportCallbacks.EntityListener)it.next()).onEntityImported(entity, create);
        }
    }

    /**
     * The bitmap is passed with rotation 0, so it is read as upright. The complete listener runs
     * after either success or failure, and it closes the recognizer so its resources are released
     * on both outcomes.
     */
    final void recognizeText(Bitmap bitmap) {
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        recognizer.process(image)
                .addOnSuccessListener(text -> logOcrResult(text))
                .addOnFailureListener(exception -> logException(exception))
                .addOnCompleteListener(task -> recognizer.close());
    }

    /**
     * All fields and texts are set before showDialog so the dialog never shows without its package
     * or callback. The link listener opens the QXT reader only when the "editor.signal" dispatch
     * returns true, which lets a listener take over the click. Long clicks are ignored.
     */
    public static final QcmImportDialog newInstance(FragmentActivity act, ResultCallback2 cb, QPackage qPackage) {
        QcmImportDialog dialog = new QcmImportDialog();
        dialog.qPackage = qPackage;
        dialog.completionCallback = cb;
        dialog.setContentLayout(LayoutIds.dialog_import_options);
        dialog.setTitle(act.getString(StringIds2.import_dialog_title));
        dialog.setMessage(act.getString(StringIds2.import_dialog_message));
        dialog.setLinkClickListener(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String link, LinkDialog.LinkType type, String linkStr) {
                if (EventBus.getInstance().dispatch("editor.signal", null, "q_and_a_import_show_qxt_doc", "on_init")) {
                    QxtImportDialog.openReader(act);
                }
            }

            @Override
            public void onLongClick(String link) {
            }
        });
        dialog.setIconResource(DrawableIds.ic_import);
        dialog.setPositiveButtonText(act.getString(StringIds2.import_dialog_button));
        dialog.showDialog(act, "ImportQcmInviteDialog");
        return dialog;
    }

    /**
     * The generator config asks for 10 questions and takes its locale from the package summary
     * when a package is present. When the user submits, the prompt dialog returns a Pair of prompt
     * text and config, which onPromptResult passes on to generateFromText.
     */
    private AlertDialogFragment2 createPromptDialog(FragmentActivity activity) {
        ResultCallback callback = pair -> this.onPromptResult(activity, (Pair) pair);
        TextPromptQcmGenerator.Config.Builder builder = new TextPromptQcmGenerator.Config.Builder().setQuestionCount(10);
        QPackage qPackage = this.qPackage;
        return AiPromptDialog.newInstance(activity, callback, builder.setLocale(qPackage != null ? qPackage.getSummary().getConfig().getLocale() : null));
    }

    /**
     * A single-button error dialog that names the file kind no app could be found to open. Its
     * click callback is null.
     */
    private void showMissingAppDialog(String appName) {
        AlertDialogFragment.newInstance(getActivity(), DrawableIds.ic_error, getString(StringIds2.missing_app_title), getString(StringIds2.missing_app_message, appName), new String[] { getString(StringIds2.error_dialog_button) }, null);
    }

    /**
     * Request code 12 is matched in onActivityResult, which then calls importDocument. If starting
     * the picker throws, for example when no app handles ACTION_GET_CONTENT, the user sees the
     * missing-app dialog and this dialog closes.
     */
    private void launchDocumentPicker() {

        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            startActivityForResult(i, 12);
            ToastUtils.makeToast(getActivity(), "Select any document file", Toast.LENGTH_LONG).show();
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            showMissingAppDialog("*.qcm");
            this.dismiss();
        }
    }

    /**
     * Does nothing when the activity is gone or finishing, or when the flag is false. Callers pass
     * either true or the success flag of a PackageResult. The import runnable travels inside the
     * event arguments so a listener can run it later, and it runs here only when the dispatch
     * returns true.
     */
    private void importPackage(FragmentActivity activity, QPackage qPackage, Uri uri, boolean requireUnlockDialog) {
        if (activity != null && !activity.isFinishing() && requireUnlockDialog) {
            Runnable runnable = () -> this.runQcmImport(activity, qPackage, uri);
            if (EventBus.getInstance().dispatch("qcm_file_q_and_a_importing", new Object[]{qPackage, uri, runnable})) {
                runnable.run();
            }
        }
    }

    /**
     * Without any camera, this dialog is dismissed and replaced by a warning, and dismissing the
     * warning reopens this dialog through onCameraWarningDismissed. Otherwise a scanner client is
     * built with gallery import disabled and a 5-page limit. Its start intent goes to
     * launchScanIntent, and a failure to obtain it goes to onScanFailed.
     */
    private void checkCameraAndScan(FragmentActivity activity) {
        if (!activity.getPackageManager().hasSystemFeature("android.hardware.camera.any")) {
            this.dismiss();
            DialogUtils.buildMessageDialog(activity, DrawableIds.ic_camera_warning, "No camera found", "Unfortunately, it looks like your current device doesn't features any camera! Please try this feature on a device with an available working camera", new String[]{activity.getString(StringIds2.warning_dialog_button)}, null).addDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface di) {
                    QcmImportDialog.this.onCameraWarningDismissed(activity, di);
                }
            });
            return;
        }
        GmsDocumentScanning.getClient(new GmsDocumentScannerOptions.Builder().setGalleryImportAllowed(false).setPageLimit(5).setResultFormats(101, 102).setScannerMode(1).build()).getStartScanIntent(activity).addOnSuccessListener(new OnSuccessListener<IntentSender>() {
            @Override
            public void onSuccess(IntentSender intentSender) {

                QcmImportDialog.this.launchScanIntent(intentSender);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

                QcmImportDialog.this.onScanFailed(e);
            }
        });
    }

    /**
     * Returns silently when the fragment has no activity. The QXT dialog's resulting list goes
     * straight to deliverQcms, bypassing the toast, the events and the error report handling of
     * deliverImportResult. The list transforms and entity listeners are handed over only when
     * those queues are non-empty.
     */
    private void showQxtExplanation() {
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        QxtImportDialog container = QxtImportDialog.newInstance(activity, list -> this.deliverQcms((List) list));
        if (!this.listTransforms.isEmpty()) {
            container.addFilters(this.listTransforms);
        }
        if (!this.entityListeners.isEmpty()) {
            container.addListeners(this.entityListeners);
        }
        // The container dialog is passed in the signal so listeners can present it; this dialog
        // then closes.
        EventBus.getInstance().dispatch("editor.signal", new Object[]{null, "q_and_a_import_qxt_explanation", container});
        this.dismiss();
    }

    /**
     * Runs in the background through ProcessPromise. For each QCM it collects the package resource
     * entries whose URIs start with "res/" and reports every entity with create set to true. It
     * also calls the per-QCM transform, and after the loop the list transform on the questionnaire
     * list. The collected resource entries are the task's result. Null callbacks are skipped,
     * which is how empty queues cost nothing here.
     */
    private ProcessPromise createImportTask(FragmentActivity activity, QPackage qPackage, Uri uri, final ImportCallbacks.EntityListener entityLooper, final MenuFilter transformQcm, final MenuFilter transformList) {
        return ProcessPromise.executeDefault(new BackgroundTask(){

            @Override
            protected List doInBackground(Promise.PromiseArgs promiseArgs) {
                ArrayList<Object> array = new ArrayList<Object>();
                QPackage.Resource resource = qPackage.getResource();
                List<Qcm> list = qPackage.getQuestionnaire().getQcms();
                // Iterates a copy so that callbacks which change the questionnaire's list do not
                // disturb this loop.
                for (Qcm qcm : new ArrayList<>(list)) {
                    for (String resourceUri : qcm.getResourceUris()) {
                        if (resourceUri.startsWith("res/")) {
                            array.add(resource.getEntry(resourceUri));
                        }
                    }
                    if (entityLooper != null) {
                        for (Qcm.QcmEntity entity : qcm.getEntities()) {
                            entityLooper.onEntityImported(entity, true);
                        }
                    }
                    if (transformQcm != null) {
                        transformQcm.apply(qcm);
                    }
                }
                if (transformList != null) {
                    transformList.apply(list);
                }
                return array;
            }
        });
    }

    private void launchQcmPicker() {

        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/octet-stream", "application/zip", "application/vnd.quasatro.qcm"});
            startActivityForResult(i, 10);
            ToastUtils.makeToastFromResource(getActivity(), StringIds2.select_qcm_file_hint, Toast.LENGTH_LONG).show();
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            showMissingAppDialog("*.qcm");
            this.dismiss();
        }
    }

    /**
     * Passes a null entry, which applyQcmTransforms does not read anyway.
     */
    private Qcm transformQcm(Qcm qcm) {
        return applyQcmTransforms(null, qcm);
    }

    /**
     * Filters the picker to text types under request code 11, which onActivityResult sends to
     * importQxtFile. On failure, the missing-app dialog names the QXT file type.
     */
    private void launchQxtPicker() {
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("text/*");
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            this.startActivityForResult(i, 11);
            ToastUtils.makeToastFromResource(this.getActivity(), StringIds2.select_qxt_file_hint, Toast.LENGTH_LONG).show();
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            this.showMissingAppDialog(this.getString(StringIds2.qxt_file_type));
            this.dismiss();
        }
    }

    /**
     * Hands the package's QCMs in the importedResources position, pair.first in the
     * importedActivities position and the summary contributors in the resourceUris position, with
     * no error report and type 10 ("qcm").
     */
    private void onPackageLoaded(FragmentActivity activity, QPackage qPackage, Uri uri, Pair pair) {
        try {
            if (false) {
                throw (IOException) null;
            }
            importWithDefaults(activity, qPackage.getQuestionnaire().getQcms(), (List)pair.first, qPackage.getSummary().getContributors(), null, uri, 10);
        }
        catch (IOException ex) {

            this.reportImportError(activity, ex, uri, 10);
        }
    }

    /**
     * Type 10 makes reportImportError show the generic QCM error dialog unless a registered
     * handler claims the error.
     */
    private void onPackageLoadFailed(FragmentActivity activity, Uri uri, Throwable throwable) {

        this.reportImportError(activity, throwable, uri, 10);
    }

    /**
     * Checks that the dialog is still showing so an already-closed loading dialog is not dismissed
     * a second time. The promise result is not used.
     */
    private static void dismissIfShowing(AlertDialogFragment2 alertDialogFragment2, Promise.PromiseResult promiseResult) {
        if (alertDialogFragment2.isDialogShowing()) {
            alertDialogFragment2.dismiss();
        }
    }

    /**
     * The loading dialog keeps the screen on and cannot be cancelled, so the user waits for the
     * background task. The transform and listener lambdas are built only when their queues have
     * entries, so createImportTask gets nulls otherwise. Success continues in onPackageLoaded and
     * failure in onPackageLoadFailed, and the final step closes the loading dialog if it is still
     * up.
     */
    private void runQcmImport(FragmentActivity activity, QPackage qPackage, Uri uri) {
        final AlertDialogFragment2 alertDialogFragment2 = DialogUtils.createLoadingDialog(activity).setKeepScreenOn(true).makeNonCancelable();
        ImportCallbacks.EntityListener entityListener = this.entityListeners.isEmpty() ? null : (qcmEntity, create) -> this.notifyEntityListeners(qcmEntity, create);
        ProcessPromise processPromise = this.createImportTask(activity, qPackage, uri, entityListener,
                this.qcmTransforms.isEmpty() ? null : qcm -> this.transformQcm((Qcm) qcm),
                this.listTransforms.isEmpty() ? null : list -> this.applyListTransforms((List) list));
        WaitingPromise.attachPromiseWithLongWait(activity, processPromise, null, new Triplet(new DialogWaitingHandler(alertDialogFragment2).setActive(true), activity.getString(StringIds2.import_progress_message), 600L))
                .thenOn(result -> this.onPackageLoaded(activity, qPackage, uri, (Pair) result))
                .onError(throwable -> this.onPackageLoadFailed(activity, uri, throwable))
                .whenComplete(result -> QcmImportDialog.dismissIfShowing(alertDialogFragment2, result));

    }

    /**
     * Used only by the QXT explanation dialog's callback. It wraps the list in an ImportResult and
     * skips the count toast, the EventBus events and the error report step.
     */
    private void deliverQcms(List list) {
        if (completionCallback != null)
            this.completionCallback.onComplete(new ImportResult(list));
    }

    /**
     * Used by whenDone in importDocument, so the progress dialog closes however the extraction
     * ends.
     */
    private static void dismissProgress(ProgressDialog progressDialog, Promise promise) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The token counts are boxed as Long and stored with the extractor's exception in a Bundle,
     * which travels inside the ImportResult. Type 12 maps to the "doc" format label in
     * deliverImportResult.
     */
    private void onDocumentExtracted(FragmentActivity activity, Uri uri, DocumentQcmExtractor.Result extraction) {


        Bundle bundle = new Bundle();

        bundle.put("ai_input_tokens", Long.valueOf(extraction.getInputTokens()));
        bundle.put("ai_output_tokens", Long.valueOf(extraction.getOutputTokens()));
        bundle.put("ai_exception", extraction.getException());

        this.deliverImportResult(activity, extraction.getQcms(), null, null, null, uri, 12, bundle);
    }


    /**
     * Type 12 takes the generic branch of reportImportError, which switches to the network error
     * texts for SocketException or UnknownHostException.
     */
    private void onDocumentFailed(FragmentActivity activity, Uri uri, Throwable  throwable) {
        reportImportError(activity, throwable, uri, 12);
    }

    /**
     * Wired to the extraction's onCancel. It shows the end-of-import toast only while the activity
     * is still alive.
     */
    private static void showDocumentSuccess(FragmentActivity activity, Void  void_) {
        if (activity != null && !activity.isFinishing()) {
            ToastUtils.makeToast(activity, activity.getString(StringIds2.import_end_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used by whenDone in generateFromText to close its progress dialog however the generation
     * ends.
     */
    private static void dismissProgressSafely(ProgressDialog progressDialog, Promise promise) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }



    /**
     * There is no source URI for a text prompt, so null is passed. Type 13 falls into the generic,
     * network-aware branch of reportImportError.
     */
    private void onTextPromptFailed(FragmentActivity activity, Throwable  throwable) {
        this.reportImportError(activity, throwable, null, 13);
    }

    /**
     * Wired to the generation's onCancel. It shows the toast only while the activity is alive.
     */
    private static void showTextPromptSuccess(FragmentActivity activity, Void  void_) {
        if (activity != null && !activity.isFinishing()) {
            ToastUtils.makeToast(activity, activity.getString(StringIds2.import_end_message), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Callback of the package dialog shown when the user lacks permission. If the encryption
     * protection is now open, the import proceeds, gated by the result's success flag. Otherwise
     * openPackage runs again and repeats its permission and lock checks.
     */
    private void onEncryptionChecked(QPackage qPackage, FragmentActivity activity, Uri uri, PackageResult packageResult) {
        if (Quasatro.isEncryptionProtectionOpened(qPackage)) {
            this.importPackage(activity, qPackage, uri, (Boolean)packageResult.success);
            return;
        }
        this.openPackage(activity, qPackage, uri);
    }

    /**
     * Passes the task's error report along. When that report is non-empty, finishImport sends the
     * user to QaImportDialog instead of completing directly.
     */
    private void importQxtResult(FragmentActivity activity, QxtImportTask importTask, Uri uri, List  list) {

        this.importWithDefaults(activity, (List<Qcm>) list, null, null, importTask.getErrorReport(), uri, 11);
    }

    /**
     * Type 11 makes reportImportError build a QxtErrorDialog from the throwable and URI.
     */
    private void onQxtFailed(FragmentActivity activity, Uri uri, Throwable  throwable) {

        this.reportImportError(activity, throwable, uri, 11);
    }

    /**
     * Wired to the QXT task's onCancel. It shows the toast only while the activity is alive.
     */
    private static void showQxtSuccess(FragmentActivity activity, Void  void_) {

        if (activity != null && !activity.isFinishing()) {
            ToastUtils.makeToast(activity, activity.getString(StringIds2.import_end_message), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Used by whenDone in importQxtFile so the progress dialog closes on every outcome.
     */
    private static void dismissProgressOnFinish(ProgressDialog progressDialog, Promise  promise) {

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A result code of -1 is Activity.RESULT_OK, and any other code is ignored without feedback.
     * Only the first scanned page is loaded, and its bitmap reaches recognizeText through
     * BitmapScanListener. This dialog closes right after the load starts.
     */
    private void handleScanResult(ActivityResult activityResult) {

        if (activityResult.getResultCode() == -1) {
            GmsDocumentScanningResult scanResult = GmsDocumentScanningResult.fromActivityResultIntent(activityResult.getData());
            DataManager.getDefaultImageLoader().load(scanResult.getPages().get(0).getImageUri().toString(), new BitmapScanListener(this));
            ToastUtils.makeToast(this.getActivity(), "The result is there", Toast.LENGTH_SHORT).show();
            this.dismiss();
        }
    }

    /**
     * Callback used after QaImportDialog. The list it returns goes first, an empty list second and
     * the original resource URIs third into the ImportResult, with the format tag last.
     */
    private void completeImport(List importedResources, String tag, List importedActivities) {
        if (completionCallback != null)
            this.completionCallback.onComplete(new ImportResult(importedActivities, new ArrayList(), importedResources, tag));
    }


    /**
     * Decides how an import ends. A non-empty error report opens QaImportDialog and returns FALSE,
     * and completion later comes through completeImport. Without a report, the
     * "q_and_a_import_completed" signal runs first, and a false return vetoes completion. Only
     * otherwise does the callback get the result, and TRUE is returned.
     */
    private Boolean finishImport(final ImportCallbacks.ErrorReport report, final ImportResult result, final String tag, final Uri uri, final FragmentActivity act, final List importedResources, final List resourceUris) {
        if (report != null && !report.isEmpty()) {
            ResultCallback2 callback = list -> completeImport(resourceUris, tag, (List) list);
            QaImportDialog.newInstance(act, importedResources, report, uri, callback);
            return Boolean.FALSE;
        }
        if (!EventBus.getInstance().dispatch("q_and_a_import_completed", new Object[]{result, report, tag, uri, completionCallback})) {
            return Boolean.FALSE;
        }
        if (this.completionCallback != null) {
            this.completionCallback.onComplete(result);
        }
        return Boolean.TRUE;
    }

    /**
     * Runs when the no-network warning for the AI prompt closes. It reshows this dialog so the
     * user is back at the option list.
     */
    private void onPromptWarningDismissed(FragmentActivity activity, DialogInterface dialogInterface) {
        this.showDialog(activity);
    }

    /**
     * Reshows this dialog after the no-network warning for document import is dismissed.
     */
    private void onDocumentWarningDismissed(FragmentActivity activity, DialogInterface dialogInterface) {
        this.showDialog(activity);
    }

    /**
     * Only the negative button reopens the option list. Other buttons leave it closed.
     */
    private void onPromptDialogButton(FragmentActivity activity, AlertDialogFragment2 alertDialogFragment2, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            this.showDialog(activity);
        }
    }

    /**
     * Cancelling the prompt dialog also returns the user to the option list.
     */
    private void onPromptDialogDismissed(FragmentActivity activity, DialogInterface dialogInterface) {
        this.showDialog(activity);
    }

    /**
     * Writes the recognised text to the log under the tag OCR_RESULT, and the text goes nowhere
     * else.
     */
    private static void logOcrResult(Text text) {
        Log.d("OCR_RESULT", text.getText());
    }

    private static void logException(Exception  exception) {
         exception.printStackTrace();
    }

    /**
     * The Pair comes from the AI prompt dialog: first is the prompt text and second is the
     * generator config.
     */
    private void onPromptResult(FragmentActivity activity, Pair pair) {
        this.generateFromText(activity, (String)pair.first, (TextPromptQcmGenerator.Config)pair.second);
    }

    /**
     * Reopens the option list after the no-camera warning is dismissed.
     */
    private void onCameraWarningDismissed(FragmentActivity activity, DialogInterface dialogInterface) {
        this.showDialog(activity);
    }

    /**
     * Wraps the scanner's IntentSender in a request for the launcher registered at construction,
     * whose result arrives in handleScanResult.
     */
    private void launchScanIntent(IntentSender intentSender) {
        this.intentSenderLauncher.launch(new IntentSenderRequest.Builder(intentSender).build());
    }

    /**
     * Prints the failure and closes this dialog without showing the user an error.
     */
    private void onScanFailed(Exception exception) {
        exception.printStackTrace();
        this.dismiss();
    }

    /**
     * The activity is captured before anything else because onActivityResult dismisses this dialog
     * right after this call returns, and the later callbacks still need it. Outside touches cannot
     * cancel the progress dialog. Extraction runs with verbose output. Success leads to
     * onDocumentExtracted, error to onDocumentFailed and cancel to a toast, and whenDone closes
     * the progress dialog.
     */
    private void importDocument(Uri uri) {
        final FragmentActivity act = this.getActivity();
        final ProgressDialog progressDialog = new ProgressDialog(act);
        progressDialog.setMessage((CharSequence)this.getString(StringIds2.import_progress_message));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        DocumentQcmExtractor.extract(act, uri, new DocumentQcmExtractor.Options.Builder().setVerbose(true).build()).whenDone(promise -> {
            dismissProgress(progressDialog, (Promise) promise);
        }).onSuccess( cresult -> {
            onDocumentExtracted(act, uri, (DocumentQcmExtractor.Result) cresult);
        }).onError(throwable -> {
            onDocumentFailed(act, uri, throwable);
        }).onCancel(unused_ -> {
            showDocumentSuccess(act, unused_);
        });
    }

    /**
     * Gets the activity as a parameter because this dialog was already dismissed when the prompt
     * dialog opened. Otherwise it follows the same progress, success, error and cancel pattern as
     * importDocument, with type 13 on both outcomes.
     */
    private void generateFromText(FragmentActivity activity, String prompt, TextPromptQcmGenerator.Config options) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage((CharSequence)activity.getString(StringIds2.import_progress_message));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        TextPromptQcmGenerator.generate(prompt, options).whenDone(promise -> {
            dismissProgressSafely(progressDialog, (Promise) promise);
        }).onSuccess( cresult -> {
            onTextPromptGenerated(activity, (TextPromptQcmGenerator.Result) cresult);
        }).onError(throwable -> {
            onTextPromptFailed(activity, throwable);
        }).onCancel(unused -> {
            showTextPromptSuccess(activity, unused);
        });
    }

    /**
     * Reads the package from the URI string on the calling thread, which is the onActivityResult
     * thread. Any exception from reading or opening is reported as a type 10 error and then
     * printed.
     */
    private void importQcmFile(Uri uri) {
        FragmentActivity activity = this.getActivity();
        try {
            QPackage qPackage = Quasatro.read(uri.toString());
            this.openPackage(activity, qPackage, uri);
        }
        catch (Exception exception) {
            this.reportImportError(activity, exception, uri, 10);
            exception.printStackTrace();
        }
    }

    /**
     * No URI and no error report are passed. Type 13 gives the "aibot" format label.
     */
    private void onTextPromptGenerated(FragmentActivity activity, TextPromptQcmGenerator.Result generation) {
        this.importWithDefaults(activity, generation.getQcms(), null, null, null, null, 13);
    }

    /**
     * Checks the permission first, then the lock. Each check that fails sends a dialog through an
     * "editor.signal" event and returns, and the import continues only from that dialog's
     * callback: onEncryptionChecked for permission and importPackage for the lock. An open package
     * with permission imports at once with the flag set to true.
     */
    private void openPackage(FragmentActivity activity, QPackage qPackage, Uri uri) {
        boolean locked = !Quasatro.isEncryptionProtectionOpened(qPackage);
        if (!Quasatro.isUserHasPermission(qPackage, 20)) {
            EventBus dispatcher = EventBus.getInstance();
            dispatcher.dispatch("editor.signal", new Object[]{null, "caution_edit_encrypted", QcmEntityDialogs.createPackageDialog(activity, qPackage, packageResult -> this.onEncryptionChecked(qPackage, activity, uri, (PackageResult) packageResult)), qPackage});
            return;
        }
        if (locked) {
            EventBus dispatcher = EventBus.getInstance();
            ResultCallback2 event = new ResultCallback2() {
                @Override
                public void onComplete(Object result) {
                    QcmImportDialog.this.importPackage(activity, qPackage, uri, (Boolean)((PackageResult)result).success);
                }
            };
            dispatcher.dispatch("editor.signal", new Object[]{null, "caution_edit_locked", DialogUtils.showUnlockDialog(activity, qPackage, event), qPackage});
            return;
        }
        this.importPackage(activity, qPackage, uri, true);
    }

    /**
     * Builds the parse interceptor and the entity and list callbacks only for non-empty queues,
     * then starts the QXT import task. Cancelling the progress dialog, for example with back,
     * cancels the task. If setting up the task throws, the progress dialog is cancelled before the
     * type 11 error is reported.
     */
    private void importQxtFile(Uri uri) {
        FragmentActivity activity = this.getActivity();
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage((CharSequence)this.getString(StringIds2.import_progress_message));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        try {
            QxtImporter importer = DataManager.getQxtImporter();
            String source = uri != null ? uri.toString() : null;
            // The interceptor's payload becomes the entry argument of applyQcmTransforms.
            QxtParser.ParsingInterceptor interceptor = this.qcmTransforms.isEmpty() ? null : (payload, qcm) -> this.applyQcmTransforms(payload, qcm);
            ImportCallbacks.EntityListener entityListener = this.entityListeners.isEmpty() ? null : (qcmEntity, create) -> this.notifyEntityListeners(qcmEntity, create);
            final QxtImportTask importTask = importer.importQxt(source, interceptor, entityListener, !this.listTransforms.isEmpty() ? list -> this.applyListTransforms((List) list) : null);
            importTask.whenDone(promise -> {
                dismissProgressOnFinish(progressDialog, (Promise) promise);
            }).onSuccess((cresult) -> {
                this.importQxtResult(activity, importTask, uri, (List) cresult);
            }).onError(throwable -> {
                this.onQxtFailed(activity, uri, throwable);
            }).onCancel(unused -> {
                showQxtSuccess(activity, unused);
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialogInterface){
                    importTask.cancel();
                }
            });
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            this.reportImportError(activity, exception, uri, 11);
            return;
        }
    }

    /**
     * The stack trace is printed even when the activity is gone, but no dialog is built in that
     * case. Registered handlers are tried in order, and the first that returns true stops
     * everything else, including the failure signal. Type 10 gets the QCM error dialog and type 11
     * a QxtErrorDialog. Types 12, 13 and any other value get a generic message, or the network
     * texts and icon for SocketException or UnknownHostException.
     */
    private void reportImportError(FragmentActivity activity, Throwable throwable, Uri uri, int importType) {
        AlertDialogFragment2 alertDialogFragment2;
        if (throwable != null) {
            throwable.printStackTrace();
        }
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Iterator iterator = this.errorHandlers.iterator();
        while (iterator.hasNext()) {
            if (!((ErrorHandler)iterator.next()).handleError(throwable, uri, importType)) continue;
            return;
        }
        if (importType == 10) {
            alertDialogFragment2 = AlertDialogFragment.newInstance(activity, DrawableIds.ic_error, activity.getString(StringIds2.import_error_title), activity.getString(StringIds2.qcm_import_error_message), new String[]{activity.getString(StringIds2.error_dialog_button)}, null);
        } else if (importType == 11) {
            alertDialogFragment2 = QxtErrorDialog.newInstance(activity, throwable, uri, null);
        } else {
            int icon;
            String title = activity.getString(StringIds2.import_error_title);
            String message = "An error occurred while generating a quiz collection using the provided document! Please try again later or with a different document.";
            if (throwable instanceof SocketException || throwable instanceof UnknownHostException) {
                icon = DrawableIds.ic_network_error;
                title = activity.getString(StringIds2.network_error_title);
                message = activity.getString(StringIds2.network_error_message);
            } else {
                icon = DrawableIds.ic_error;
            }
            alertDialogFragment2 = AlertDialogFragment.newInstance(activity, icon, title, message, new String[]{activity.getString(StringIds2.error_dialog_button)}, null);
        }
        EventBus dispatcher = EventBus.getInstance();
        // The dialog, the throwable and a format label are sent so listeners can present the
        // failure. The label is "qcm" for type 10 and "qxt" for every other type.
        String format = importType == 10 ? "qcm" : "qxt";
        dispatcher.dispatch("editor.signal", new Object[]{null, "q_and_a_import_failure", alertDialogFragment2, throwable, format});
    }

    /**
     * Same as deliverImportResult with no extra Bundle.
     */
    private boolean importWithDefaults(FragmentActivity activity, List importedResources, List importedActivities, List resourceUris, ImportCallbacks.ErrorReport exceptions, Uri uri, int importType) {
        return this.deliverImportResult(activity, importedResources, importedActivities, resourceUris, exceptions, uri, importType, null);
    }

    /**
     * Returns false without doing anything when the activity is null or finishing. The toast count
     * uses a plural resource, so 3 imported QCMs select the quantity form for 3. The type maps to
     * a label, so 11 gives "qxt" and 99 gives "unknown". The finishing supplier goes inside the
     * event so a listener can run finishImport itself. A false dispatch returns false, and
     * otherwise finishImport's result is returned.
     */
    private boolean deliverImportResult(FragmentActivity activity, List importedResources, List importedActivities, List resourceUris, ImportCallbacks.ErrorReport exceptions, Uri uri, int importType, Bundle bundle) {
        if (activity != null && !activity.isFinishing()) {
            if (importedResources != null) {
                ToastUtils.makeToast(activity, activity.getResources().getQuantityString(PluralIds.imported_qcm_count, importedResources.size(), new Object[]{importedResources.size()}), Toast.LENGTH_LONG).show();
            }
            final String format = importType == 10 ? "qcm" : (importType == 11 ? "qxt" : (importType == 12 ? "doc" : (importType == 13 ? "aibot" : "unknown")));

            final ImportResult result = new ImportResult(importedResources, importedActivities, resourceUris, format, bundle, exceptions);
            EventBus dispatcher = EventBus.getInstance();

            ValueSupplier finishing = () -> {

                return this.finishImport(exceptions, result, format, uri, activity, importedResources, resourceUris);
            };
            if (!dispatcher.dispatch("import_qcm_extracted", new Object[]{result, exceptions, format, uri, this.completionCallback, finishing})) {
                return false;
            }
            return (Boolean) finishing.get();
        }
        return false;
    }

    /**
     * Each transform may return a new list. With transforms A then B, the result is B(A(list)),
     * and an empty queue returns the input list.
     */
    private List applyListTransforms(List list) {
        for (MenuFilter transform : (ConcurrentLinkedQueue<MenuFilter>) listTransforms) {
            list = (List)transform.apply(list);
        }
        return list;
    }

    /**
     * Delegates with index -1. The boolean from AppUtils.addToQueue is returned to the caller.
     */
    public boolean addListTransform(MenuFilter menuFilter) {
        return this.addListTransformAt(menuFilter, -1);
    }

    public boolean addListTransformAt(MenuFilter menuFilter, int index) {
        return AppUtils.addToQueue(this.listTransforms, menuFilter, true, index);
    }

    /**
     * Registered handlers run in reportImportError before any default dialog is built.
     */
    public boolean addErrorHandler(ErrorHandler errorHandler) {
        return this.addErrorHandlerAt(errorHandler, -1);
    }

    public boolean addErrorHandlerAt(ErrorHandler errorHandler, int index) {
        return AppUtils.addToQueue(this.errorHandlers, errorHandler, true, index);
    }

    /**
     * Registered listeners are forwarded to the QCM and QXT imports and to the QXT explanation
     * dialog.
     */
    public boolean addEntityListener(ImportCallbacks.EntityListener entityListener) {
        return this.addEntityListenerAt(entityListener, -1);
    }

    public boolean addEntityListenerAt(ImportCallbacks.EntityListener entityListener, int index) {
        return AppUtils.addToQueue(this.entityListeners, entityListener, true, index);
    }

    /**
     * Registered transforms shape every QCM during QCM and QXT imports.
     */
    public boolean addQcmTransform(MenuFilter menuFilter) {
        return this.addQcmTransformAt(menuFilter, -1);
    }

    public boolean addQcmTransformAt(MenuFilter menuFilter, int index) {
        return AppUtils.addToQueue(this.qcmTransforms, menuFilter, true, index);
    }

    /**
     * The signal carries the type and a label that is "qcm" for 10 and "qxt" otherwise, and a
     * false return stops the selection. Types 10, 11 and 12 open their pickers, and any other
     * value does nothing after the signal.
     */
    void selectImportType(int type) {
        EventBus dispatcher = EventBus.getInstance();
        String format = type == 10 ? "qcm" : "qxt";
        if (!dispatcher.dispatch("editor.signal", new Object[]{null, "q_and_a_import_type_selected", type, format})) {
            return;
        }
        switch (type) {
            case 10: {
                this.launchQcmPicker();
                break;
            }
            case 11: {
                this.launchQxtPicker();
                break;
            }
            case 12: {
                this.launchDocumentPicker();
                break;
            }
        }
    }

    // Options: 0 = .qcm file, 1 = .qxt file, 2 = document, 3 = camera scan, 4 = text prompt.
    @Override
    public void onOptionClicked(View view, String charSequence, int position) {
        // Fetched once so the dismiss listeners below keep a reference after this dialog is
        // dismissed.
        final FragmentActivity activity = this.getActivity();
        switch (position) {
            case 0: {
                this.selectImportType(10);
                return;
            }
            case 1: {
                // The preference defaults to false, so the QXT explanation is shown until
                // something stores true. Once it is true, option 1 opens the QXT picker directly.
                if (DataManager.getPreferences().getBoolean("show_qxt_explanation_dialog", false)) {
                    this.selectImportType(11);
                    return;
                }
                this.showQxtExplanation();
                return;
            }
            case 2: {
                // Offline, this dialog is replaced by a warning whose dismissal reopens it. With
                // no activity, the check is skipped and the picker path runs.
                if (activity != null && !NetworkUtils.isConnected(activity)) {
                    AlertDialogFragment2 alertDialogFragment = AlertDialogFragment.newInstance(activity, DrawableIds.ic_network_error, activity.getString(StringIds2.network_error_title), activity.getString(StringIds2.network_error_message), new String[]{activity.getString(StringIds2.warning_dialog_button)}, null);
                    alertDialogFragment.addDismissListener(new DialogInterface.OnDismissListener(){
                        @Override
                        public void onDismiss(DialogInterface dialogInterface){
                            QcmImportDialog.this.onDocumentWarningDismissed(activity, dialogInterface);
                        }
                    });
                    this.dismiss();
                    return;
                }
                this.selectImportType(12);
                return;
            }
            case 3: {
                this.checkCameraAndScan(activity);
                return;
            }
            case 4: {
                // Unlike option 2, a missing activity ends the click here, because both branches
                // below need it.
                if (activity == null) return;
                if (!NetworkUtils.isConnected(activity)) {
                    AlertDialogFragment2 alertDialogFragment = AlertDialogFragment.newInstance(activity, DrawableIds.ic_network_error, activity.getString(StringIds2.network_error_title), activity.getString(StringIds2.network_error_message), new String[]{activity.getString(StringIds2.warning_dialog_button)}, null);
                    alertDialogFragment.addDismissListener(new DialogInterface.OnDismissListener(){
                        @Override
                        public void onDismiss(DialogInterface dialogInterface){
                            QcmImportDialog.this.onPromptWarningDismissed(activity, dialogInterface);
                        }
                    });
                    this.dismiss();
                    return;
                }
                // The prompt dialog takes this dialog's place. A negative button or a cancel
                // reopens the option list, and a submitted prompt continues through
                // onPromptResult.
                AlertDialogFragment2 alertDialogFragment2 = this.createPromptDialog(activity);
                alertDialogFragment2.addButtonClickListener((dialog, which) -> QcmImportDialog.this.onPromptDialogButton(activity, dialog, which));
                alertDialogFragment2.addCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialogInterface){
                        QcmImportDialog.this.onPromptDialogDismissed(activity, dialogInterface);
                    }
                });
                this.dismiss();
                return;
            }
        }
        // Positions without a built-in case fall through to here. A position with no registered
        // callback is ignored.
        ResultCallback2 callback = (ResultCallback2)this.actionCallbacks.get(position);
        if (callback == null) return;
        callback.onComplete(position);
    }

    /**
     * Dispatches the picked URI by request code, then dismisses this dialog for any RESULT_OK
     * result, including unknown codes. The readers capture the activity before that dismiss. Any
     * other result code shows a cancel toast and leaves this dialog open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
         if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10: {
                    this.importQcmFile(data.getData());
                    break;
                }
                case 11: {
                    this.importQxtFile(data.getData());
                    break;
                }
                case 12: {
                    this.importDocument(data.getData());
                    break;
                }
            }
            this.dismiss();
            return;
        }
        ToastUtils.makeToastFromResource(this.getActivity(), StringIds2.file_selection_canceled, Toast.LENGTH_SHORT).show();
    }

    /**
     * Announces the new instance through an "editor.signal" event, so listeners get it, for
     * example to call the add methods before the user picks an option.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getInstance().dispatch("editor.signal", new Object[]{null, "request_q_and_a_import", this});
    }

    /**
     * The order of the option labels must match the positions in onOptionClicked: QCM, QXT,
     * document, scan, prompt. The adapter is built before the activity check, but without an
     * activity the list is never attached to the RecyclerView.
     */
    @Override
    protected void onViewsReady(View view) {
        this.adapter = new OptionsAdapter();
        this.adapter.setOnOptionClickListener(this);
        this.adapter.setOptions(new String[]{this.getString(StringIds2.option_import_qcm), this.getString(StringIds2.option_import_qxt), this.getString(StringIds2.option_import_document) + "\u2728",this.getString(StringIds2.option_scan_document) + "\u2728", this.getString(StringIds2.option_ai_prompt)});
        final FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        this.recyclerView = (RecyclerView)view.findViewById(IdIds.options_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)linearLayoutManager);
        this.recyclerView.setAdapter((RecyclerView.Adapter)this.adapter);
        this.recyclerView.addItemDecoration(new DividerDecoration(activity, 1));
        this.recyclerView.setClipToPadding(true);
    }

    /**
     * Returning true claims the error, which suppresses the default dialog and the
     * "q_and_a_import_failure" signal. The type is one of the import codes 10 to 13.
     */
    public static abstract interface ErrorHandler {
        public boolean handleError(Throwable e, Uri uri,int importType);
    }

    /**
     * Only a successful load does any work: it passes the scanned bitmap to the owner's
     * recognizeText. The other callbacks do nothing, and every boolean callback returns false.
     */
    class BitmapScanListener implements ImageLoader.ImageLoadListener {
        final QcmImportDialog owner;

        BitmapScanListener(QcmImportDialog qcmImportDialog) {
            this.owner = qcmImportDialog;
        }

        @Override
        public boolean onLoadStart(ImageLoader.ImageLoadRequest imageLoadRequest) {
            return false;
        }

        @Override
        public boolean onLoadFailed(ImageLoader.ImageLoadRequest imageLoadRequest, Throwable throwable) {
            return false;
        }

        @Override
        public void onLoadComplete(ImageLoader.ImageLoadRequest imageLoadRequest, boolean success) {
        }

        @Override
        public boolean onLoadSuccess(ImageLoader.ImageLoadRequest imageLoadRequest, Bitmap bitmap) {

            this.owner.recognizeText(bitmap);
            return false;
        }
    }

}
