package feedback;

import com.quasatro.core.entities.QSummary;

import app.feedback.FeedbackManager;

/**
 * Routes a feature to the feedback the app keeps about its use: its reference is recorded in the
 * feedback preferences, whose snapshot goes with the instance data.
 */
public final class FeedbackRouter {

    private FeedbackRouter() {
    }

    public static void route(QSummary.Feature feature) {
        FeedbackManager.getInstance().getPreferences().putString("routed_feature", feature.getReference());
    }
}
