/*
 * Shows MenuItems in a RecyclerView through a MenuAdapter and routes each item click through
 * listener chains. Every menuItemListeners entry sees a click first; then itemListeners are asked
 * in turn until one handles it. An unhandled click on an item's content view tries
 * childMenuListeners, then invokes the item, opens its visible submenu as a popup from
 * popupFactory and, if still unhandled, starts its intent. A click on the info button shows the
 * item's description in a dialog. context is set by attach, and the intent and dialog steps need
 * it.
 */
package app.media;

import core.BackHandler;
import callbacks.ResultCallback2;
import app.dialog.DialogUtils;
import app.graphics.Icons;
import app.io2.AppUtils;
import app.menu.MenuAdapter;
import utils.StringUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Presents menus and handles menu item clicks and submenu popups.
 */
public class MenuPresenter implements BackHandler, MenuAdapter.OnItemClickListener {

    /**
     * Wraps an androidx PopupMenu anchored on the clicked view.
     */
    public static final PopupFactory DEFAULT_POPUP_FACTORY = (context, view) -> createPopupPresenter(context, view);

    /**
     * Asked in order after menuItemListeners; the first to return true stops the chain.
     */
    private final ConcurrentLinkedQueue itemListeners = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue stateListeners = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue fallbackListeners = new ConcurrentLinkedQueue<>();
    /**
     * Filled by addMenuItemListener; consulted before the item itself on content-view clicks and
     * for popup selections.
     */
    private final ConcurrentLinkedQueue childMenuListeners = new ConcurrentLinkedQueue<>();
    /**
     * Every entry runs on each click, whatever the others return.
     */
    private final ConcurrentLinkedQueue menuItemListeners = new ConcurrentLinkedQueue<>();
    Context context;
    RecyclerView recyclerView;
    PopupFactory popupFactory;
    final MenuAdapter menuHelper;

    public MenuPresenter() {
        this.popupFactory = DEFAULT_POPUP_FACTORY;
        this.menuHelper = new MenuAdapter();
        menuHelper.setOnItemClickListener(this);
    }

    private static PopupPresenter createPopupPresenter(Context context, View anchorView) {
        PopupMenu popupMenu = new PopupMenu(context, anchorView, 8388661);
        return new PopupMenuPresenter(popupMenu);
    }

    @Override
    public boolean handleBackPress() {
        // Always reports the back press as handled, so it never passes further.
        menuHelper.dismiss();
        return true;
    }

    @Override
    public void onItemClick(MenuAdapter.MenuViewHolder menuState, View view, MenuItem menuItem, int position) {
        boolean handled = false;
        // |= still calls every listener after one has returned true.
        for (MenuItemClickListener listener : (ConcurrentLinkedQueue<MenuItemClickListener>) menuItemListeners)
            handled |= listener.onMenuItemClick(menuItem);

        if (handled) return;

        for (ViewItemListener listener : (ConcurrentLinkedQueue<ViewItemListener>) itemListeners)
            if (handled = listener.onItemClick(view, menuItem, position))
                break;

        if (!handled) {
            // The element type of this queue is not kept; a present element fails here.
            Iterator iterator = fallbackListeners.iterator();
            if (iterator.hasNext()) {
                iterator.next();
                throw null;
            }
        }

        if (!handled) {
            // The listener is built per click and captures this view and menuItem, so popups
            // anchor on the clicked row.
            if (view == menuState.getContentView()) {
                MenuItemClickListener menuItemClickListener = new MenuItemClickListener() {

                    // Popup selections reach all menuItemListeners first; if none handles one, it
                    // re-enters onMenuItemClick, so nested submenus open further popups on the
                    // same anchor.
                    private boolean dispatchSubMenuClick(MenuItem item) {
                        boolean z = false;
                        for (MenuItemClickListener menuItemClickListener : (ConcurrentLinkedQueue<MenuItemClickListener>) MenuPresenter.this.menuItemListeners) {
                            z |= menuItemClickListener.onMenuItemClick(item);
                        }
                        if (!z) {
                            return onMenuItemClick(item);
                        }
                        return z;
                    }

                    public boolean onMenuItemClick(MenuItem clickedItem) {
                        boolean handled = false;
                        for (MenuItemClickListener menuItemClickListener : (ConcurrentLinkedQueue<MenuItemClickListener>) MenuPresenter.this.childMenuListeners) {
                            // The first child listener returning true stops the chain and skips
                            // the default handling.
                            if (handled = menuItemClickListener.onMenuItemClick(clickedItem))
                                break;
                        }
                        if (!handled) {
                            // Only the row's own item is invoked; entries chosen from a popup fall
                            // through to their submenu or intent.
                            if (clickedItem == menuItem && (clickedItem instanceof MenuItemImpl))
                                handled = ((MenuItemImpl) clickedItem).invoke();
                            Menu subMenu = clickedItem.getSubMenu();
                            // A submenu with no visible items opens no popup.
                            if (subMenu != null && subMenu.hasVisibleItems()) {
                                PopupPresenter create = MenuPresenter.this.popupFactory.create(MenuPresenter.this.context, view);
                                if (create != null) {
                                    create.setOnMenuItemClickListener(selected -> dispatchSubMenuClick(selected));
                                    Menu menu = create.getMenu();
                                    // The popup menu is rebuilt from scratch each time; an item id
                                    // already added is skipped, so only the first of duplicate ids
                                    // is copied.
                                    menu.clear();
                                    for (int i = 0; i < subMenu.size(); i++) {
                                        MenuItem item = subMenu.getItem(i);
                                        if (menu.findItem(item.getItemId()) == null) {
                                            MenuItem add = menu.add(item.getGroupId(), item.getItemId(), item.getOrder(), item.getTitle());
                                            add.setVisible(item.isVisible());
                                            add.setActionView(item.getActionView());
                                            // Setting a provider clears the action view copied above, so only a real one is set.
                                            if (MenuItemCompat.getActionProvider(item) != null)
                                                MenuItemCompat.setActionProvider(add, MenuItemCompat.getActionProvider(item));
                                            add.setAlphabeticShortcut(item.getAlphabeticShortcut(), item.getAlphabeticModifiers());
                                            add.setContentDescription(item.getContentDescription());
                                            add.setTooltipText(item.getTooltipText());
                                            add.setIcon(item.getIcon());
                                            // Icon tint blend modes exist only from API 29.
                                            if (Build.VERSION.SDK_INT >= 29)
                                                add.setIconTintBlendMode(item.getIconTintBlendMode());
                                            add.setCheckable(item.isCheckable());
                                            add.setChecked(item.isChecked());
                                            add.setEnabled(item.isEnabled());
                                            add.setIcon(item.getIcon());
                                            add.setIntent(item.getIntent());
                                            add.setTitleCondensed(item.getTitleCondensed());
                                            add.hasSubMenu();
                                        }
                                    }
                                    // Showing a popup does not set handled, so an item with both a
                                    // submenu and an intent also starts the intent.
                                    create.show();

                                }
                            }
                            if (!handled) {
                                Intent intent = clickedItem.getIntent();
                                // Skipped silently before attach, since context is still null
                                // then.
                                if (intent != null && context != null)
                                    context.startActivity(intent);

                            }
                        }
                        return handled;
                    }

                };
                // The result is discarded; nothing after this depends on it.
                menuItemClickListener.onMenuItemClick(menuItem);
            } else if (view == menuState.getInfoButton()) {
                // Uses the content description, falling back to the tooltip when it is missing or
                // empty.
                String valueOf = menuItem.getContentDescription() == null ? "" : String.valueOf(menuItem.getContentDescription());
                if (valueOf.isEmpty())
                    valueOf = menuItem.getTooltipText() == null ? "" : String.valueOf(menuItem.getTooltipText());
                if (!StringUtils.isBlank(valueOf)) {
                    Context context3 = context;
                    // The dialog needs a FragmentActivity; with any other context nothing is
                    // shown.
                    if (context3 instanceof FragmentActivity) {
                        DialogUtils.createMessageDialog((FragmentActivity) context3, Icons.info, String.valueOf(menuItem.getTitle()), valueOf);
                    }
                }
            }
        }
    }

    public boolean addViewItemListener(MenuPresenter.ViewItemListener listener, int place) {
        // Position handling for place is left to AppUtils.addToQueue.
        return AppUtils.addToQueue(this.itemListeners, listener, true, place);
    }

    public boolean addMenuListener(MenuAdapter.MenuItemFilter filter) {
        // Passes -1 as the place to the adapter.
        return this.menuHelper.addFilter(filter, -1);
    }

    public boolean addMenuListenerAt(MenuAdapter.MenuItemFilter filter, int place) {
        return this.menuHelper.addFilter(filter, place);
    }

    /**
     * Goes into childMenuListeners, not menuItemListeners.
     */
    public boolean addMenuItemListener(MenuItemClickListener listener, int place) {
        return addMenuItemListenerWith(listener, place, null);
    }

    public boolean addMenuItemListenerWith(MenuItemClickListener listener, int son, ResultCallback2 resultCallback2) {
        return AppUtils.insertIntoQueue(this.childMenuListeners, listener, true, son, resultCallback2);
    }

    public void detach() {
        // Only drops the view reference; the adapter stays set on it and context is kept, but
        // attach may run again.
        this.recyclerView = null;
    }

    public List<MenuItem> getMenuItems() {
        return this.menuHelper.getItems();
    }

    public void dismissMenu() {
        this.menuHelper.dismiss();
    }

    public boolean isAttached() {
        return this.recyclerView != null;
    }

    public void attach(RecyclerView recyclerView, Context context) {
        attachToView(recyclerView, context, false);
    }

    public void attachToView(RecyclerView recyclerView, Context context, boolean attach) {
        // Passing true allows rebinding onto a new view over an existing one.
        if (this.recyclerView != null && !attach)
            throw new IllegalStateException("The current Presenter is already presenting is data on a view");

        this.recyclerView = recyclerView;
        // With no context given, the RecyclerView's own context is used.
        this.context = context == null ? recyclerView.getContext() : context;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(this.menuHelper);
    }

    public MenuPresenter setSubMenuItem(int place, MenuAdapter.SubMenuFactory factory, PopupFactory popFactory) {
        menuHelper.setSubMenuFactory(place, factory);
        // A null popup factory restores the default PopupMenu one.
        popupFactory = popFactory == null ? DEFAULT_POPUP_FACTORY : popFactory;
        return this;
    }

    public MenuPresenter setMenuItems(List items, boolean reset) {
        // reset is handed to the adapter unchanged.
        this.menuHelper.setItems(items, reset);
        return this;
    }

    public interface PopupFactory {
        PopupPresenter create(Context context, View view);
    }

    public interface ViewItemListener {
        boolean onItemClick(View view, MenuItem item, int place);
    }

    public interface MenuItemClickListener extends MenuItem.OnMenuItemClickListener {
    }

    /**
     * Adapts a PopupMenu to PopupPresenter so a PopupFactory can return other popup types instead.
     */
    public static class PopupMenuPresenter implements PopupPresenter {

        PopupMenu popupMenu;

        public PopupMenuPresenter(PopupMenu popupMenu) {
            this.popupMenu = popupMenu;
        }

        @Override
        public void show() {
            this.popupMenu.show();
        }

        @Override
        public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
            this.popupMenu.setOnMenuItemClickListener(listener);
        }

        @Override
        public Menu getMenu() {
            return this.popupMenu.getMenu();
        }
    }

    /**
     * Combines showing with menu access so onItemClick can fill the popup before showing it.
     */
    public interface PopupPresenter extends Showable, MenuProvider {
        void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener);
    }

    public interface Showable {
        void show();
    }

    public interface MenuProvider {
        Menu getMenu();
    }
}
