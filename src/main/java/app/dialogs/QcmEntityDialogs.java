/*
 * Static factories for three dialogs: a comment editor for a Qcm entity, a package dialog and a
 * named-value dialog. The comment factory builds and shows a QcmEntityMediaDialog and wraps the
 * caller's callback so that it receives only Qcm.Comment results. The other two delegate to an
 * inherited helper and to TtsConfigDialog.
 */
package app.dialogs;

import res.StringRes;

import app.core.AudioSource;
import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;

import app.resources2.DrawableIds;
import app.resources2.LayoutIds;
import app.resources2.StringIds2;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;

import images.ImageLoader;

public abstract class QcmEntityDialogs extends DialogUtils {

    /**
     * Forwards the entity only when it is a Qcm.Comment; any other type is dropped without calling
     * the callback.
     */
    private static void notifyComment(ResultCallback2 callback, Qcm.QcmEntity entity) {
        if (entity instanceof Qcm.Comment) callback.onComplete((Qcm.Comment) entity);
    }

    /**
     * A null entity becomes a new Comment, and a blank entity gets the add icon instead of the
     * edit icon. The show tag includes the entity signature, so dialogs for different entities get
     * different tags. Without a callback, no completion listener is set.
     */
    public static QcmEntityMediaDialog createCommentDialog(FragmentActivity context,
                                                           ImageLoader imageLoader,
                                                           AudioSource mediaLoader,
                                                           ResultCallback2<Qcm.Comment> resultCallback,
                                                           Qcm.QcmEntity entity) {

        if (entity == null)
            entity = new Qcm.Comment();

        final QcmEntityMediaDialog d = new QcmEntityMediaDialog();
        d.setIconResource(entity.isBlank() ? DrawableIds.commentAdd : DrawableIds.commentEdit)
                .setContentLayout(LayoutIds.commentEditor)
                .setTitle(context.getString(StringIds2.commentTitle))
                .setMessage(context.getString(StringIds2.commentMessage))
                .setInputHint(context.getString(StringIds2.commentHint))
                .setInputText(entity.getLabel())
                .setInputVisible(true)
                .enableLargeIconMode();

        d.setImageLoader(imageLoader);
        d.setButtonTexts(context.getString(StringIds2.confirm), context.getString(StringRes.dismiss));
        d.mediaLoader = mediaLoader;

        if(resultCallback!=null)
            d.completionListener = entity1 -> notifyComment(resultCallback, (Qcm.QcmEntity) entity1);
        d.entity = entity;
        d.showDialog(context, "edit_comment_" + entity.getSignature());
        return d;
    }

    public static AlertDialogFragment2 createPackageDialog(FragmentActivity c, QPackage qPackage, ResultCallback2<QPackage> callback)
    {
        // Delegates with the package message text and the boolean argument set to true.
        return showPermissionUnlockDialogRetrying(c, qPackage, c.getString(StringIds2.packageMessage), true, callback);
    }

    public static AlertDialogFragment2 createNamedDialog(FragmentActivity c, ResultCallback2 callback, String initValue) {
        return TtsConfigDialog.newInstance(c, callback, initValue);
    }
}
