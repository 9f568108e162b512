/*
 * Shows a read-only dialog describing a knowledge level: its title, description and icon, with a
 * single OK button. createLevelDialog fills the fields and shows the dialog. It passes the dialog
 * itself to setImageOptions as the ImageLoadListener, so the icon's background reflects whether an
 * image loaded.
 */
package app.dialogs2;

import app.dialog.AlertDialogFragment2;

import app.io2.AppUtils;

import app.resources3.LayoutIds;
import app.resources3.StringResources;

import images.ImageLoader;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.KnowledgeLevel;

import utils.StringUtils;

public class KnowledgeLevelInfoDialog extends AlertDialogFragment2 implements ImageLoader.ImageLoadListener {

    KnowledgeLevel knowledgeLevel;

    public static KnowledgeLevelInfoDialog createLevelDialog(final FragmentActivity activity, ImageLoader imageLoader, KnowledgeLevel knowledgeLevel) {

        KnowledgeLevelInfoDialog dialog = new KnowledgeLevelInfoDialog();
        dialog.knowledgeLevel = knowledgeLevel;
        dialog.setImageLoader(imageLoader);
        // Fallback images are set only when the shared loader has none, so images a caller already
        // set are kept.
        if(imageLoader.getErrorImage() ==null) {
            imageLoader.setErrorImage(LayoutIds.knowledge_level_icon);
        }
        if(imageLoader.getPlaceholder() == null) {
            imageLoader.setPlaceholder(LayoutIds.knowledge_level_icon);
        }
        // Without an icon URI the built-in icon resource is shown; otherwise the URI goes in as
        // content text.
        if(StringUtils.isEmpty(knowledgeLevel.getIconUri())){
            dialog.setIconResource(LayoutIds.knowledge_level_icon);
        }else {
            dialog.setContentText(dialog.knowledgeLevel.getIconUri());
        }

        dialog.setTitle(AppUtils.getLevelTitle(activity, knowledgeLevel));
        dialog.setMessage(knowledgeLevel.getDescription());
        dialog.setImageOptions(dialog);
        dialog.setPositiveButtonText(activity.getString(StringResources.button_ok));
        dialog.showDialog(activity, "QDialog");

        return dialog;
    }


    @Override
    public void onLoadComplete(ImageLoader.ImageLoadRequest request, boolean loaded) {
        // A loaded image whose url is all digits still gets the default background. For example,
        // url 12345 gives the default background, while an http url that loaded gives the loaded
        // one.
        request.imageView.setBackgroundResource(loaded && !TextUtils.isDigitsOnly(request.url) ? LayoutIds.icon_background_loaded : LayoutIds.icon_background_default);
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
        // Unlike onLoadComplete, this marks the background as loaded without checking the url.
        request.imageView.setBackgroundResource(LayoutIds.icon_background_loaded);
        return false;
    }
}
