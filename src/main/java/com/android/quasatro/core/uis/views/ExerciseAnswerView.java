/*
 * Shows an exercise's answers as editable text rows, grades them and colours each row. setExercise
 * hands the exercise's answer list to the adapter. Each edit passes through
 * onBeforePropositionUpdate, which trims the label, marks the row true when it has text and
 * notifies the state listener. getResult grades once, locks input, detaches listeners and caches
 * the result until reset or setExercise clears it. CorrectionAdapter then turns each row's colour
 * into text and error hints.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import codec.ValueDecoder;
import exercise.ExerciseStateListener;
import exercise.ExerciseView;
import proposition.PropositionAdapter;
import res.ColorRes;
import res.StringRes;
import utils.StringUtils;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import java.util.List;

public class ExerciseAnswerView extends PropositionRecycleView implements ExerciseView {

    Exercise exercise;
    ExerciseStateListener exerciseStateChangeListener;
    protected int failureColor;
    protected int fullSuccessColor;
    protected int partialSuccessColor;
    protected  int warningColor;
    private boolean displayGoodAnswerOnCorrection;
    private boolean allowInputTextAutoTrimming;
    /**
     * Cached grading result; non-null means the rows are already coloured and input is locked.
     */
    protected ExerciseResult result;

    /**
     * Codes returned by evaluateAnswer; only WRONG_RESULT makes getResult move focus to a row.
     */
    final int CORRECT_RESULT = 1;
    final int WRONG_RESULT = 3;
    final int NEUTRAL_RESULT = 0;

    /**
     * Shown in empty failed rows and in warning rows by CorrectionAdapter; it starts as a string
     * resource.
     */
    String noAnswerErrorMessage;


    public ExerciseAnswerView(Context context) {
        this(context, null);
    }

    public ExerciseAnswerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExerciseAnswerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        allowInputTextAutoTrimming = false;

        // Rows act as plain text fields: no selection, no new row on the IME action, item
        // cancelling off and no focus request when a row is appended.
        setItemSelectorType(PropositionAdapter.SelectionMode.NONE);
        setAppendEditableFieldOnImeValidationActionEnable(false);
        setCancelableItemEnable(false);
        setFieldRequestFocusOnAppendEnable(false);

        Resources resources = getContext().getResources();
        failureColor = resources.getColor(ColorRes.FAILURE);
        fullSuccessColor = resources.getColor(ColorRes.FULL_SUCCESS);
        partialSuccessColor = resources.getColor(ColorRes.PARTIAL_SUCCESS);
        warningColor = getResources().getColor(ColorRes.WARNING);
        noAnswerErrorMessage = resources.getString(StringRes.NO_ANSWER_ERROR);
    }

    /**
     * Trims the user's label in place when auto-trimming is on, then compares it using the
     * evaluator chosen for the expected answer and colours the row at offset. A wrong answer
     * returns WRONG_RESULT only when good answers are displayed, otherwise NEUTRAL_RESULT, so no
     * row gets focus while answers stay hidden.
     */
    private int evaluateAnswer(Qcm.Proposition expectedAnswer, Qcm.Proposition answer, int offset) {
        if(allowInputTextAutoTrimming && answer.getLabel() != null)
            answer.setLabel(answer.getLabel().trim());

        boolean isGoodAnswer = Quasatro.retrievePropositionEvaluator(expectedAnswer).equals(expectedAnswer, answer);
        if (isGoodAnswer) {
            adapter.setItemColor(offset, fullSuccessColor);
            return CORRECT_RESULT;
        } else {
            adapter.setItemColor(offset, failureColor);
            return isDisplayGoodAnswerOnCorrection() ? WRONG_RESULT : NEUTRAL_RESULT;
        }
    }

    @Override
    public ExerciseResult getResult() {
        // A second call returns the cached result without grading or touching the rows again.
        if(result != null){
            return result;
        }
        else if (adapter != null && exercise != null) {
            if (exercise.hasProposition()) {
                // Listeners are detached and input locked before grading, so rows neither change
                // nor report changes while they are coloured.
                setExerciseStateChangeListener(null);
                adapter.setPropositionStateChangeListener(null);
                adapter.setInputEnabled(false);
                List<Qcm.Proposition> correctAnswers = exercise.getCorrectAnswers();
                List<Qcm.Proposition> userAnswers = exercise.getAnswers();
                int index = 0, firstWrongAnswerIndex = -1;
                // Answers are paired by index and grading stops at the shorter list: with three
                // expected and two given answers, only rows 0 and 1 are graded and coloured.
                for (Qcm.Proposition expectedAnswer : correctAnswers) {
                    if(userAnswers.size() > index) {
                        Qcm.Proposition answer = userAnswers.get(index);
                        int correctionResult = evaluateAnswer(expectedAnswer, answer, index);
                        if(correctionResult == WRONG_RESULT && firstWrongAnswerIndex < 0)
                            firstWrongAnswerIndex = index;
                        index += 1;
                    }
                    else break;
                }
                // Focus moves to the first wrong row only if getViewHolderAt returns a holder for
                // it.
                if(firstWrongAnswerIndex  >= 0) {
                    PropositionAdapter.PropositionViewHolder holder = getViewHolderAt(firstWrongAnswerIndex);
                    if(holder != null)
                        holder.editText.requestFocus();
                }

                result = new ExerciseResult(exercise);
                return result;
            }
        }

        // Null when no adapter or exercise is set, or the exercise has no propositions; nothing is
        // cached then, so a later call grades.
        return null;
    }

    @Override
    public void bindItem(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int offset) {
        super.bindItem(holder, proposition, offset);
        if(holder.editText != null) {
            // A clue stored in the proposition's extras replaces the hint set by the superclass;
            // without one, the existing hint stays.
            String clue = proposition.getExtras().getString("quasatro_clue_text");
            if(clue != null) {
                holder.editText.setHint(clue);
            }
        }
    }

    @Override
    protected PropositionEditableRecycleView.PropositionAdapter createAdapter() {
        CorrectionAdapter adapter = new CorrectionAdapter(this);
        adapter.setAppendEnabled(false);
        return adapter;
    }

    @Override
    protected void onItemFocusChanged(View focused, boolean focus, Qcm.Proposition proposition, int offset) {
        // Trims the label when a field loses focus, so the stored text is already trimmed before
        // grading.
        if (!focus && allowInputTextAutoTrimming && proposition.getLabel() != null) {
            proposition.setLabel(proposition.getLabel().trim());
        }
    }

    @Override
    protected void onBeforePropositionUpdate(List proposition, Qcm.Proposition updatedProposition, int index) {
        // An empty list makes the view reload its defaults first.
        if (proposition.isEmpty()) {
            initDefaults();
        }

        if(updatedProposition != null) {

            String label = updatedProposition.getLabel();
            if( label != null && isInputTextAutoTrimming()){
                label = label.trim();
                updatedProposition.setLabel(label);
            }

            // Truth means the row is answered: a label that StringUtils counts as empty marks it
            // false, and any other text marks it true.
            boolean updatedPropositionTruth = !StringUtils.isEmpty(label);
            updatedProposition.setTruth(updatedPropositionTruth);

            if(exerciseStateChangeListener != null){
                exerciseStateChangeListener.onExerciseStateChanged(exercise);
            }
        }

    }

    public boolean isInputTextAutoTrimming() {
        return allowInputTextAutoTrimming;
    }

    public  boolean isDisplayGoodAnswerOnCorrection() {
        return displayGoodAnswerOnCorrection;
    }

    @Override
    public void reset() {
        // Clearing the cache makes the next getResult() grade again; the rows lose their colours
        // and take input and their listener back.
        result = null;
        if(exercise != null){
            exercise.reset();
            if(adapter != null) adapter.notifyDataSetChanged();
        }
        if(adapter != null){
            adapter.setPropositionStateChangeListener(this::dispatchPropositionChanged);
            adapter.reset(false);
            adapter.setInputEnabled(true);
        }
    }

    public void setAllowInputTextAutoTrimming(boolean allowInputTextAutoTrimming) {
        this.allowInputTextAutoTrimming = allowInputTextAutoTrimming;
    }

    public void setAnswerFailureColorCode(int failureColor) {
        this.failureColor = failureColor;
    }

    public void setAnswerFullSuccessColorCode(int fullSuccessColor) {
        this.fullSuccessColor = fullSuccessColor;
    }

    public void setAnswerPartialSuccessColorCode(int partialSuccessColor) {
        this.partialSuccessColor = partialSuccessColor;
    }

    public void setAnswerWarningColorCode(int warningColor) {this.warningColor = warningColor; }
    public void setClueAsTextHint(String clue) {
        // The hint at each position is that row's own clue extra if it has one, otherwise the
        // shared clue; a position with no proposition also gets the shared clue.
        setInputHint(new ValueDecoder<Integer, String>() {
            @Override
            public String decode(Integer position) {
                Qcm.QcmEntity item = getPropositionAt(position);
                if(item != null){
                    return item.getExtras().getString("quasatro_clue_text", clue);
                }
                else return clue;
            }
        });
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswerOnCorrection) {
        this.displayGoodAnswerOnCorrection = displayGoodAnswerOnCorrection;
    }

    @Override
    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
        // Clearing the cache makes the next getResult grade the new exercise.
        result = null;
        if(this.exercise != null && adapter != null){
            adapter.setPropositions(exercise.getAnswers());
        }

        // The local adapter is the one the RecyclerView currently shows, while the field holds
        // this view's own adapter. If a PropositionAdapter is attached it is refreshed; otherwise
        // the view's own adapter is attached.
        RecyclerView.Adapter adapter = getAdapter();
        if(adapter != null && adapter instanceof PropositionAdapter){
            adapter.notifyDataSetChanged();
        }else if(this.adapter != null){
            attachAdapter(this.adapter);
        }
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener exerciseStateListener) {
        this.exerciseStateChangeListener = exerciseStateListener;
    }

    public void setNoAnswerErrorMessage(String errorMessage) {
        this.noAnswerErrorMessage = errorMessage;
    }
}
