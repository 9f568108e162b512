/*
 * Checks that FilteredList keeps its whole source apart from the filtered view: a new filter, or
 * null for none, is applied to every source item again, and items added or edited through the list
 * reach the source.
 */
package data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class FilteredListTest {

    @Test
    public void aNewFilterNarrowsTheWholeSourceAgain() {
        FilteredList<String> list = new FilteredList<>(Arrays.asList("Algebra", "Biology", "Anatomy"), name -> name.startsWith("A"));
        assertEquals("[Algebra, Anatomy]", list.toString());

        list.setFilter(null);
        assertEquals("[Algebra, Biology, Anatomy]", list.toString());

        list.setFilter(name -> ((String) name).startsWith("B"));
        // addAll goes into the source, so under the B filter Botany joins Biology while Chemistry
        // stays hidden.
        list.addAll(Arrays.asList("Botany", "Chemistry"));
        assertEquals("[Biology, Botany]", list.toString());
    }

    @Test
    public void rowsInsertedReplacedOrRemovedOneByOneStayAsTheyAreUnderANewFilter() {
        FilteredList<String> list = new FilteredList<>(Arrays.asList("Algebra", "Biology"), null);
        // as the home list's adapter adds, updates and removes its rows
        list.add(0, "Chemistry");
        list.set(1, "Anatomy");
        list.remove("Biology");
        list.add("Botany");

        // Reapplying a filter shows the source after the four edits; Chemistry, inserted at view
        // position 0, comes after Anatomy there, so view positions and source order can differ.
        list.setFilter(null);
        assertEquals("[Anatomy, Chemistry, Botany]", list.toString());
    }
}
