/*
 * Delayed task that loads an image into an ImageViewDialog's zoomable view. It carries the screen
 * size that the load listener reads back to size that view.
 */
package app.dialog;

import android.graphics.Point;

class LoadRunnable implements Runnable {
    final ImageViewDialog imageViewDialog;
    final String imagePath;
    final Point size;

    LoadRunnable(ImageViewDialog imageViewDialog, String imagePath, Point size) {
        this.imageViewDialog = imageViewDialog;
        this.imagePath = imagePath;
        this.size = size;
    }

    @Override
    public void run() {
        imageViewDialog.imageLoader.load(this.imagePath, imageViewDialog.zoomImageView, new ImageLoadListenerImpl(this));
    }
}
