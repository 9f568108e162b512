package app.core;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Opens a player for a sound of the current content (a file, an uri or a packaged sound).
 */
public interface AudioSource {
    MediaPlayer createMediaPlayer(String uri) throws IOException;
}
