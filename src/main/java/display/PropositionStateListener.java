package display;

import com.quasatro.core.entities.Qcm;

import java.util.List;

/**
 * Hears a change of one proposition of a list: its label, its truth, or its addition or removal.
 */
public interface PropositionStateListener {

    void onPropositionStateChanged(List<Qcm.Proposition> propositions, Qcm.Proposition proposition, int position);
}
