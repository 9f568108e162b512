/*
 * Searches a three-question questionnaire through QcmSearchAdapter and binds the single hit into a
 * row view. The "OCEAN" query matches two question labels regardless of case, and "pacific"
 * matches only a proposition of the second question. The bound row's title gives the question and
 * answer numbers, its description shows the matched text, and its picture is hidden.
 */
package app.media2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.resources2.IdIds;

@RunWith(RobolectricTestRunner.class)
public class QcmSearchAdapterTest {

    /**
     * Adds the propositions in the given order, which fixes the answer numbers the row title
     * reports.
     */
    static Qcm qcm(String question, String... propositions) {
        Qcm qcm = new Qcm();
        qcm.getQuestion().setLabel(question);
        for (String p : propositions)
            qcm.getPropositions().add(new Qcm.Proposition(p, false));
        return qcm;
    }

    @Test
    public void eachQcmMatchingTheTextIsARowSayingWhereItMatchedWithTheHitShown() {
        Context context = RuntimeEnvironment.getApplication();
        List<Qcm> qcms = new ArrayList<>();
        qcms.add(qcm("Capital of Peru?", "Lima", "Cusco"));
        qcms.add(qcm("Largest ocean?", "Atlantic", "Pacific"));
        qcms.add(qcm("Ocean between Africa and Asia?", "Indian"));
        QcmSearchAdapter adapter = new QcmSearchAdapter(context, new Questionnaire(new QSummary("Geo"), qcms), null) {
        };

        // Matches "Largest ocean?" and "Ocean between Africa and Asia?" but not the Peru question,
        // so the upper-case query is compared without regard to case.
        Cursor cursor = adapter.runQueryOnBackgroundThread("OCEAN");
        assertEquals(2, cursor.getCount());
        cursor.close();
        cursor = adapter.runQueryOnBackgroundThread("pacific");
        assertEquals(1, cursor.getCount());
        // changeCursor gives this cursor to the adapter, which closes it when it is replaced, so
        // unlike the first cursor it is not closed here.
        adapter.changeCursor(cursor);
        cursor.moveToFirst();
        View row = adapter.newView(context, cursor, new FrameLayout(context));
        adapter.bindView(row, context, cursor);

        // "Pacific" is the second proposition of the second question, and both are numbered from
        // 1.
        assertEquals("Question 2 / in answer(2)", ((TextView) row.findViewById(IdIds.title)).getText().toString());
        assertEquals("Pacific", ((TextView) row.findViewById(IdIds.description)).getText().toString());
        assertEquals(View.GONE, row.findViewById(IdIds.picture).getVisibility());
    }
}
