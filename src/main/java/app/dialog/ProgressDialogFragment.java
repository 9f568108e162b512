/*
 * Wraps a platform ProgressDialog that shows a message in a DialogFragment, and adds its own
 * cancel, show and dismiss listener lists, pause behaviour, keep-screen-on and orientation
 * locking. Most setters only store fields that onCreateDialog reads, so they must be called before
 * the dialog is created. setCanceledOnTouchOutside and setKeepScreenOnFlag also apply to a dialog
 * that already exists. Show listeners fire from onResume, not from the dialog's own show event.
 * The dismissed flag, set in onDismiss and cleared in show, makes a resume after dismissal dismiss
 * the fragment again. The orientation saved by lockOrientation is restored in onDismiss and in
 * onDestroyView.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import helpers.OrientationUtil;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * When both pause flags are set, cancelling wins over dismissing.
     */
    boolean cancelOnPause = false;
    boolean dismissOnPause = false;
    boolean cancelableOnTouchOutside = true;
    /**
     * The add methods reject duplicates, so each listener runs once per event.
     */
    private final List cancelListeners = new ArrayList(), showListeners = new ArrayList(),
        dismissListeners = new ArrayList();
    boolean keepScreenOn = false;
    /**
     * Holds -1 while no orientation is saved.
     */
    int savedOrientation = -1;
    boolean orientationLocked = false;
    String message;
    private boolean lockOnShow;
    boolean suppressShowListeners = false;

    private boolean dismissed = false;

    private void setScreenOn(Dialog dialog, boolean on) {
        if (dialog != null && dialog.getWindow() != null && dialog.getWindow().getDecorView() != null)
            dialog.getWindow().getDecorView().setKeepScreenOn(on);
    }

    public static ProgressDialogFragment create(String message) {
        ProgressDialogFragment pd = new ProgressDialogFragment();
        pd.message = message;
        return pd;
    }

    public static ProgressDialogFragment showProgress(FragmentActivity activity, String title) {
        ProgressDialogFragment fragment = create(title);
        // The given title becomes the dialog's message, and the fragment is added under the tag
        // "ProgressDialog".
        fragment.show(activity.getSupportFragmentManager(), "ProgressDialog");
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing has no effect unless the fragment is added and its dialog is showing.
        if (isDialogShowing()) {
            if (cancelOnPause) cancelDialog();
            else if (dismissOnPause) dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        // Example: the dialog is dismissed while the fragment stays around. On the next resume
        // dismissed is true, so the fragment is dismissed again and no show listeners run.
        if (dismissed)
            dismiss();
        else if (!suppressShowListeners)
            notifyOnShow(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is created with an empty title and the stored message.
        Dialog dialog = android.app.ProgressDialog.show(getActivity(), "", message);
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        setScreenOn(dialog, keepScreenOn);
        // The orientation is locked here, when the dialog is created, not when it first appears.
        if (lockOnShow) lockCurrentOrientation();
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        // The flag is reset after super.show, so a fragment shown again is not dismissed on its
        // next resume.
        dismissed = false;
    }

    public boolean addOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        if (cancelListeners.contains(onCancelListener)) return false;
        return cancelListeners.add(onCancelListener);
    }

    public boolean addOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        if (dismissListeners.contains(onDismissListener)) return false;
        return dismissListeners.add(onDismissListener);
    }

    public boolean addOnShowListener(DialogInterface.OnShowListener onShowListener) {
        if (showListeners.contains(onShowListener)) return false;
        return showListeners.add(onShowListener);
    }

    public boolean cancelDialog() {
        if (getDialog() != null) {
            getDialog().cancel();
            return true;
        }
        return false;
    }

    public boolean isDialogShowing() {
        // Returns false when the fragment is not added or has no dialog.
        return !isAdded() || getDialog() == null ? false : getDialog().isShowing();
    }

    protected void notifyOnShow(Dialog dialog) {
        if (!showListeners.isEmpty()) {
            Iterator iter = showListeners.iterator();
            while (iter.hasNext())
                ((DialogInterface.OnShowListener) iter.next()).onShow(dialog);
        }
    }

    public boolean removeOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        return dismissListeners.remove(onDismissListener);
    }

    void restoreOrientation() {
        Activity activity = getActivity();
        if (activity == null) return;
        // If the activity is gone, the method returns early and the saved orientation and locked
        // flag stay as they were.
        activity.setRequestedOrientation(savedOrientation);
        savedOrientation = -1;
        orientationLocked = false;
    }

    public ProgressDialogFragment setCancelOnPause(boolean cancelOnPause) {
        this.cancelOnPause = cancelOnPause;
        return this;
    }

    public ProgressDialogFragment setCanceledOnTouchOutside(boolean cancelOutside) {
        this.cancelableOnTouchOutside = cancelOutside;
        if (getDialog() != null) getDialog().setCanceledOnTouchOutside(cancelOutside);
        return this;
    }

    public ProgressDialogFragment setDismissOnPause(boolean dismissOnPause) {
        this.dismissOnPause = dismissOnPause;
        return this;
    }

    public ProgressDialogFragment setKeepScreenOnFlag(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
        setScreenOn(getDialog(), keepScreenOn);
        return this;
    }

    public ProgressDialogFragment setLockOnShow(boolean lockOnShow) {
        this.lockOnShow = lockOnShow;
        return this;
    }

    public ProgressDialogFragment setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (!cancelListeners.isEmpty()) {
            Iterator iter = cancelListeners.iterator();
            while (iter.hasNext())
                ((DialogInterface.OnCancelListener) iter.next()).onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dismissed = true;
        if (orientationLocked) restoreOrientation();
        // The loop runs over a copy, so a listener can remove itself while it runs, as the one
        // from setCancelableDelayed does.
        Iterator iter = new ArrayList(dismissListeners).iterator();
        while (iter.hasNext())
            ((DialogInterface.OnDismissListener) iter.next()).onDismiss(dialog);
    }

    public ProgressDialogFragment disableCancelable() {
        setCancelable(false);
        return this;
    }

    /**
     * The dialog is not cancelable until the delay passes. Example: 2000 makes it cancelable after
     * two seconds. A delay of 0 or less leaves it not cancelable. Dismissing earlier drops the
     * pending runnable, removes this listener and makes the dialog cancelable again. The Handler
     * is bound to the calling thread's Looper, so that thread needs one.
     */
    public void setCancelableDelayed(int delayMillis) {
        setCancelable(false);
        if (delayMillis > 0) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setCancelable(true);
                }
            }, delayMillis);
            addOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    handler.removeCallbacksAndMessages(null);
                    removeOnDismissListener(this);
                    setCancelable(true);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelable is reset to true before the view goes away, which also undoes
        // disableCancelable or a delay still pending.
        setCancelable(true);
        super.onDestroyView();
        if (orientationLocked) restoreOrientation();
    }

    public ProgressDialogFragment replaceOnShowListener(DialogInterface.OnShowListener listener) {
        // Replaces every existing show listener with this one.
        showListeners.clear();
        showListeners.add(listener);
        return this;
    }

    public int lockCurrentOrientation() {
        return lockOrientation(getActivity());
    }

    /**
     * Lock the provided activity's orientation
     * @param activity - The activity to lock orientation in
     * @return The orientation requested before locking, not the newly set one
     */
    public int lockOrientation(Activity activity) {
        // Without an activity, the previously saved orientation is returned and nothing changes.
        if (activity == null) return savedOrientation;
        int rotation = activity.getRequestedOrientation();
        // Rotations of 90 and 270 lock to landscape, and any other rotation locks to portrait.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                OrientationUtil.lockLandscape(activity);
                break;
            default:
                OrientationUtil.lockPortrait(activity);
        }
        // The value saved is the orientation requested before the lock, and it is what
        // restoreOrientation puts back.
        savedOrientation = rotation;
        orientationLocked = true;

        return rotation;
    }
}
