/*
 * Installs a custom selection action mode on an EditText: the three style items are added when the
 * mode opens, and clicking one wraps the selection in the matching span and then closes the mode.
 */
package app.media2;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import callbacks.ResultCallback2;
import res.StringRes;

/**
 * Adds bold, italic and underline to the text selection menu of an editable field; the field's
 * text is handed to the callback after each styling.
 */
public final class RichTextHelper {

    private RichTextHelper() {}

    /**
     * The style items join the selection menu from the given order on.
     */
    public static void attachRichEditor(final EditText input, final int menuOrder, Context context, final ResultCallback2<Spannable> callback) {
        // Each string id is both the item's id and its title, which lets onActionItemClicked match
        // clicks against the same constants.
        final int[] titles = {StringRes.style_bold, StringRes.style_italic, StringRes.style_underline};
        input.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Item i gets order menuOrder + i, keeping bold, italic and underline in that
                // sequence.
                for (int i = 0; i < titles.length; i++)
                    menu.add(Menu.NONE, titles[i], menuOrder + i, context.getString(titles[i]));
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False means the menu is left as onCreateActionMode built it.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                CharacterStyle style;
                if (item.getItemId() == StringRes.style_bold)
                    style = new StyleSpan(Typeface.BOLD);
                else if (item.getItemId() == StringRes.style_italic)
                    style = new StyleSpan(Typeface.ITALIC);
                else if (item.getItemId() == StringRes.style_underline)
                    style = new UnderlineSpan();
                else
                    return false;
                Editable text = input.getText();
                // A backwards selection has its start after its end; min and max reorder them, so
                // 7 and 3 give the range 3 to 7.
                int start = Math.min(input.getSelectionStart(), input.getSelectionEnd());
                int end = Math.max(input.getSelectionStart(), input.getSelectionEnd());
                // An empty selection adds no span and skips the callback, yet the mode still
                // closes.
                if (start < end) {
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the range
                    // unstyled.
                    text.setSpan(style, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    callback.onComplete(text);
                }
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }
}
