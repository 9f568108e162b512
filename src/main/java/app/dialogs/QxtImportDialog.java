package app.dialogs;

import app.dialog.AlertDialogFragment2;

import app.io2.ImportCallbacks;

import app.resources2.DrawableIds;
import app.resources2.RawIds;
import app.resources2.StringIds;
import app.resources2.StringIds2;

import callbacks.MenuFilter;
import callbacks.ResultCallback2;

import importers.QxtImportTask;

import data.DataManager;

import promise.Promise;

import events.EventBus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.creator.entities.ImportResult;
import com.quasatro.core.entities.Qcm;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QxtImportDialog extends AlertDialogFragment2 {
    /**
     * Filled through addListeners; each parsed entity is passed to every listener in insertion
     * order.
     */
    final ConcurrentLinkedQueue<ImportCallbacks.EntityListener> listeners = new ConcurrentLinkedQueue<>();
    /**
     * Applied in insertion order, each filter's output feeding the next.
     */
    final ConcurrentLinkedQueue<MenuFilter> filters = new ConcurrentLinkedQueue<>();
    ResultCallback2 completionListener;

    /**
     * Runs when the import is cancelled; skipped when the activity is null or finishing.
     */
    private static void showNotice(FragmentActivity activity, Void arg) {
        final String message;

        if (activity != null && !activity.isFinishing()) {
            message = activity.getString(StringIds2.u0);
            ToastUtils.makeToast(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    private static void cancelImport(QxtImportTask task, DialogInterface listener) {
        task.cancel();
    }

    private void onEntityParsed(Qcm.QcmEntity entity, boolean proposal) {
        notifyListeners(entity, proposal);
    }

    /**
     * Attached through whenDone, so the progress dialog closes after success, error or cancel
     * alike.
     */
    private static void dismissProgress(ProgressDialog progressDialog, Promise promise) {
        progressDialog.dismiss();
    }

    /**
     * The error report is read from the task only after it has completed.
     */
    private void onImportDone(FragmentActivity activity, QxtImportTask importTask, final Uri uri, List result) {
        final ImportCallbacks.ErrorReport report = importTask.getErrorReport();
        showImportResult(activity, result, report, uri);
    }

    private void onImportFailed(FragmentActivity activity, final Uri uri, Throwable error) {
        showImportError(activity, error, uri);
    }

    /**
     * Outside touches cannot cancel the progress dialog, so only a cancel such as the back key
     * reaches cancelImport.
     */
    private void importFromUri(final Uri uri) {
        final FragmentActivity activity = getActivity();
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(StringIds2.V0));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // When a queue is empty, a null callback is passed, so listeners or filters added after
        // this call are never used for this import.
        final QxtImportTask importTask = DataManager.getQxtImporter().importQxt(
                uri != null ? uri.toString() : null,
                null,
                listeners.isEmpty() ? null : (entity, proposal) -> onEntityParsed(entity, proposal),
                filters.isEmpty() ? null : (items) -> applyFilters((List) items));

        // Success, error and cancel each go to their own handler; cancel ends in showNotice.
        importTask.whenDone((arg) -> dismissProgress(progressDialog, (Promise) arg))
                .onSuccess((result) -> onImportDone(activity, importTask, uri, (List) result))
                .onError((error) -> onImportFailed(activity, uri, error))
                .onCancel((arg) -> showNotice(activity, arg));

        progressDialog.setOnCancelListener((listener) -> cancelImport(importTask, listener));
    }

    private void showImportError(FragmentActivity activity, Throwable error, final Uri uri) {
        if (activity == null) {
            return;
        }

        QxtErrorDialog.newInstance(activity, error, uri, null);
    }

    /**
     * The toast uses a plural resource with the count; for example, 3 items selects the plural
     * form for 3. completionListener runs directly only when no review is needed and the event bus
     * dispatch returns true. The ImportResult object goes only to that event.
     */
    private void showImportResult(final FragmentActivity activity, final List result, final ImportCallbacks.ErrorReport report, Uri uri) {
        ToastUtils.makeToast(activity, activity.getResources().getQuantityString(RawIds.b, result.size(), result.size()), Toast.LENGTH_LONG).show();

        final ImportResult importResult = new ImportResult(result, null, null, "qxt");

        // a non-empty report needs a review step before completing
        if (report != null && !report.isEmpty()) {
            QaImportDialog.newInstance(activity, result, report, uri, this.completionListener);

        } else if (EventBus.getInstance().dispatch("q_and_a_import_completed", importResult, report, "qxt", uri, this.completionListener)) {
            if (this.completionListener != null) {
                this.completionListener.onComplete(result);
            }
        }
    }

    private List applyFilters(List items) {
        for (MenuFilter f : filters) {
            items = (List) f.apply(items);
        }

        return items;
    }

    private void notifyListeners(Qcm.QcmEntity e, boolean proposal) {
        for (ImportCallbacks.EntityListener c : listeners) {
            c.onEntityImported(e, proposal);
        }
    }

    /**
     * Returns the dialog already shown under the tag "ImportQcmInviteDialog", so callers can still
     * add listeners and filters before the user picks a file.
     */
    public static final QxtImportDialog newInstance(final FragmentActivity activity, ResultCallback2 completionListener) {

        final QxtImportDialog f = new QxtImportDialog();

        f.completionListener = completionListener;

        f.setTitle(activity.getString(StringIds2.y2));
        f.setMessage(activity.getString(StringIds2.n1));
        f.setIconResource(DrawableIds.z);
        f.setPositiveButtonText(activity.getString(StringIds2.f));
        f.setNegativeButtonText(activity.getString(StringIds2.d));

        f.setCheckboxVisible(true);
        f.setLabelClickToggles(true);
        f.showDialog(activity, "ImportQcmInviteDialog");

        return f;
    }

    /**
     * Shows a toast, then starts an implicit intent whose action is the package name plus
     * ".activity.READER". Any exception, such as no matching activity, gives an error toast and a
     * false result.
     */
    public static boolean openReader(final FragmentActivity activity) {
        try {
            ToastUtils.makeToastFromResource(activity, StringIds2.V0, Toast.LENGTH_LONG).show();

            final String action = activity.getPackageName() + ".activity.READER";
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("data_type", "uri");
            intent.putExtra("data", "raw:///" + StringIds.a);
            activity.startActivity(intent);

            return true;

        } catch (Exception e) {
            ToastUtils.makeToastFromResource(activity, StringIds2.z1, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Allows a single file only, and request code 11 is the only code onActivityResult handles.
     */
    private void pickTextFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(intent, 11);
        ToastUtils.makeToastFromResource(getActivity(), StringIds2.u1, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns whether the queue changed, as Collection.addAll does.
     */
    public boolean addFilters(Collection c) {
        return filters.addAll(c);
    }

    public boolean addListeners(Collection c) {
        return listeners.addAll(c);
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int id) {
        super.onButtonClicked(dialog, id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 11) {
                importFromUri(data.getData());
            }

        } else {
            ToastUtils.makeToastFromResource(getActivity(), StringIds2.C, Toast.LENGTH_SHORT).show();
        }

        dismiss();
    }

    @Override
    protected void onViewsReady(View view) {
        final FragmentActivity activity = getActivity();

        getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTextFile();
            }
        });

        getMessageView().setText(Html.fromHtml(messageText));
        getMessageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EventBus.getInstance().dispatch("editor.signal", null, "q_and_a_import_show_qxt_doc", "when_read_more")) {
                    openReader(activity);
                }
            }
        });

        getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DataManager.getPreferences().putBoolean("show_qxt_explanation_dialog", isChecked);
            }
        });

        getCheckboxLabel().setText(StringIds2.Y2);
    }

    @Override
    protected void onBeforeShow(View dialogView) {
        super.onBeforeShow(dialogView);
    }
}
