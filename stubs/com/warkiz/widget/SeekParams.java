// Stand-in for IndicatorSeekBar's SeekParams (com.warkiz.widget, not served).
package com.warkiz.widget;

/**
 * Lacks the library's progressFloat, thumbPosition and tickText fields.
 */
public class SeekParams {
    public IndicatorSeekBar seekBar;
    public int progress;
    public boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar, int progress, boolean fromUser) {
        this.seekBar = seekBar;
        this.progress = progress;
        this.fromUser = fromUser;
    }
}
