/*
 * Handles the answer to the usefulness question: -1 shows a short toast, and any other value opens
 * the feedback prompt one second later on the main thread. In both cases, the rating is stored
 * under usefulness and logged with the lower-cased activity name.
 */
package app.feedback;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import callbacks.ResultCallback2;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsLogger;

class UsefulnessCallback implements ResultCallback2 {
    final FeedbackManager feedbackManager;
    final FragmentActivity activity;
    final AnalyticsLogger analytics;
    
    UsefulnessCallback(FeedbackManager feedbackManager, FragmentActivity activity, AnalyticsLogger analytics) {
        this.feedbackManager = feedbackManager;
        this.activity = activity;
        this.analytics = analytics;
    }
    
    @Override
    public void onComplete(Object r) {
        // r must be a non-null Integer, because the cast and the comparison with -1 unbox it.
        Integer rating = (Integer) r;
        if (rating == -1) {
            ToastUtils.makeToast(this.activity, "\ud83d\ude0e Cool...", Toast.LENGTH_SHORT).show();
        } else {
            QcmMaker.postToMainDelayed(new DelayedRunnable(UsefulnessCallback.this), 1000L);
        }
        this.feedbackManager.recordFeedbackState("usefulness", rating);
        this.analytics.logConnectedEvent(this.activity.getClass().getSimpleName().toLowerCase(), "usefulness", rating);
        
    }
    
}
