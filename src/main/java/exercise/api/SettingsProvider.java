/*
 * Supplies ExerciseActivity.Settings2 through one getSettings method.
 */
package exercise.api;

import com.android.qmaker.exercise.activities.ExerciseActivity;

public interface SettingsProvider {

    ExerciseActivity.Settings2 getSettings();
}
