package com.quasatro.quizzer.core.entities;

import com.quasatro.core.io.QcmFile;

/**
 * A package played in quiz mode, one timed question after the other.
 */
public class Quiz extends QcmFile {
    /**
     * The summary extra holding the time given to each question, in milliseconds.
     */
    public static final String EXTRA_TIME_PER_EXERCISE = "quasatro_time_per_exercise";

    Quiz(QcmFile file) {
        super(file);
    }

    /**
     * The package as a quiz, its questionnaire opened as the file's is.
     */
    public static Quiz from(QcmFile file) {
        return new Quiz(file);
    }

    /**
     * 0 when the package sets no time per question.
     */
    public long getTimePerExercise() {
        return getSummary().getExtras().getLong(EXTRA_TIME_PER_EXERCISE, 0);
    }
}
