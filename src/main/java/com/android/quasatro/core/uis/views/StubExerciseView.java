/*
 * Fills the place of an exercise view without showing or grading anything: a plain RecyclerView
 * whose exercise methods have empty bodies and whose getResult always returns null.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import exercise.ExerciseStateListener;
import exercise.ExerciseView;
import com.quasatro.core.entities.Exercise;

public class StubExerciseView extends RecyclerView implements ExerciseView {
    public StubExerciseView(Context context) {
        this(context, null);
    }

    public StubExerciseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StubExerciseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public ExerciseResult getResult() {
        return null;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswerOnCorrection) {

    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener exerciseStateListener) {

    }

    @Override
    public void setExercise(Exercise exercise) {

    }

    @Override
    public void reset() {

    }

    /**
     * Ignored; this view holds no input state to change.
     */
    @Override
    public void setInputEnable(boolean enabled) {
    }
}
