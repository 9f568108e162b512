/*
 * Robolectric test of ShortcutManagerDialog. It checks that the list shows as many rows as
 * DefaultPropositionShortcuts stores, that confirming a removal in the popup drops the shortcut
 * from both the list and the store, and that dismissing the popup keeps it. Each store check reads
 * through a new DefaultPropositionShortcuts instance.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.media2.DefaultPropositionShortcuts;
import app.resources2.IdIds;

import com.solrozo.qcm.maker.R;

@RunWith(RobolectricTestRunner.class)
public class ShortcutManagerDialogTest {

    @Test
    public void theStoredShortcutsAreListedAndOneRemovedLeavesTheListAndTheStore() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        FragmentActivity activity = controller.setup().get();
        // This count is the baseline for every later size check. The second removal attempt clicks
        // row 0 again, so at least two stored shortcuts are needed.
        int stored = new DefaultPropositionShortcuts().findAll().size();

        ShortcutManagerDialog dialog = ShortcutManagerDialog.newInstance(activity, null);
        // The dialog sets its views up 50 ms after it is created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Idling 100 ms, twice the dialog's delay, lets the adapter fill before it is counted.
        assertEquals(stored, dialog.shortcutAdapter.getItemCount());

        ViewGroup row = (ViewGroup) dialog.shortcutList.getChildAt(0);
        // The row's name is kept so the shortcut can be looked up in the store after removal.
        String name = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
        row.findViewById(IdIds.ui_id_shortcut_item_button_remove).performClick();
        // The confirmation is the application's latest popup window, and its second child is
        // clicked as Remove.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(stored - 1, dialog.shortcutAdapter.getItemCount());
        // A fresh store instance shows the removal was persisted, not only dropped from the
        // adapter.
        assertNull(new DefaultPropositionShortcuts().findById(name));
        assertEquals(stored - 1, new DefaultPropositionShortcuts().findAll().size());

        // a removal dismissed without Remove keeps the shortcut
        row = (ViewGroup) dialog.shortcutList.getChildAt(0);
        row.findViewById(IdIds.ui_id_shortcut_item_button_remove).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stored - 1, dialog.shortcutAdapter.getItemCount());
        assertEquals(stored - 1, new DefaultPropositionShortcuts().findAll().size());
    }
}
