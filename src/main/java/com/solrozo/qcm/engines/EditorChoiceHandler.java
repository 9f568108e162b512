/*
 * Answers an editor prompt by showing a three-option choice dialog and settling the pending editor
 * request from the button pressed. The positive button proceeds at once, retargeting a
 * project-viewer intent to EditorActivity. The negative button waits for the session's promise to
 * complete before proceeding. The current activity of process.maker hosts both the toasts and the
 * dialog.
 */
package com.solrozo.qcm.engines;

import promise.Promise;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.app.editor.EditorHooks;
import com.android.qmaker.core.app.editor.EditorPrompts;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;

import app.resources3.LayoutIds;
import app.resources3.StringResources;

class EditorChoiceHandler implements Promise.PromiseListener {
    final QcmMaker.EnsureEngineStartedProcess process;
    final EditorHooks.Request request;
    final EditorHooks.Session session;

    EditorChoiceHandler(QcmMaker.EnsureEngineStartedProcess process, EditorHooks.Request request, EditorHooks.Session session) {
        this.process = process;
        this.request = request;
        this.session = session;
    }

    /**
     * Completion callback for the negative path. The Boolean outcome is ignored and the request
     * always proceeds after the toast.
     */
    private void showToastAndContinue(EditorHooks.Request request, Boolean b) {
        ToastUtils.makeToastFromResource(process.maker.getCurrentActivity(), StringResources.TOAST_CONTINUE_MESSAGE, Toast.LENGTH_SHORT).show();
        request.proceed();
    }

    /**
     * Any button other than positive or negative leaves the request without a proceed call.
     */
    private void choiceSelected(EditorHooks.Request request, EditorHooks.Session session, AlertDialogFragment2 d, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Matches by simple-name substring, so any component class whose name contains
            // ProjectViewerActivity is redirected to the editor.
            if (request.intent().getComponent().getClassName().contains(ProjectViewerActivity.class.getSimpleName())) {
                request.intent().setClass(process.maker.getCurrentActivity(), EditorActivity.class);
            }

            request.proceed();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            ToastUtils.makeToastFromResource(process.maker.getCurrentActivity(), StringResources.TOAST_RETRY_MESSAGE, Toast.LENGTH_SHORT).show();
            // Proceeding is deferred until the session promise completes rather than done here.
            session.promise().onComplete(aBoolean -> showToastAndContinue(request, aBoolean));
        }
    }

    public void showChoiceDialog(EditorPrompts.Prompt prompt) {
        // The current activity must be a FragmentActivity or this cast throws.
        DialogUtils.buildMessageDialog((FragmentActivity) process.maker.getCurrentActivity(), LayoutIds.CHOICE_DIALOG_LAYOUT, process.maker.getString(StringResources.CHOICE_TITLE), process.maker.getString(StringResources.CHOICE_BODY),
                new String[]{
                        process.maker.getString(StringResources.CHOICE_OPTION_ONE),
                        process.maker.getString(StringResources.CHOICE_OPTION_TWO),
                        process.maker.getString(StringResources.CHOICE_OPTION_THREE)
                }, (d, which) -> choiceSelected(request, session, d, which));
    }

    @Override
    public void onPromise(Object o) {
        showChoiceDialog((EditorPrompts.Prompt) o);
    }
}
