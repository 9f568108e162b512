package adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapters that show the results of a search as rows, such as the suggestions of a SearchView.
 */
public final class RowAdapters {

    private RowAdapters() {
    }

    /**
     * Runs search(query) for each query and shows a row per result, whose first column (from
     * getRowData) is its text. The same query again is searched again only if isUpdatable says so;
     * a query that extends the previous one narrows its results when isFilterable says so.
     */
    public static abstract class BaseRowAdapter extends CursorAdapter {
        private List results = new ArrayList();
        private String lastQuery;

        public BaseRowAdapter() {
            super(null, null, 0);
        }

        protected abstract List search(String query);

        // The columns of the row of the result at position; the first is shown.
        protected abstract Object[] getRowData(int position, List values, String query);

        // Called when the row of the item is picked; true when it is handled.
        protected boolean onSuggestionClick(Object item, int position) {
            return false;
        }

        // The name of column c of a row; the cursor holds "_id", then these.
        protected String getColumnName(int c) {
            return "column" + c;
        }

        public boolean isUpdatable(String query) {
            return true;
        }

        public boolean isFilterable(String query) {
            return false;
        }

        // Hands the result of the picked row to onSuggestionClick.
        public boolean onRowClick(int position) {
            Object item;
            synchronized (this) {
                item = results.get(position);
            }
            return onSuggestionClick(item, position);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            String query = constraint == null ? "" : constraint.toString();
            List found;
            synchronized (this) {
                if (query.equals(lastQuery) && !isUpdatable(query)) {
                    found = results;
                } else if (lastQuery != null && query.startsWith(lastQuery) && isFilterable(query)) {
                    found = new ArrayList();
                    for (int i = 0; i < results.size(); i++) {
                        if (String.valueOf(getRowData(i, results, query)[0]).toLowerCase().contains(query.toLowerCase()))
                            found.add(results.get(i));
                    }
                } else {
                    found = null;
                }
            }
            if (found == null) {
                found = search(query);
            }
            synchronized (this) {
                results = found != null ? found : new ArrayList();
                lastQuery = query;
                MatrixCursor cursor = null;
                for (int i = 0; i < results.size(); i++) {
                    Object[] data = getRowData(i, results, query);
                    if (cursor == null) {
                        String[] columns = new String[data.length + 1];
                        columns[0] = "_id";
                        for (int c = 0; c < data.length; c++)
                            columns[c + 1] = getColumnName(c);
                        cursor = new MatrixCursor(columns);
                    }
                    Object[] row = new Object[data.length + 1];
                    row[0] = i;
                    System.arraycopy(data, 0, row, 1, data.length);
                    cursor.addRow(row);
                }
                return cursor != null ? cursor : new MatrixCursor(new String[]{"_id", "column0"});
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(1));
        }
    }
}
