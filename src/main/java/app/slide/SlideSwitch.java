package app.slide;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * A two-state switch that tells its slide listener when the user slides it on or off; setState
 * moves it without telling.
 */
public class SlideSwitch extends SwitchCompat {

    private SlideListener slideListener;
    private boolean quiet;

    public SlideSwitch(Context context) {
        this(context, null);
    }

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener((button, on) -> {
            if (slideListener == null || quiet) {
                return;
            }
            if (on) {
                slideListener.onSlideOn();
            } else {
                slideListener.onSlideOff();
            }
        });
    }

    public void setSlideListener(SlideListener slideListener) {
        this.slideListener = slideListener;
    }

    public void setState(boolean on) {
        quiet = true;
        setChecked(on);
        quiet = false;
    }
}
