package com.quasatro.quizzer.core.utils;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.utils.QcmUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * This class provides methods that limit the number of propositions of Qcms
 */
public class Toolkits {


    /**
     * Limiter le nbre de proposition pour chaque Qcm
     *
     * @param questionnaire Un {@link Questionnaire}
     * @param nbre          Le nouveau nombre de propositions
     * @return Le questionnaire after
     */
    public static Questionnaire quizefy(Questionnaire questionnaire, int nbre) {
        // A new Random is used on each call, so results are not reproducible; pass a seeded Random
        // for that.
        return quizefy(new Random(), questionnaire, nbre);
    }

    /**
     * Limiter le nbre de proposition pour chaque Qcm
     *
     * @param random        Le générateur aléatoire
     * @param questionnaire Un {@link Questionnaire}
     * @param nbre          Le nouveau nombre de propositions
     * @return Le questionnaire after
     */
    public static Questionnaire quizefy(Random random, Questionnaire questionnaire, int nbre) {
        // Every Qcm is changed in place, and the same questionnaire instance is returned.
        for (Qcm qcm : questionnaire.getQcms()) {
            quizefy(random, qcm, nbre);
        }
        return questionnaire;
    }

    /**
     * Limiter le nbre de proposition pour un Qcm
     *
     * @param qcm  Un Qcms
     * @param nbre le nbre de proposition
     * @return le Qcm modifié
     */
    public static Qcm quizefy(Qcm qcm, int nbre) {
        return quizefy(new Random(), qcm, nbre);
    }

    /**
     * Limiter le nbre de proposition pour un Qcm
     *
     * @param qcm  Un Qcms
     * @param nbre le nbre de proposition
     * @return le Qcm modifié
     */
    public static Qcm quizefy(Random random, Qcm qcm, int nbre) {

        List<Qcm.Proposition> propositions = new ArrayList<>();
        List<Qcm.Proposition> trueAnswers = QcmUtils.getPropositionsWithTruth(qcm, true);
        List<Qcm.Proposition> falseAnswers = QcmUtils.getPropositionsWithTruth(qcm, false);

        Collections.shuffle(falseAnswers, random);
        // Exactly one true proposition is kept, picked with random. There must be at least one,
        // because nextInt(0) throws.
        propositions.add(trueAnswers.get(random.nextInt(trueAnswers.size())));

        // Example: nbre 4 with 1 true and 5 false answers keeps 1 true and 3 false.
        for (int i = 0; i < falseAnswers.size(); i++) {
            if (propositions.size() >= nbre)
                break;

            Qcm.Proposition p = falseAnswers.get(i);
            propositions.add(p);
        }

        // The passed Qcm's propositions are replaced in place.
        qcm.setPropositions(propositions);
        return qcm;
    }

}
