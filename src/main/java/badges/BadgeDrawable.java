/*
 * Draws an optional icon and, over it, a badge shape with its text centred in it, but only when
 * the text is non-empty, in the colours of a Spec fixed at construction. The icon shares this
 * drawable's bounds, copied at construction and on each bounds change, and gives it its intrinsic
 * size. Alpha reaches the icon and both paints, while a colour filter reaches only the icon.
 */
package badges;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import badge.BadgeShape;

/**
 * An icon with a badge (a count or a short text) drawn over one of its corners. Without a text
 * the icon shows no badge.
 */
public class BadgeDrawable extends Drawable {

    // How a badge looks: its shape, its colour and the colour of its text.
    public static class Spec {
        final BadgeShape shape;
        final int badgeColor;
        final int textColor;

        public Spec(BadgeShape shape, int badgeColor, int textColor) {
            this.shape = shape;
            this.badgeColor = badgeColor;
            this.textColor = textColor;
        }
    }

    final Drawable icon;
    final Spec spec;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null or empty hides the badge; it is set through setText so that the drawable redraws.
     */
    String text;

    public BadgeDrawable(Drawable icon, Spec spec) {
        this.icon = icon;
        this.spec = spec;
        shapePaint.setColor(spec.badgeColor);
        textPaint.setColor(spec.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        if (icon != null) {
            setBounds(icon.getBounds());
        }
    }

    public void setText(String text) {
        this.text = text;
        invalidateSelf();
    }

    /**
     * Any count gives a text, so a count of 0 still shows a badge reading "0".
     */
    public void setCount(int count) {
        setText(String.valueOf(count));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (icon != null) {
            icon.setBounds(bounds);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return icon == null ? -1 : icon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return icon == null ? -1 : icon.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        if (icon != null) {
            icon.draw(canvas);
        }
        if (text == null || text.isEmpty()) {
            return;
        }
        // The shape places the badge rectangle inside this drawable's bounds, given the layout
        // direction.
        Rect bounds = spec.shape.boundsOn(getBounds(), getLayoutDirection());
        spec.shape.draw(canvas, bounds, shapePaint);
        // Longer texts get a smaller font: on a 20 px badge, "9" or "99" are drawn at 12 px and
        // "100" at 9 px.
        textPaint.setTextSize(bounds.height() * (text.length() > 2 ? 0.45f : 0.6f));
        // Ascent is negative, so this centres the glyphs vertically: an ascent of -10 and a
        // descent of 3 put the baseline 3.5 px below the centre.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        if (icon != null) {
            icon.setAlpha(alpha);
        }
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (icon != null) {
            icon.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
