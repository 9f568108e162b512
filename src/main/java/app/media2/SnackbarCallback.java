/*
 * Handles the crop confirmation snackbar. While it is shown the editor is marked busy. Dismissal
 * by timeout, manual call or swipe accepts the crop: the bitmap is written as PNG into the package
 * entry on a background task, startCrop's promise is linked to that task, and the outcome goes to
 * the listener or a toast. Any other dismissal, such as tapping the discard action, recycles the
 * crop, reloads the original image and cancels. All shared state comes from the CropResultListener
 * it was built with.
 */
package app.media2;

import promise.Promise;
import app.editor.rating.TaskRunner;
import app.io2.ProcessPromise;
import app.resources2.StringIds2;
import utils.StringUtils;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.canhub.cropper.CropImageView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.io.QPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

class SnackbarCallback extends BaseTransientBottomBar.BaseCallback {
    final CropResultListener resultListener;
    final CropImageView.CropResult result;

    SnackbarCallback(CropResultListener resultListener, CropImageView.CropResult result) {
        this.resultListener = resultListener;
        this.result = result;

    }

    /**
     * Runs inside the background task. The cropped bitmap is encoded losslessly into memory, then
     * written to the entry. The package host commits only when commitOnSave is set. The cached
     * entry for path is invalidated and the cropped bitmap is then stored under path, so later
     * loads can be served the new image.
     */
    private Bitmap saveCroppedBitmap(CropImageView.CropResult result, QPackage.Section.Entry entry, String path) throws IOException {
        ByteArrayOutputStream fos = new ByteArrayOutputStream();
        result.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);

        entry.writeStream(new ByteArrayInputStream(fos.toByteArray()));

        if (resultListener.editor.commitOnSave)
            resultListener.editor.resEditor.getHost().commitChanges();
        resultListener.editor.cache.invalidate(path);

        resultListener.editor.cache.getMemoryCache().put(path, result.getBitmap());
        return result.getBitmap();
    }

    private void onSaveError(ImageEditor.ImageEditListener callback, QPackage.Section.Entry entry, CropImageView.CropResult result, Throwable error) {
        // The callback hears the failure as no image; one that returns true handles the report
        // itself and suppresses the failure toast.
        if (callback == null || !callback.onImageSaved(entry, null)) {
            ToastUtils.makeToastFromResource(resultListener.editor.getFragment(), StringIds2.image_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void onSaveSuccess(ImageEditor.ImageEditListener callback, QPackage.Section.Entry entry, CropImageView.CropResult result, Bitmap image) {

        // The listener gets the cropped bitmap. The editor's toast appears only when there is no
        // listener or it returns false, and only if the activity exists and is not finishing.
        if (callback == null || !callback.onImageSaved(entry, result.getBitmap())) {

            if (resultListener.editor.fragment != null && !resultListener.editor.fragment.isFinishing()) {

                System.out.println("image:" + image);
                ToastUtils.makeToastFromResource(resultListener.editor.getFragment(), StringIds2.image_saved, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDismissed(Object b, int event) {
        // The callback is only added to a Snackbar in CropResultListener, so this cast holds.
        onSnackbarDismissed((Snackbar) b, event);
    }

    @Override
    public void onShown(Object b) {
        onSnackbarShown((Snackbar) b);
    }

    public void onSnackbarDismissed(Snackbar snackbar, int event) {

        // Removes the touch blocker installed when the snackbar appeared, whatever caused the
        // dismissal.
        resultListener.imageView.setOnTouchListener(null);

        switch (event) {
            // These three events count as acceptance. The action tap and any other event fall to
            // the discard branch.
            case BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT:
            case BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_MANUAL:
            case BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_SWIPE: {


                Promise savePromise;

                CropImageView.CropResult croppedResult = this.result;
                QPackage.Section.Entry entry = resultListener.entry;
                String path = resultListener.path;

                Callable<Bitmap> task = () -> saveCroppedBitmap(croppedResult, entry, path);


                // A named task runs through TaskRunner. Otherwise the save runs on the file
                // manager's executor.
                if (!StringUtils.isEmpty(resultListener.editor.taskName)) {
                    savePromise = TaskRunner.runAsync(resultListener.editor.taskName, task);
                } else {
                    savePromise = ProcessPromise.fromCallableOn(task, TaskRunner.getFileManager().getExecutor());
                }


                // The handlers are registered on the promise returned by startCrop after it is
                // linked to savePromise, so the caller and the listener hear the same outcome.
                resultListener.promise.forwardTo(savePromise);
                resultListener.promise.onError((error) -> onSaveError(resultListener.callback, resultListener.entry, croppedResult, error));

                resultListener.promise.onSuccess((image) -> onSaveSuccess(resultListener.callback, resultListener.entry, croppedResult, (Bitmap) image));

                break;
            }

            default: {
                // The discarded bitmap is recycled, and the view is reloaded from path to replace
                // the preview.
                Bitmap bitmap = this.result.getBitmap();
                if (bitmap != null)
                    bitmap.recycle();

                resultListener.editor.cache.load(resultListener.path, resultListener.imageView);
                // onCropCancelled already toasts, notifies the listener and cancels the promise,
                // so the next line cancels it again.
                resultListener.onCropCancelled();

                resultListener.promise.cancel();
            }
        }
        // Reached on every dismissal, pairing with the flag set in onSnackbarShown.
        resultListener.editor.busy = false;
    }

    public void onSnackbarShown(Snackbar snackbar) {
        resultListener.editor.busy = true;
    }
}
