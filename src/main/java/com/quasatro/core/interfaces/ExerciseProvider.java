/*
 * Gives an exercise for an integer index.
 */
package com.quasatro.core.interfaces;

import com.quasatro.core.entities.Exercise;

public interface ExerciseProvider {
    Exercise getExercise(int index);
}
