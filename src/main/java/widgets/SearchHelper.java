package widgets;

import androidx.appcompat.widget.SearchView;

import adapters.RowAdapters;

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
}
