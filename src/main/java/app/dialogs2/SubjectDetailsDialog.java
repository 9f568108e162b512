/*
 * Shows a read-only dialog with a subject's icon, formatted title and description, and uses a
 * default subject when none is given. The dialog registers itself as the image loader's listener
 * so that it can set the icon's background as loading progresses.
 */
package app.dialogs2;

import app.dialog.AlertDialogFragment2;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.Subject;

import data.SubjectCatalog;

import app.resources3.LayoutIds;
import app.resources3.StringResources;

import images.ImageLoader;

import utils.ResourceUtils;
import utils.StringUtils;

public class SubjectDetailsDialog extends AlertDialogFragment2 implements ImageLoader.ImageLoadListener {

    Subject subject;

    public static SubjectDetailsDialog newInstance(FragmentActivity activity, ImageLoader imageLoader, Subject subject) {
        final SubjectDetailsDialog dialog = new SubjectDetailsDialog();
        // From this point on, dialog.subject is never null.
        dialog.subject = (subject != null ? subject : SubjectCatalog.Defaults.DEFAULT_SUBJECT);
        dialog.setImageLoader(imageLoader);
        // Placeholder and error images are filled in on the passed loader only when none are set,
        // so values the caller chose are kept.
        if (imageLoader.getPlaceholder() == null) {
            imageLoader.setPlaceholder(LayoutIds.ic_subject);
        }
        if (imageLoader.getErrorImage() == null) {
            imageLoader.setErrorImage(LayoutIds.ic_subject);
        }
        // Without an icon uri a fixed resource is shown; otherwise the uri is set as the dialog's
        // content text.
        if (StringUtils.isEmpty(dialog.subject.getIconUri())) {
            dialog.setIconResource(LayoutIds.ic_subject);
        } else {
            dialog.setContentText(dialog.subject.getIconUri());
        }
        dialog.setTitle(ResourceUtils.formatTitle(dialog.subject.getTitle()));
        dialog.setMessage(ResourceUtils.ensureSuffix(dialog.subject.getDescription(), "."));
        dialog.setPositiveButtonText(activity.getString(StringResources.done));
        // Registering the dialog itself routes the loader's callbacks to the methods below.
        dialog.setImageOptions(dialog);
        dialog.showDialog(activity, "QDialog");
        return dialog;
    }


    @Override
    public void onLoadComplete(ImageLoader.ImageLoadRequest request, boolean selected) {
        // The selected background is used only when the request is selected and its url is not
        // purely digits; in every other case the default background is used.
        request.imageView.setBackgroundResource(selected && !TextUtils.isDigitsOnly(request.url) ? LayoutIds.bg_icon_selected : LayoutIds.bg_icon_default);
    }

    @Override
    public boolean onLoadStart(ImageLoader.ImageLoadRequest request) {
        return false;
    }

    @Override
    public boolean onLoadFailed(ImageLoader.ImageLoadRequest request, Throwable error) {
        return false;
    }

    @Override
    public boolean onLoadSuccess(ImageLoader.ImageLoadRequest request, Bitmap bitmap) {
        // A successful load sets the selected background regardless of the selected flag that
        // onLoadComplete checks.
        request.imageView.setBackgroundResource(LayoutIds.bg_icon_selected);
        return false;
    }
}
