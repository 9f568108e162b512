/*
 * Link listener that opens a package URI, held as a string in the pair's second element, whenever
 * any link is clicked. The clicked link's own address is ignored.
 */
package app.dialogs2;

import android.net.Uri;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.utils.AppLinkUtils;

import links.LinkDialog;

class LinkOpenListener implements LinkDialog.LinkClickListener {
    final FragmentActivity fragmentActivity;
    final Pair pair;

    LinkOpenListener(FragmentActivity fragmentActivity, Pair pair) {
        this.fragmentActivity = fragmentActivity;
        this.pair = pair;
    }

    @Override
    public void onLinkClicked(String linkText, LinkDialog.LinkType linkType, String linkAddress) {
        // pair.second must be a String, or the cast fails.
        AppLinkUtils.openPackageUri(fragmentActivity, Uri.parse(((String) pair.second)));
    }

    @Override
    public void onLongClick(String linkAddress) {

    }
}
