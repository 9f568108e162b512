/*
 * Image-load callback for the crop dialog. It puts the loaded bitmap into the crop view and sizes
 * the crop area from the bitmap's aspect ratio and the screen size read before loading began. Only
 * the success callback acts.
 */
package app.dialog;

import android.graphics.Bitmap;
import android.graphics.Point;

import images.ImageLoader;

class BitmapLoadListener implements ImageLoader.ImageLoadListener {
    final CropDialog cropDialog;
    final Point size;

    BitmapLoadListener(CropDialog cropDialog, Point size) {
        this.cropDialog = cropDialog;
        this.size = size;
    }

    @Override
    public void onLoadComplete(ImageLoader.ImageLoadRequest request, boolean successful) {
    }

    @Override
    public boolean onLoadStart(ImageLoader.ImageLoadRequest request) {
        return false;
    }

    @Override
    public boolean onLoadFailed(ImageLoader.ImageLoadRequest request, Throwable e) {
        return false;
    }

    @Override
    public boolean onLoadSuccess(ImageLoader.ImageLoadRequest request, Bitmap bitmap) {
        cropDialog.cropImageView.setImageBitmap(bitmap);

        // For a landscape bitmap, height is scaled by screen width, so 2000x1000 on a 1080-wide
        // screen gives 540. Otherwise width * size.y / height is used, so 1000x2000 with size.y
        // 1920 gives 960. The minimum width is always size.x.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            this.cropDialog.cropArea.setMinimumHeight(bitmap.getHeight() * this.size.x / bitmap.getWidth());

        } else {
            cropDialog.cropArea.setMinimumHeight(bitmap.getWidth() * this.size.y / bitmap.getHeight());
        }
        cropDialog.cropArea.setMinimumWidth(this.size.x);
        return false;
    }
}
