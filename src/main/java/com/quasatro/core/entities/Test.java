/*
 * Builds a run from a questionnaire by selecting qcms and copying them. When asked, it also
 * shuffles and trims them and picks their propositions, then wraps each copy in an Exercise. The
 * run keeps its own Questionnaire over those copies next to the original one. It counts elapsed
 * time, and time left for a timed test, as spendTime is called. Ratings come from the config's
 * rating policy, which is fetched once and cached, and are summed over the exercises. getCopySheet
 * snapshots answers, ratings, time and state, and restoreState reads such a sheet back.
 */
package com.quasatro.core.entities;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.QcmTypeHandler;
import com.quasatro.core.interfaces.RatingPolicy;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.CopySheetUtils;
import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.ToolKits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A run of a questionnaire: its exercises, the time left and the state of the run.
 */
public class Test {
    public static final int STATE_CREATED = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_ABORTED = 3;
    public static final int STATE_TIME_OUT = 4;
    public static final int STATE_FINISHED = 6;
    public static final int STATE_PAUSED = 8;

    /**
     * How the answers are handed in: one exercise after the other, or all together at the end.
     */
    public enum ExerciseSubmissionType {
        sequential, simultaneously
    }

    /**
     * The questionnaire passed in, as given. questionnaire below holds the selected copies under
     * the same summary.
     */
    final Questionnaire originalQuestionnaire;
    final Questionnaire questionnaire;
    final ExerciseSubmissionType submissionType;
    final List<Exercise> exercises = new ArrayList<>();
    final Bundle extras = new Bundle();
    final long createdAt = System.currentTimeMillis();
    RatingPolicy ratingPolicy;
    /**
     * Zero for an untimed test. Otherwise it starts at the config duration, and spendTime never
     * takes it below zero.
     */
    public long timeLeft;
    /**
     * getCopySheet records this as finalizationState.
     */
    public int state = STATE_CREATED;
    long elapsedTime;

    public Test(Questionnaire questionnaire) {
        this(questionnaire, null, null);
    }

    /**
     * With a selector, the test holds exactly the qcms it gives, as they are; without one, the
     * qcms are chosen under the questionnaire's config.
     */
    public Test(Questionnaire questionnaire, ExerciseSubmissionType submissionType, Decoder<List<Qcm>, Questionnaire> selector) {
        // Shuffling, trimming and proposition choice happen only when no selector is given.
        this(questionnaire, submissionType, selector, selector == null);
    }

    /**
     * shuffle applies the config's random order, question count and the qcms' proposition
     * choice to what is selected.
     */
    public Test(Questionnaire questionnaire, ExerciseSubmissionType submissionType, Decoder<List<Qcm>, Questionnaire> selector, boolean shuffle) {
        this.originalQuestionnaire = questionnaire;
        // A null submission type means all answers are handed in together.
        this.submissionType = submissionType != null ? submissionType : ExerciseSubmissionType.simultaneously;
        List<Qcm> selected;
        try {
            // Any exception from the selector, checked or not, is rethrown as
            // IllegalArgumentException with the original as its cause.
            selected = selector != null ? selector.decode(questionnaire) : questionnaire.getQcms();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to select the qcms of the test", e);
        }
        QSummary.Config config = questionnaire.getConfig();
        Random random = new Random();
        List<Qcm> qcms = new ArrayList<>();
        // Each qcm goes through Qcm.copy, so setPropositions below replaces the lists on the
        // copies, not on the selected qcms.
        for (Qcm qcm : selected)
            qcms.add(qcm.copy());
        if (shuffle) {
            if (config.isRandomEnable())
                Collections.shuffle(qcms, random);
            int max = config.getMaxQuestionCountPerSession();
            // The cut follows the shuffle: with 20 qcms and a max of 10, the first 10 of the
            // shuffled order stay. A max of zero or less keeps them all.
            if (max > 0 && qcms.size() > max)
                qcms = new ArrayList<>(qcms.subList(0, max));
            for (Qcm qcm : qcms)
                qcm.setPropositions(choosePropositions(qcm, config.isSmartChoiceEnable(), random));
        }
        this.questionnaire = new Questionnaire(questionnaire.getSummary(), qcms);
        for (int i = 0; i < qcms.size(); i++)
            exercises.add(new Exercise(String.valueOf(i), qcms.get(i)));
        // Runs after questionnaire is set, since isInfinite reads its config. An untimed test
        // starts with 0 left.
        timeLeft = isInfinite() ? 0 : config.getDuration();
    }

    /**
     * The propositions a qcm shows: at most its max true ones and its max ones, picked at random
     * unless its randomization is "never", shuffled when it is "always". With smartChoice a
     * limited pick keeps at least one true proposition.
     */
    static List<Qcm.Proposition> choosePropositions(Qcm qcm, boolean smartChoice, Random random) {
        List<Qcm.Proposition> all = new ArrayList<>(qcm.getPropositions());
        String type = qcm.getPropositionRandomizationType();
        QcmTypeHandler handler = Quasatro.retrieveTypeHandler(qcm, QcmTypeHandler.DEFAULT);
        // When the type's handler refuses randomization, every proposition stays in stored order,
        // whatever the limits say.
        if (!handler.isTypeAllowPropositionRandomization())
            return all;
        List<Qcm.Proposition> candidates = new ArrayList<>(all);
        // Only "never" keeps the stored order for picking, so a limited pick then takes the first
        // eligible propositions.
        if (!Qcm.PROPOSITION_RANDOMIZATION_TYPE_NEVER.equals(type))
            Collections.shuffle(candidates, random);
        int maxTrue = qcm.getMaxTruePropositionPerExercise();
        int max = qcm.getMaxPropositionPerExercise();
        List<Qcm.Proposition> picked = new ArrayList<>();
        int trueCount = 0;
        // Smart choice applies only when max actually cuts the list. It takes the first true
        // candidate, and that one counts toward maxTrue.
        if (smartChoice && max > 0 && max < all.size()) {
            for (Qcm.Proposition p : candidates) {
                if (p.getTruth()) {
                    picked.add(p);
                    trueCount++;
                    break;
                }
            }
        }
        // Example: five propositions with A and B true, max 3, maxTrue 1, shuffled as C, A, D, B,
        // E. Smart choice takes A, then C and D fill the list up to 3, and the loop stops at B,
        // giving A, C, D. Without smart choice, C, A, D are picked here.
        for (Qcm.Proposition p : candidates) {
            if (picked.contains(p))
                continue;
            // A max of zero means no size limit. In the next check, a maxTrue of zero means no
            // limit on true propositions.
            if (max > 0 && picked.size() >= max)
                break;
            if (p.getTruth()) {
                // Surplus true propositions are skipped rather than ending the loop, so later
                // false ones can still fill the slots.
                if (maxTrue > 0 && trueCount >= maxTrue)
                    continue;
                trueCount++;
            }
            picked.add(p);
        }
        List<Qcm.Proposition> shown = new ArrayList<>();
        // "always" shows the shuffled pick order. Every other type restores the stored order, so
        // the pick above shows as A, C, D for a stored A to E.
        if (Qcm.PROPOSITION_RANDOMIZATION_TYPE_ALWAYS.equals(type)) {
            shown.addAll(picked);
        } else {
            for (Qcm.Proposition p : all) {
                if (picked.contains(p))
                    shown.add(p);
            }
        }
        return shown;
    }

    public Questionnaire getQuestionnaire() {
        return questionnaire;
    }

    public Questionnaire getOriginalQuestionnaire() {
        return originalQuestionnaire;
    }

    public QSummary.Config getQuestionnaireConfig() {
        return questionnaire.getConfig();
    }

    public String getTitle() {
        return questionnaire.getTitle();
    }

    public ExerciseSubmissionType getSubmissionType() {
        return submissionType;
    }

    public List<Exercise> getExercises() {
        return exercises;
    }

    public int getExerciseCount() {
        return exercises.size();
    }

    public boolean isValid() {
        return !exercises.isEmpty();
    }

    /**
     * No time limit.
     */
    public boolean isInfinite() {
        // Reads the config through the shared summary, so it is the original questionnaire's
        // config.
        return questionnaire.getConfig().getDuration() <= 0;
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Counts running time: the elapsed time grows and, for a timed test, the time left shrinks.
     */
    public void spendTime(long millis) {
        elapsedTime += millis;
        // elapsedTime grows even for untimed tests. timeLeft is clamped, so a 500 ms step with 300
        // ms left ends at 0, not at a negative value.
        if (!isInfinite())
            timeLeft = Math.max(0, timeLeft - millis);
    }

    public int getProspectedCount() {
        int count = 0;
        for (Exercise exercise : exercises) {
            if (exercise.isProspected())
                count++;
        }
        return count;
    }

    public int getNotProspectedCount() {
        // Counts every exercise not prospected, so the two counts always add up to the exercise
        // count.
        return exercises.size() - getProspectedCount();
    }

    public int getComposedCount() {
        int count = 0;
        for (Exercise exercise : exercises) {
            if (exercise.isTreated())
                count++;
        }
        return count;
    }

    /**
     * The policy of the questionnaire's rating policy definition (built once).
     */
    public RatingPolicy getRatingPolicy() {
        // Fetched on first use and then cached, so a rating policy definition changed in the
        // config later is not picked up by this test.
        if (ratingPolicy == null)
            ratingPolicy = Quasatro.retrieveRatingPolicy(questionnaire.getConfig().getRatingPolicyDefinition());
        return ratingPolicy;
    }

    public Rating getExerciseRating(int index) {
        return getExerciseRating(index, false);
    }

    /**
     * The rating of one exercise; allowNegative keeps a score below zero.
     */
    public Rating getExerciseRating(int index, boolean allowNegative) {
        // The flag is set on the result of buildUpon, not on the rating the policy returned.
        Rating rating = getRatingPolicy().getRating(exercises.get(index)).buildUpon();
        rating.setAllowNegativeReachedScore(allowNegative);
        return rating;
    }

    /**
     * The sum of the exercises' ratings; the total stays at zero or above unless the policy allows
     * a negative final score.
     */
    public Rating getRating() {
        RatingPolicy policy = getRatingPolicy();
        double reached = 0, maximum = 0;
        int success = 0, failure = 0, expected = 0;
        boolean canceled = false;
        for (Exercise exercise : exercises) {
            // Reached and maximum marks add up as they come, negatives included: 3 of 5 and -1 of
            // 5 give 2 of 10. canceled turns true once any exercise reports it.
            Rating rating = policy.getRating(exercise);
            reached += rating.getReachedMarks();
            maximum += rating.getMaximumMarks();
            success += rating.getSuccessCount();
            failure += rating.getFailureCount();
            expected += rating.getExpectedSuccessCount();
            canceled |= rating.hasBeenCanceled();
        }
        Rating total = new Rating(reached, maximum, canceled, success, failure, expected);
        // The policy decides whether the total may stay negative, apart from the per-exercise
        // allowNegative flag.
        total.setAllowNegativeReachedScore(policy.isAllowNegativeFinalScore());
        return total;
    }

    /**
     * The copy sheet of the run as it stands: each exercise's answers and rating.
     */
    public CopySheet getCopySheet() {
        CopySheet sheet = new CopySheet();
        // Each call makes a new id and a createdAt of the call time, so two sheets of the same run
        // differ in both.
        sheet.id = ToolKits.generateID();
        sheet.title = questionnaire.getTitle();
        sheet.questionnaireId = questionnaire.getSummary().getId();
        sheet.questionnaireCodeVersion = questionnaire.getConfig().getCodeVersion();
        sheet.createdAt = QSummary.formatDate(System.currentTimeMillis());
        sheet.timeLeftMillisec = timeLeft;
        sheet.elapsedTimeMillisec = elapsedTime;
        sheet.finalizationState = state;
        // extras are given as a Bundle constructed from the test's own.
        sheet.extras = new Bundle(extras);
        RatingPolicy policy = getRatingPolicy();
        for (Exercise exercise : exercises) {
            CopySheet.Sheet qSheet = new CopySheet.Sheet();
            qSheet.qcmSignature = exercise.getQcmSignature();
            qSheet.prospected = exercise.isProspected();
            qSheet.composed = exercise.isTreated();
            // Each exercise's rating is asked of the policy here, and again inside getRating
            // below.
            qSheet.rating = policy.getRating(exercise);
            // Adds one input per answer, keyed by the proposition's signature, with its label and
            // truth.
            for (Qcm.Proposition answer : exercise.getAnswers())
                qSheet.inputs.add(new CopySheet.Input(answer.getSignature(), answer.getLabel(), answer.getTruth()));
            sheet.sheets.add(qSheet);
        }
        sheet.rating = getRating();
        return sheet;
    }

    /**
     * Takes back the answers, time and state a copy sheet recorded.
     */
    public void restoreState(CopySheet copySheet) {
        CopySheetUtils.restoreTestState(this, copySheet);
        // Set after the helper runs, so the elapsed time always comes from the sheet.
        elapsedTime = copySheet.elapsedTimeMillisec;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public void putExtras(Map<String, Object> values) {
        // A null map is ignored, and existing keys take the new values.
        if (values != null)
            extras.putAll(values);
    }

    public String getStringExtra(String key) {
        return extras.getString(key);
    }
}
