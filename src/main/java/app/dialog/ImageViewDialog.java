/*
 * Title-less dialog that displays one image in a ZoomableImageView. create sets the loader and
 * calls showImage. showImage shows the window, reads the screen size and posts a LoadRunnable 200
 * ms later to load the image into the view.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import widget.ZoomableImageView;

import images.ImageLoader;

public class ImageViewDialog extends Dialog {
    ZoomableImageView zoomImageView;
    ImageLoader imageLoader;

    public ImageViewDialog(Context context) {
        super(context);
        setupView();
    }

    private void setupView() {
        // The window feature must be requested before setContentView, since Android rejects it
        // afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        zoomImageView = new ZoomableImageView(getContext());
        zoomImageView.setPadding(4, 2, 4, 2);
        // These 200 px minimums size the view until the loaded bitmap replaces them.
        zoomImageView.setMinimumHeight(200);
        zoomImageView.setMinimumWidth(200);
        setContentView(zoomImageView);
    }

    public static final ImageViewDialog create(Context context, ImageLoader imageLoader, String imagePath){
        ImageViewDialog imageDialog = new ImageViewDialog(context);
        imageDialog.setImageLoader(imageLoader);
        imageDialog.showImage(imagePath);
        return  imageDialog;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        // A null loader is replaced by a default one, so LoadRunnable finds a loader once this has
        // run.
        this.imageLoader = imageLoader != null? imageLoader : new ImageLoader(getContext());
    }

    public void showImage(String imageURL) {
        super.show();

        Display display = ((WindowManager) this.getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        Handler handler=new Handler();
        handler.postDelayed(new LoadRunnable(ImageViewDialog.this, imageURL, size), 200);
    }
}
