package app.io2;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.utils.QcmUtils;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks on what is imported or played.
 */
public final class ImportCallbacks {

    private ImportCallbacks() {}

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

    /**
     * Told of each entity (question, proposition, comment) of an imported qcm.
     */
    public interface EntityListener {
        void onEntityImported(Qcm.QcmEntity entity, boolean create);
    }

    /**
     * Where the items shown for review come from: how many they are, and a line per item.
     */
    public interface ImportSource {
        int count();

        String describe(FragmentActivity activity);
    }

    /**
     * The imported qcms that fail validate, with their place (from 1) in what was read.
     */
    public static class ErrorReport extends Exception implements ImportSource {
        final List<Integer> positions = new ArrayList<>();
        final List<Qcm> items = new ArrayList<>();

        public ErrorReport() {
            super("Some imported items are not valid");
        }

        /**
         * Adds the qcms that validate refuses and tells whether any was added.
         */
        public boolean check(List<Qcm> qcms) {
            int before = items.size();
            for (int i = 0; i < qcms.size(); i++) {
                if (!validate(qcms.get(i))) {
                    positions.add(i + 1);
                    items.add(qcms.get(i));
                }
            }
            return items.size() > before;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public int count() {
            return items.size();
        }

        @Override
        public String describe(FragmentActivity activity) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                String question = items.get(i).getQuestion() == null ? null : items.get(i).getQuestion().getLabel();
                if (text.length() > 0)
                    text.append('\n');
                text.append('#').append(positions.get(i)).append(": ").append(question == null || question.trim().isEmpty() ? "-" : question.trim());
            }
            return text.toString();
        }
    }
}
