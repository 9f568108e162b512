/*
 * Lets the user pick a subject from the subject store, and shows a badge next to the selection
 * when that subject was updated after a fixed cut-off. Tapping the badge opens SubjectIconDialog
 * for that subject and cancels this dialog. Submitting search text opens SubjectIconDialog titled
 * with the text. Both paths pass the same completion callback. Every selection change goes through
 * bindSubject, which rebinds the badge's click target and refreshes its visibility.
 */
package app.dialogs2;

import android.text.Editable;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.IconItem;

import callbacks.ResultCallback2;

import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import data.DataManager;

import images.ImageLoader;

import java.util.Date;

public class SubjectChooserDialog extends IconPickerDialog {

    /**
     * The badge is looked up in onViewsReady and is null before that, which is why the message
     * hooks check it.
     */
    View newBadge;

    /**
     * The argument serves only as a null guard; the timestamp is read from selectedItem. The
     * result tells whether the badge became visible. If an exception occurs, the badge is left
     * unchanged and false is returned.
     */
    private boolean updateNewBadge(Subject subject) {

        if (subject == null)
            return false;

        try {
            // The badge is shown only for subjects updated after this date
            final Date NEW_SUBJECT_BREAKPOINT = QSummary.DATE_FORMAT.parse("2018-03-19T14:10:11.904+0000");
            if (((Subject) selectedItem).getUpdatedAtTimeStamp() > NEW_SUBJECT_BREAKPOINT.getTime()) {
                newBadge.setVisibility(View.VISIBLE);
                return true;
            } else {
                newBadge.setVisibility(View.INVISIBLE);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private void assignAndDismiss(final FragmentActivity activity, Subject subject, View v) {
        // The method does nothing when the activity is gone or finishing.
        if (activity == null || activity.isFinishing())
            return;
        // The new dialog gets the picked subject and this dialog's completionListener, so it
        // delivers the final result; this chooser is cancelled afterwards.
        SubjectIconDialog.newInstance(activity, getImageLoader(), subject, completionListener);
        cancel();
    }

    public static SubjectChooserDialog newInstance(FragmentActivity activity, Subject seletedSubject, ImageLoader imageLoader, ResultCallback2 completionListener) {
        final SubjectChooserDialog dialog = new SubjectChooserDialog();
        dialog.setSelectedItem(seletedSubject);
        dialog.completionListener = completionListener;
        dialog.setTitle(activity.getString(StringResources.choose_subject));
        dialog.setMessage(activity.getString(StringResources.choose_subject_message));
        dialog.setContentLayout(StyleIds.dialog_subject_chooser);
        dialog.setInputFocusable(false);
        dialog.setImageLoader(imageLoader);
        dialog.setInputHint(activity.getString(StringResources.search));
        dialog.setProvider(DataManager.getInstance().getSubjectStore());
        dialog.setIconResource(LayoutIds.ic_subject);
        dialog.setImageOptions(dialog);
        // The negative button reads "clear" when a subject is preselected and "skip" otherwise.
        dialog.setNegativeButtonText(activity.getString(seletedSubject != null ? StringResources.clear : StringResources.skip));
        dialog.setPositiveButtonText(activity.getString(StringResources.done));
        dialog.setAttachEnabled(true);
        dialog.show(activity.getSupportFragmentManager(), "SubjectChooserDialog");
        return dialog;
    }


    @Override
    protected void updateButtons(final IconItem subject) {
        // Routing through bindSubject keeps the badge in step with every selection change.
        bindSubject((Subject) subject);
    }

    @Override
    protected void onTextSubmitted(String text) {
        // The text argument is ignored; the search field is read again, trimmed, and used as the
        // title of a new subject dialog.
        SubjectIconDialog.newInstanceWithTitle(getActivity(), getImageLoader(), searchField.getText().toString().trim(), completionListener);
    }

    @Override
    protected void showDefaultMessage() {
        super.showDefaultMessage();
        // The badge is hidden while the default message is on screen.
        if (newBadge != null)
            newBadge.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void showTypingMessage(Editable text) {
        super.showTypingMessage(text);
        // The badge is also hidden while the typing message is shown.
        if (newBadge != null)
            newBadge.setVisibility(View.INVISIBLE);
    }

    protected void bindSubject(final Subject subject) {
        // This calls the parent's updateButtons directly, because going through this class's
        // override would call bindSubject again without end.
        super.updateButtons(subject);
        final FragmentActivity activity = getActivity();
        // newBadge is dereferenced without a check, so this must run after onViewsReady. The
        // listener captures the current activity and subject.
        newBadge.setOnClickListener(v -> assignAndDismiss(activity, subject, v));
        updateNewBadge((Subject) selectedItem);
    }


    @Override
    protected void onViewsReady(final View layout) {
        super.onViewsReady(layout);
        newBadge = layout.findViewById(StringIds.new_badge);
        IconItem selet = selectedItem;
        // With nothing selected the badge is hidden; otherwise it is bound to the preselected
        // subject straight away.
        if(selet == null) {
            newBadge.setVisibility(View.INVISIBLE);
        }else {
            bindSubject((Subject) selectedItem);
        }

    }

    @Override
    protected void onBeforeShow(View v) {
        super.onBeforeShow(v);
        if(getImageLoader() != null){
            // Failed icon loads fall back to the generic subject icon.
            getImageLoader().setErrorImage(LayoutIds.ic_subject);
        }
    }
}
