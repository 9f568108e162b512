/*
 * Tests the query handling of RowAdapters.BaseRowAdapter through TitleRows. TitleRows records each
 * query that reaches search and each picked item, and lets the test switch isUpdatable and
 * isFilterable. The assertions pin three rules: a repeated query reuses the last results, a
 * filterable longer query narrows them without searching, and an updatable query is searched
 * again.
 */
package adapters;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RowAdaptersTest {

    static class TitleRows extends RowAdapters.BaseRowAdapter {
        final List<String> titles = Arrays.asList("Algebra", "Algorithms", "Biology");
        final List<String> searched = new ArrayList<>();
        final List<Object> picked = new ArrayList<>();
        boolean updatable, filterable;

        @Override
        protected List search(String query) {
            searched.add(query);
            List found = new ArrayList();
            for (String title : titles)
                if (title.toLowerCase().contains(query.toLowerCase()))
                    found.add(title);
            return found;
        }

        @Override
        protected Object[] getRowData(int position, List values, String query) {
            return new Object[]{values.get(position)};
        }

        @Override
        protected boolean onSuggestionClick(Object item, int position) {
            // ArrayList.add returns true, so the click counts as handled.
            return picked.add(item);
        }

        @Override
        public boolean isUpdatable(String query) {
            return updatable;
        }

        @Override
        public boolean isFilterable(String query) {
            return filterable;
        }
    }

    /**
     * The value getRowData returns is read from cursor column 1.
     */
    private static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext())
            rows.add(cursor.getString(1));
        return rows;
    }

    @Test
    public void eachQueryIsSearchedUnlessItRepeatsOrNarrowsTheLastOne() {
        TitleRows adapter = new TitleRows();
        assertEquals(Arrays.asList("Algebra", "Algorithms"), rows(adapter.runQueryOnBackgroundThread("alg")));
        assertEquals(Arrays.asList("Algebra", "Algorithms"), rows(adapter.runQueryOnBackgroundThread("alg")));
        adapter.filterable = true;
        assertEquals(Arrays.asList("Algebra"), rows(adapter.runQueryOnBackgroundThread("alge")));
        adapter.updatable = true;
        adapter.filterable = false;
        // Here the repeated "alge" is searched because the adapter is updatable. searched ends as
        // ["alg", "alge"], so the second "alg" and the first "alge" never reached search.
        assertEquals(Arrays.asList("Algebra"), rows(adapter.runQueryOnBackgroundThread("alge")));
        assertEquals(Arrays.asList("alg", "alge"), adapter.searched);

        // Row 0 of the last results, "Algebra", goes to onSuggestionClick.
        adapter.onRowClick(0);
        assertEquals(Arrays.asList("Algebra"), adapter.picked);
    }
}
