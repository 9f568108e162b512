package qcmdialogs;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media2.QcmMediaUtils;
import app.resources3.StringResources;
import callbacks.ResultCallback2;
import data.DataManager;
import tasks.BackgroundTask;

/**
 * The project viewer's Q&A edit dialog: the questions of the quiz, numbered, each with a box
 * (all checked). Saving removes the unchecked questions with their resources and saves the file.
 */
public final class QnAEditDialog {

    private QnAEditDialog() {
    }

    /**
     * Shows the questions of the file. The callback gets true once unchecked questions were removed
     * and the file saved, false when the dialog is closed without change (or the save failed, with
     * a toast). A quiz without questions shows a message instead of the list.
     */
    public static AlertDialog show(final FragmentActivity activity, final QcmFile file, final ResultCallback2 callback) {
        final List<Qcm> qcms = new ArrayList<>(file.getQcmList());
        final String[] labels = new String[qcms.size()];
        final boolean[] kept = new boolean[qcms.size()];
        for (int i = 0; i < labels.length; i++) {
            Qcm.Question question = qcms.get(i).getQuestion();
            String text = question != null ? question.getLabel() : null;
            labels[i] = (i + 1) + ". " + (text != null ? text : "");
        }
        Arrays.fill(kept, true);

        final boolean[] reported = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(StringResources.qna_edit_title)
                .setNegativeButton(StringResources.action_close, null);
        if (labels.length == 0) {
            builder.setMessage(StringResources.qna_no_questions);
        } else {
            builder.setMultiChoiceItems(labels, kept, (dialog, which, isChecked) -> kept[which] = isChecked)
                    .setPositiveButton(StringResources.action_save, (dialog, which) -> {
                        reported[0] = true;
                        saveKept(activity, file, qcms, kept, callback);
                    });
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!reported[0] && callback != null)
                    callback.onComplete(false);
            }
        });
        return builder.show();
    }

    private static void saveKept(final FragmentActivity activity, final QcmFile file, final List<Qcm> qcms, final boolean[] kept, final ResultCallback2 callback) {
        final List<Qcm> remaining = new ArrayList<>();
        final List<String> removedResources = new ArrayList<>();
        for (int i = 0; i < qcms.size(); i++) {
            if (kept[i])
                remaining.add(qcms.get(i));
            else
                removedResources.addAll(qcms.get(i).getResourceUris());
        }
        if (remaining.size() == qcms.size()) {
            if (callback != null)
                callback.onComplete(false);
            return;
        }
        DataManager.getTaskExecutor()
                .execute(BackgroundTask.create(() -> save(file, remaining, removedResources)))
                .onSuccess(saved -> {
                    if (callback != null)
                        callback.onComplete(true);
                })
                .onError(error -> {
                    error.printStackTrace();
                    ToastUtils.makeToastFromResource(activity, StringResources.error_message, Toast.LENGTH_LONG).show();
                    if (callback != null)
                        callback.onComplete(false);
                });
    }

    /**
     * Keeps only the remaining questions, deletes the resources of the removed ones and saves.
     */
    static QcmFile save(QcmFile file, List<Qcm> remaining, List<String> removedResources) throws IOException {
        file.setQcmList(remaining);
        QcmMediaUtils.deleteResources(removedResources, file);
        file.save();
        return file;
    }
}
