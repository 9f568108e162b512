package widget;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view whose image can be zoomed with two fingers (1x to 5x) and moved with one, each
 * when enabled. The image starts fitted in the view.
 */
public class ZoomableImageView extends ImageView {

    private static final float MAX_ZOOM = 5f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector moveDetector;
    private boolean zoomable, translatable;
    private float zoom = 1f;

    public ZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                takeMatrix().postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
        moveDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                takeMatrix().postTranslate(-distanceX, -distanceY);
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    public void setTranslatable(boolean translatable) {
        this.translatable = translatable;
    }

    // The fitted image's matrix becomes the one the gestures change.
    private Matrix takeMatrix() {
        if (getScaleType() != ScaleType.MATRIX) {
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        return matrix;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (zoomable) {
            handled = scaleDetector.onTouchEvent(event);
        }
        if (translatable && !scaleDetector.isInProgress()) {
            handled |= moveDetector.onTouchEvent(event);
        }
        return handled || super.onTouchEvent(event);
    }
}
