/*
 * Supplies the current ExerciseActivity.ThemeStyle through one getState method.
 */
package exercise.api;

import com.android.qmaker.exercise.activities.ExerciseActivity;

public interface ExerciseStateProvider {

    ExerciseActivity.ThemeStyle getState();
}
