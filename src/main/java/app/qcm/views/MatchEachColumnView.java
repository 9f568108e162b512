package app.qcm.views;

import android.content.Context;

import com.android.quasatro.core.uis.views.PropositionEditableRecycleView;

/**
 * The editor's propositions of a match-each-column question: they go by pairs, the first of a
 * pair in the first column and the second in the second one.
 */
public class MatchEachColumnView extends PropositionEditableRecycleView {

    public MatchEachColumnView(Context context) {
        super(context, null);
    }

    /**
     * Even rows take the first column's hint, odd rows the second's.
     */
    public void setHints(String firstColumnHint, String secondColumnHint) {
        setInputHint(position -> position % 2 == 0 ? firstColumnHint : secondColumnHint);
    }
}
