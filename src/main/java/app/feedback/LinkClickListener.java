/*
 * Link handler for a LinkDialog. It ignores which link was clicked, its type and the extra string,
 * and always opens the same fixed address in WebViewActivity from the stored activity. Long clicks
 * do nothing.
 */
package app.feedback;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.activities.WebViewActivity;

import links.LinkDialog;

class LinkClickListener implements LinkDialog.LinkClickListener {
    final FeedbackManager feedbackManager;
    final FragmentActivity activity;

    LinkClickListener(FeedbackManager feedbackManager, FragmentActivity activity) {
        this.feedbackManager = feedbackManager;
        this.activity = activity;
    }

    @Override
    public void onLinkClicked(String link, LinkDialog.LinkType type, String out) {
        WebViewActivity.openUrl(this.activity, "https://notifications.google.com/g/vib/AKWoLQhe4Vb93fJBmUUbVcOyE_P__PRD9TCgfq9WVDYkqoA9-oHkAxY6BVh6JMi1nz00VJNUViqV28uKFYHtZlpyPnhZRqtsS4-aJdEJ_RXuu1I-dUaTVjzXNH_LxASLCnTE-02KGVlpdAZCNmah");
    }

    @Override
    public void onLongClick(String link) {

    }
}
