/*
 * Image-load callback for ImageViewDialog. On success it sizes the zoomable view to fit the screen
 * size held by the LoadRunnable. On completion it turns zoom and panning on only if the load
 * succeeded.
 */
package app.dialog;

import android.graphics.Bitmap;

import widget.ZoomableImageView;

import images.ImageLoader;

class ImageLoadListenerImpl implements ImageLoader.ImageLoadListener {

    final LoadRunnable loadRunnable;

    ImageLoadListenerImpl(LoadRunnable loadRunnable){
        this.loadRunnable = loadRunnable;
    }

    @Override
    public void onLoadComplete(ImageLoader.ImageLoadRequest request, boolean successful) {
        // The request's image view must be a ZoomableImageView, which is the view LoadRunnable
        // passes in. A failed load leaves the image fixed and unpannable.
        ZoomableImageView img = (ZoomableImageView) request.imageView;
        img.setZoomable(successful);
        img.setTranslatable(successful);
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
        // Landscape uses the screen width and height is scaled. For example, 2000x1000 on a
        // 1080-wide screen gives 540. Portrait uses screen height: 1000x2000 with height 1920
        // gives 960.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            this.loadRunnable.imageViewDialog.zoomImageView.setMinimumHeight(bitmap.getHeight() * this.loadRunnable.size.x / bitmap.getWidth());
            this.loadRunnable.imageViewDialog.zoomImageView.setMinimumWidth(this.loadRunnable.size.x);

        } else {
            // Portrait or square bitmaps take the full screen height as minimum height and scale
            // the width by the same ratio.
            this.loadRunnable.imageViewDialog.zoomImageView.setMinimumHeight(this.loadRunnable.size.y);
            this.loadRunnable.imageViewDialog.zoomImageView.setMinimumWidth(bitmap.getWidth() * this.loadRunnable.size.y / bitmap.getHeight());
        }
        return false;
    }
}
