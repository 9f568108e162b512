package qcmdialogs;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.utils.CompatibilityUtils;

import java.io.IOException;
import java.util.Iterator;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.resources3.LayoutIds;
import app.resources3.StringResources;
import callbacks.ResultCallback2;
import data.DataManager;
import tasks.BackgroundTask;

/**
 * The project viewer's compatibility dialogs: the state of a quiz's compatibility patch (the
 * "compat_bt_3_and_lower" flag that keeps it readable by build tools 3 and lower) and its removal.
 */
public final class CompatibilityDialog {

    public static final String FLAG = "compat_bt_3_and_lower";
    /**
     * Reported once the patch is removed and the file saved.
     */
    public static final int STATE_FIXED = 255;

    private CompatibilityDialog() {
    }

    /**
     * A patched quiz gets the removal dialog (showFix). Otherwise an information dialog tells that
     * the quiz needs no patch, with its build tools version; closing it reports the button, a
     * cancel reports 0.
     */
    public static AlertDialogFragment2 show(final FragmentActivity activity, final QcmFile file, final ResultCallback2 callback) {
        if (CompatibilityUtils.hasCompatibilityFlag(file, FLAG))
            return showFix(activity, file, callback);
        QSummary summary = file.getSummary();
        String message = activity.getString(StringResources.compat_no_patch);
        if (summary != null && summary.getConfig() != null)
            message += "<br/><br/>" + activity.getString(StringResources.label_build_tools_version)
                    + " : " + summary.getConfig().getBuildToolsVersion();
        AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog(activity, LayoutIds.compatibility,
                activity.getString(StringResources.title_compatibility), message,
                new String[]{activity.getString(StringResources.action_close)},
                (d, which) -> report(callback, which));
        dialog.setCancelListener(d -> report(callback, 0));
        return dialog;
    }

    /**
     * Offers to remove the compatibility patch. The positive button drops the flag from the
     * summary's used features and saves the file on the task executor, then reports STATE_FIXED;
     * a failed save shows a toast and reports nothing. The negative button reports itself, a cancel
     * reports 0.
     */
    public static AlertDialogFragment2 showFix(final FragmentActivity activity, final QcmFile file, final ResultCallback2 callback) {
        AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog(activity, LayoutIds.iconBuildTools,
                activity.getString(StringResources.remove_patch_title),
                activity.getString(StringResources.buildToolsFixMessage) + "<br/><br/>" + activity.getString(StringResources.remove_patch_description),
                new String[]{activity.getString(StringResources.remove_patch_title), activity.getString(StringResources.action_cancel)},
                new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 d, int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            report(callback, which);
                            return;
                        }
                        DataManager.getTaskExecutor()
                                .execute(BackgroundTask.create(() -> removePatch(file)))
                                .onSuccess(saved -> report(callback, STATE_FIXED))
                                .onError(error -> {
                                    error.printStackTrace();
                                    ToastUtils.makeToastFromResource(activity, StringResources.fixFailedMessage, Toast.LENGTH_LONG).show();
                                });
                    }
                });
        dialog.setCancelListener(d -> report(callback, 0));
        return dialog;
    }

    /**
     * Drops the compatibility flag from the file's used features and saves the file.
     */
    static QcmFile removePatch(QcmFile file) throws IOException {
        Iterator<QSummary.Feature> features = file.getSummary().getUsedFeatures().iterator();
        while (features.hasNext()) {
            if (FLAG.equals(features.next().getReference()))
                features.remove();
        }
        file.save();
        return file;
    }

    private static void report(ResultCallback2 callback, int state) {
        if (callback != null)
            callback.onComplete(state);
    }
}
