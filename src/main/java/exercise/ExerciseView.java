package exercise;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.utils.QcmUtils;

/**
 * A view where the user answers an exercise. The answers it takes are written into the exercise
 * itself; getResult grades them and shows the correction.
 */
public interface ExerciseView {

    void setExercise(Exercise exercise);

    /**
     * Grades the answers given; null when there is nothing to grade.
     */
    ExerciseResult getResult();

    void reset();

    void refresh();

    void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswerOnCorrection);

    void setExerciseStateChangeListener(ExerciseStateListener exerciseStateListener);

    void setInputEnable(boolean enable);

    /**
     * Called once the view is on the page: it shows the exercise's current state.
     */
    default void start() {
        refresh();
    }

    /**
     * The grade of an exercise's answers as they stand when it is built: the successes and
     * failures they count, out of the successes a flawless answer counts.
     */
    class ExerciseResult {
        final int correct;
        final int wrong;
        final int total;

        public ExerciseResult(Exercise exercise) {
            int[] evaluation = QcmUtils.evaluate(exercise);
            correct = evaluation[0];
            wrong = evaluation[1];
            total = exercise.getExpectedSuccessCount();
        }

        public int getCorrect() {
            return correct;
        }

        public int getTotal() {
            return total;
        }

        /**
         * At least one success.
         */
        public boolean isCorrect() {
            return correct > 0;
        }

        /**
         * Every expected success and no failure.
         */
        public boolean isPerfect() {
            return correct >= total && wrong == 0 && total > 0;
        }

        /**
         * Some success, but not a perfect answer.
         */
        public boolean isPartial() {
            return isCorrect() && !isPerfect();
        }
    }
}
