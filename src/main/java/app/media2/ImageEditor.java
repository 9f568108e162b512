/*
 * Configures an image crop for the image entry of a resource editor and starts it. The builder
 * fills the fields. startCrop opens a CropDialog wired to a CropResultListener and returns a
 * deferred promise, which settles once the crop is saved, discarded or cancelled. SnackbarCallback
 * sets busy to true while the confirmation snackbar is showing and resets it on dismissal.
 */
package app.media2;

import promise.Promise;
import app.dialog.CropDialog;
import images.ImageLoader;
import app.io2.DeferredPromise;
import app.io2.PromiseFactory2;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

public class ImageEditor {

    ImageLoader cache;
    QcmFile.ResEditor resEditor;
    FragmentActivity fragment;
    String taskName;
    boolean commitOnSave = true;

    ImageEditor() {
    }

    public static class ImageEditorBuilder {
        ImageEditor editor = new ImageEditor();

        /**
         * Returns the editor, not the builder, so it has to be the last call in a chain. Fields
         * left unset keep their defaults: commitOnSave true and the others null.
         */
        public ImageEditor withFragment(FragmentActivity fragment) {
            editor.fragment = fragment;
            return editor;
        }

        public ImageEditorBuilder setCommitOnSave(boolean commitOnSave) {
            editor.commitOnSave = commitOnSave;
            return this;
        }

        public ImageEditorBuilder setCache(ImageLoader cache) {
            editor.cache = cache;
            return this;
        }

        public ImageEditorBuilder setResEditor(QcmFile.ResEditor resEditor) {
            editor.resEditor = resEditor;
            return this;
        }

        public ImageEditorBuilder setTaskName(String taskName) {
            editor.taskName = taskName;
            return this;
        }
    }

    public FragmentActivity getFragment() {
        return fragment;
    }

    boolean busy = false;

    /**
     * resEditor must be set before this call because it is dereferenced here. cache is passed to
     * the dialog and later used by SnackbarCallback to invalidate, store and reload images.
     */
    public Promise startCrop(final ImageView target, final ImageEditListener listener) {


        final DeferredPromise promise = new DeferredPromise();


        final QPackage.Section.Entry entry = this.resEditor.getImageResEntry();
        // Without an image entry no dialog opens and the caller gets an already rejected promise.
        if (entry == null)
            return PromiseFactory2.reject(new IllegalArgumentException("The submitted Section entry is Null"));

        final String path = entry.getAbsolutePath();


        CropDialog.create(fragment, cache, path, new CropResultListener(this, listener, entry, promise, target, path));
        return promise;
    }

    /**
     * On a save failure onImageSaved receives a null bitmap. Returning true from it stops
     * SnackbarCallback from showing its own toast.
     */
    public interface ImageEditListener {
        boolean onImageSaved(QPackage.Section.Entry entry, Bitmap result);

        boolean onImageCancelled(QPackage.Section.Entry entry);
    }
}
