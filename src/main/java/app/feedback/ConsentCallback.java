/*
 * Once the consent flow reports done, this callback sets the shared holder to true and then asks
 * the consent helper to request consent again from the stored activity. All four references are
 * fixed at construction.
 */
package app.feedback;

import app.io2.ParcelableValueHolder;

import androidx.fragment.app.FragmentActivity;

import toolkit.ConsentHelper;

class ConsentCallback implements ConsentHelper.Callback {
    final FeedbackManager feedbackManager;
    final ParcelableValueHolder holder;
    final ConsentHelper consentHelper;
    final FragmentActivity activity;

    ConsentCallback(FeedbackManager feedbackManager, ParcelableValueHolder holder, ConsentHelper consentHelper, FragmentActivity activity) {
        this.feedbackManager = feedbackManager;
        this.holder = holder;
        this.consentHelper = consentHelper;
        this.activity = activity;
    }

    @Override
    public void onDone() {
        // The holder is updated before request() is called, so the true value is already in place
        // when the new request starts.
        this.holder.setValue(Boolean.TRUE);
        this.consentHelper.request(this.activity);
    }
}
