/*
 * A configurable alert dialog hosted in a DialogFragment. Setters store the title, message, input,
 * checkbox, icon, button and layout options in fields, and refreshViews copies them onto views it
 * finds by id in the dialog window's decor view. onCreateDialog builds the AlertDialog through
 * dialogCreator (buildDialog by default). onActivityCreated then posts setupViews 50 ms later,
 * which runs the first refresh; setters called with instant=true refresh again only while
 * isDialogShowing() holds. Button presses go from onClick or handleButtonPress into
 * notifyButtonClick, and the show, cancel, dismiss, start, activity-result and permission
 * callbacks are fanned out to their listener lists. dialogShown is set in show() and cleared in
 * onDismiss and onDestroy, and it gates refreshing; mainHandler holds delayed work that onDestroy
 * discards.
 */
package app.dialog;

import app.res.DimenRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

import app.io2.AppUtils;
import app.io2.ScaledImageListener;
import app.io2.Triplet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ButtonBarLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import utils.BitmapUtils;
import utils.Haptics;
import helpers.OrientationUtil;
import utils.ResourceUtils;

import images.ImageLoader;
import links.LinkDialog;
import app.widget.OverlayHelper;

/**
 * Implements DialogInterface itself, so callers can cancel() or dismiss() the fragment directly.
 * It also implements OverlayHelper.OverlayListener, which is the object refreshViews and
 * setAttachEnabled pass to overlayHelper.start(this), and whose onVisibilityChanged drives the
 * overlay view.
 */
public class AlertDialogFragment2 extends DialogFragment implements DialogInterface.OnClickListener, OverlayHelper.OverlayListener, DialogInterface {

    /**
     * Image source read by loadIcon. A Bitmap is scaled, a Drawable is set directly, and a
     * digits-only positive value is used as a resource id. Any other non-empty string is loaded
     * through imageLoader, and null hides the icon view.
     */
    protected Object content;
    protected String titleText;
    protected String messageText;
    protected String inputText;
    protected String inputHint;
    protected String checkboxText;
    Dialog dialog;
    /**
     * ButtonClickListener entries that notifyButtonClick calls in insertion order.
     * addButtonClickListener skips null but does not reject duplicates, so a listener added twice
     * is called twice.
     */
    final List buttonClickListeners = new ArrayList<>();
    /**
     * Layout that buildDialog passes to AlertDialog.Builder.setView. onCreateDialog throws when it
     * is 0, so it must stay non-zero until the dialog is created.
     */
    int contentLayoutId = LayoutRes.alert_dialog;
    private DialogInterface.OnCancelListener cancelListener;
    ImageLoader imageLoader;
    String inputRegex;
    /**
     * -1 means unset. setInputType marks the input visible for any value >= 0, but refreshViews
     * applies only values > 0 to the EditText.
     */
    int inputType = -1;
    /**
     * -1 keeps the layout's own line limit, because refreshViews calls setMaxLines only for values
     * > 0.
     */
    int inputMaxLines = -1;
    boolean inputVisible = false;
    boolean inputFocusable = true;
    boolean hideKeyboardOnShow = false;
    boolean checkboxVisible = false;
    boolean labelClickToggles = false;
    ViewCallback viewCallback;
    boolean cancelable = true;
    boolean canceledOnTouchOutside = true;

    boolean dismissOnStart = false;
    boolean roundImage = true;
    MovementMethod movementMethod;
    Integer linkTextColor;
    LinkDialog.LinkClickListener linkClickListener;
    ContentType contentType;
    Integer messageTextUnit;
    Float messageTextSize;
    Float buttonTextSize;
    Integer buttonTextSizeUnit;
    Float inputTextSize;
    Integer inputTextUnit;
    Float titleTextSize;
    Integer titleTextSizeUnit;
    Float checkboxTextSize;
    Integer checkboxTextUnit;
    Integer justificationMode;
    Float lineSpacingMultiplier;
    Float lineSpacingExtra;
    TextWatcher inputWatcher;
    Integer imagePadding;
    Integer iconSize;
    Boolean checkboxChecked;
    /**
     * Hidden by default. refreshViews leaves the separator view untouched only when this is null,
     * and otherwise shows or hides it.
     */
    Boolean separatorVisible = false;
    private String positiveButtonText = null;
    private String negativeButtonText = null;
    private String neutralButtonText = null;
    /**
     * Checked in queue order by handleButtonPress; the first interceptor that returns true stops
     * the press. Entries are inserted through AppUtils.addToQueue at the position given to
     * addButtonInterceptor.
     */
    private final ConcurrentLinkedQueue buttonInterceptors = new ConcurrentLinkedQueue<>();
    private final List dismissListeners = new ArrayList<>();

    private final List cancelListeners = new ArrayList<>();

    private final List showListeners = new ArrayList<>();

    private final List activityResultListeners = new ArrayList<>();
    private final List permissionListeners = new ArrayList<>();
    private final List startListeners = new ArrayList<>();
    private final List setupListeners = new ArrayList<>();
    Integer positiveButtonTextColor;
    Integer negativeButtonTextColor;
    Integer neutralButtonTextColor;
    private DialogInterface.OnClickListener buttonClickListener;
    /**
     * Created lazily by refreshViews around the decor view. setAttachEnabled can start or stop it
     * only after that first refresh, and onDestroy stops it.
     */
    OverlayHelper overlayHelper;
    /**
     * Holds the most recent overlay update posted by onVisibilityChanged.
     */
    private Runnable overlayRunnable;
    /**
     * onAttach forces this to false on tall portrait screens; see the aspect check there.
     */
    boolean attachEnabled = false;
    boolean overlayVisible = true;
    boolean lockOrientation = false;
    /**
     * Carries delayed link actions, overlay visibility updates and the setCentered and
     * setDefaultButton work. onDestroy removes all of its pending posts.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    boolean keepScreenOn = false;
    boolean autoStackButtons = true;
    boolean forceStackButtons = false;
    boolean largeIconMode = false;
    boolean fullWidthButtons = true;
    /**
     * true from show() until onDismiss or onDestroy; showDialogNow also sets it. isDialogShowing()
     * reads it, so refreshViews works before the window reports isShowing().
     */
    boolean dialogShown = false;

    /**
     * Triplet entries for extra buttons. first is the label, second the which value passed to
     * notifyButtonClick, and third an optional insert index in the stacked layout. A non-empty
     * list forces the stacked rebuild in refreshViews.
     */
    final List buttonSpecs = new ArrayList<>();
    /**
     * Custom buttons built from buttonSpecs on the last stacked refresh. getButton reads
     * non-negative indexes from this list.
     */
    List buttons = new ArrayList<>();
    /**
     * Panel that already received the extra 30 px of bottom padding. Repeated refreshes compare
     * against it, so the padding is added only once per panel.
     */
    ViewGroup paddedPanel;


     /**
      * Default DialogCreator. setDialogCreator replaces it, and onCreateDialog always calls
      * whatever dialogCreator holds.
      */
     final DialogCreator defaultDialogCreator = this::buildDialog;

    /**
     * Uses dialogTheme only when it is non-zero. It inflates contentLayoutId and adds only the
     * buttons whose stored text is non-null, each routing clicks to onClick. The theme parameter
     * is not read. The result is stored in dialog because getDialog() returns that field.
     */
    private Dialog buildDialog(FragmentActivity activity, Bundle savedInstanceState, int theme) {
        AlertDialog.Builder builder = dialogTheme != 0 ? new AlertDialog.Builder(activity, dialogTheme) : new AlertDialog.Builder(activity);
        builder.setView(contentLayoutId);

        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, this);
        }
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, this);
        }
        if (neutralButtonText != null) {
            builder.setNeutralButton(neutralButtonText,this);
        }
        dialog = builder.create();

        return dialog;
    }

    DialogCreator dialogCreator = defaultDialogCreator;

    /**
     * Allows intercepting button presses.
     * Returns true if the click was handled and shouldn't be notified to other listeners.
     */
    public interface ButtonInterceptor {
        /**
         * Receives the same which value that notifyButtonClick gets: a BUTTON_ constant or a
         * custom button's id.
         */
        boolean intercept(int which);
    }

    public interface ButtonClickListener {
        void onClick(AlertDialogFragment2 dialog, int which);
    }

    /**
     * onCreateDialog passes contentLayoutId as the theme argument and expects a non-null Dialog
     * back, since it calls setCanceledOnTouchOutside on the result right away.
     */
    public interface DialogCreator {
        Dialog create(FragmentActivity activity, Bundle savedInstanceState, int theme);
    }

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface PermissionListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public interface StartListener {
        void onDialogStart(AlertDialogFragment2 dialog);
    }

    public interface DialogSetupListener {
        void onDialogCreated(Dialog dialog);
    }

    /**
     * refreshViews calls onViewPrepared after the text, icon, checkbox and button styling and the
     * overlay start, but before the button stacking. It calls onViewAttached last, after
     * onViewsReady. An exception from onViewAttached cancels the dialog.
     */
    public interface ViewCallback {
        void onViewPrepared(AlertDialogFragment2 dialog, View root);
        void onViewAttached(AlertDialogFragment2 dialog, View root);
    }

    /**
     * HTML makes refreshViews parse messageText with Html.fromHtml and install a movement method;
     * TEXT or null sets the string as is.
     */
    public enum ContentType {
        TEXT,
        HTML;
    }

    /**
     * What a tapped link does in the movement method from setLinkActionDelayed: NOTHING installs a
     * plain LinkMovementMethod, CANCEL calls cancel() and DISMISS calls dismiss().
     */
    public enum LinkAction {
        NOTHING,
        DISMISS,
        CANCEL;
    }

    /**
     * Remembers the orientation requested before locking it, so it can be restored later.
     */
    int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Set by applyOrientationLock and checked in onDestroy, so restoreOrientation runs only after
     * a lock was actually taken.
     */
    boolean orientationLocked = false;

    /**
     * Calls the onViewCreated hook, applies all stored settings through refreshViews, installs
     * regex validation when inputRegex is set, and asks for the keyboard for an empty visible
     * input. Nothing happens while there is neither a decor view nor a fragment view.
     */
    private void setupViews() {
        View root = getDecorView2();
        if (root == null) {
            return;
        }

         onViewCreated(root);

        refreshViews();

        if (!TextUtils.isEmpty(inputRegex)) {
            updateInputValidation();
        }

        EditText editText = getInputView();
        // The keyboard is requested only when the input is visible and still empty, so prefilled
        // text does not pop it up.
        if (editText != null && TextUtils.isEmpty(editText.getText())&&inputVisible) {
            Haptics.showKeyboard(getContext());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
        super.onActivityCreated(savedInstanceState);

        // A 50 ms delay on the current thread's looper runs setupViews after this lifecycle
        // callback returns. setupViewsIfAdded drops the work if the fragment was removed in the
        // meantime.
        new Handler().postDelayed(() -> setupViewsIfAdded(), 50);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure during creation closes the dialog instead of leaving it half set up.
            dismiss();
        }
    }

    /**
     * Hides the soft keyboard only if Haptics reports it shown, so it is a no-op otherwise.
     */
    private static void hideKeyboardIfShown(FragmentActivity activity) {
        if (Haptics.isKeyboardShown(activity)) {
            Haptics.hideSoftKeyboard(activity);
        }
    }

    /**
     * Guards the delayed setupViews call, because the fragment may have been removed during the 50
     * ms wait.
     */
    private void setupViewsIfAdded() {
        if (isAdded()) {
           setupViews();
        }
    }

    /**
     * Prefers the dialog's input when it holds focus and otherwise uses the activity's focused
     * view. It hides the keyboard for that view, clears its focus, and returns early when the
     * activity is missing or finishing.
     */
    protected void hideKeyboard(){
        View input = getInputView();
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

         View hid = null;
        if (input != null && input.hasFocus()) {
            hid = input;
        }

         if (hid == null) {
            hid = activity.getCurrentFocus();
        }

         if (hid != null) {
           Haptics.hideSoftKeyboard(hid);
            hid.clearFocus();
        }

         // A second check 200 ms later hides the keyboard through the activity if it is still
         // reported shown after the focus was cleared.
         new Handler(Looper.getMainLooper()).postDelayed(() -> {
            hideKeyboardIfShown(activity);
        }, 200);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fails fast, because buildDialog inflates this id as the whole dialog content.
        if (contentLayoutId == 0) {
            throw new IllegalArgumentException("some layout should be define using setContentView for this inputDialog.");
        }

        // The created dialog is kept in the dialog field, which getDialog() returns to the rest of
        // the class.
        dialog = dialogCreator.create(getActivity(), savedInstanceState, contentLayoutId);

       // Setup listeners see the dialog before the cancel flags and the show listener are applied,
       // so those settings override anything the listeners set on the same properties.
       for (DialogSetupListener it : ((List<DialogSetupListener>) setupListeners)) {
            it.onDialogCreated(dialog);
        }

        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

        dialog.setCancelable(cancelable);

        // The show callback goes through notifyShowListeners, which applies keepScreenOn and runs
        // onBeforeShow and the registered show listeners.
        dialog.setOnShowListener((i) -> notifyShowListeners(i));

        // The lock is taken when the dialog is created, and onDestroy undoes it through
        // restoreOrientation.
        if (lockOrientation) {
            lockOrientationNow();
        }

        Window window = dialog.getWindow();
        if (window != null) {
            // A focusable visible input asks for the keyboard to open with the window; otherwise
            // it starts hidden. Both modes resize the window for the keyboard.
            if (isInputFocusable() && isInputVisible() && isInputFocusable()) {

                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

        }

        Dialog finalDialog = dialog;

        if (finalDialog != null) {
            // Subclass hook that runs after the window settings and before the dialog is returned
            // to the framework.
            onDialogReady(finalDialog, savedInstanceState);
        }

        return dialog;
    }

    protected void onDialogReady(Dialog dialog, Bundle savedInstanceState) {
    }

    /**
     * Touch listener for the input. On ACTION_UP with attach enabled, it hides the overlay view.
     * It returns false, so the EditText still handles the touch itself.
     */
    private boolean hideOverlayOnTouch(View it, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (isAttachEnabled()) {

                View overlay = getDecorView2().findViewById(IdRes.overlay);
                if (overlay != null) overlay.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * spec.second must be an Integer; it becomes the which value seen by onButtonClicked and the
     * ButtonClickListeners.
     */
    private void onCustomButtonClick(Triplet spec, View view) {
        notifyButtonClick(((Integer) spec.second).intValue());
    }


    /**
     * Notifies the cancel listeners on a dismiss, not only on a real cancel.
     */
    private void onDismissNotifyCancel(DialogInterface it) {
        List list = cancelListeners;

        for (Object el : list) {
            DialogInterface.OnCancelListener listener = (DialogInterface.OnCancelListener) el;
            listener.onCancel(it);
        }
    }

    private void notifyCancelListeners(DialogInterface it) {
        List list = cancelListeners;

        for (Object el : list) {
            DialogInterface.OnCancelListener listener = (DialogInterface.OnCancelListener) el;
            listener.onCancel(it);
        }
    }

    /**
     * Nothing happens when isDetached() is true or getActivity() is null. An exception from onBeforeShow or from
     * any show listener cancels the dialog.
     */
    private void notifyShowListeners(DialogInterface it) {
        if (!isDetached() && getActivity() != null) {
            // keepScreenOn is applied here because the window decor view exists once the dialog is
            // showing.
            if (keepScreenOn) setKeepScreenOn2(dialog, true);
            // Reinstalls the single cancelListener on the live dialog, replacing whatever cancel
            // listener it held.
            if (cancelListener != null) dialog.setOnCancelListener(cancelListener);
            try {
                if (!cancelable) dialog.setCancelable(false);
                // onBeforeShow receives the decor view before the show listeners run, in the same
                // try block, so its exception also cancels the dialog.
                onBeforeShow(getDecorView2());

                for (DialogInterface.OnShowListener el : (List<DialogInterface.OnShowListener>) showListeners) {
                    if (el != null) el.onShow(dialog);
                }
            } catch (Exception e) {
                e.printStackTrace();
                cancel();
            }
        }
    }

    /**
     * Sets the flag on the window's decor view and does nothing when the dialog or its window is
     * missing.
     */
    private void setKeepScreenOn2(Dialog dialog, boolean keepOn) {
        if (dialog != null && dialog.getWindow() != null && dialog.getWindow().getDecorView() != null) {
            dialog.getWindow().getDecorView().setKeepScreenOn(keepOn);
        }
    }

    /**
     * Stores the flag for the next show, and applies it at once if a dialog already exists.
     */
    public AlertDialogFragment2 setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
        setKeepScreenOn2(getDialog(), keepScreenOn);
        return this;
    }

    public AlertDialogFragment2 setKeepScreenOn3(boolean keepScreenOn) {
        return setKeepScreenOn(keepScreenOn);
    }


    /**
     * Returns false and adds nothing when the same listener is already registered.
     */
    public boolean addShowListener(DialogInterface.OnShowListener it) {
        if (showListeners.contains(it))
            return false;
        else return showListeners.add(it);
    }

    /**
     * Clears all show listeners and keeps only this one; null is stored too, and
     * notifyShowListeners skips null entries.
     */
    public AlertDialogFragment2 setShowListener(DialogInterface.OnShowListener listener) {
        showListeners.clear();
        showListeners.add(listener);
        return this;
    }

    /**
     * Must be set before onCreateDialog runs, because that method calls the creator only once per
     * dialog.
     */
    public AlertDialogFragment2 setDialogCreator(DialogCreator creator) {
        this.dialogCreator = creator;
        return this;
    }

    protected void onViewsReady(View view) {
    }

    /**
     * Replaces the dialog's cancel listener and also empties cancelListeners, so listeners added
     * through addCancelListener are dropped.
     */
    public AlertDialogFragment2 setCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
        cancelListeners.clear();
        if (getDialog() != null) getDialog().setOnCancelListener(cancelListener);
        return this;
    }

    public AlertDialogFragment2 setButtonClickListener(DialogInterface.OnClickListener listener) {
        this.buttonClickListener = listener;
        return this;
    }

    /**
     * Uses a non-null fragment manager as the sign that the fragment is attached.
     */
    public boolean isAttachedToActivity() {
        return getFragmentManager() != null;
    }

    /**
     * Passed to ImageLoader calls, wrapped in a ScaledImageListener when roundImage is set.
     */
    ImageLoader.ImageLoadListener imageOptions;

    /**
     * Returns false and adds nothing when the listener is already registered; onCancel calls the
     * listeners in insertion order.
     */
    public boolean addCancelListener(DialogInterface.OnCancelListener it) {
        if (cancelListeners.contains(it))
            return false;
        else return cancelListeners.add(it);
    }

    /**
     * Adds an interceptor that is asked first when a button is pressed.
     */
    public AlertDialogFragment2 addButtonInterceptor(ButtonInterceptor interceptor) {
        return addButtonInterceptor(interceptor, -1);
    }

    /**
     * Adds an interceptor that is asked first when a button is pressed, at the given position.
     */
    public AlertDialogFragment2 addButtonInterceptor(ButtonInterceptor interceptor, int pos) {
        if (interceptor != null) {
            // Null interceptors are skipped. The position goes to AppUtils.addToQueue unchanged,
            // and -1 is what the one-argument overload passes.
            AppUtils.addToQueue(buttonInterceptors, interceptor, true, pos);

        }
        return this;
    }


    /**
     * Add a listener to be notified when a dialog is dismissed. Returns true if
     * this listener was not already present.
     */
    public boolean addDismissListener(DialogInterface.OnDismissListener it) {
        if (dismissListeners.contains(it))
            return false;
        else return dismissListeners.add(it);
    }

    /**
     * Replaces all dismiss listeners with the given one.
     */
    public AlertDialogFragment2 setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListeners.clear();
        dismissListeners.add(listener);
        return this;
    }

    /**
     * Returns false and adds nothing when the same listener is already registered.
     */
    public boolean addSetupListener(DialogSetupListener listener) {
        if (setupListeners.contains(listener)) return false;
        return setupListeners.add(listener);
    }


    /**
     * Stored only; the next refreshViews shows or hides the overlay view.
     */
    public AlertDialogFragment2 setOverlayVisible(boolean visible) {
        this.overlayVisible = visible;
        return this;
    }
    /**
     * Whether buttons should be rebuilt as a vertical list when the button bar
     * already stacks them vertically.
     */
    public AlertDialogFragment2 setAutoStackButtons(boolean stack) {
        this.autoStackButtons = stack;
        return this;
    }

    @Override
    public void onPause() {
        super.onPause();
        // With dismissOnStart set, the dialog is closed whenever the fragment pauses.
        if (dismissOnStart && true) {
            dismiss();

        }
    }

    public Boolean getCheckboxChecked() {
        return  checkboxChecked;
     }

    /**
     * Same as setLargeIconMode(true), which also hides the overlay.
     */
    public AlertDialogFragment2 enableLargeIconMode() {
        setLargeIconMode(true);
        return this;
    }

    public AlertDialogFragment2 setForceStackButtons(boolean stack) {
        this.forceStackButtons = stack;
        return this;
    }

    /**
     * Returns the current dialog only when it is an instance of type, and null for a null type, no
     * dialog, a non-matching class or any exception. The AlertDialog-only button methods depend on
     * this.
     */
    public Dialog getDialogOfType(Class type) {
        Dialog dialog = null;
        try {
            Dialog baseDialog = getDialog();


            if (type != null && baseDialog != null && type.isAssignableFrom(baseDialog.getClass())) {

                dialog = baseDialog;
            }
        } catch (Exception e) {

        }


        return dialog;
    }

    /**
     * Stores the mode and hides the overlay without refreshing; the views change on the next
     * refreshViews.
     */
    public AlertDialogFragment2 setLargeIconMode(boolean enabled) {
        this.largeIconMode = enabled;
        return setOverlayVisible(false);
    }

    /**
     * Unlike setLargeIconMode, this refreshes at once and sets overlayVisible from the mode.
     */
    public AlertDialogFragment2 updateLargeIconMode(boolean enabled) {
        return setLargeIconModeInternal(enabled, true);
    }

    /**
     * Prefers the dialog window's decor view. It falls back to super.getView() when there is no dialog,
     * window or decor view.
     */
    public View getDecorView2() {
        if (getDialog()==null||getDialog().getWindow() == null) return super.getView();

         View root = getDialog().getWindow().getDecorView();
        if (root != null) return root;

         return super.getView();
    }

    /**
     * Starts or stops overlayHelper right away only if the helper exists and there is a decor
     * view. Otherwise only the flag changes, and refreshViews starts the helper later when the
     * flag is true.
     */
    public AlertDialogFragment2 setAttachEnabled(boolean enabled) {
        this.attachEnabled = enabled;
        if (this.overlayHelper!=null&&getDecorView2() != null) {

            if (enabled) {

                overlayHelper.start(this);
            } else {
                overlayHelper.stop();
            }
        }


        return this;
    }

    public boolean isAttachEnabled() {
        return attachEnabled;
    }

    /**
     * The overlay is the inverse of the mode: enabled=true gives overlayVisible=false, and
     * enabled=false gives true.
     */
    public AlertDialogFragment2 setLargeIconModeInternal(boolean enabled, boolean refresh) {
        this.largeIconMode = enabled;
        this.overlayVisible = true^enabled;

         if (refresh) {
            refreshViews();
        }
        return this;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

public AlertDialogFragment2 setImageOptions(ImageLoader.ImageLoadListener imageOptions) {
    this.imageOptions = imageOptions;
    return this;
}

    /**
     * Shows an already created dialog directly, without a fragment transaction, and routes its
     * cancel and dismiss events to onCancel and onDismiss. It returns false when there is no
     * dialog or it is already showing.
     */
    public boolean showDialogNow() {
        Dialog d = this.getDialog();
        if (d != null&&!d.isShowing()) {

            d.show();
            d.setOnCancelListener((it) -> onCancel(it));
            d.setOnDismissListener((it) -> onDismiss(it));
            dialogShown = true;
            return true;
        } else {
            return false;
        }
    }

public int lockOrientationNow(){
     return applyOrientationLock(getActivity());
}
    /**
     * Locks to landscape when the display is rotated 90 or 270 degrees, and to portrait otherwise.
     * It returns the orientation requested before the lock, which restoreOrientation puts back.
     * With no activity, it returns the current savedOrientation and changes nothing.
     */
    public int applyOrientationLock(Activity activity) {
        if (activity == null) return savedOrientation;

         int current = activity.getRequestedOrientation();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

         if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            // landscape
            OrientationUtil.lockLandscape(activity);
        } else {
            // portrait
            OrientationUtil.lockPortrait(activity);
        }

        // Saved after the lock call, but it holds the value read before it, so the original
        // request is kept.
        savedOrientation = current;
        orientationLocked = true;
        return savedOrientation;
    }

    /**
     * Puts back the orientation saved by the lock and resets both fields. Without an activity, the
     * lock state is left as it was.
     */
    void restoreOrientation() {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.setRequestedOrientation(savedOrientation);
        savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        orientationLocked = false;
    }

    /**
     * Returns all currently visible dialog buttons.
     */
    public List getButtons() {
        List buttons = new ArrayList<>();

        // Order is positive, negative, neutral, and only visible buttons are returned. The list is
        // empty until the dialog is shown, because getButton returns null before that.
        Button positive = getButton(Dialog.BUTTON_POSITIVE);
        if (positive != null && positive.getVisibility() == View.VISIBLE) {
            buttons.add(positive);
        }

         Button negative = getButton(Dialog.BUTTON_NEGATIVE);
        if (negative != null && negative.getVisibility() == View.VISIBLE) {
            buttons.add(negative);
        }

         Button neutral = getButton(Dialog.BUTTON_NEUTRAL);
        if (neutral != null && neutral.getVisibility() == View.VISIBLE) {
            buttons.add(neutral);
        }

        return buttons;
    }
    /**
     * Prefers the live message view's text and falls back to the stored messageText when there is
     * no view.
     */
    public String getMessageText() {
        return getMessageView()!=null&&getMessageView().getText()!=null?
                getMessageView().getText().toString():messageText;
    }

    /**
     * Same lookup as getMessageText, but it keeps spans from HTML content instead of flattening
     * them to a String.
     */
    public CharSequence getMessageCharSequence() {
        return getMessageView()!=null&&getMessageView().getText()!=null?
                getMessageView().getText():messageText;
    }

    /**
     * Returns null while there is no input view, not the stored inputText.
     */
    protected String getInputText() {
        return getInputView() != null ? getInputView().getText().toString() : null;
    }

    public AlertDialogFragment2 setImageLoader(ImageLoader imageLoader) {
        // A null loader is replaced with a new ImageLoader only when getContext() is non-null; otherwise
        // it stays null.
        this.imageLoader = imageLoader==null&&getContext()!=null?new ImageLoader(getContext()):imageLoader;
        return this;
    }

    /**
     * Change the maximum number of lines in the dialog input. Values less than
     * or equal to 0 are not applied.
     */
    public AlertDialogFragment2 setInputMaxLines(int numLines) {

        return setInputMaxLines(numLines, true);
    }

/**
 * true only when attached, added, and the dialog window reports showing; unlike isDialogShowing(),
 * it ignores the dialogShown flag.
 */
public boolean isShowingNow(){
        if(
        isAttachedToActivity()&&isAdded()&&getDialog() !=null&& getDialog().isShowing()

        ){
            return true;
        }
        return false;
}

    /**
     * Change the maximum number of lines in the dialog input. Values less than
     * or equal to 0 are not applied.
     */
    public AlertDialogFragment2 setInputMaxLines(int numLines, boolean instant) {
        // No range check is done here; refreshViews simply skips values <= 0.
        inputMaxLines = numLines;
        if (instant)
            refreshViews();
        return this;
    }

    /**
     * Sets the hint of the input field. A non-null hint makes the input visible.
     */
    public AlertDialogFragment2 setInputHint(String inputHint, boolean instant) {
        // A null hint leaves inputVisible unchanged, so it does not hide an input that is already
        // visible.
        this.inputHint = inputHint;
        if (inputHint != null)
            inputVisible = true;
        if (instant)
            refreshViews();
        return this;
    }

    /**
     * Sets the hint of the input field. A non-null hint makes the input visible.
     */
    public AlertDialogFragment2 setInputHint(String inputHint) {
        return setInputHint(inputHint, true);

    }

    /**
     * Sets the initial text of the input field. A non-null text makes the input visible.
     */
    public AlertDialogFragment2 setInputText(String inputText, boolean instant) {
        this.inputText = inputText;
        // A null text leaves inputVisible unchanged, and refreshViews keeps the current EditText
        // content when inputText is null.
        if (inputText != null)
            inputVisible = true;
        if (instant)
            refreshViews();
        return this;
    }

    /**
     * Sets the initial text of the input field. A non-null text makes the input visible.
     */
    public AlertDialogFragment2 setInputText(String inputText) {

        return setInputText(inputText, true);
    }

    /**
     * Set the type of the input.
     */
    public AlertDialogFragment2 setInputType(int inputType, boolean instant) {
        this.inputType = inputType;
        // 0 already makes the input visible, but refreshViews applies only values > 0, so the
        // layout's own input type stays.
        if (inputType >= 0)
            inputVisible = true;
        if (instant)
            refreshViews();
        return this;
    }

    /**
     * Set the type of the input.
     */
    public AlertDialogFragment2 setInputType(int inputType) {
        return setInputType(inputType, true);
    }

    /**
     * Set whether the input is visible or not.
     */
    public AlertDialogFragment2 setInputVisible(boolean inputVisible) {
        // Stored only; onCreateDialog reads it for the soft input mode, and the next refreshViews
        // shows or hides the EditText.
        this.inputVisible = inputVisible;
        return this;
    }

    public boolean isInputVisible() {
        return this.inputVisible;
    }

    /**
     * Whether to move focus directly to the input after showing the dialog.
     */
    public AlertDialogFragment2 setInputFocusable(boolean inputFocusable) {
        this.inputFocusable = inputFocusable;
        return this;
    }

    public boolean isInputFocusable() {
        return this.inputFocusable;
    }
    /**
     * Whether to open the keyboard when the input takes focus. Enabling it
     * also sets inputFocusable to true.
     */
    public AlertDialogFragment2 setHideKeyboardOnShow(boolean hideKeyboardOnShow) {
        // When both this and inputFocusable are set, refreshViews calls Haptics.showKeyboard after
        // focusing the input.
        this.hideKeyboardOnShow = hideKeyboardOnShow;
        if (hideKeyboardOnShow)
            inputFocusable = true;
        return this;
    }

    /**
     * Sets the label displayed next to the checkbox.
     */
    public AlertDialogFragment2 setCheckboxText(String checkboxText, boolean instant) {
        this.checkboxText = checkboxText;
        if (instant)
            refreshViews();
        return this;
    }

    /**
     * Sets the label displayed next to the checkbox.
     */
    public AlertDialogFragment2 setCheckboxText(String checkboxText) {
        return setCheckboxText(checkboxText, true);
    }

    /**
     * Shows or hides the checkbox container.
     */
    public AlertDialogFragment2 setCheckboxVisible(boolean checkboxVisible) {
        // Applies to the container at once if it exists; refreshViews also reapplies the stored
        // flag.
        this.checkboxVisible = checkboxVisible;
        if (getCheckboxContainer() != null)
            getCheckboxContainer().setVisibility(checkboxVisible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Stored only; the next refreshViews pushes it to the CheckBox, and until then
     * getCheckboxChecked returns this value, not the live state.
     */
    public AlertDialogFragment2 setCheckboxChecked(boolean checked) {
        this.checkboxChecked = checked;
        return this;
    }

    /**
     * Whether or not clicking the checkbox label should also set the checkbox checked state.
     */
    public AlertDialogFragment2 setLabelClickToggles(boolean labelClickToggles) {
        this.labelClickToggles = labelClickToggles;
        return this;
    }

    /**
     * Read by onCreateDialog and buildDialog, so it must be set before the dialog is created.
     */
    public AlertDialogFragment2 setContentLayout(int layoutResId) {
        this.contentLayoutId = layoutResId;
        return this;
    }

    /**
     * Makes the dialog non-cancelable. It can still be dismissed through buttons.
     */
    public AlertDialogFragment2 makeNonCancelable() {
        setCancelable(false);
        return this;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // Stored for onCreateDialog and notifyShowListeners, and pushed to an existing dialog at
        // once.
        this.cancelable = cancelable;
        if (getDialog() != null) getDialog().setCancelable(cancelable);
    }

    public AlertDialogFragment2 setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        // Stored for onCreateDialog and applied to a dialog that already exists.
        if (getDialog() != null) getDialog().setCanceledOnTouchOutside(canceledOnTouchOutside);
        return this;
    }

    public AlertDialogFragment2 setCanceledOnTouchOutside2(boolean canceledOnTouchOutside) {
        return setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    public AlertDialogFragment2 setRoundImage(boolean roundImage) {
        this.roundImage = roundImage;
        return this;
    }

    public AlertDialogFragment2 addButtonClickListener(ButtonClickListener listener) {
        if (listener != null) {
            buttonClickListeners.add(listener);
        }
        return this;
    }

    /**
     * Each element is cast to ButtonClickListener, so any other type throws ClassCastException.
     */
    public AlertDialogFragment2 addButtonClickListeners(List listeners) {
        for (Object o : listeners) {
            ButtonClickListener listener = (ButtonClickListener) o;
            addButtonClickListener(listener);
        }
        return this;
    }

    /**
     * Returns a copy and empties the list, so the caller takes over these listeners and this
     * dialog stops calling them.
     */
    public List takeButtonClickListeners() {
        List temp = new ArrayList<>(buttonClickListeners);
        buttonClickListeners.clear();
        return temp;
    }

    public AlertDialogFragment2 addStartListener(StartListener listener) {
        if (listener != null) {
            startListeners.add(listener);
        }
        return this;
    }

    public AlertDialogFragment2 addActivityResultListener(ActivityResultListener listener) {
        if (listener != null) {
            activityResultListeners.add(listener);
        }
        return this;
    }


    /**
     * Installs a plain LinkMovementMethod, which also switches the message to HTML.
     */
    public AlertDialogFragment2 clearLinkAction() {
        return setLinkAction(AlertDialogFragment2.LinkAction.NOTHING);
    }

    public AlertDialogFragment2 addPermissionListener(PermissionListener listener) {
        if (listener != null) {
            permissionListeners.add(listener);
        }
        return this;
    }

    /**
     * Sets the listener for link (http) clicks. Use in combination with an html message.
     */
    public AlertDialogFragment2 setLinkClickListener(LinkDialog.LinkClickListener listener) {
        return setLinkClickListener(listener, null);
    }

    /**
     * Sets the listener for link (http) clicks and (optionally) the desired link color.
     */
    public AlertDialogFragment2 setLinkClickListener(LinkDialog.LinkClickListener listener, Integer linkTextColor) {
        // movementMethod is cleared because refreshViews builds a LinkDialog whenever
        // linkClickListener is set; a null color leaves the message's link color unchanged.
        this.movementMethod = null;
        this.linkClickListener = listener;
        this.linkTextColor = linkTextColor;
        return setContentType(AlertDialogFragment2.ContentType.HTML);
    }

    /**
     * Installs a link movement method that cancels or dismisses the dialog
     * when a link is touched, depending on the action.
     */
    public AlertDialogFragment2 setLinkAction(AlertDialogFragment2.LinkAction action) {
        return setLinkActionDelayed(action, 0L);
    }

    /**
     * Installs a link movement method that cancels or dismisses the dialog
     * when a link is touched, after the given delay.
     */
    public AlertDialogFragment2 setLinkActionDelayed(final AlertDialogFragment2.LinkAction action, final long pauseMillis) {

        // No action, or NOTHING, installs a plain LinkMovementMethod, so links still open but the
        // dialog stays.
        if (action == null || action == AlertDialogFragment2.LinkAction.NOTHING) {
            return setLinkMovementMethod(new LinkMovementMethod());
        }

        MovementMethod movement = new LinkMovementMethod() {

            @Override
            public boolean onTouchEvent(final android.widget.TextView it, android.text.Spannable buffer, android.view.MotionEvent ev) {
                // The framework handling runs first, so the link itself fires before any dialog
                // action, and its result is returned unchanged.
                boolean onTouchEvent = super.onTouchEvent(it, buffer, ev);
                int action_ = ev.getAction();
                if (action_ != MotionEvent.ACTION_UP && action_ != MotionEvent.ACTION_DOWN) {

                } else {
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    // Converts the touch point to layout coordinates by removing padding and
                    // adding scroll. For example, x=120 with a left padding of 20 and scrollX 0
                    // gives x=100, which is then mapped to a line and a character offset.
                    x -= it.getTotalPaddingLeft();
                    y -= it.getTotalPaddingTop();
                    x += it.getScrollX();
                    y += it.getScrollY();
                    Layout layout = it.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);
                    // A ClickableSpan at that exact offset means the touch hit a link; touches
                    // between links do not trigger the action.
                    ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
                    if (links.length != 0) {
                        // ACTION_DOWN only takes part in the hit test; the action runs on
                        // ACTION_UP.
                        if (ev.getAction() == MotionEvent.ACTION_UP) {

                            Runnable runnable = () -> applyLinkAction(action);


                            // A delay of 0 or less runs the action inside the touch handler.
                            // Delayed actions go through mainHandler, whose pending posts are
                            // removed in onDestroy().
                            if (pauseMillis <= 0) {
                                runnable.run();
                            } else {
                                mainHandler.postDelayed(runnable, pauseMillis);

                            }
                        }

                    }
                }
                return onTouchEvent;
            }

            // Any other value does nothing here, though NOTHING never reaches this method because
            // the caller returns before creating this class.
            private void applyLinkAction(AlertDialogFragment2.LinkAction action)

            {
                if (action == AlertDialogFragment2.LinkAction.CANCEL) {

                    cancel();
                } else if (action == AlertDialogFragment2.LinkAction.DISMISS) {

                    dismiss();
                }
            }
        };

        return setLinkMovementMethod(movement);
    }

    /**
     * Sets the movement method used for the message and switches the content type to HTML.
     */
    public AlertDialogFragment2 setLinkMovementMethod(MovementMethod movementMethod) {
        // Switches to HTML first, because a movement method only matters for spans produced by
        // Html.fromHtml.
        this.setContentType(AlertDialogFragment2.ContentType.HTML);
        this.movementMethod = movementMethod;
        return this;
    }

    /**
     * Sets whether the content should be plain text or html.
     */
    public AlertDialogFragment2 setContentType(AlertDialogFragment2.ContentType contentType) {
        // Stored only; refreshViews reads it when it sets the message text.
        this.contentType = contentType;
        return this;
    }

    /**
     * Shows or hides the separator view if the layout has one. It is hidden by default.
     */
    public AlertDialogFragment2 setSeparatorVisible(boolean separatorVisible) {
        // Stored only; the next refreshViews applies it when the layout has a separator view.
        this.separatorVisible = separatorVisible;
        return this;
    }

    /**
     * Sets the message text size with the specified unit.
     */
    public AlertDialogFragment2 setMessageTextSize(int unit, Float size) {
        // The unit is one of the TypedValue COMPLEX_UNIT values and is passed to setTextSize as
        // is.
        this.messageTextSize = size;
        this.messageTextUnit = unit;
        return this;
    }

    public AlertDialogFragment2 setButtonTextSize(int unit, Float size) {
        // Applies to all three dialog buttons on the next refreshViews; a null size leaves them
        // unchanged.
        this.buttonTextSize = size;
        this.buttonTextSizeUnit = unit;
        return this;
    }


    public AlertDialogFragment2 setMessageTextSize(Float size) {
        this.messageTextSize = size;
        // Clearing the unit makes refreshViews divide the size by display density and use sp. For
        // example, 42 at density 2.625 becomes 16 sp.
        this.messageTextUnit = null;
        return this;
    }

    /**
     * Sets the line spacing of the message.
     */
    public AlertDialogFragment2 setLineSpacing(float multiplier, float extra) {
        return setLineSpacing(multiplier, extra, true);
    }


    /**
     * Sets the line spacing of the message.
     */
    public AlertDialogFragment2 setLineSpacing(float multiplier, float extra, boolean instant) {
        // Both values are stored together, so refreshViews never needs its default of 1 for a
        // missing part when the dialog is set up through these methods.
        this.lineSpacingMultiplier = multiplier;
        this.lineSpacingExtra = extra;
        if (instant)
            refreshViews();
        return this;
    }

    /**
     * Get the checkbox view that accompanies this dialog (only available if present in the content view
     * resource).
     */
    public CheckBox getCheckBox() {
         View root = getDecorView2();

        if (root == null) return null;

        // Looks up by id in the decor view on every call; it is null before the window exists or
        // when the layout lacks the id.
        return (CheckBox) root.findViewById(IdRes.checkbox);
    }

    public View getCheckboxContainer() {
        View root = getDecorView2();

        if (root == null) return null;

        // Looked up in the decor view on every call; null when the layout has no checkbox
        // container.
        return root.findViewById(IdRes.checkbox_container);
    }

    public TextView getMessageView() {
        View root = getDecorView2();

        if (root == null) return null;

        // Looked up in the decor view on every call; getMessageText and getMessageCharSequence
        // fall back to stored text when this returns null.
        return (TextView) root.findViewById(IdRes.message);
    }

    public EditText getInputView() {
        View root = getDecorView2();
        if (root == null) return null;

        // Looked up in the decor view on every call; getInputText returns null when this does.
        return (EditText) root.findViewById(IdRes.input);
    }

    public TextView getCheckboxLabel() {
        View root = getDecorView2();

        if (root == null) return null;

        return  (TextView) root.findViewById(IdRes.checkbox_label);
    }

    public TextView getTitleView() {
        View root = getDecorView2();

        if (root == null) return null;

        // Looked up in the decor view on every call; setCentered skips the title when this returns
        // null.
        return  (TextView) root.findViewById(IdRes.title);
    }

    /**
     * Sets the justification mode for the message.
     */
    public AlertDialogFragment2 setJustificationMode(int justification, boolean instant) {
        // Passed to TextView.setJustificationMode on the next refresh; it applies only to the
        // message view.
        this.justificationMode = justification;
        if (instant)
            refreshViews();
        return this;
    }

    /**
     * Sets the justification mode for the message.
     */
    public AlertDialogFragment2 setJustificationMode(int mode) {
        return setJustificationMode(mode, true);
    }

    /**
     * Restricts the size of the image in pixels.
     */
    public AlertDialogFragment2 setIconSize(int iconSize) {
        // refreshViews writes it to the small icon's width and height, and only when large icon
        // mode is not in use.
        this.iconSize = iconSize;
        refreshViews();
        return this;
    }

    /**
     * Only the three BUTTON_ constants are recognised; any other value changes nothing.
     */
    public AlertDialogFragment2 setButtonText(int whichButton, String text) {
        switch (whichButton) {
            case BUTTON_POSITIVE:
                return setPositiveButtonText(text);
            case BUTTON_NEGATIVE:
                return setNegativeButtonText(text);
            case BUTTON_NEUTRAL:
                return setNeutralButtonText(text);
        }
        return this;
    }

     /**
      * Reapplies every stored setting to the current views. It does nothing unless there is a
      * decor view, isDetached() is false, getActivity() is non-null and isDialogShowing() is true. Setters called
      * with instant=true before the dialog is shown therefore only store their value, and
      * setupViews applies it later. The order is content, input, icon, checkbox and buttons, then
      * the overlay helper and onViewPrepared, then the button restructuring, and finally
      * onViewsReady and onViewAttached.
      */
     public final void refreshViews() {
        // Load dialog content if interface is ready
        View root2 = getDecorView2();
        // All three checks must pass before any view is touched: a decor view, an attached
        // fragment and an activity.
        if (root2 == null||isDetached()||getActivity()==null) {
            return;
        }
        // Before show() sets dialogShown, refreshing is skipped and setupViews applies the stored
        // values later.
        if (!isDialogShowing()){
            return;
        }

         View root = getDecorView2();
        View overlayView = getDecorView2() ==null?
                null:getDecorView2().findViewById(IdRes.overlay);
                if (root == null) {
                    return;

        }

        TextView title = (TextView) root.findViewById(IdRes.title);
        TextView message = (TextView) root.findViewById(IdRes.message);
        TextView checkboxMessage = (TextView) root.findViewById(IdRes.checkbox_label);
        ImageView icon = (ImageView) root.findViewById(IdRes.icon);
        ImageView largeIcon = (ImageView) root.findViewById(IdRes.large_icon);

        // Subclass hook that runs before any stored value is written to the views.
        onBeforeUpdate(root);

        if (overlayView != null) overlayView.setVisibility(overlayVisible ? View.VISIBLE : View.GONE);


        if (title != null) {
            // A null title hides the title view instead of showing empty text.
            if (titleText != null) title.setText(titleText); else title.setVisibility(View.GONE);
            if (titleTextSize != null) {
                if (titleTextSizeUnit != null) {
                    title.setTextSize(titleTextSizeUnit, titleTextSize);
                } else {
                    // Without a unit, the size is treated as pixels and converted to sp by
                    // dividing by density. For example, 60 at density 3 gives 20 sp.
                    title.setTextSize(titleTextSize / getResources().getDisplayMetrics().density);
                }
            }
        }


        if (message != null) {
            if (linkTextColor != null) message.setLinkTextColor(linkTextColor);
            if (!TextUtils.isEmpty(messageText)) {
                // HTML content is parsed and needs a movement method so links respond; plain text
                // is set as is.
                if (ContentType.HTML.equals(contentType)) {
                    message.setText(Html.fromHtml(messageText));
                    if (linkClickListener != null) {
                        // A link listener always gets a fresh LinkDialog, which replaces any
                        // movement method set earlier; without one, a plain LinkMovementMethod is
                        // the fallback.
                        movementMethod = new LinkDialog(linkClickListener, getContext());
                    } else if (movementMethod == null) {
                        movementMethod = new LinkMovementMethod();
                    }
                    message.setMovementMethod(movementMethod);
                } else {
                    message.setText(messageText);
                }
            } else {
                // Null or empty text hides the message view.
                message.setText(messageText);
                message.setVisibility(View.GONE);
            }

           if (messageTextSize != null) {
                if (messageTextUnit != null) {
                    message.setTextSize(messageTextUnit, messageTextSize);
                } else {
                    message.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize / getResources().getDisplayMetrics().density);
                }
            }

           if (justificationMode != null) {
                message.setJustificationMode(justificationMode);
            }

            if (lineSpacingMultiplier != null || lineSpacingExtra != null) {
                // A missing multiplier or extra falls back to 1 independently, so setting only one
                // still calls setLineSpacing.
                float multiplier = (lineSpacingMultiplier != null) ? lineSpacingMultiplier : 1f;
                float extra = (lineSpacingExtra != null) ? lineSpacingExtra : 1f;
                message.setLineSpacing(multiplier, extra);
            }
        }

        String labelText = checkboxText;

        // The label is touched only when checkboxText is set, and becomes visible only when
        // checkboxVisible is also true.
        if (labelText != null) {
            if (labelText != null) {
                if (checkboxVisible) checkboxMessage.setVisibility(View.VISIBLE);
                checkboxMessage.setText(checkboxText);
            } else {
                checkboxMessage.setVisibility(View.GONE);
            }
            if (checkboxTextSize != null) {
                if (checkboxTextUnit != null) {
                    checkboxMessage.setTextSize(checkboxTextUnit, checkboxTextSize);
                } else {
                    checkboxMessage.setTextSize(checkboxTextSize / getResources().getDisplayMetrics().density);
                }
            }
        }

        EditText input = getInputView();
        if (input != null) {
            // Visibility and focusability follow inputVisible, so a hidden input cannot take
            // focus.
            input.setVisibility(inputVisible ? View.VISIBLE : View.GONE);
            input.setFocusable(inputVisible);
            if (inputVisible) input.setEnabled(true);
            if (inputVisible) {
                input = getInputView();
                // Hint and text are applied only when non-null, so layout defaults and user edits
                // survive a refresh that has nothing new to set.
                if (inputHint != null) {
                    input.setHint(inputHint);
                }

               if (inputText != null) {
                    input.setText(inputText);
                }

               if (inputType > 0) {
                    input.setInputType(inputType);
                }

               if (inputMaxLines > 0) {
                    input.setMaxLines(inputMaxLines);
                }

               // A focusable input is focused on each refresh; a non-focusable one loses focus and
               // its keyboard.
               if (inputFocusable) {
                    input.requestFocus();
                    if (hideKeyboardOnShow) {

                     Haptics.showKeyboard(getActivity());
                    }
                } else {
                    input.clearFocus();
                   Haptics.hideSoftKeyboard(input);
               }

               // Installed on each refresh for a visible input; it hides the overlay when the user
               // lifts a finger on the input.
               input.setOnTouchListener((v,ev)->hideOverlayOnTouch(v,ev));

            } else {
                // A hidden input is disabled and its keyboard is closed.
                input.setEnabled(false);
                Haptics.hideSoftKeyboard(input);
            }
            if (inputTextSize != null) {
                if (inputTextUnit != null) {
                    input.setTextSize(inputTextUnit, inputTextSize);
                } else {
                    input.setTextSize(inputTextSize / getResources().getDisplayMetrics().density);
                }
            }
        }

        // Large icon mode uses the large_icon view when the layout has one; otherwise the small
        // icon is used and iconSize applies.
        if (largeIconMode && largeIcon != null) {
            largeIcon.setVisibility(View.VISIBLE);

           loadIcon(largeIcon);
        } else {
            loadIcon(icon);

           if (iconSize != null) {
                ViewGroup.LayoutParams params = icon.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) params;

                    // Width and height both take iconSize in pixels; layout params that are not
                    // MarginLayoutParams are left alone.
                    lp.width = lp.height = iconSize;
                }
            }
        }

        View cv = getCheckboxContainer();
        if (cv != null) {
            cv.setVisibility(checkboxVisible ? View.VISIBLE : View.GONE);
            // The toggle listener is attached only when both the label and the CheckBox exist and
            // labelClickToggles is set.
            if (getCheckboxLabel() != null && getCheckBox() != null && labelClickToggles) {
                getCheckboxLabel().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v2) {
                        getCheckBox().setChecked(!getCheckBox().isChecked());
                    }
                });
            }
        }

        CompoundButton checkbox = getCheckBox();
        // A null checkboxChecked leaves the user's current state as it is.
        if (checkbox != null && checkboxChecked != null) checkbox.setChecked(checkboxChecked);

        // The three buttons get the same size and unit but their own colours; getButton returns
        // null before the dialog shows, so these blocks are skipped then.
        Button positiveButton = getButton(Dialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            if (buttonTextSize != null) {
                if (buttonTextSizeUnit != null) {
                    positiveButton.setTextSize(buttonTextSizeUnit, buttonTextSize);
                } else {
                    positiveButton.setTextSize(buttonTextSize / getResources().getDisplayMetrics().density);
                }
            }
            if (positiveButtonTextColor != null) {
                positiveButton.setTextColor(positiveButtonTextColor);
            }
        }

        Button negativeButton = getButton(Dialog.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            if (buttonTextSize != null) {
                if (buttonTextSizeUnit != null) {
                    negativeButton.setTextSize(buttonTextSizeUnit, buttonTextSize);
                } else {
                    negativeButton.setTextSize(buttonTextSize / getResources().getDisplayMetrics().density);
                }
            }
            if (negativeButtonTextColor != null) {
                negativeButton.setTextColor(negativeButtonTextColor);
            }
        }

        Button neutralButton = getButton(Dialog.BUTTON_NEUTRAL);
        if (neutralButton != null) {
            if (buttonTextSize != null) {
                if (buttonTextSizeUnit != null) {
                    neutralButton.setTextSize(buttonTextSizeUnit, buttonTextSize);
                } else {
                    neutralButton.setTextSize(buttonTextSize / getResources().getDisplayMetrics().density);
                }
            }
            if (neutralButtonTextColor != null) {
                neutralButton.setTextColor(neutralButtonTextColor);
            }
        }
        // Created once and kept, so setAttachEnabled and onDestroy can work with the same helper
        // later.
        if (overlayHelper == null) {
            overlayHelper = new OverlayHelper(root);
        }
        if (attachEnabled) {
            overlayHelper.start(this);
        }


        // onViewPrepared runs before stacking, so the views it receives still have the original
        // button bar.
        if (viewCallback != null) viewCallback.onViewPrepared(this, root);
        if (separatorVisible != null) {

            View separatorView = root.findViewById(IdRes.separator);
            if (separatorView != null)
                separatorView.setVisibility(separatorVisible ? View.VISIBLE : View.GONE);
        }

        // The buttons are rebuilt as a vertical list when forced, when custom buttons exist, or
        // when the bar already stacks them and autoStackButtons is on.
        if (forceStackButtons || !buttonSpecs.isEmpty() || (isButtonsStacked() && autoStackButtons)) {
            List buttonList = getButtons();
            if (!buttonList.isEmpty()) {
                Button first = (Button) buttonList.get(0);
                // The bar is the first button's parent and the panel is the bar's parent. The code
                // expects the bar's LayoutParams to be FrameLayout.LayoutParams.
                ViewGroup barParent = (ViewGroup) first.getParent();
                ViewGroup panelParent = (ViewGroup) barParent.getParent();

                // Build a new vertical container for the buttons
                panelParent.removeAllViews();

                // The panel is emptied first, and the new vertical container reuses the bar's
                // layout params with a 25 px top margin.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) barParent.getLayoutParams();
                lp.topMargin = 25;

                LinearLayout layout = new LinearLayout(getContext());
                layout.setLayoutParams(lp);
                layout.setOrientation(LinearLayout.VERTICAL);


                for (Button button : ((List<Button>) buttonList)) {
                    // Each button is removed from the old bar before addView, because a view that
                    // still has a parent cannot be added again.
                    barParent.removeView(button);
                    layout.addView(button);
                }

                // The panel padding grows by 30 px only the first time this panel is seen;
                // paddedPanel stops repeated refreshes from adding more.
                panelParent.addView(layout);
                // Add extra padding below the last button for comfortable spacing
                if (paddedPanel != panelParent) {
                    panelParent.setPadding(
                            panelParent.getPaddingLeft(),
                            panelParent.getPaddingTop(),
                            panelParent.getPaddingRight(),
                            panelParent.getPaddingBottom()+30);
                    paddedPanel = panelParent;
                }


                // One LayoutParams object is taken from the first button in a LinearLayout and
                // given to all buttons, custom ones included, so they share width, gravity and
                // margins.
                LinearLayout.LayoutParams buttonLp = null;

                // Configure button layout parameters. If the caller requests
                // full width buttons we stretch them horizontally; otherwise
                // keep their natural width.
                for (Button button : ((List<Button>) buttonList)) {
                    if (buttonLp == null && button.getParent() instanceof LinearLayout) {
                        buttonLp = (LinearLayout.LayoutParams) button.getLayoutParams();
                        if (fullWidthButtons) {
                            buttonLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        }
                        buttonLp.gravity = Gravity.CENTER;
                        buttonLp.topMargin = 1;
                        buttonLp.bottomMargin = 1;
                        buttonLp.leftMargin = 15;
                        buttonLp.rightMargin = 15;
                    }
                    if (buttonLp != null) {
                        button.setLayoutParams(buttonLp);
                        button.setBackgroundResource(DrawableRes.button_background);

                       // Without full width, the buttons keep their natural width with 50 px of
                       // horizontal padding.
                       if (!fullWidthButtons) {
                            button.setPadding(50,button.getPaddingTop(),50,button.getPaddingBottom());
                       }
                    }
                }

                // Forget previously added custom buttons
                buttons.clear();

                // buttons is cleared just before this loop and rebuilt from buttonSpecs on each
                // stacked refresh, so getButton indexes always point at the current custom
                // buttons.
                for (Object spec : buttonSpecs) {
                    Triplet triplet = (Triplet) spec;
                    Button custom = new Button(first.getContext());
                    buttons.add(custom);
                    custom.setOnClickListener(v -> onCustomButtonClick(triplet, v));
                    custom.setText((CharSequence) triplet.first);
                    // Custom buttons copy the first dialog button's text colours so they match the
                    // built-in buttons.
                    custom.setTextColor(first.getTextColors());
                    custom.setBackgroundResource(DrawableRes.button_background);
                    if (buttonLp != null) {
                        custom.setLayoutParams(buttonLp);
                    }
                    if (!fullWidthButtons) {
                        custom.setPadding(50,custom.getPaddingTop(),50,custom.getPaddingBottom());
                    }
                    // A non-null third value inserts the button at that child index in the
                    // vertical container; otherwise it is appended after the existing buttons.
                    if (triplet.third != null) {
                        layout.addView(custom, ((Integer) triplet.third).intValue());
                    } else {
                        layout.addView(custom);
                    }
                }
            }
        }

        // An exception from either final hook cancels the dialog.
        try {
            onViewsReady(root);
            if (viewCallback != null) viewCallback.onViewAttached(this, root);
        } catch (Exception e) {
            e.printStackTrace();
            cancel();
        }

    }


    /**
     * With instant=false, only the field changes; the next refreshViews or setupViews shows it.
     */
    public AlertDialogFragment2 setTitle(String text, boolean instant) {
        this.titleText = text;
        if (instant)
            refreshViews();
        return this;
    }

    public AlertDialogFragment2 setTitle(String text) {
        return setTitle(text, true);
    }

    /**
     * With instant=false, only the field changes; an empty message hides the view on refresh.
     */
    public AlertDialogFragment2 setMessage(String text, boolean instant) {
        this.messageText = text;
        if (instant)
            refreshViews();
        return this;
    }

    public AlertDialogFragment2 setMessage(String text) {
        return setMessage(text, true);
    }

    /**
     * With instant=false, the next refreshViews loads the image through loadIcon.
     */
    protected AlertDialogFragment2 setContent(Object content, boolean instant) {
        this.content = content;
        if (instant)
            refreshViews();
        return this;
    }

    /**
     * Sets the content of the dialog's image. If null, the image will be hidden.
     */
    protected AlertDialogFragment2 setContent(Object content) {
        return setContent(content, true);
    }

    /**
     * Sets the dialog image to be loaded from the given uri.
     */
    public AlertDialogFragment2 setContentText(String iconUri) {
        // Stores the string and refreshes at once; loadIcon loads it through imageLoader unless it
        // is all digits.
        this.content = iconUri;
        refreshViews();
        return this;
    }

     /**
      * With no icon view, or no content, the view is hidden and nothing is loaded. Otherwise the
      * type of content picks the loader, and imagePadding is applied afterwards in the cases that
      * reach it.
      */
     private void loadIcon(final ImageView icon) {

        if (icon == null || content == null) {
            if (icon != null) {
                icon.setVisibility(View.GONE);
            }
            return;
        }

       if (content instanceof Bitmap) {
            // The target width is the icon_size dimension converted back to dp, minus 8. For
            // example, 144 px at density 3 gives 48, then 40.
            int width = (int) (getResources().getDimensionPixelSize(DimenRes.icon_size) / getResources().getDisplayMetrics().density) - 8;

            icon.setImageBitmap(BitmapUtils.scale((Bitmap) content, width));
        }
        else if (content instanceof Drawable) {
            icon.setImageDrawable((Drawable) content);
        }
        else if (TextUtils.isDigitsOnly(content.toString()) && ResourceUtils.toInt(content) > 0) {
            try {
                icon.setImageResource(ResourceUtils.toInt(content));
            } catch (Exception exc) {
                // If setImageResource throws, the same id is handed to the ImageLoader instead.
                getImageLoader().loadResource(ResourceUtils.toInt(content), icon, imageOptions);
            }
        }
        else if (!TextUtils.isEmpty(String.valueOf(content)) && imageLoader != null) {
            int width = (int) (getResources().getDimensionPixelSize(DimenRes.icon_size) / getResources().getDisplayMetrics().density) - 8;

           // roundImage wraps imageOptions in a ScaledImageListener with the computed width;
           // otherwise imageOptions is passed to the loader directly.
           imageLoader.load(String.valueOf(content), icon, roundImage ? new ScaledImageListener(width, imageOptions) : imageOptions);
        }
        if (imagePadding != null) icon.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);

    }

    /**
     * Tries super.getView() first, then the dialog's decor view. Returns null when neither exists.
     */
    public final View findViewSafely(int id) {
        View root = this.getView();
        if (root == null && dialog != null) {
            Window win = dialog.getWindow();
            if (win != null) root = win.getDecorView();
        }
        if (root != null) {
            return root.findViewById(id); // null diye exception yok
        }
        return null;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // Called with the overlay's new visibility. A value of 0 (View.VISIBLE) shows the overlay
        // view and any other value hides it, 300 ms later through mainHandler.
        if (getDecorView2() != null) {
            View overlay = getDecorView2().findViewById(IdRes.overlay);
            if (overlay == null) {
                return;
            }
            Runnable runnable = overlayRunnable = new Runnable() {
                @Override
                public void run() {
                    overlay.setVisibility(visibility == 0 ? View.VISIBLE : View.GONE);
                }
            };
            mainHandler.postDelayed(runnable, 300L);
        }
    }

    /**
     * Sets the dialog image from a resource id.
     */
    public AlertDialogFragment2 setIconResource(int iconResource) {
        // The int is boxed, so loadIcon takes its resource-id branch.
        return setContent(iconResource);
    }

    /**
     * Enables the positive button only while the text matches inputRegex as a whole. The stored
     * inputText decides the first state when it is non-empty, otherwise the EditText's current
     * text does. Any earlier watcher is removed so repeated calls do not stack.
     */
    void updateInputValidation() {
        EditText inputView = getInputView();
        AlertDialog dialog = (AlertDialog) getDialogOfType(AlertDialog.class);

        final Button okButton = (dialog != null) ? dialog.getButton(AlertDialog.BUTTON_POSITIVE) : null;

        if (inputWatcher != null) {
            inputView.removeTextChangedListener(inputWatcher);
        }

        if (okButton != null) {
            // For example, with the regex [0-9]+, the text 42 enables the button while 4a2
            // disables it; empty text also disables it.
            okButton.setEnabled(!TextUtils.isEmpty(inputText) ? inputText.matches(inputRegex) :
                    (!TextUtils.isEmpty(inputView.getText()) ? (inputView.getText().toString().matches(inputRegex)) : false));

            if (inputView != null) {
                inputView.addTextChangedListener(inputWatcher = new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (okButton != null) {
                            // Re-checked on every edit using String.matches, which requires the
                            // whole text to match.
                            okButton.setEnabled(s != null && s.toString().matches(inputRegex));
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }
    }



    /**
     * Read in onPause, where it closes the dialog on each pause of the fragment.
     */
    public AlertDialogFragment2 setDismissOnStart(boolean dismissOnStart) {
        this.dismissOnStart = dismissOnStart;
        return this;
    }

    /**
     * Stored only; refreshViews calls both methods of the callback on each refresh.
     */
    public AlertDialogFragment2 setViewCallback(ViewCallback callback) {
        this.viewCallback = callback;
        return this;
    }

    /**
     * Replaces the icon image padding.
     */
    public AlertDialogFragment2 setIconPadding(Integer imagePadding) {
        // Applied as equal padding on all four sides by loadIcon when it sets an image; null
        // leaves the padding unchanged.
        this.imagePadding = imagePadding;
        return this;
    }

    /**
     * Shows the dialog with its tag, or "QDialog" if it has none.
     */
    public void showDialog(FragmentActivity activity) {
        String tag = getTag();
        this.show(activity.getSupportFragmentManager(), TextUtils.isEmpty(tag) ? "QDialog" : tag);
    }

    public void showDialog(FragmentActivity activity, String tag) {
        showDialog(activity, tag, null);
    }

    /**
     * Exceptions from show are caught and printed, so a failure leaves the dialog unshown instead
     * of crashing the caller.
     */
    public void showDialog(FragmentActivity activity, String tag, DialogInterface.OnShowListener listener) {
        try {
            if (listener != null) {
                setShowListener(listener);
            }
            this.show(activity.getSupportFragmentManager(), tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The flag is set before the fragment transaction, so isDialogShowing() is already true
        // while the dialog is being created. This lets refreshViews, reached from setupViews, run
        // before the window itself reports showing. A dialog already shown (MessageDialog.create
        // shows it) is not added a second time.
        if (dialogShown)
            return;
        // Set before super.show, so a second show() call returns early while this one is still in
        // progress.
        dialogShown = true;

        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        // super.dismiss() is skipped when getFragmentManager() is null or its isStateSaved() is true. The dialog itself is
        // still dismissed directly if it is showing.
        FragmentManager fm = getFragmentManager();

        if (fm != null && !fm.isStateSaved()) {
            super.dismiss();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }


    }

    @Override
    public void cancel() {
         // Uses getDialog(), which returns the dialog field, and does nothing before a dialog
         // exists.
         Dialog baseDialog = getDialog();
        if (baseDialog != null) {
            baseDialog.cancel();
        }
    }

    /**
     * Enables or changed the positive button text.
     */
    public AlertDialogFragment2 setPositiveButtonText(String text) {

        // The text is stored for buildDialog, and a null text means no positive button is created.
        // While an AlertDialog is showing, a non-null text updates the live button and null hides
        // it.
        this.positiveButtonText = text;
        if (getDialogOfType(AlertDialog.class) != null && getDialog().isShowing()
                && ((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(Dialog.BUTTON_POSITIVE) != null) {
            if (text != null) {
                ((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(Dialog.BUTTON_POSITIVE).setText(text);
            } else {
                ((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
            }
        }
        return this;
    }

    /**
     * Enables or changed the neutral button text.
     */
    public AlertDialogFragment2 setNeutralButtonText(String text) {

        this.neutralButtonText = text;
        if (getDialogOfType(AlertDialog.class) != null && getDialog().isShowing()
                && ((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(Dialog.BUTTON_NEUTRAL) != null) {
            if (text != null) {
                ((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(Dialog.BUTTON_NEUTRAL).setText(text);
            } else {
                ((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(Dialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
            }
        }

        return this;
    }

    /**
     * Enables or changed the negative button text.
     */
    public AlertDialogFragment2 setNegativeButtonText(String text) {
        // Same rules as the positive button: stored for creation, and applied to the live button
        // or hiding it while showing.
        this.negativeButtonText = text;
        if (getDialogOfType(AlertDialog.class) != null && getDialog().isShowing()
                && ((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(Dialog.BUTTON_NEGATIVE) != null) {
            if (text != null) {
                ((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(Dialog.BUTTON_NEGATIVE).setText(text);
            } else {
                ((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
            }
        }
        return this;
    }

    /**
     * Sets or changes all button texts at the same time to the provided ones.
     */
    public AlertDialogFragment2 setButtonTexts(String ...  text) {
        // Missing entries become null. For example, setButtonTexts("OK") keeps only the positive
        // button and clears or hides the negative and neutral ones.
        if (text!=null&&text.length>0) setPositiveButtonText(text[0]);else setPositiveButtonText(null);
        if (text!=null&&text.length>1) setNegativeButtonText(text[1]);else setNegativeButtonText(null);
        if (text!=null&&text.length>2) setNeutralButtonText(text[2]);else setNeutralButtonText(null);
        return this;
    }

    /**
     * Sets the visibility of this button at runtime.
     */
    public AlertDialogFragment2 setPositiveButtonVisible(boolean visible) {

        // Works only while an AlertDialog is showing; before that, the call changes nothing and
        // nothing is stored.
        if (getDialogOfType(AlertDialog.class)!=null&&getDialog().isShowing())
        if (((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            ((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        return this;
    }

    /**
     * Sets the visibility of this button at runtime.
     */
    public AlertDialogFragment2 setNeutralButtonVisible(boolean visible) {
        // Works only while an AlertDialog is showing, like the positive and negative variants.
        if (getDialogOfType(AlertDialog.class)!=null&&getDialog().isShowing())
        if (((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(AlertDialog.BUTTON_NEUTRAL) != null) {
            ((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        return this;
    }

    /**
     * Sets the visibility of this button at runtime.
     */
    public AlertDialogFragment2 setNegativeButtonVisible(boolean visible) {
        if (getDialogOfType(AlertDialog.class)!=null&&getDialog().isShowing())
        if (((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
            ((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        return this;
    }

    /**
     * Sets the visibility of this button at runtime.
     */
    public AlertDialogFragment2 setButtonVisible(int whichButton, boolean visible) {
        // Only the three BUTTON_ constants are recognised; any other value changes nothing.
        switch (whichButton) {
            case BUTTON_POSITIVE:
                return setPositiveButtonVisible(visible);
            case BUTTON_NEGATIVE:
                return setNegativeButtonVisible(visible);
            case BUTTON_NEUTRAL:
                return setNeutralButtonVisible(visible);
        }
        return this;
    }

    /**
     * Returns the button at the specified index if created.
     */
    public Button getButton(int whichButton) {
        // Negative values are the AlertDialog constants (BUTTON_POSITIVE -1, BUTTON_NEGATIVE -2,
        // BUTTON_NEUTRAL -3) and return the dialog's own button. Values from 0 up index the custom
        // buttons list, so 0 is the first button built from buttonSpecs. It returns null before
        // showing, for a non-AlertDialog, or for an index past the list.
        if (getDialogOfType(AlertDialog.class)!=null&&getDialog().isShowing())
        if (whichButton >= 0 || ((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(whichButton) != null)
        {
        if (whichButton < 0) return ((AlertDialog) getDialogOfType(AlertDialog.class)).getButton(whichButton); else if (buttons.size() > whichButton) return (Button) buttons.get(whichButton);}
        return null;
    }

    /**
     * 0 makes buildDialog use the builder without an explicit theme.
     */
    int dialogTheme;

    /**
     * The theme the dialog is built with (a dialog theme style); 0 keeps the activity's. Call it
     * before the dialog is shown.
     */
    public AlertDialogFragment2 setDialogStyle(int theme) {
        this.dialogTheme = theme;
        return this;
    }

    /**
     * Centers the title and the message (start-aligned again with false). Applies to the shown
     * views, so call it once the dialog is shown (showDialogNow).
     */
    public AlertDialogFragment2 setCentered(final boolean centered) {
        // Posted so it runs after the current main-thread work; the views are looked up when it
        // runs, and missing ones are skipped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int gravity = centered ? Gravity.CENTER_HORIZONTAL : Gravity.START;
                TextView title = getTitleView();
                TextView message = getMessageView();
                if (title != null)
                    title.setGravity(gravity);
                if (message != null)
                    message.setGravity(gravity);
            }
        });
        return this;
    }

    /**
     * Makes the button at that index (as getButton: a BUTTON_ constant or an index of the buttons
     * list) the default one: it takes the focus and its text turns bold. Call it once the dialog
     * is shown.
     */
    public AlertDialogFragment2 setDefaultButton(final int whichButton) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Looked up when the post runs; a null button, for example before the dialog
                // shows, makes this a no-op.
                Button button = getButton(whichButton);
                if (button == null)
                    return;
                button.setTypeface(button.getTypeface(), android.graphics.Typeface.BOLD);
                button.setFocusableInTouchMode(true);
                button.requestFocus();
            }
        });
        return this;
    }

    /**
     * Returns the dialog created for this fragment, or null.
     *
     * @return The dialog or null.
     */
    @Override
    public Dialog getDialog() {
        // Returns the field set by buildDialog and onCreateDialog, so all lookups in this class go
        // through the same dialog.
        return dialog;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The aspect ratio is height divided by width of the default display. For example,
        // 1080x2340 gives about 2.17, which disables attach, while 1200x1920 gives 1.6 and keeps
        // it. Landscape sizes give a value below 1 and never disable it.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float aspect = (float) size.y / size.x;  // portrait: height / width

         if (aspect >= 1.7f) {
             this.attachEnabled = false;
        }
    }

    public AlertDialogFragment2 setLockOrientation(boolean lockOrientation) {
        this.lockOrientation = lockOrientation;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean savedInstance =savedInstanceState!=null;

        // A fragment restored with saved state is closed at once instead of being shown again from
        // empty fields.
        if (savedInstance) {
            dismiss();
            return;
        }
        if (imageLoader==null) {
            // Created only when no loader was supplied before onCreate.
            imageLoader = new ImageLoader(getActivity(), 0,0);
           // An all-digit content is cast to Integer after conversion and used as both the
           // placeholder and the error image.
           if (content!=null&&TextUtils.isDigitsOnly(String.valueOf(content))) {
                Object result = content instanceof CharSequence ? ResourceUtils.toInt(content) : content;
               imageLoader.setPlaceholder((Integer) result);
               imageLoader.setErrorImage((Integer) result);
            }
            // A Drawable is turned into a bitmap that serves as both placeholder and error image.
            if (content!=null&&content instanceof Drawable) {
            Bitmap image = BitmapUtils.fromDrawable((Drawable) content);
               imageLoader.setPlaceholderBitmap(image);
               imageLoader.setErrorBitmap(image);
            }
        }

    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        if (buttonClickListener != null) {
            buttonClickListener.onClick(dialog, which);
        }
        notifyButtonClick(which);
        if (autoDismiss) this.dismiss();
    }

     /**
      * The first interceptor that returns true stops everything, including the dismiss. The single
      * buttonClickListener is not called here, and dismiss, not autoDismiss, decides whether to
      * close.
      */
     public void handleButtonPress(final int which, final boolean dismiss) {
        for (Object o : buttonInterceptors) {
            if (((ButtonInterceptor) o).intercept(which)) {
                return;
            }
        }
        notifyButtonClick(which);
        if (dismiss) dismiss();
    }

/**
 * Trigger the same logic as if the user clicked the button at the given
 * {@code which} index, then dismisses the dialog.
 */
public void dismissWithButton(int which) {
    this.handleButtonPress(which, true);
}

    /**
     * Callback method invoked after a button is clicked.
     */
    protected void onButtonClicked(DialogInterface dialogInterface, int which) {
    }

    /**
     * The onButtonClicked hook runs before the listeners, which are called in insertion order with
     * this fragment as the dialog.
     */
    protected void notifyButtonClick(int which) {
        this.onButtonClicked(getDialog(), which);

        if (!buttonClickListeners.isEmpty()) {
            for (Object o : buttonClickListeners) {
                ((ButtonClickListener) o).onClick(this, which);
            }
        }
    }

     /**
      * Reports true when the first visible button sits in a ButtonBarLayout with vertical
      * orientation. It is false when there are no visible buttons or the parent is any other type.
      */
     public boolean isButtonsStacked() {
        List buttons = getButtons();

        if (buttons.isEmpty()) return false;

        Button button = (Button) buttons.get(0);
        ViewParent parent = button.getParent();

        boolean stacked = false;

        if (parent instanceof ButtonBarLayout) {
            ButtonBarLayout barLayout = (ButtonBarLayout) parent;
            stacked = barLayout.getOrientation() == LinearLayout.VERTICAL;
        }
        return stacked;
    }


    /**
     * This stays true from show until onDismiss or onDestroy() clears it, even before the window is
     * actually shown.
     */
    public boolean isDialogShowing() {
        return dialogShown || isShowingNow();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        EditText input;
        // Hides the keyboard through the input when there is one, and through the activity
        // otherwise; then the framework handling and the cancel listeners run.
        if ((input = getInputView()) != null) {

            Haptics.hideSoftKeyboard(input);
        } else {

            Haptics.hideSoftKeyboard(getActivity());
        }

        super.onCancel(dialog);
        if (!cancelListeners.isEmpty()) {
            for (DialogInterface.OnCancelListener listener : (List<DialogInterface.OnCancelListener>) cancelListeners) {
                listener.onCancel(dialog);
            }
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {

        // Cleared first, so refreshViews stops touching views while the dialog closes.
        dialogShown = false;
        Activity activity = getActivity();



        hideKeyboard();
        // Dismiss listeners are skipped when the activity is gone, finishing or destroyed, so they
        // never run against a dead activity.
        if (!dismissListeners.isEmpty()&&activity!=null&&!activity.isFinishing()&&!activity.isDestroyed()) {
            for (Object el : dismissListeners) {
                DialogInterface.OnDismissListener listener =
                        (DialogInterface.OnDismissListener) el;
                listener.onDismiss(dialog);
            }
        }


        super.onDismiss(dialog);
    }

    protected void onBeforeUpdate(View view) {
    }

    protected void onBeforeShow(View view) {
    }

    protected void onViewCreated(View view) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the overlay helper, restores any orientation lock, and drops all mainHandler
        // posts, such as delayed link actions and overlay updates.
        dialogShown = false;
        if (overlayHelper!=null) overlayHelper.stop();

         if (orientationLocked) restoreOrientation();

        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start listeners run on each resume, but only while isDialogShowing() is true.
        if (isDialogShowing()) {
            for (StartListener startListener : (List<StartListener>) startListeners) {
                startListener.onDialogStart(this);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the listeners in insertion order after the framework handling.
        for (ActivityResultListener listener : (List<ActivityResultListener>) activityResultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to the listeners in insertion order after the framework handling.
        for (PermissionListener listener : (List<PermissionListener>) permissionListeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With the default isConfigChangeAllowed, any configuration change dismisses the dialog;
        // subclasses override that method to keep it open.
        if (!isConfigChangeAllowed(newConfig)) {
            this.dismiss();
        }
    }

    protected boolean isConfigChangeAllowed(Configuration newConfig) {
        return false;
    }

    /**
     * true by default, so onClick dismisses after notifying; handleButtonPress ignores this flag.
     */
    boolean autoDismiss = true;

    /**
     * Whether a button click dismisses the dialog (the default).
     */
    public AlertDialogFragment2 setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    /**
     * Adds a listener called only when the neutral button is clicked.
     */
    public AlertDialogFragment2 setNeutralButtonListener(final ButtonClickListener listener) {
        // Wraps the listener in a ButtonClickListener that calls it only for BUTTON_NEUTRAL; it
        // adds to the list instead of replacing earlier wrappers.
        return addButtonClickListener((dialog, which) -> {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                listener.onClick(dialog, which);
            }
        });
    }
}
