/*
 * A do-nothing exercise view: a LinearLayout that fulfils both view contracts while ignoring every
 * call it receives. Setters, refresh, reset and input toggling discard their arguments, and no
 * listener is ever stored, so it can stand in wherever a proposition view is required but nothing
 * should be shown or graded.
 */
package com.android.quasatro.core.uis.views;

import exercise.ExerciseStateListener;
import exercise.ExerciseView;
import display.PropositionViewContract;

import android.content.Context;
import android.widget.LinearLayout;

import com.quasatro.core.entities.Exercise;

public class NullPropositionView extends LinearLayout implements  ExerciseView, PropositionViewContract {


    public NullPropositionView(Context context) {
        super(context);
    }

    @Override
    public void setExercise(Exercise exercise) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswerOnCorrection) {

    }


    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener exerciseSelectionListener) {

    }
    @Override
    public ExerciseResult getResult() {
        // No result is ever produced, so callers reading a result from this view must handle null.
        return null;
    }

    @Override
    public void reset() {
    }


    @Override
    public void setTextSize(float textSizeInSp) {

    }

    @Override
    public void setInputEnable(boolean enable) {

    }
}
