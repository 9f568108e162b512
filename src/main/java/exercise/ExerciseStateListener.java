package exercise;

import com.quasatro.core.entities.Exercise;

/**
 * Hears an exercise view's answer change: a choice made, a text typed or an order changed.
 */
public interface ExerciseStateListener {

    void onExerciseStateChanged(Exercise exercise);
}
