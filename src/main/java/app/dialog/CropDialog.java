/*
 * Dialog that shows an image in a crop view, loads it through an ImageLoader shortly after
 * showing, and hands the crop result to a listener. create wires up the loader and listener, then
 * calls showCrop. showCrop shows the window, reads the screen size and posts the load 200 ms
 * later, and BitmapLoadListener then fills cropImageView and resizes cropArea. Save starts an
 * asynchronous crop whose completion reaches onCropComplete.
 */
package app.dialog;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.canhub.cropper.CropImageView;

import images.ImageLoader;

public class CropDialog extends Dialog {
    public interface CropCompleteListener extends CropImageView.OnCropImageCompleteListener {
        @Override
        void onCropImageComplete(CropImageView view, CropImageView.CropResult result);
    }

    /**
     * These fields are package-visible so BitmapLoadListener can set the bitmap and resize the
     * crop area.
     */
    CropImageView cropImageView;
    CropDialog.CropCompleteListener cropListener;
    ImageLoader imageLoader;
    View cropArea = findViewById(IdRes.crop_area);

    public CropDialog(Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        setContentView(LayoutRes.dialog_crop);
        cropImageView = (CropImageView) findViewById(IdRes.crop_image_view);
        // cropArea is looked up again here, after the layout is set, so it refers to the inflated
        // view.
        cropArea = findViewById(IdRes.crop_area);


        cropImageView.setOnCropImageCompleteListener(this::onCropComplete);

        TextView cancelBtn = findViewById(IdRes.cancel_button);
        cancelBtn.setText(getContext().getString(StringRes.cancel).toUpperCase());
        cancelBtn.setOnClickListener(this::onCancelClick);

        TextView saveBtn =  findViewById(IdRes.save_button);
        saveBtn.setText(getContext().getString(StringRes.save).toUpperCase());
        saveBtn.setOnClickListener(this::onSaveClick);

        // These 200 px minimums hold until the loaded image replaces them.
        cropArea.setMinimumHeight(200);
        cropArea.setMinimumWidth(200);
    }

    /**
     * The listener fires at most once per assignment, because it is cleared after delivery.
     * Cancelling the dialog never calls it.
     */
    private void onCropComplete(CropImageView croppedImageView, CropImageView.CropResult result) {
        CropDialog.CropCompleteListener cropListener = this.cropListener;
        if (cropListener != null) {
            cropListener.onCropImageComplete(croppedImageView, result);
            this.cropListener = null;
        }
    }

    private void onCancelClick(View view) {
        this.dismiss();
    }

    private void onSaveClick(View view) {
        // The crop runs asynchronously as JPEG at quality 90 and the dialog dismisses straight
        // away. The result arrives later through onCropComplete.
        cropImageView.croppedImageAsync(Bitmap.CompressFormat.JPEG, 90, 0,0, CropImageView.RequestSizeOptions.RESIZE_INSIDE, null);
        dismiss();
    }

    private void loadImage(String imageURL, final Point size) {
        imageLoader.load(imageURL, new BitmapLoadListener(this, size));
    }

    public static final CropDialog create(Context context, ImageLoader imageLoader, String imagePath, CropDialog.CropCompleteListener cropListener) {
        CropDialog cropDialog = new CropDialog(context);
        cropDialog.setImageLoader(imageLoader);
        cropDialog.setCropListener(cropListener);
        cropDialog.showCrop(imagePath);
        return cropDialog;
    }

    public void setCropListener(CropDialog.CropCompleteListener cropListener) {
        this.cropListener = cropListener;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void showCrop(final String imageURL) {
        super.show();
        // When no loader was injected, a default ImageLoader is built from the dialog's context.
        if (this.imageLoader == null) {
            this.imageLoader = new ImageLoader(getContext());
        }

        Display display = ((WindowManager) this.getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final CropDialog cropDialog = this;
        // new Handler() binds to the calling thread's looper, so showCrop must run on a thread
        // that has one, normally the main thread.
        new Handler().postDelayed(() -> cropDialog.loadImage(imageURL, size), 200);
    }

}
