package com.android.quasatro.core.uis.views;

import display.PropositionViewContract;
import exercise.ExerciseStateListener;
import exercise.ExerciseView;
import images.ImageLoader;
import proposition.PropositionAdapter;
import res.ColorRes;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import java.util.List;

/**
 * The exercise's propositions, each ticked by the user as chosen or not: the choices are the
 * truths of the exercise's answers. getResult colours each row by comparing them with the correct
 * answers.
 */
public class BasePropositionView extends RecyclerView implements ExerciseView, PropositionViewContract {

    protected PropositionAdapter adapter;
    protected Exercise exercise;
    protected ExerciseResult result;
    protected ExerciseStateListener exerciseStateListener;
    protected int successColorCode;
    protected int failureColorCode;
    protected int missedColorCode;
    boolean displayGoodAnswerOnCorrection;

    public BasePropositionView(Context context) {
        this(context, null);
    }

    public BasePropositionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BasePropositionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources r = context.getResources();
        successColorCode = r.getColor(ColorRes.success);
        failureColorCode = r.getColor(ColorRes.failure);
        missedColorCode = r.getColor(ColorRes.WARNING);
        setLayoutManager(LayoutManagerFactory.createLayoutManager(context));
        adapter = createAdapter();
        adapter.setPropositionStateChangeListener(this::onPropositionChanged);
        setAdapter(adapter);
    }

    protected PropositionAdapter createAdapter() {
        PropositionAdapter adapter = new PropositionAdapter(0);
        adapter.setReadOnly(true);
        adapter.setSelectionMode(PropositionAdapter.SelectionMode.CHECKBOX);
        return adapter;
    }

    // A choice changed: the exercise's listener hears of it.
    void onPropositionChanged(List<Qcm.Proposition> answers, Qcm.Proposition answer, int position) {
        if (exerciseStateListener != null && exercise != null)
            exerciseStateListener.onExerciseStateChanged(exercise);
    }

    /**
     * Input stops; each chosen row turns to the success or failure colour, and where good answers
     * are displayed, each true row left unchosen to the missed colour.
     */
    @Override
    public ExerciseResult getResult() {
        if (result != null)
            return result;
        else if (adapter == null || exercise == null || !exercise.hasProposition())
            return null;

        adapter.setInputEnabled(false);
        List<Qcm.Proposition> correctAnswers = exercise.getCorrectAnswers();
        List<Qcm.Proposition> answers = exercise.getAnswers();
        for (int i = 0; i < correctAnswers.size() && i < answers.size(); i++) {
            boolean truth = correctAnswers.get(i).getTruth();
            if (answers.get(i).getTruth())
                adapter.setItemColor(i, truth ? successColorCode : failureColorCode);
            else if (truth && displayGoodAnswerOnCorrection)
                adapter.setItemColor(i, missedColorCode);
        }
        result = new ExerciseResult(exercise);
        return result;
    }

    /**
     * The exercise's answers become the rows.
     */
    @Override
    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
        result = null;
        if (exercise != null)
            adapter.setPropositions(exercise.getAnswers());
    }

    /**
     * Clears the answers and the correction; input is allowed again.
     */
    @Override
    public void reset() {
        result = null;
        if (exercise != null)
            exercise.reset();
        adapter.setPropositionStateChangeListener(this::onPropositionChanged);
        adapter.reset(false);
        adapter.setInputEnabled(true);
    }

    @Override
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswerOnCorrection) {
        this.displayGoodAnswerOnCorrection = displayGoodAnswerOnCorrection;
    }

    public boolean isDisplayGoodAnswerOnCorrection() {
        return displayGoodAnswerOnCorrection;
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener exerciseStateListener) {
        this.exerciseStateListener = exerciseStateListener;
    }

    @Override
    public void setInputEnable(boolean enable) {
        adapter.setInputEnabled(enable);
    }

    public boolean isInputEnabled() {
        return adapter.isInputEnabled();
    }

    /**
     * Rows can be dragged while input is allowed.
     */
    public boolean isDragEnabled() {
        return isInputEnabled();
    }

    @Override
    public void setTextSize(float textSizeInSp) {
        adapter.setTextSize(textSizeInSp);
    }

    public void setImageLoader(ImageLoader imageLoader) {
        adapter.setImageLoader(imageLoader);
    }

    /**
     * Whether more than one proposition can be chosen.
     */
    public BasePropositionView setAllowMultiple(boolean allowMultiple) {
        adapter.setMultipleSelection(allowMultiple);
        return this;
    }

    /**
     * 2: a click anywhere on a row makes the choice too; else choices are made in the check boxes.
     */
    public void setInputMode(int inputMode) {
        adapter.setItemClickEnabled(inputMode == 2);
    }

    public void setAnswerSuccessColorCode(int successColorCode) {
        this.successColorCode = successColorCode;
    }

    public void setAnswerFailureColorCode(int failureColorCode) {
        this.failureColorCode = failureColorCode;
    }

    public void setOnItemViewClickListener(PropositionAdapter.OnItemViewClickListener listener) {
        adapter.setOnItemViewClickListener(listener);
    }

    public void setOnItemViewLongClickListener(PropositionAdapter.OnItemViewLongClickListener listener) {
        adapter.setOnItemViewLongClickListener(listener);
    }
}
