package app.binding;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

/**
 * How the rows of a cursor are shown: the view made for a row and the columns put in it.
 */
public interface BindingSpec {

    View newView(Context context, Cursor cursor, ViewGroup parent);

    void bindView(View view, Context context, Cursor cursor);

    // The cursor whose columns are bound from now on.
    Cursor swapCursor(Cursor cursor);
}
