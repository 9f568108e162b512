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
        list.addAll(Arrays.asList("Botany", "Chemistry"));
        assertEquals("[Biology, Botany]", list.toString());
    }
}
