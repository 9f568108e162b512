/*
 * Image-load listener that rescales the bitmap shown in the request's ImageView to the view's
 * width once a load completes. It then passes each callback on to an optional next listener. The
 * start, failed and success callbacks do nothing themselves and return false when no next listener
 * is set.
 */
package app.io2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import utils.BitmapUtils;

import images.ImageLoader;

public class ScaledImageListener implements ImageLoader.ImageLoadListener {
    int defaultWidth;
    /**
     * Downstream listener in the chain; null ends the chain.
     */
    ImageLoader.ImageLoadListener next;

    public ScaledImageListener() {
        this(0, null);
    }

    public ScaledImageListener(int defaultWidth) {
        this(defaultWidth, null);
    }

    public ScaledImageListener(int defaultWidth, ImageLoader.ImageLoadListener next) {
        this.defaultWidth = defaultWidth;
        this.next = next;
    }

    @Override
    public void onLoadComplete(ImageLoader.ImageLoadRequest r, boolean fromCache) {
        if (r.imageView != null) {
            int width = r.imageView.getWidth();

            // the view may not be laid out yet, so fall back to the configured width
            width = width > 0 ? width : defaultWidth;
            try {
                // The cast expects a BitmapDrawable. Any other drawable, a null drawable or a
                // scaling error is caught and logged, leaving the image as loaded.
                Bitmap bitmap = ((BitmapDrawable) r.imageView.getDrawable()).getBitmap();

                r.imageView.setImageBitmap(BitmapUtils.scale(bitmap, width));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Runs even when scaling failed or the request had no view, so the chained listener still
        // learns that the load completed.
        if (next != null) {
            next.onLoadComplete(r, fromCache);
        }
    }

    @Override
    public boolean onLoadStart(ImageLoader.ImageLoadRequest request) {
        return next != null && next.onLoadStart(request);
    }

    @Override
    public boolean onLoadFailed(ImageLoader.ImageLoadRequest request, Throwable error) {
        return next != null && next.onLoadFailed(request, error);
    }

    @Override
    public boolean onLoadSuccess(ImageLoader.ImageLoadRequest request, Bitmap bitmap) {
        return next != null && next.onLoadSuccess(request, bitmap);
    }
}
