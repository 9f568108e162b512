// Stand-in for CircularProgressBar (com.brkckr.circularprogressbar, not served): a ring that
// draws its progress value (0-100) as an arc in the progress color.
package com.brkckr.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progressValue;
    private int progressColor = Color.rgb(0x42, 0x85, 0xF4);

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    /**
     * This stub hands the attributes only to View and reads none of its own, so progress and color
     * set in a layout's XML have no effect, unlike the library, which reads them.
     */
    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgressValue(float progressValue) {
        this.progressValue = Math.max(0, Math.min(100, progressValue));
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = 8 * getResources().getDisplayMetrics().density;
        float size = Math.min(getWidth(), getHeight());
        oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(progressColor);
        canvas.drawArc(oval, -90, 360 * progressValue / 100, false, paint);
    }
}
