/*
 * QRunner state listener that runs whenever a test starts. It drops the last scored copy sheet and
 * clears the score-based triggers, so an old result cannot lead to an invitation, while an import
 * trigger survives. It always returns false.
 */
package app.feedback;

import com.quasatro.core.engines.QRunner;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;

import java.util.Objects;

class StateResetListener implements QRunner.DefaultStateListener {
    final RateAppEventHandler rateEventHandler;

    StateResetListener(RateAppEventHandler rateEventHandler) {
        this.rateEventHandler = rateEventHandler;
    }

    @Override
    public boolean onStartRunning(QPackage qPackage, Test test) {
        rateEventHandler.lastCopySheet = null;

        if (Objects.equals(rateEventHandler.rateTrigger, "complete_perfect_score") || Objects.equals(rateEventHandler.rateTrigger, "complete_good_score")) {
            rateEventHandler.rateTrigger = null;
        }

        return false;
    }
}
