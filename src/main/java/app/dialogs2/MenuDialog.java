/*
 * Shows a bottom-sheet menu that copies each click and selection listener into a MenuPresenter
 * before handing it to the base dialog. It can also make item views non-clickable.
 */
package app.dialogs2;

import app.dialog.MenuItemBottomSheetDialog;
import app.media.MenuPresenter;
import app.menu.MenuAdapter;
import app.resources3.StyleIds;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;

public class MenuDialog extends MenuItemBottomSheetDialog {
   MenuPresenter menuHelper;
   boolean itemsClickable;

   public MenuDialog() {
      menuHelper = new MenuPresenter();
      itemsClickable = true;

      setContentViewId(StyleIds.K);
   }

   /**
    * Makes the item's view neither clickable nor focusable; the item and type arguments are
    * unused.
    */
   private static void disableItemClicks(MenuAdapter.MenuState menuState, MenuItem item, int type) {
      menuState.getItemView().setClickable(false);
      menuState.getItemView().setFocusable(false);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The filter is added only when the dialog is created, so setItemsClickable(false) must be
      // called before then to take effect.
      if (!itemsClickable) {
         super.addItemSelectedListener((menuState, item, type) -> disableItemClicks(menuState, item, type));
      }
      return super.onCreateDialog(savedInstanceState);
   }

   public void setItemsClickable(boolean clickable) {
      itemsClickable = clickable;
   }

   @Override
   public boolean addItemClickListenerAt(ItemClickCallback listener, int position) {
      menuHelper.addViewItemListener(listener, position);
      return super.addItemClickListenerAt(listener, position);
   }

   @Override
   public boolean addItemSelectedListener(MenuAdapter.MenuItemFilter listener) {
      menuHelper.addMenuListener(listener);
      return super.addItemSelectedListener(listener);
   }

   @Override
   public void clearMenu() {
      // Dismisses the presenter's menu before the base menu is cleared.
      menuHelper.dismissMenu();
      super.clearMenu();
   }
}
