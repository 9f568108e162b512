package feedback;

import com.solrozo.qcm.engines.QcmMaker;

import app.feedback.FeedbackManager;

/**
 * Whether the app may ask its users for feedback, as the remote configuration's communication
 * part says for the feedback manager's own context (its tag); with no "feedbackEnabled" list,
 * feedback is allowed. Unlike FeedbackManager.isEnabled, which prompts and notices switch off
 * while they wait or show, it does not change within a session.
 */
public final class FeedbackPolicy {

    private static FeedbackPolicy instance;

    private FeedbackPolicy() {
    }

    public static synchronized FeedbackPolicy getInstance() {
        if (instance == null) {
            instance = new FeedbackPolicy();
        }
        return instance;
    }

    public boolean isAllowed() {
        return QcmMaker.getRemoteConfiguration().getCommunication().isFeedbackAllowed(FeedbackManager.getInstance().feedbackTag);
    }
}
