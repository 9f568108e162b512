package app.io2;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.utils.QcmUtils;

/**
 * Checks on what is imported or played.
 */
public final class ImportCallbacks {

    private ImportCallbacks() {}

    /**
     * Trims the label of each proposition, as the editor does to the labels it saves.
     */
    public static void normalize(java.util.List<Qcm.Proposition> propositions) {
        for (Qcm.Proposition proposition : propositions) {
            String label = proposition.getLabel();
            if (label != null) proposition.setLabel(label.trim());
        }
    }

    /**
     * The state an answer was found in; its code says which.
     */
    public interface AnswerState {
        int getCode();
    }

    /**
     * The answer state of one qcm.
     */
    public interface QcmAnswerState extends AnswerState {
        Qcm getQcm();
    }

    /**
     * The qcm can be played: it has a question (a text, an image or a sound) and propositions
     * with a right answer among them; for the typed types, each right proposition holds the text
     * to type. An order needs no right answer: its propositions are the order.
     */
    public static boolean validate(Qcm qcm) {
        if (qcm == null || qcm.getQuestion() == null || qcm.getQuestion().isBlank() || !qcm.hasProposition())
            return false;

        boolean typed = QcmUtils.isRequireTextTyping(qcm);
        boolean hasTruth = false;

        for (Qcm.Proposition proposition : qcm.getPropositions()) {
            if (typed && proposition.getTruth() && (proposition.getLabel() == null || proposition.getLabel().trim().isEmpty()))
                return false;

            hasTruth |= proposition.getTruth();
        }

        return hasTruth || QcmUtils.isOrderedType(qcm);
    }
}
