/*
 * A tap-to-choose quiz view: clicks highlight propositions, with single selection clearing earlier
 * highlights when smart input is on. The adapter is read-only, so the view itself handles clicks
 * and colors through the PropositionListener callbacks. getResult freezes input, then paints each
 * answered position by comparing whether it was chosen with whether it is correct, either
 * immediately or after a suspense delay for treated exercises, and caches the result.
 */
package com.android.quasatro.core.uis.views;

import proposition.PropositionAdapter;
import exercise.ExerciseView;
import res.ColorRes;
import res.LayoutRes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.quasatro.core.entities.Qcm;

import java.util.List;

public class QuizPropositionView extends BasePropositionView implements PropositionAdapter.PropositionListener {

    /**
     * When true in single-selection mode, a click first clears the earlier selection so only one
     * item stays highlighted.
     */
    boolean smartInputEnabled = true;
    int singleAnswerSelectionColorCode;
    int multipleAnswerSelectionColorCode;
    /**
     * Delay in milliseconds before correction colors appear for treated exercises; zero or less
     * applies them at once.
     */
    int displayCorrectionSuspenseDuration = 200;
    int partialSuccessColorCode;
    /**
     * Overwritten on each loop step in getResult, so it holds the runnable for the last graded
     * position.
     */
    Runnable correctionRunnable;

    public QuizPropositionView(Context context) {
        this(context, null);
    }

    public QuizPropositionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuizPropositionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Context ctx = getContext();
        Resources r = ctx.getResources();
        // Defaults from resources; the public setters can override them after construction.
        setAnswerSuccessColorCode(r.getColor(ColorRes.success));
        setAnswerFailureColorCode(r.getColor(ColorRes.failure));
        setSingleAnswerSelectionColorCode(Color.BLACK);
        setMultipleAnswerSelectionColorCode(r.getColor(ColorRes.highlight));
        setPartialSuccessColorCode(r.getColor(ColorRes.highlight));

    }

    /**
     * Chosen and correct gives success, chosen and wrong gives failure, not chosen but correct
     * gives the missed color only when good answers are displayed, and anything else restores the
     * default color.
     */
    private Runnable createAnswerRunnable(final int position, final boolean answerTruth, final boolean propositionTruth) {
        final int pos = position;
        return new Runnable() {
            @Override
            public void run() {
                if (answerTruth) {
                    if (propositionTruth)
                        adapter.setItemColor(pos, successColorCode);
                    else
                        adapter.setItemColor(pos, failureColorCode);
                } else {
                    if (isDisplayGoodAnswerOnCorrection() && propositionTruth) {
                        adapter.setItemColor(pos, missedColorCode);
                    } else
                        adapter.setItemColor(pos, adapter.getDefaultColor());
                }
            }
        };
    }

    @Override
    protected PropositionAdapter createAdapter() {
        PropositionAdapter adapter = new PropositionAdapter(LayoutRes.quizItem) {

            @Override
            protected void onPropositionChanged(List exercise, Qcm.Proposition p, int position) {
                Log.d("QuizPropositionView", "proposition_changed");
            }

            @Override
            protected void onApplyItemColor(PropositionViewHolder h, int position, int color) {
                // The item layout must wrap the text field directly in a LinearLayout, or this
                // cast throws.
                LinearLayout ll = (LinearLayout) h.editText.getParent();
                // A non-default color fills the row background and switches to the selected-text
                // color; the default color restores a white background and uses the adapter's
                // default only when it is non-negative, otherwise tab_indicator_text.
                if (color != getDefaultColor()) {
                    ll.setBackgroundColor(color);
                    h.editText.setTextColor(getContext().getResources().getColor(ColorRes.selectedText));
                } else {
                    final int defaultColor = QuizPropositionView.this.adapter.getDefaultColor() >= 0 ? QuizPropositionView.this.adapter.getDefaultColor() : getContext().getResources().getColor(android.R.color.tab_indicator_text);
                    h.editText.setTextColor(defaultColor);
                    ll.setBackgroundColor(Color.WHITE);
                }

            }


            @Override
            protected void onPropositionChecked(PropositionViewHolder pHolder, int position, CompoundButton buttonView, boolean isChecked) {
                Log.d("QuizPropositionView", "proposition_checked");
            }


        };
        // Read-only with clicks enabled and selection NONE, so selection is driven entirely by
        // onPropositionClick below.
        adapter.setReadOnly(true);
        adapter.setItemClickEnabled(true);
        adapter.setSelectionMode(PropositionAdapter.SelectionMode.NONE);
        adapter.setPropositionListener(this);
        return adapter;
    }

    @Override
    public ExerciseView.ExerciseResult getResult() {
        if (result != null)
            return result;
        else if (adapter == null || exercise == null || !exercise.hasProposition())
            return null;

        // Listeners are detached and input disabled first, so answers cannot change while or after
        // they are graded.
        setExerciseStateChangeListener(null);
        adapter.setPropositionStateChangeListener(null);
        adapter.setInputEnabled(false);
        final List<Qcm.Proposition> correctAnswers = exercise.getCorrectAnswers();
        final List<Qcm.Proposition> answers = exercise.getAnswers();
        int i = 0;
        for (Qcm.Proposition cp : correctAnswers) {
            // Stops at the shorter list, e.g. 3 correct answers and 2 answers grade only indices 0
            // and 1.
            if (answers.size() <= i)
                break;
            final Qcm.Proposition p = answers.get(i);
            final boolean answerTruth = p.getTruth();
            // Chosen items turn black first; with a delay they stay black until the correction
            // color is applied.
            if (answerTruth)
                adapter.setItemColor(i, Color.BLACK);

            correctionRunnable = createAnswerRunnable(i, answerTruth, cp.getTruth());
            if (exercise.isTreated() && displayCorrectionSuspenseDuration>0)
                postDelayed(correctionRunnable, displayCorrectionSuspenseDuration);
            else
                correctionRunnable.run();
            i++;
        }
        result = new ExerciseResult(exercise);
        return result;
    }

    @Override
    public void onPropositionLongClick(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition p, int position) {
    }

    @Override
    public void onPropositionClick(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition p, int position) {
        // In single mode with smart input, earlier highlights are cleared; the item then gets the
        // multiple or single selection color if its truth is true, otherwise the default color.
        if (!adapter.isMultipleSelection() && smartInputEnabled)
            adapter.clearSelection();
        adapter.updateItemColor(position, p.getTruth() ? adapter.isMultipleSelection() ? multipleAnswerSelectionColorCode : singleAnswerSelectionColorCode : adapter.getDefaultColor(), true);
    }

    public List<Integer> getSelectedIndexes() {
        return adapter.getSelectedIndexes();
    }

    public List<Qcm.Proposition> getSelectedPropositions() {
        return adapter.getSelectedPropositions();
    }

    @Override
    public void reset() {
        // Clears the adapter's selection before the base reset; guarded since the adapter may be
        // null.
        if (adapter != null)
            adapter.reset(false);
        super.reset();
    }

    /**
     * Values of zero or less make getResult apply correction colors immediately.
     */
    public void setDisplayCorrectionSuspenseDuration(int displayCorrectionSuspenseDuration) {
        this.displayCorrectionSuspenseDuration = displayCorrectionSuspenseDuration;
    }

    public void setMultipleAnswerSelectionColorCode(int multipleAnswerSelectionColorCode) {
        this.multipleAnswerSelectionColorCode = multipleAnswerSelectionColorCode;
    }

    public void setPartialSuccessColorCode(int partialSuccessColorCode) {
        this.partialSuccessColorCode = partialSuccessColorCode;
    }

    public void setSingleAnswerSelectionColorCode(int singleAnswerSelectionColorCode) {
        this.singleAnswerSelectionColorCode = singleAnswerSelectionColorCode;
    }

    /**
     * Turning this off lets single-selection clicks keep earlier highlights.
     */
    public void setSmartInputEnable(boolean eventInput) {
        this.smartInputEnabled = eventInput;
    }
}
