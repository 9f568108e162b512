// Stand-in for TriStateToggleButton (it.beppi.tristatetogglebutton_library, not served): a switch
// with three positions, off, mid and on. A tap moves it to the next one (off, mid, on, off ...)
// and tells the OnToggleChanged listener, as toggleOff/toggleMid/toggleOn do when they move it;
// setToggleX and setToggleStatus only move it.
package it.beppi.tristatetogglebutton_library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class TriStateToggleButton extends View {
    /**
     * The track colours are fixed, one per status and indexed by its ordinal; this stub never
     * reads the library's XML colour attributes.
     */
    private static final int[] TRACK_COLORS = {Color.rgb(0xBD, 0xBD, 0xBD), Color.rgb(0x90, 0xA4, 0xAE), Color.rgb(0x42, 0x85, 0xF4)};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private ToggleStatus toggleStatus = ToggleStatus.off;
    private OnToggleChanged listener;

    public TriStateToggleButton(Context context) {
        this(context, null);
    }

    public TriStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(v -> {
            ToggleStatus next = ToggleStatus.values()[(toggleStatus.ordinal() + 1) % 3];
            setToggleStatus(next);
            notifyToggle();
        });
    }

    public ToggleStatus getToggleStatus() {
        return toggleStatus;
    }

    public void setToggleStatus(ToggleStatus toggleStatus) {
        this.toggleStatus = toggleStatus;
        invalidate();
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    /**
     * The animate flag is ignored and the knob jumps at once, where the library can animate the
     * move.
     */
    public void setToggleOn(boolean animate) {
        setToggleStatus(ToggleStatus.on);
    }

    public void setToggleMid(boolean animate) {
        setToggleStatus(ToggleStatus.mid);
    }

    public void setToggleOff(boolean animate) {
        setToggleStatus(ToggleStatus.off);
    }

    public void toggleOn() {
        boolean changed = toggleStatus != ToggleStatus.on;
        setToggleOn(true);
        if (changed)
            notifyToggle();
    }

    public void toggleMid() {
        boolean changed = toggleStatus != ToggleStatus.mid;
        setToggleMid(true);
        if (changed)
            notifyToggle();
    }

    public void toggleOff() {
        boolean changed = toggleStatus != ToggleStatus.off;
        setToggleOff(true);
        if (changed)
            notifyToggle();
    }

    private void notifyToggle() {
        if (listener != null)
            listener.onToggle(toggleStatus, toggleStatus == ToggleStatus.on, toggleStatus.ordinal());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec), resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), w = getWidth(), radius = h / 2;
        track.set(0, 0, w, h);
        paint.setColor(TRACK_COLORS[toggleStatus.ordinal()]);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(Color.WHITE);
        float cx = radius + (w - 2 * radius) * toggleStatus.ordinal() / 2f;
        canvas.drawCircle(cx, radius, radius * 0.8f, paint);
    }

    public enum ToggleStatus {
        off, mid, on
    }

    public interface OnToggleChanged {
        void onToggle(ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue);
    }
}
