/*
 * Builds a one-button message dialog from the author in the package summary and hands it the image
 * loader for its icon.
 */
package app.dialogs2;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.Author;
import com.quasatro.core.io.QPackage;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.resources3.LayoutIds;
import app.resources3.StringResources;
import images.ImageLoader;
import utils.StringUtils;

/**
 * Shows the package's author: the photo, loaded through the given loader (the default avatar
 * without one), and the name.
 */
public class AuthorDialog {

    public static AlertDialogFragment2 show(FragmentActivity activity, ImageLoader imageLoader, QPackage qPackage) {
        Author author = qPackage.getSummary().getAuthor();
        // The icon is either the default avatar resource or the photo uri as a string; both are
        // passed as the same Object.
        Object icon = StringUtils.isEmpty(author.photoUri) ? LayoutIds.icAvatarDefault : author.photoUri;
        AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog(activity, icon, activity.getString(StringResources.author),
                author.getDisplayName(), new String[]{activity.getString(StringResources.close)}, null);
        dialog.setImageLoader(imageLoader);
        return dialog;
    }
}
