/*
 * Link listener that runs a stored action on every link click and ignores long clicks;
 * NewQcmDialog uses it for the link in its save failure message.
 */
package app.dialogs2;

import links.LinkDialog;

class RunnableLinkListener implements LinkDialog.LinkClickListener {
    final NewQcmDialog owner;
    final Runnable action;

    RunnableLinkListener(NewQcmDialog owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void onLinkClicked(String href, LinkDialog.LinkType type, String url) {
        action.run();
    }

    @Override
    public void onLongClick(String url) {

    }
}
