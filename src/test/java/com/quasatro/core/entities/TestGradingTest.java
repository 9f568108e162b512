/*
 * Builds small three-question questionnaires in memory, answers them through the exercises of a
 * Test, and checks the marks, success and failure counts that Rating reports under different
 * rating policy definitions. qcm turns marked strings into propositions, questionnaire stores a
 * policy in the summary config and wraps the three questions, and answeredTest fills in one fixed
 * set of answers, so each grading test starts from the same answered state. The last two tests
 * cover blanks filled in any order, and how the config limits and orders the questions and
 * propositions chosen for a session.
 */
package com.quasatro.core.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.SimpleRatingPolicy;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestGradingTest {

    /**
     * The first character of each string is always dropped and an asterisk there makes the
     * proposition true, so every proposition needs a marker: "*2" gives label 2, true, and "-4"
     * gives label 4, false.
     */
    static Qcm qcm(String type, String question, String... propositions) {
        Qcm qcm = new Qcm();
        qcm.setType(type);
        qcm.getQuestion().setLabel(question);
        for (String p : propositions)
            qcm.getPropositions().add(new Qcm.Proposition(p.substring(1), p.startsWith("*")));
        return qcm;
    }

    /**
     * The policy goes into the summary config before the Questionnaire is built; null leaves no
     * policy set, which the default-policy test relies on.
     */
    static Questionnaire questionnaire(RatingPolicyDefinition policy) {
        QSummary summary = new QSummary("Grading");
        summary.getConfig().setRatingPolicyDefinition(policy);
        List<Qcm> qcms = new ArrayList<>();
        // Question 0 has two true propositions among four, question 1 one true among two, and
        // question 2 is open with Lima as its one expected answer.
        qcms.add(qcm("auto", "Primes?", "*2", "*3", "-4", "-9"));
        qcms.add(qcm("auto", "Even?", "*8", "-7"));
        qcms.add(qcm("open", "Capital of Peru?", "*Lima"));
        return new Questionnaire(summary, qcms);
    }

    /**
     * Exercise 0: 2 and 4 chosen (one success, one failure out of two); exercise 1: 8 chosen
     * (flawless); exercise 2: "  lima " typed (flawless, the case does not count).
     */
    static Test answeredTest(RatingPolicyDefinition policy) {
        Test test = new Test(questionnaire(policy));
        // Indices 0 and 2 of exercise 0 are the propositions 2 (true) and 4 (false), giving one
        // success and one failure there.
        test.getExercises().get(0).getAnswer(0).setTruth(true);
        test.getExercises().get(0).getAnswer(2).setTruth(true);
        test.getExercises().get(1).getAnswer(0).setTruth(true);
        test.getExercises().get(2).setAnswer("  lima ");
        return test;
    }

    @org.junit.Test
    public void answersAreGradedUnderTheQuestionnairesRatingPolicy() {
        // Two marks per success and one off per failure: exercise 0 gives 2 - 1, exercises 1 and 2
        // give 2 each, so 5 reached; the maximum counts 2 for each of the four expected successes,
        // 8 in all.
        Test perSuccess = answeredTest(SimpleRatingPolicy.createDefinitionAddPerSuccessMinusPerFailure(2, 1));
        Rating rating = perSuccess.getRating();
        assertEquals(2 - 1 + 2 + 2, rating.getReachedMarks(), 0.001);
        assertEquals(2 * 2 + 2 + 2, rating.getMaximumMarks(), 0.001);
        assertEquals(3, rating.getSuccessCount());
        assertEquals(1, rating.getFailureCount());
        // The single failure in exercise 0 keeps the whole test from being total, while exercise 1
        // on its own is.
        assertFalse(rating.isTotal());
        assertTrue(perSuccess.getExerciseRating(1).isTotal());

        // All or nothing pays 5 only to a flawless exercise: exercises 1 and 2 earn 10 of the 15
        // available and exercise 0 earns nothing.
        Test allOrNothing = answeredTest(SimpleRatingPolicy.createDefinitionAllOrNothing(5));
        assertEquals(10, allOrNothing.getRating().getReachedMarks(), 0.001);
        assertEquals(15, allOrNothing.getRating().getMaximumMarks(), 0.001);
    }

    @org.junit.Test
    public void failuresMayAnnulAnExerciseAndTheFinalScoreStaysAtZeroUnlessAllowed() {
        // One mark per success, but a failure cancels the exercise and takes 3 off.
        Test annul = answeredTest(SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulAndDeduceOnFailure(1, 3));
        // With true the cancelled exercise 0 reports -3, while the one-argument call below reports
        // the same exercise at 0.
        Rating first = annul.getExerciseRating(0, true);
        assertTrue(first.hasBeenCanceled());
        assertEquals(-3, first.getReachedMarks(), 0.001);
        assertEquals(0, annul.getExerciseRating(0).getReachedMarks(), 0.001);

        // Every answer is wrong here (9, 7 and Quito), yet the total is reported as 0 rather than
        // as a negative sum.
        Test allWrong = new Test(questionnaire(SimpleRatingPolicy.createDefinitionAllOrMinus(1, 1)));
        allWrong.getExercises().get(0).getAnswer(3).setTruth(true);
        allWrong.getExercises().get(1).getAnswer(1).setTruth(true);
        allWrong.getExercises().get(2).setAnswer("Quito");
        assertEquals(0, allWrong.getRating().getReachedMarks(), 0.001);

        // buildUpon starts a builder from the definition: allowNegativeFinalScore lets the total
        // drop below zero and marksOnEmptyAnswer scores each unanswered exercise.
        RatingPolicyDefinition negative = SimpleRatingPolicy.createDefinitionAllOrMinus(1, 1).buildUpon()
                .putData("allowNegativeFinalScore", true).putData("marksOnEmptyAnswer", -0.5).build();
        Test negativeAllowed = new Test(questionnaire(negative));
        // Only exercise 0 is answered, wrongly: -1 for it plus -0.5 for each of the two empty
        // exercises gives -2.
        negativeAllowed.getExercises().get(0).getAnswer(3).setTruth(true);
        assertEquals(-1 - 0.5 - 0.5, negativeAllowed.getRating().getReachedMarks(), 0.001);
    }

    @org.junit.Test
    public void withoutPolicyTheDefaultMarksPolicyGivesOneMarkPerSuccess() {
        // With no policy each success is worth one mark: three successes reached out of four
        // expected.
        Rating rating = answeredTest(null).getRating();
        assertEquals(3, rating.getReachedMarks(), 0.001);
        assertEquals(4, rating.getMaximumMarks(), 0.001);
    }

    @org.junit.Test
    public void blanksFilledWithTheRightWordsInAnyOrderAreRight() {
        List<Qcm> qcms = new ArrayList<>();
        // Two true words for two blanks; answers are set by label rather than by ticking
        // propositions.
        qcms.add(qcm("fill_in_all_blank", "Name two primary colours: ___ and ___", "*red", "*blue"));
        Test test = new Test(new Questionnaire(new QSummary("Blanks"), qcms));
        Exercise blanks = test.getExercises().get(0);
        // Answer 0 takes the second expected word and answer 1 the first, so two successes and no
        // failure show the order does not count.
        blanks.getAnswer(0).setLabel(blanks.getCorrectAnswer(1).getLabel());
        blanks.getAnswer(1).setLabel(blanks.getCorrectAnswer(0).getLabel());
        Rating rating = test.getRating();
        assertEquals(2, rating.getSuccessCount());
        assertEquals(0, rating.getFailureCount());
        assertTrue(rating.isTotal());
    }

    @org.junit.Test
    public void theConfigChoosesQuestionsAndPropositions() {
        Questionnaire q = questionnaire(null);
        // Random selection capped at 2 questions per session, with smart choice also on.
        q.getConfig().setRandomEnable(true);
        q.getConfig().setMaxQuestionCountPerSession(2);
        q.getConfig().setSmartChoiceEnable(true);
        Qcm primes = q.getQcm(0);
        // Question 0 then shows 2 of its 4 propositions with at most 1 true, reshuffled every
        // time.
        primes.setMaxPropositionPerExercise(2);
        primes.setMaxTruePropositionPerExercise(1);
        primes.setPropositionRandomizationType(Qcm.PROPOSITION_RANDOMIZATION_TYPE_ALWAYS);
        // Twenty runs because the choice is random: every session must hold 2 exercises, and
        // whenever question 0 is drawn it shows 2 propositions of which 1 is expected to succeed.
        for (int run = 0; run < 20; run++) {
            Test test = new Test(q);
            assertEquals(2, test.getExerciseCount());
            for (Exercise exercise : test.getExercises()) {
                if (exercise.getQcmSignature().equals(primes.getSignature())) {
                    assertEquals(2, exercise.getPropositionCount());
                    assertEquals(1, exercise.getExpectedSuccessCount());
                }
            }
        }
        // With randomness off the cap still holds: the first two questions are taken, question 0
        // first.
        q.getConfig().setRandomEnable(false);
        Test ordered = new Test(q);
        assertEquals(new HashSet<>(Arrays.asList(q.getQcm(0).getSignature(), q.getQcm(1).getSignature())),
                new HashSet<>(Arrays.asList(ordered.getExercises().get(0).getQcmSignature(), ordered.getExercises().get(1).getQcmSignature())));
        assertEquals(q.getQcm(0).getSignature(), ordered.getExercises().get(0).getQcmSignature());
    }
}
