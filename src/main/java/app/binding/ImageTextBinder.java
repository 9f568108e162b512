package app.binding;

import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * Binds the named columns of a row to the views of those ids in the row layout: text to a
 * TextView through bindText, an image address to an ImageView through bindImage.
 */
public class ImageTextBinder extends SimpleCursorAdapter implements BindingSpec {

    public ImageTextBinder(Context context, int layoutId, Cursor cursor, String[] columnNames, int[] viewIds, int flags) {
        super(context, layoutId, cursor, columnNames, viewIds, flags);
    }

    public void bindImage(ImageView target, String value) {
        super.setViewImage(target, value);
    }

    public void bindText(TextView target, String value) {
        super.setViewText(target, value);
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        bindImage(v, value);
    }

    @Override
    public void setViewText(TextView v, String text) {
        bindText(v, text);
    }
}
