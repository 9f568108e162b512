/*
 * Robolectric tests that mount an adapter in a real RecyclerView on a set-up Activity, then drive
 * its rows with performClick and performLongClick and check the listener calls, selection state
 * and row text. show() attaches the list and lays it out once. relayout() must follow every
 * adapter change, because findViewHolderForAdapterPosition only returns holders that a layout pass
 * has bound to the current data. Two tests cover ItemAdapter; the third covers MenuAdapter with
 * its bind filters and info button.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.menu.MenuAdapter;
import app.resources2.LayoutIds;

@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own freshly
     * set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private RecyclerView show(RecyclerView.Adapter adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // With no item animator, removals and changes land at their final positions as soon as
        // relayout() runs, so the holders found afterwards match the new data.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        // A 1000 by 2000 pixel area is tall enough for every row of these short lists to be laid
        // out; rows that are not laid out would have no holder to find.
        activity.setContentView(list, new LinearLayout.LayoutParams(1000, 2000));
        relayout(list);
        return list;
    }

    private static void relayout(RecyclerView list) {
        // Pending main-looper tasks run first, then an explicit measure and layout bind the
        // holders without waiting for a drawn frame.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
    }

    @Test
    public void aRowClickReachesTheListenerWithItsItem() {
        List<Object> calls = new ArrayList<>();
        // The empty braces make an anonymous subclass that overrides nothing, so only the base
        // class behaviour is exercised.
        ItemAdapter<String> adapter = new ItemAdapter<String>(LayoutIds.item_row, Arrays.asList("first", "second", "third")) {
        };
        adapter.setOnItemClickListener((view, item, position) -> calls.add(item + "@" + position));
        // ArrayList.add returns true, so this listener returns true only for position 2; the
        // assertTrue below relies on performLongClick passing that value back.
        adapter.setOnItemLongClickListener((holder, item, position) -> calls.add("long " + item) && position == 2);
        RecyclerView list = show(adapter);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.performLongClick());
        assertEquals(Arrays.asList("second@1", "long third"), calls);
        // The text is the position plus one: the row at position 1 shows "2".
        assertEquals("2", ((ItemAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(1)).positionText.getText().toString());

        // Removing "first" shifts "second" to position 0, and the click then reports "second@0",
        // so listeners get the row's current position, not the one it was bound at.
        adapter.removeItem(0);
        relayout(list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Index 2 is the first call after the two recorded above.
        assertEquals("second@0", calls.get(2));
        assertEquals("1", ((ItemAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(0)).positionText.getText().toString());
    }

    @Test
    public void theSelectedRowIsShownSelectedUntilItsItemIsUnselected() {
        ItemAdapter<String> adapter = new ItemAdapter<String>(LayoutIds.item_row, Arrays.asList("a", "b")) {
        };
        RecyclerView list = show(adapter);
        // Selection is keyed by the item, not its position; the row only shows it after relayout
        // rebinds it.
        adapter.setSelected("b", true);
        relayout(list);
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isSelected());
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.isSelected());
        // Unselecting "a", which was never selected, must also pass without error before "b" is
        // cleared.
        adapter.setSelected("a", false);
        adapter.setSelected("b", false);
        relayout(list);
        assertFalse(list.findViewHolderForAdapterPosition(1).itemView.isSelected());
    }

    @Test
    public void aMenuRowClickReachesTheListenerAndFiltersSeeEachBoundRow() {
        // The popup is never shown; it only supplies real MenuItem objects, and its anchor view is
        // never attached.
        PopupMenu popup = new PopupMenu(activity, new View(activity));
        popup.getMenu().add(0, 7, 0, "Play");
        // Only Share gets a content description, and the test expects the Play row, which has
        // none, to hide its info button.
        popup.getMenu().add(0, 8, 1, "Share").setContentDescription("Sends the file");
        List<Object> calls = new ArrayList<>();
        MenuAdapter adapter = new MenuAdapter();
        List<MenuItem> items = new ArrayList<>();
        items.add(popup.getMenu().getItem(0));
        items.add(popup.getMenu().getItem(1));
        adapter.setItems(items, true);
        // The filter records every row it sees while rows are bound, which happens during the
        // first layout, before any click.
        adapter.addFilter((state, item, position) -> calls.add("bound " + item.getItemId()), -1);
        adapter.setOnItemClickListener((holder, view, item, position) ->
                calls.add((view == holder.getInfoButton() ? "info " : "click ") + item.getItemId() + "@" + position));
        RecyclerView list = show(adapter);

        MenuAdapter.MenuViewHolder share = (MenuAdapter.MenuViewHolder) list.findViewHolderForAdapterPosition(1);
        MenuAdapter.MenuViewHolder play = (MenuAdapter.MenuViewHolder) list.findViewHolderForAdapterPosition(0);
        share.getContentView().performClick();
        share.getInfoButton().performClick();
        assertEquals(View.GONE, play.getInfoButton().getVisibility());
        // Both binds come first, in position order, then the content click and the info click,
        // both at position 1.
        assertEquals(Arrays.asList("bound 7", "bound 8", "click 8@1", "info 8@1"), calls);
    }
}
