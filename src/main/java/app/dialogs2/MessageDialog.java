/*
 * Builds and shows alert dialogs with a title, a main message, an optional second message and up
 * to three buttons, reporting the pressed button through a callback. The general create method
 * picks the icon, fills the views and maps the button labels. The other factories wrap it for a
 * typed click listener, a single OK alert and file errors. createFileError chooses the texts and
 * buttons from the kind of error and, on the positive button, opens the file in the editor, with
 * the checkup enabled when only repair applies. The second message is kept in a field and applied
 * once views exist; a dialog whose second message is null dismisses itself when its views are
 * ready.
 */
package app.dialogs2;

import app.dialog.AlertDialogFragment2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.io2.ImportCallbacks;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import com.android.qmaker.core.app.editor.EditorLauncher;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QcmFile;

import callbacks.ResultCallback2;
import utils.ResourceChecker;
import utils.ResourceUtils;
import utils.StringUtils;

public class MessageDialog extends AlertDialogFragment2
{


    /**
     * The icon may be null for the default message icon, a value whose string form is numeric for
     * an icon resource, or other text that is shown as content instead of an icon.
     */
    public static MessageDialog create(FragmentActivity activity, Object icon, String title, String message, String message2, String[] buttons, ResultCallback2 callback)
    {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.callback = callback;

        if (icon == null)
        {
            messageDialog.setIconResource(LayoutIds.ic_message);
        } else if (ResourceChecker.isNumeric(icon.toString()))
        {
            messageDialog.setIconResource(ResourceUtils.toInt(icon));
        } else
        {
            messageDialog.setContentText(ResourceUtils.asString(icon));
        }
        messageDialog.setContentLayout(StyleIds.dialog_message);
        messageDialog.setMessage2(message2);
        messageDialog.setInputVisible(false);
        // Title and message are set after showDialog, while the second message is only stored and
        // applied in onBeforeShow.
        messageDialog.showDialog(activity, "QDialog");
        messageDialog.setTitle(title);
        messageDialog.setMessage(message);


        // Labels map by position to positive, negative and neutral; entries past the third are
        // ignored, and a null or empty array sets none here.
        if (buttons != null)
        {
            if (buttons.length > 0)
            {
                messageDialog.setPositiveButtonText(buttons[0]);
            }
            if (buttons.length > 1)
            {
                messageDialog.setNegativeButtonText(buttons[1]);
            }
            if (buttons.length > 2)
            {
                messageDialog.setNeutralButtonText(buttons[2]);
            }
        }

        return messageDialog;
    }



    /**
     * create without a second message; the listener gets the dialog and the button constant.
     */
    public static MessageDialog create(FragmentActivity activity, Object icon, String title, String message, String[] buttons, final ButtonClickListener listener)
    {
        // A one-element array lets the callback reach the dialog that create returns; the callback
        // fires only on a later button press, after the slot is filled.
        final MessageDialog[] dialog = new MessageDialog[1];
        dialog[0] = create(activity, icon, title, message, "", buttons, listener == null ? null : new ResultCallback2()
        {
            @Override
            public void onComplete(Object which)
            {
                // The button code arrives as the Integer that onButtonClicked passes to the
                // callback.
                listener.onClick(dialog[0], (Integer) which);
            }
        });
        return dialog[0];
    }

    /**
     * A message with a single OK button.
     */
    public static MessageDialog showAlert(FragmentActivity activity, int icon, String title, String message)
    {
        return create(activity, icon, title, message, "", new String[]{activity.getString(StringResources.ok)}, null);
    }

    /**
     * An unshown dialog for a wait: no button, and the loading text unless a message is set.
     */
    public static MessageDialog newLoadingDialog()
    {
        final MessageDialog dialog = new MessageDialog();
        dialog.setContentLayout(StyleIds.dialog_message);
        dialog.setInputVisible(false);
        // An empty string rather than null keeps onViewsReady from dismissing the dialog.
        dialog.message = "";
        dialog.setViewCallback(new ViewCallback()
        {
            @Override
            public void onViewPrepared(AlertDialogFragment2 d, View root)
            {
                // Checked when the view is prepared, so a message set before then takes the place
                // of the loading text.
                if (StringUtils.isEmpty(dialog.messageText))
                {
                    dialog.setMessage(root.getContext().getString(StringResources.message_loading), false);
                }
            }

            @Override
            public void onViewAttached(AlertDialogFragment2 d, View root)
            {
            }
        });
        return dialog;
    }

    public interface ButtonClickListener
    {
        void onClick(MessageDialog dialog, int button);
    }

    public static MessageDialog createError(FragmentActivity activity, int icon, String title, QcmFile file, Throwable error, boolean repairEnabled) {
        // Same as createFileError with no callback.
        return createFileError(activity, icon, title, file, error, repairEnabled, null);
    }

    public static MessageDialog createFileError(final FragmentActivity activity,
                                                int icon,
                                                String title,
                                                final QcmFile file,
                                                Throwable error,
                                                final boolean repairEnable,
                                                final ResultCallback2 callback)
    {
        // Default headline naming the file; replaced below by the plural form when a checkup
        // reports more than one issue.
        String message1 = String.format(activity.getString(StringResources.file_error_message), StringUtils.sanitize(file.getTitle()));
        String message2;
        String[] buttons;
        boolean openInAppEnabled = false;
        if (error instanceof ImportCallbacks.CheckupException)
        {
            ImportCallbacks.CheckupException quasatroCallbackError = (ImportCallbacks.CheckupException) error;
            if (quasatroCallbackError.getIssueCount() > 1) {
                // The format receives the issue count, the sanitized title and the count again.
                message1 = String.format(activity.getString(StringResources.file_errors_message), quasatroCallbackError.getIssueCount(), StringUtils.sanitize(file.getTitle()), quasatroCallbackError.getIssueCount());
            }
            message2 = quasatroCallbackError.getDisplayMessage(activity);
            // The file can be opened directly unless it has repair issues, or if its first issue is an openable one.
            if (quasatroCallbackError.containsIssue(ImportCallbacks.RepairIssue.class))
            {
                openInAppEnabled = quasatroCallbackError.getIssue(0) != null && quasatroCallbackError.getIssue(0) instanceof ImportCallbacks.OpenableIssue;
            } else
            {
                openInAppEnabled = true;
            }
        } else
        {
            // Errors other than a checkup failure get a generic detail line naming the file, and
            // opening stays disabled.
            message2 = String.format(activity.getString(StringResources.file_error_details), StringUtils.sanitize(file.getName()));
        }

        // With nothing to offer, a single Close button is used; otherwise Open and Dismiss, where
        // the first label is always the positive button.
        if (!repairEnable && !openInAppEnabled)
        {
            buttons = new String[]{
                    activity.getString(StringResources.close_label),
            };
        } else
        {
            buttons = new String[]{
                    activity.getString(StringResources.open_label),
                    activity.getString(StringResources.dismiss_label),
            };
        }

        // Effectively final copy so the anonymous callback can read it.
        final boolean finalOpenInAppEnabled = openInAppEnabled;
        return MessageDialog.create(
                activity,
                icon,
                title,
                message1,
                message2,
                buttons,
                new ResultCallback2()
                {

                    public void onResult(Integer i)
                    {
                        // Any positive press is treated as Open; with a lone Close button both
                        // flags are false, so nothing launches and only the callback runs.
                        if (i == DialogInterface.BUTTON_POSITIVE)
                        {
                            if (repairEnable || finalOpenInAppEnabled)
                            {
                                EditorLauncher prepare = QcmMaker.getInstance().getEditorManager().prepare(file);
                                // Repair-only case: the editor is launched in the project viewer
                                // with the checkup extra instead of the default target.
                                if (!finalOpenInAppEnabled)
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("checkup_enable", true);
                                    prepare.withExtras(bundle).withActivity(ProjectViewerActivity.class);
                                }
                                prepare.launch(activity);
                            }
                        }

                        // The callback receives the button code whether or not anything was
                        // launched.
                        if (callback != null)
                        {
                            callback.onComplete(i);
                        }
                    }

                    @Override
                    public void onComplete(Object o)
                    {
                        onResult((Integer) o);
                    }
                });
    }



    public TextView getMessageView2()
    {
        return getDecorView2().findViewById(StringIds.message_text);
    }

    /**
     * Text of the second message, kept so it can be applied once the views exist.
     */
    String message;

    public void setMessage2(String message)
    {
        this.message = message;
        // Before the decor view exists the text is only stored; onBeforeShow applies it later.
        if (getDecorView2() != null)
        {
            if (getMessageView2() != null) {
                getMessageView2().setText(message);
            }
            else
            {
                getMessageView2().setVisibility(View.GONE);
            }
        }

    }
    ResultCallback2 callback;

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which)
    {
        super.onButtonClicked(dialog, which);
        if (callback != null)
        {
            callback.onComplete(which);
        }


    }

    @Override
    protected void onViewsReady(View decorView)
    {

        // Dialogs whose second message was never set, or set to null, close as soon as their views
        // are ready.
        if (message == null)
        {
            dismiss();
        }

    }

    @Override
    protected void onBeforeShow(View view)
    {
        super.onBeforeShow(view);
        // Re-applies the stored second message now that the decor view exists.
        setMessage2(message);
    }



}
