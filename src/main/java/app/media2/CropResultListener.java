/*
 * Takes the result of a crop dialog, shows the cropped bitmap in the target view and offers a
 * confirmation snackbar that can discard it. The actual save or discard happens later in
 * SnackbarCallback when that snackbar is dismissed. SnackbarCallback reads this object's editor,
 * callback, entry, promise, view and path. A cancelled crop shows a toast, notifies the callback
 * and cancels the promise.
 */
package app.media2;

import app.dialog.CropDialog;
import app.io2.DeferredPromise;
import app.resources2.StringIds2;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.canhub.cropper.CropImageView;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.io.QPackage;

class CropResultListener implements CropDialog.CropCompleteListener {
    final ImageView imageView;
    final String path;
    final QPackage.Section.Entry entry;
    final DeferredPromise promise;
    final ImageEditor editor;
    final ImageEditor.ImageEditListener callback;

    CropResultListener(ImageEditor editor, ImageEditor.ImageEditListener callback, QPackage.Section.Entry entry, DeferredPromise promise,
                       ImageView imageView, String path) {
        this.editor = editor;
        this.callback = callback;
        this.entry = entry;
        this.promise = promise;
        this.imageView = imageView;
        this.path = path;
    }


    /**
     * Consumes touches on the image for as long as the snackbar is visible, so the preview cannot
     * be interacted with while the crop is pending. Each finger lift shows a hint toast.
     */
    private boolean onSnackbarTouch(Snackbar snackbar, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ToastUtils.makeToastFromResource(editor.getFragment(), StringIds2.crop_pending_hint, Toast.LENGTH_SHORT).show();
        }
        return snackbar.isShown();
    }

    // the action only has to dismiss the snackbar, which discards the crop
    private static void ignoreClick(View view) {
    }

    @Override
    public void onCropImageComplete(CropImageView imageView, final CropImageView.CropResult result) {

        this.imageView.setImageBitmap(result.getBitmap());

        final Snackbar snackbar = Snackbar.make(this.imageView, StringIds2.crop_confirm, Snackbar.LENGTH_LONG);
        // SnackbarCallback removes this listener on every dismissal, so the blocking lasts only
        // while the snackbar is up.
        this.imageView.setOnTouchListener((view, event) -> onSnackbarTouch(snackbar, view, event));
        snackbar.addCallback(new SnackbarCallback(this, result));

        // Tapping the action dismisses with an action event, which SnackbarCallback sends to its
        // discard branch.
        snackbar.setAction(StringIds2.crop_discard, (view) -> ignoreClick(view));
        snackbar.show();
    }


    public void onCropCancelled() {

        ToastUtils.makeToastFromResource(editor.getFragment(), StringIds2.crop_cancelled, Toast.LENGTH_SHORT).show();
        if (this.callback != null) {

            this.callback.onImageCancelled(entry);
        }

        // SnackbarCallback's discard branch also calls this method and then cancels the same
        // promise a second time.
        promise.cancel();
    }
}
