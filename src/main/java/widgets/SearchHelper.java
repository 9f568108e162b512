package widgets;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

import java.util.List;

import adapters.RowAdapters;
import app.binding.BindingSpec;

/**
 * Search views.
 */
public final class SearchHelper {

    private SearchHelper() {
    }

    // The adapter's rows become the suggestions of the search view; a picked row goes to it.
    public static void bind(SearchView searchView, final RowAdapters.BaseRowAdapter adapter) {
        searchView.setSuggestionsAdapter(adapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                return adapter.onRowClick(position);
            }
        });
    }

    /**
     * A row adapter whose rows hold the named columns of getColumnNames, with the values
     * buildRowValues gives for a result, shown through the BindingSpec it creates.
     */
    public static abstract class BaseRowAdapter extends RowAdapters.BaseRowAdapter implements SearchableAdapter {
        private BindingSpec bindingSpec;

        protected abstract Object[] buildRowValues(int position, List results, String query);

        @Override
        protected Object[] getRowData(int position, List values, String query) {
            return buildRowValues(position, values, query);
        }

        @Override
        protected String getColumnName(int c) {
            return getColumnNames()[c];
        }

        // Made on first use, once the subclass is set up.
        BindingSpec getBindingSpec() {
            if (bindingSpec == null)
                bindingSpec = createBindingSpec();
            return bindingSpec;
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            getBindingSpec().swapCursor(cursor);
            return super.swapCursor(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getBindingSpec().newView(context, cursor, parent);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            getBindingSpec().bindView(view, context, cursor);
        }
    }

    /**
     * An adapter of search results: its columns, how a row is shown, and what may be selected
     * (the adapter is itself a SelectionHandler).
     */
    public interface SearchableAdapter extends SelectionHandler {
        BindingSpec createBindingSpec();

        String[] getColumnNames();

        SelectionHandler getSelectionHandler();
    }

    /**
     * Tells whether the row of a key may be selected or expanded.
     */
    public interface SelectionHandler {
        boolean isSelectable(String key);

        boolean isExpandable(String key);
    }
}
