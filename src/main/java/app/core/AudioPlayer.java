package app.core;

/**
 * A player of one sound with play/pause controls: each call answers whether it changed anything.
 */
public interface AudioPlayer {
    boolean startPlayback();

    // Pauses; the next startPlayback goes on from there.
    boolean pausePlayback();

    // Stops and lets the player's resources go.
    boolean cancel();
}
