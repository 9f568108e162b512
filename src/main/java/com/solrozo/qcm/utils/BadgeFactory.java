/*
 * Builds the badge spec for a count indicator anchored at the top-end corner. Counts of three or
 * more characters, such as "100", get a slightly smaller shape drawn as an oval whose bounds grow
 * by 4 pixels on each side.
 */
package com.solrozo.qcm.utils;

import badges.BadgeDrawable;
import badge.BadgeShape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

public abstract class BadgeFactory {
    public static BadgeDrawable.Spec createCountBadge(Object count, float size, int xx, int yy) {

        BadgeShape shadow = BadgeShape.of(size, Gravity.TOP | Gravity.END);
        BadgeDrawable.Spec badge = new BadgeDrawable.Spec(shadow, xx, yy);

        if (count.toString().length() >= 3) {
            BadgeShape sd = new BadgeShape(size - 0.08f, 1f, Gravity.TOP | Gravity.END) {

                private final RectF oval = new RectF();

                @Override
                protected void drawShape(Canvas canvas, Rect bounds, Paint paint) {
                    Rect rect = new Rect(bounds.left - 4, bounds.top - 4, bounds.right + 4, bounds.bottom + 4);
                    oval.set(rect);
                    canvas.drawOval(oval, paint);
                }
            };

            badge = new BadgeDrawable.Spec(sd, xx, yy);
        }


        return badge;
    }
}
