/*
 * Joins the contributors' display names into the message of a one-button dialog, picks the icon
 * from the author, and hands the dialog the image loader.
 */
package app.dialogs2;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.resources3.LayoutIds;
import app.resources3.StringResources;
import images.ImageLoader;
import utils.StringUtils;

/**
 * Shows the package's contributors, one name a line, under the photo of its author (the default
 * avatar without one), loaded through the given loader.
 */
public class ContributorDialog {

    public static AlertDialogFragment2 show(FragmentActivity activity, ImageLoader imageLoader, QPackage qPackage) {
        QSummary summary = qPackage.getSummary();
        StringBuilder names = new StringBuilder();
        for (Author contributor : summary.getContributors()) {
            // A newline goes only between names: contributors A and B give "A\nB", and no
            // contributors give an empty message.
            if (names.length() > 0)
                names.append("\n");
            names.append(contributor.getDisplayName());
        }
        Author author = summary.getAuthor();
        // A missing author falls back to the default avatar, just as an author without a photo
        // does.
        Object icon = author == null || StringUtils.isEmpty(author.photoUri) ? LayoutIds.icAvatarDefault : author.photoUri;
        AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog(activity, icon, activity.getString(StringResources.contributors),
                names.toString(), new String[]{activity.getString(StringResources.close)}, null);
        dialog.setImageLoader(imageLoader);
        return dialog;
    }
}
