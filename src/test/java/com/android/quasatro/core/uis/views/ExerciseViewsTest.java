/*
 * Robolectric tests that drive the exercise views and proposition editors the way a user would:
 * ticking checkboxes, typing into fields and pressing the keyboard's next action. They then check
 * what lands in the Exercise answers, what grading returns and what observers hear. The helpers
 * build a one-qcm test and take its first exercise. They look up a proposition's position by its
 * label instead of assuming the input order. They lay views out by hand at a fixed size, so the
 * layout manager hands back row views without a window. The grid tests build TwoColumnAdapter rows
 * directly and bind them at a chosen position.
 */
package com.android.quasatro.core.uis.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import exercise.ExerciseView;
import proposition.PropositionAdapter.PropositionViewHolder;
import res.R;

@RunWith(RobolectricTestRunner.class)
public class ExerciseViewsTest {

    /**
     * Collects each exercise handed to the state-change listener that show installs; JUnit makes a
     * new test object per method, so every test starts with it empty.
     */
    final List<Exercise> heard = new ArrayList<>();

    /**
     * The first exercise of a test of one qcm; a leading '*' marks a true proposition.
     */
    static Exercise exercise(String type, String... propositions) {
        Qcm qcm = new Qcm();
        qcm.setType(type);
        qcm.getQuestion().setLabel("?");
        for (String p : propositions)
            qcm.getPropositions().add(new Qcm.Proposition(p.substring(1), p.startsWith("*")));
        Questionnaire questionnaire = new Questionnaire(new QSummary("Views"), Collections.singletonList(qcm));
        return new com.quasatro.core.entities.Test(questionnaire).getExercises().get(0);
    }

    /**
     * Scans the correct answers for the label and returns its position; callers then use that same
     * position with getAnswer, so answers and correct answers are taken to share positions. A
     * missing label fails the test with that label as the message.
     */
    static int indexOf(Exercise exercise, String label) {
        for (int i = 0; i < exercise.getCorrectAnswers().size(); i++)
            if (label.equals(exercise.getCorrectAnswer(i).getLabel()))
                return i;
        throw new AssertionError(label);
    }

    static View row(RecyclerView view, int index) {
        // Measuring and laying out at exactly 480 by 1600 makes the RecyclerView create its rows
        // without being attached; findViewByPosition returns null for a position that was not laid
        // out.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
        return view.getLayoutManager().findViewByPosition(index);
    }

    /**
     * performClick toggles the box and fires its listeners as a tap would.
     */
    static void tick(RecyclerView view, int index) {
        ((CompoundButton) row(view, index).findViewById(R.id.checkbox)).performClick();
    }

    <V extends ExerciseView> V show(V view, Exercise exercise) {
        // The generic return keeps the concrete view type, so a BasePropositionView can be passed
        // straight to tick and row.
        view.setExercise(exercise);
        view.setExerciseStateChangeListener(heard::add);
        return view;
    }

    @Test
    public void theTicksOnThePropositionsAreTheExercisesAnswerAndAreGraded() {
        // Paris and Nice are true and Lyon is false; the test ticks one right proposition and one
        // wrong one.
        Exercise exercise = exercise("multiple", "*Paris", "-Lyon", "*Nice");
        BasePropositionView view = show(new BasePropositionView(RuntimeEnvironment.getApplication()), exercise);
        int paris = indexOf(exercise, "Paris"), lyon = indexOf(exercise, "Lyon");

        tick(view, paris);
        tick(view, lyon);
        // A tick sets the answer's truth whether or not the proposition is right, and each of the
        // two ticks is heard once.
        assertTrue(exercise.getAnswer(paris).getTruth());
        assertTrue(exercise.getAnswer(lyon).getTruth());
        assertEquals(2, heard.size());

        ExerciseView.ExerciseResult result = view.getResult();
        // One right tick out of two true propositions, together with a wrong tick, grades as 1 of
        // 2 and counts as partial.
        assertEquals(1, result.getCorrect());
        assertEquals(2, result.getTotal());
        assertTrue(result.isPartial());
        // Graded: the boxes can't be ticked any more.
        assertFalse(row(view, paris).findViewById(R.id.checkbox).isEnabled());

        // Reset clears the ticks and makes the boxes tickable again.
        view.reset();
        assertFalse(exercise.getAnswer(paris).getTruth());
        assertTrue(row(view, paris).findViewById(R.id.checkbox).isEnabled());
    }

    @Test
    public void withSingleSelectionAChoiceUnchoosesTheOther() {
        Exercise exercise = exercise("single", "-Lyon", "*Paris");
        // setAllowMultiple returns the view, so it can be chained inside show.
        BasePropositionView view = show(new BasePropositionView(RuntimeEnvironment.getApplication()).setAllowMultiple(false), exercise);
        int paris = indexOf(exercise, "Paris"), lyon = indexOf(exercise, "Lyon");

        // Ticking Paris after Lyon must untick Lyon, which leaves only the right choice and a
        // perfect result.
        tick(view, lyon);
        tick(view, paris);
        assertFalse(exercise.getAnswer(lyon).getTruth());
        assertTrue(exercise.getAnswer(paris).getTruth());
        assertTrue(view.getResult().isPerfect());
    }

    @Test
    public void theTextTypedInABlankIsItsAnswerAndIsGraded() {
        // A single blank whose expected text is Lima.
        Exercise exercise = exercise("fill_in_each_blank", "*Lima");
        ExerciseAnswerView view = show(new ExerciseAnswerView(RuntimeEnvironment.getApplication()), exercise);

        ((EditText) row(view, 0).findViewById(R.id.input)).setText("Lima");
        // A single setText writes the label, marks the answer true and notifies the listener
        // exactly once.
        assertEquals("Lima", exercise.getAnswer(0).getLabel());
        assertTrue(exercise.getAnswer(0).getTruth());
        assertEquals(1, heard.size());
        assertTrue(view.getResult().isPerfect());

        // After a reset, typing a different city grades as not correct.
        view.reset();
        ((EditText) row(view, 0).findViewById(R.id.input)).setText("Quito");
        assertFalse(view.getResult().isCorrect());
    }

    /**
     * Every proposition is marked true; the editor tests only look at labels.
     */
    static List<Qcm.Proposition> propositions(String... labels) {
        List<Qcm.Proposition> list = new ArrayList<>();
        for (String label : labels)
            list.add(new Qcm.Proposition(label, true));
        return list;
    }

    /**
     * Reads the labels back from the view's list, in its order.
     */
    static List<String> labels(PropositionEditableRecycleView view) {
        return view.getPropositions().stream().map(Qcm.Proposition::getLabel).collect(Collectors.toList());
    }

    /**
     * A row of the two-column grid, as its layout holds it, bound at that position.
     */
    static PropositionViewHolder gridRow(TwoColumnAdapter adapter, int position) {
        // Gives the holder a row holding the input EditText, editor and divider under the ids it
        // looks up, so no layout has to be inflated.
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        for (int id : new int[]{R.id.input, R.id.editor, R.id.divider}) {
            View child = id == R.id.input ? new EditText(row.getContext()) : new View(row.getContext());
            child.setId(id);
            row.addView(child);
        }
        PropositionViewHolder holder = new PropositionViewHolder(row);
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void removingTheFirstColumnOfARowRemovesThatRow() {
        // Built through an empty anonymous subclass.
        TwoColumnPropositionView view = new TwoColumnPropositionView(RuntimeEnvironment.getApplication(), null, 0) {};
        // Six labels in a flat list, read as the pairs A1/B1, A2/B2 and A3/B3.
        view.setPropositions(propositions("A1", "B1", "A2", "B2", "A3", "B3"));
        TwoColumnAdapter adapter = (TwoColumnAdapter) view.getPropositionAdapter();

        // Position 2 is A2, the first column of the second pair, and cancelling it removes B2
        // along with it.
        adapter.cancelItem(gridRow(adapter, 2), 2);
        assertEquals(Arrays.asList("A1", "B1", "A3", "B3"), labels(view));
    }

    @Test
    public void propositionsSetAfterAnAdapterIsGivenAreInThatAdapter() {
        PropositionEditableRecycleView view = new PropositionEditableRecycleView(RuntimeEnvironment.getApplication(), null);
        // An inner-class adapter bound to this view.
        PropositionEditableRecycleView.PropositionAdapter adapter = view.new PropositionAdapter();
        view.setAdapter(adapter);

        // Propositions given after setAdapter must reach that adapter: one label gives an item
        // count of 1.
        view.setPropositions(propositions("Lima"));
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void nextOnARowOfAScrolledListFocusesTheRowBelow() {
        PropositionEditableRecycleView view = new PropositionEditableRecycleView(RuntimeEnvironment.getApplication(), null);
        List<Qcm.Proposition> list = new ArrayList<>();
        for (int i = 0; i < 100; i++)
            list.add(new Qcm.Proposition("p" + i, false));
        // Fills the list with 100 false propositions.
        view.setPropositions(list);
        view.scrollToPosition(50);
        // Called only for the layout it forces, so the scroll to 50 takes effect; the returned row
        // is ignored.
        row(view, 0);
        int first = ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition();

        ((EditText) row(view, first + 1).findViewById(R.id.input)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // The count staying at 100 shows that next moved the focus without appending a row.
        assertEquals(100, view.getItemCount());
        assertTrue(row(view, first + 2).findViewById(R.id.input).isFocused());
    }

    @Test
    public void removingTheLastRowOfTheGridLeavesAnEmptyRow() {
        TwoColumnPropositionView view = new TwoColumnPropositionView(RuntimeEnvironment.getApplication(), null, 0) {};
        view.setPropositions(propositions("A1", "B1"));
        TwoColumnAdapter adapter = (TwoColumnAdapter) view.getPropositionAdapter();

        // Removing B1 from the only pair leaves one pair of empty labels rather than an empty
        // list.
        adapter.cancelItem(gridRow(adapter, 1), 1);
        assertEquals(Arrays.asList("", ""), labels(view));
    }

    @Test
    public void theDataObserverHearsEachChangeOnceWhileTheViewIsAttached() {
        PropositionEditableRecycleView view = new PropositionEditableRecycleView(RuntimeEnvironment.getApplication(), null);
        // An array so the anonymous observer can change the counts: slot 0 counts inserts and slot
        // 1 counts changes.
        int[] heard = {0, 0};
        view.setDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                heard[0]++;
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                heard[1]++;
            }
        });
        // Before the view is ever attached, one change is heard exactly once.
        view.getPropositionAdapter().notifyItemChanged(0);
        assertEquals(1, heard[1]);

        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        // The activity is set up and given root as its content, so adding the view to root
        // attaches it to a window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(root);
        root.addView(view);
        view.appendEditableItem();
        assertEquals(1, heard[0]);
        // While detached, an append is not heard.
        root.removeView(view);
        view.appendEditableItem();
        assertEquals(1, heard[0]);
        root.addView(view);
        view.appendEditableItem();
        // After re-attaching, the count is 2, not 3, so the observer is not registered twice.
        assertEquals(2, heard[0]);
    }

    @Test
    public void refreshingTheListWhileAFieldHasTheFocusDoesNotFail() {
        PropositionEditableRecycleView view = new PropositionEditableRecycleView(RuntimeEnvironment.getApplication(), null);
        // Attached as content so that a field can take the focus.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.setPropositions(propositions("Lima", "Quito"));
        row(view, 1).findViewById(R.id.input).requestFocus();

        view.refresh();
        // After the refresh, row 1 still shows its own label.
        assertEquals("Quito", ((EditText) row(view, 1).findViewById(R.id.input)).getText().toString());
    }
}
