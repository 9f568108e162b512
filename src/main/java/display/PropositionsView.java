package display;

import com.quasatro.core.entities.Qcm;

import java.util.List;

/**
 * A list of propositions being edited.
 */
public interface PropositionsView {

    void refresh();

    /**
     * Adds an empty proposition at the end.
     */
    void addProposition();

    List<Qcm.Proposition> getPropositions();

    void setPropositions(List<Qcm.Proposition> propositions, boolean recycle);

    void setPropositionStateChangeListener(PropositionStateListener listener);
}
