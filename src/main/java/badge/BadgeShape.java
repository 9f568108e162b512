package badge;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;

/**
 * The shape of a badge and where it sits on the icon: its height is scale times the icon's
 * shorter side, its width aspectRatio times its height, placed by gravity (Gravity.TOP | END ...).
 */
public abstract class BadgeShape {

    private final float scale;
    private final float aspectRatio;
    private final int gravity;

    public BadgeShape(float scale, float aspectRatio, int gravity) {
        this.scale = scale;
        this.aspectRatio = aspectRatio;
        this.gravity = gravity;
    }

    // A circle.
    public static BadgeShape of(float scale, int gravity) {
        return new BadgeShape(scale, 1f, gravity) {
            @Override
            protected void drawShape(Canvas canvas, Rect bounds, Paint paint) {
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
            }
        };
    }

    protected abstract void drawShape(Canvas canvas, Rect bounds, Paint paint);

    // Where the badge goes on an icon drawn in those bounds.
    public Rect boundsOn(Rect icon, int layoutDirection) {
        int height = Math.round(Math.min(icon.width(), icon.height()) * scale);
        int width = Math.round(height * aspectRatio);
        Rect bounds = new Rect();
        Gravity.apply(gravity, width, height, icon, bounds, layoutDirection);
        return bounds;
    }

    public void draw(Canvas canvas, Rect bounds, Paint paint) {
        drawShape(canvas, bounds, paint);
    }
}
