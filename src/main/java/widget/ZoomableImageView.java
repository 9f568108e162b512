/*
 * Starts as a fitted image. The first handled touch copies the fitted matrix and switches to
 * MATRIX scaling, and from then on pinches scale and single-finger drags translate that one
 * matrix. The scale field tracks the zoom relative to the fitted size and stays between 1 and
 * MAX_SCALE. lastX and lastY hold the previous pointer position for the next drag step.
 */
package widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image fitted in the view that two fingers zoom (when zoomable) and one finger moves (when
 * translatable). Both are off until set.
 */
public class ZoomableImageView extends AppCompatImageView {

    static final float MAX_SCALE = 5f;

    final Matrix matrix = new Matrix();
    final ScaleGestureDetector scaleDetector;
    boolean zoomable;
    boolean translatable;
    float scale = 1f;
    float lastX, lastY;

    public ZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so scale stays within 1..MAX_SCALE: at scale 4 a factor of
                // 1.5 becomes 5/4 = 1.25, giving scale 5; at scale 1 a factor of 0.8 becomes 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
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

    // The first gesture takes over from the fitted image, from where it stands.
    private void takeMatrix() {
        if (getScaleType() != ScaleType.MATRIX) {
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable drawable = getDrawable();
        // Without an image, or with both gestures off, the view handles the touch as a plain
        // ImageView.
        if (drawable == null || (!zoomable && !translatable))
            return super.onTouchEvent(event);
        takeMatrix();
        if (zoomable)
            scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a single finger with no pinch in progress moves the image, so a pinch does
                // not also pan.
                if (translatable && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the image goes on moving it from where it is.
                int kept = event.getActionIndex() == 0 ? 1 : 0;
                // If the lifting finger is at index 0, the remaining one is at index 1; otherwise
                // it is at index 0.
                lastX = event.getX(kept);
                lastY = event.getY(kept);
                break;
            default:
                break;
        }
        // Consuming the down event keeps the rest of the gesture coming to this view.
        return true;
    }
}
