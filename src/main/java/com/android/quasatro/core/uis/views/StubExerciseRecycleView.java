/*
 * Stands in where an exercise view is expected but nothing is shown or graded: a plain
 * RecyclerView whose exercise methods do nothing and whose getResult always returns null.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import exercise.ExerciseStateListener;
import exercise.ExerciseView;
import com.quasatro.core.entities.Exercise;

public class StubExerciseRecycleView extends RecyclerView implements ExerciseView {
    public StubExerciseRecycleView(Context context) {
        this(context, null);
    }

    public StubExerciseRecycleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StubExerciseRecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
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
    public void setDisplayGoodAnswerOnCorrection(boolean enable) {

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
     * The requested input state is ignored, as the view keeps no state.
     */
    @Override
    public void setInputEnable(boolean enabled) {
    }
}
