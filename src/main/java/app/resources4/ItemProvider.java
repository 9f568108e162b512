/*
 * Contract that builds a view object from an Android Context and supplies an untyped item list.
 */
package app.resources4;

import android.content.Context;

import java.util.List;

public interface ItemProvider {
    Object createView(Context context);

     List getItems();
}
