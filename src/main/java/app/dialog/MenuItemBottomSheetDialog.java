/*
 * Bottom-sheet dialog fragment that lists menu items in a RecyclerView through a MenuPresenter and
 * passes show, cancel and dismiss events on to listener lists. createDialog sets the items and
 * shows the fragment. onCreateDialog keeps the Dialog and hooks its show event, and onCreateView
 * builds or finds the RecyclerView and attaches the presenter. onDialogShown then applies the
 * orientation lock, keep-screen-on and show listeners. onDismiss detaches the presenter, notifies
 * dismiss listeners and restores any locked orientation.
 */
package app.dialog;

import app.menu.MenuAdapter;

import callbacks.ResultCallback2;

import app.media.MenuPresenter;

import helpers.OrientationUtil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.quasatro.core.interfaces.Provider;

import java.util.ArrayList;
import java.util.List;

public class MenuItemBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Marker type, so click callbacks for this dialog match MenuPresenter's item-view listener.
     */
    public interface ItemClickCallback extends MenuPresenter.ViewItemListener {

    }

    public static MenuItemBottomSheetDialog createWithMenu(FragmentActivity hostActivity, Menu menu){
        return createDialog(hostActivity, menu);
    }

    /**
     * Does nothing until a dialog with a window exists.
     */
    private void setDialogKeepScreenOn(Dialog dialog, boolean keepOn){
        if(dialog == null || dialog.getWindow() == null) return;
        dialog.getWindow().getDecorView().setKeepScreenOn(keepOn);
    }

    /**
     * A Menu contributes only its visible items, and a List is taken as MenuItem objects without a
     * type check. Null or other types leave the menu empty. The fragment is shown immediately
     * under a fixed tag.
     */
    static MenuItemBottomSheetDialog createDialog(FragmentActivity hostActivity, Object menu){
        MenuItemBottomSheetDialog msi =new MenuItemBottomSheetDialog();
        if(menu != null){
            if (menu instanceof Menu){
                msi.setMenu((Menu) menu);
            }
            else if(menu instanceof List){
                msi.setMenuItems((List<MenuItem>) menu);
            }
        }
        msi.show(hostActivity.getSupportFragmentManager(), "MenuItemBottomSheetDialog");
        return msi;
    }

    /**
     * Returns the dialog kept from onCreateDialog, which is null before that runs, instead of the
     * base class's dialog.
     */
    @Override
    public Dialog getDialog() {
        return dialog;
    }

    private Dialog dialog;

    private FragmentActivity hostActivity;

    /**
     * The showing flag and host activity are set before the orientation lock and the onDialogReady
     * hook. This means subclasses react before external show listeners. Null show listeners are
     * skipped.
     */
    private void onDialogShown(DialogInterface dialog){

        showing = true;
        hostActivity = getActivity();
        if(lockOrientationOnShow) lockOrientation();
        if(keepScreenOn) setDialogKeepScreenOn(this.dialog, true);

        onDialogReady(hostActivity, this.dialog);

        for (DialogInterface.OnShowListener showListener : showListeners) {
            if(showListener != null) showListener.onShow(this.dialog);
        }
    }

    private void notifyCancelListeners(DialogInterface dialog1){
        for (DialogInterface.OnCancelListener cancelListener : cancelListeners) {
            cancelListener.onCancel(dialog1);
        }
    }

    // Notifies the cancel listeners.
    private void notifyCancelListenersOnDismiss(DialogInterface dialogInterface){
        for (DialogInterface.OnCancelListener cancelListener : cancelListeners) {
            cancelListener.onCancel(dialogInterface);
        }
    }

    /**
     * Empty hook for subclasses, called each time the dialog shows, with the host activity and the
     * dialog.
     */
    protected void onDialogReady(FragmentActivity hostActivity, Dialog dialog){

    }
    /**
     * With no activity it returns early and leaves orientationLocked set, so a later dismiss or
     * view destruction tries again.
     */
    void restoreOrientation(){
        Activity activity = getActivity();
        if(activity == null) return;
        activity.setRequestedOrientation(savedOrientation);
        savedOrientation = -1;
        orientationLocked = false;
    }

    /**
     * Holds the menu items, their RecyclerView binding and the item listeners.
     */
    final MenuPresenter menuDelegate = new MenuPresenter();

    /**
     * Throws while the dialog is showing, because onCreateView reads the layout and provider only
     * when the view is built. viewProvider must return a RecyclerView found inside the inflated
     * layout.
     */
    public MenuItemBottomSheetDialog setContentViewWithProvider(int layout, Provider viewProvider) {
        if(isDialogShowing()) throw new IllegalStateException("You can no longer change the contentView when the dialog is already showing");
        this.contentViewId = layout;
        this.viewProvider = viewProvider;
        return this;
    }

    /**
     * Forwards to the presenter as a sub-menu item with no menu or popup factories. It does not
     * set contentViewId.
     */
    public MenuItemBottomSheetDialog setContentViewId(int contentViewId) {
        return setContentViewWithCallback(contentViewId, null);
    }

    public MenuItemBottomSheetDialog setContentViewWithCallback(int contentViewId, MenuAdapter.SubMenuFactory menuCreator) {
        return setContentViewWithMenuCallback(contentViewId, menuCreator, null);
    }

    public MenuItemBottomSheetDialog setContentViewWithMenuCallback(int contentViewId, MenuAdapter.SubMenuFactory menuCreator, MenuPresenter.PopupFactory popupCreator) {
        this.menuDelegate.setSubMenuItem(contentViewId, menuCreator, popupCreator);
        return this;
    }
    Integer contentViewId;
    Provider viewProvider;
    private final List<DialogInterface.OnDismissListener> dismissListeners = new ArrayList<>();
    private final List<DialogInterface.OnCancelListener> cancelListeners = new ArrayList<>();
    private final List<DialogInterface.OnShowListener> showListeners = new ArrayList<>();

    private boolean showing = false;
    /**
     * -1 means no orientation is saved. Otherwise it holds the orientation requested before the
     * lock.
     */
    int savedOrientation = -1;
    boolean orientationLocked = false;
    boolean lockOrientationOnShow = false;
    boolean keepScreenOn = false;
    public MenuItemBottomSheetDialog setLockOrientation(boolean lockOrientation) {
        this.lockOrientationOnShow = lockOrientation;
        return this;
    }
    public MenuItemBottomSheetDialog setMenu(Menu menu){
        return this.setMenuWithVisibility(menu, true);
    }
    /**
     * Only visible items are copied, so a menu with none leaves the current items untouched.
     * makeVisible is passed on as the presenter's containsVisibleItems flag.
     */
    public MenuItemBottomSheetDialog setMenuWithVisibility(Menu menu, boolean makeVisible){
        if(menu.hasVisibleItems()){
            List<MenuItem> menuItems=new ArrayList<MenuItem>();
            MenuItem mnu;
            for(int i = 0; i< menu.size(); i++){
                mnu = menu.getItem(i);
                if(mnu.isVisible()){
                    menuItems.add(mnu);
                }
            }
            return this.setMenuItemsWithVisibility(menuItems, makeVisible);
        }
        return this;
    }

    public MenuItemBottomSheetDialog setMenuItems(List<MenuItem> menuItems){
        return setMenuItemsWithVisibility(menuItems, true);
    }

    public MenuItemBottomSheetDialog setMenuItemsWithVisibility(List<MenuItem> menuItems, boolean containsVisibleItems){
        this.menuDelegate.setMenuItems(menuItems, containsVisibleItems);
        return this;
    }

    public int lockOrientation(){
        return lockOrientation(getActivity());
    }

    /**
     * Locks to the orientation the display shows now: rotation 90 or 270 locks landscape, and
     * anything else locks portrait. It saves and returns the previously requested orientation for
     * restoreOrientation. With no activity it returns the stored value unchanged.
     */
    public int lockOrientation(Activity activity){
        if(activity==null) return savedOrientation;
        int currentOrientation = activity.getRequestedOrientation();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (rotation==Surface.ROTATION_90 || rotation== Surface.ROTATION_270) {
            OrientationUtil.lockLandscape(activity);
        } else {
            OrientationUtil.lockPortrait(activity);
        }

        this.savedOrientation = currentOrientation;
        this.orientationLocked = true;
        return savedOrientation;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The item-selected hook is registered only on the first creation, so a recreated dialog
        // does not add it twice.
        if(dialog==null) this.menuDelegate.addMenuListener(this::onItemSelected);
        this.dialog= super.onCreateDialog(savedInstanceState);
        // This replaces any earlier show listener on the dialog. Extra show logic belongs in
        // showListeners.
        this.dialog.setOnShowListener(this::onDialogShown);
        return this.dialog;
    }

    /**
     * Returns false when there is no dialog or it is already showing. A dialog opened here reports
     * cancel and dismiss through onCancel and onDismiss.
     */
    public boolean showDialog(){
        Dialog dialog = getDialog();
        if(dialog != null && !dialog.isShowing()){
            dialog.show();
            dialog.setOnCancelListener(this::onCancel);
            dialog.setOnDismissListener(this::onDismiss);
            return true;
        }
        return false;
    }

    /**
     * The base dismissal runs first. The kept dialog is then dismissed too if it is still showing.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if(this.dialog!=null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    protected void onItemSelected(MenuAdapter.MenuState menuState, MenuItem selectedItem, int position){

    }

    public boolean addItemClickListener(ItemClickCallback listener) {
        return this.addItemClickListenerAt(listener, -1);
    }

    /**
     * The overloads without a position pass -1 here.
     */
    public boolean addItemClickListenerAt(ItemClickCallback listener, int position) {
        return menuDelegate.addViewItemListener(listener, position);
    }

    public boolean addItemSelectedListener(final MenuAdapter.MenuItemFilter callback) {
        return menuDelegate.addMenuListenerAt(callback, -1);
    }

    /**
     * A listener already present by equals is rejected with false, so each one is registered once.
     * Dismiss and show listeners follow the same rule.
     */
    public boolean addOnCancelListener(DialogInterface.OnCancelListener listener) {
        if(this.cancelListeners.contains(listener)){
            return false;
        }
        return this.cancelListeners.add(listener);
    }

    public boolean addOnDismissListener(DialogInterface.OnDismissListener listener) {
        if(this.dismissListeners.contains(listener)){
            return false;
        }
        return this.dismissListeners.add(listener);
    }

    public boolean addOnItemListener(MenuPresenter.MenuItemClickListener menuItemClickListener) {
       return this.addOnItemListenerAt(menuItemClickListener, -1);
    }

    public boolean addOnItemListenerAt(MenuPresenter.MenuItemClickListener menuItemClickListener, int position) {
        return menuDelegate.addMenuItemListener(menuItemClickListener, position);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancel listeners are notified after the base handling.
        if(!cancelListeners.isEmpty()) {
            for (DialogInterface.OnCancelListener cancelListener : cancelListeners) {
                cancelListener.onCancel(dialog);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The presenter is detached first, so onCreateView attaches a fresh RecyclerView next
        // time. Dismiss listeners run only while the host activity exists and is neither finishing
        // nor destroyed.
        this.showing = false;
        menuDelegate.detach();
        Activity activity = this.getActivity();
        if (!dismissListeners.isEmpty() && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            for (DialogInterface.OnDismissListener dismissListener : dismissListeners) {
                dismissListener.onDismiss(dialog);
            }
        }
        // Orientation is restored before the base dismiss handling runs.
        if(orientationLocked) restoreOrientation();
        super.onDismiss(dialog);
    }

    public boolean addOnItemListenerWith(MenuPresenter.MenuItemClickListener menuItemClickListener, int position, ResultCallback2 completionListener) {
        return this.menuDelegate.addMenuItemListenerWith(menuItemClickListener, position, completionListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no content layout, the view starts as null.
        View view = contentViewId != null? inflater.inflate(contentViewId, container, false) : null;
        RecyclerView recyclerView = null;
        // If the presenter is already attached, no RecyclerView is built and the inflated layout,
        // or null, is returned.
        if(!menuDelegate.isAttached()){
            Context context = getContext();
            View result = container;
            // With a provider and an inflated layout, the provider locates the RecyclerView inside
            // it and that layout is returned. Otherwise a new RecyclerView is created. If there is
            // a container, the RecyclerView is added to it at full width and wrap-content height,
            // and the container becomes the result. Without a context nothing is built and null is
            // returned.
            if(viewProvider != null && view != null){
                recyclerView = (RecyclerView) viewProvider.get(view);
                result = view;
            }
            else if(context != null) {
                recyclerView = new RecyclerView(context);
                recyclerView.setScrollBarSize(8);
                if(container != null)
                    container.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                else
                    result = view;
            }
            else return null;
            if(recyclerView != null) {
                menuDelegate.attach(recyclerView, context);
            }
            view = result;
        }

        // Falls back to the bare RecyclerView when there is no other view to return.
        return view!=null? view: recyclerView;
    }

    public boolean addOnShowListener(DialogInterface.OnShowListener listener) {
        if(this.showListeners.contains(listener)){
            return false;
        }
        return this.showListeners.add(listener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Covers a view destroyed without a dismiss, so the lock does not outlast the sheet. The
        // activity reference is then dropped.
        if(orientationLocked) restoreOrientation();
        this.hostActivity=null;
    }

    /**
     * Returns false only before a dialog has been created.
     */
    public boolean cancelDialog() {
        if(this.dialog != null) {
            this.dialog.cancel();
            return true;
        }
        return false;
    }

    /**
     * Top-level items are checked in list order. For items with a sub-menu, the sub-menu's
     * findItem is asked, so the first match in list order wins.
     */
    public MenuItem findMenuItem(int id){
        for (MenuItem item : menuDelegate.getMenuItems()) {
            if(item.getItemId() == id){
                return item;
            }
            else if(item.hasSubMenu()){
                Menu subMenu = item.getSubMenu();
                if(subMenu != null){
                    MenuItem item1 = subMenu.findItem(id);
                    if(item1 != null){
                        return item1;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches the fragment's view first and then the dialog's window. Returns null if neither has
     * the id.
     */
    public View findViewInDialog(int viewId) {
        View currentView = getView();
        View view = currentView != null? currentView.findViewById(viewId) : null;
        if(view == null && this.dialog != null) {
            view = this.dialog.findViewById(viewId);
        }
        return view;
    }

    public void clearMenu() {
        menuDelegate.dismissMenu();
    }

    /**
     * Reflects the flag set when the show event fires and cleared in onDismiss, not
     * Dialog.isShowing.
     */
    public boolean isDialogShowing() {
        return showing;
    }

    int sheetStyle;

    /**
     * The dialog's theme (setStyle(STYLE_NORMAL, theme)) and the style of its sheet: once the
     * dialog shows, the sheet (the parent of the content view) takes the background the sheet
     * style defines, if any.
     */
    public MenuItemBottomSheetDialog setStyles(int sheetStyle, int theme) {
        this.sheetStyle = sheetStyle;
        setStyle(STYLE_NORMAL, theme);
        addOnShowListener(dialogInterface -> applySheetStyle());
        return this;
    }

    private void applySheetStyle() {
        View content = getView();
        // Nothing is applied when sheetStyle is 0, when the view does not exist yet, or when the
        // content has no View parent.
        if (sheetStyle == 0 || content == null || !(content.getParent() instanceof View))
            return;
        // Reads only android:background from the style. The TypedArray is recycled before the
        // drawable is used, and a style with no background leaves the sheet unchanged.
        android.content.res.TypedArray attrs = content.getContext().obtainStyledAttributes(sheetStyle, new int[]{android.R.attr.background});
        android.graphics.drawable.Drawable background = attrs.getDrawable(0);
        attrs.recycle();
        if (background != null)
            ((View) content.getParent()).setBackground(background);
    }
}
