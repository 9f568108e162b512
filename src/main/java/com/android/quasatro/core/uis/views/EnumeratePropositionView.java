/*
 * Shows an enumeration exercise's answers as text fields in an ExerciseAnswerView, with an append
 * button below them. setExercise and reset start with one visible field. Each append shows one
 * more field and focuses it, and showFields keeps the visible count within the number of answers.
 * Grading, text and listener settings are passed on to the fields view, and getResult first
 * reveals every field.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quasatro.core.entities.Exercise;

import display.PropositionViewContract;
import exercise.ExerciseStateListener;
import exercise.ExerciseView;

/**
 * The items of an enumeration, typed one per field. With dynamic fields, one field shows first
 * and the append button adds the next, up to the count the exercise expects.
 */
public class EnumeratePropositionView extends LinearLayout implements ExerciseView, PropositionViewContract {

    /**
     * Holds the typed answers and does the grading; this view only decides how many of the
     * exercise's answers it is given.
     */
    final ExerciseAnswerView fieldsView;
    final Button appendButton;
    Exercise exercise;
    boolean allowDynamicInputField;
    /**
     * The number of fields shown; with dynamic fields off it only matters until showFields sets it
     * to the full answer count.
     */
    int visibleCount;

    public EnumeratePropositionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        fieldsView = new ExerciseAnswerView(context);
        appendButton = new Button(context);
        appendButton.setOnClickListener(v -> appendField());
        addView(fieldsView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(appendButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows the first visibleCount fields (all of them without dynamic fields) and the append
     * button while some are hidden.
     */
    void showFields() {
        if (exercise == null)
            return;

        int count = exercise.getAnswers().size();

        // With 4 answers and dynamic fields on, visibleCount 1 shows one field and the button;
        // after three appends it is 4 and the button goes. With 0 answers the starting 1 drops to
        // 0.
        if (!allowDynamicInputField || visibleCount > count)
            visibleCount = count;

        fieldsView.setPropositions(exercise.getAnswers().subList(0, visibleCount));
        // The button's enabled state is set by setInputEnable, so when input is off the button is
        // hidden on the next call here.
        appendButton.setVisibility(visibleCount < count && appendButton.isEnabled() ? VISIBLE : GONE);
    }

    void appendField() {
        visibleCount++;
        showFields();
        // Posted so the focus goes to the new field only after the fields view has taken the
        // longer list.
        fieldsView.post(() -> fieldsView.focusItem(visibleCount - 1));
    }

    @Override
    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
        fieldsView.setExercise(exercise);
        // Each new exercise starts from one field, whatever was shown for the one before.
        visibleCount = 1;
        showFields();
    }

    /**
     * Every field shows, so each is graded and coloured.
     */
    @Override
    public ExerciseResult getResult() {
        if (exercise != null) {
            visibleCount = exercise.getAnswers().size();
            fieldsView.setPropositions(exercise.getAnswers());
            appendButton.setVisibility(GONE);
        }

        return fieldsView.getResult();
    }

    @Override
    public void reset() {
        if (exercise == null)
            return;

        // The answers are made anew: the fields first go back to the whole list.
        fieldsView.setPropositions(exercise.getAnswers());
        fieldsView.reset();
        fieldsView.setPropositions(exercise.getAnswers());
        setInputEnable(true);
        visibleCount = 1;
        showFields();
    }

    @Override
    public void refresh() {
        fieldsView.refresh();
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswerOnCorrection) {
        fieldsView.setDisplayGoodAnswerOnCorrection(displayGoodAnswerOnCorrection);
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener exerciseStateListener) {
        fieldsView.setExerciseStateChangeListener(exerciseStateListener);
    }

    @Override
    public void setInputEnable(boolean enable) {
        fieldsView.setInputEnable(enable);
        appendButton.setEnabled(enable);
    }

    @Override
    public void setTextSize(float textSizeInSp) {
        fieldsView.setTextSize(textSizeInSp);
    }

    public void setAllowInputTextAutoTrimming(boolean allowInputTextAutoTrimming) {
        fieldsView.setAllowInputTextAutoTrimming(allowInputTextAutoTrimming);
    }

    public void setAllowDynamicInputField(boolean allowDynamicInputField) {
        // Applied at once: turning it on keeps the fields already shown, since only setExercise
        // and reset go back to one field.
        this.allowDynamicInputField = allowDynamicInputField;
        showFields();
    }

    public void setTextHint(String hint) {
        fieldsView.setTextHint(hint);
    }

    public void setAppendButtonTextLabel(String label) {
        appendButton.setText(label);
    }
}
