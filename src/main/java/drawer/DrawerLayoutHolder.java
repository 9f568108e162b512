/*
 * Declares a single accessor for getting a DrawerLayout from the implementer.
 */
package drawer;

import androidx.drawerlayout.widget.DrawerLayout;

public interface DrawerLayoutHolder {

    DrawerLayout getDrawerLayout();

}
