package app.slide;

/**
 * Told when a two-state switch is slid on (to its alternate state) or off (back to its default).
 */
public interface SlideListener {
    void onSlideOn();

    void onSlideOff();
}
