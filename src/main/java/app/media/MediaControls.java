package app.media;

import app.core.AudioPlayer;
import app.core.AudioSource;
import app.graphics.Icons;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * MediaControls provides UI controls (play/pause, restart) and progress for
 * media playback. Subclasses implement specific playback backends.
 *
 * Responsibilities:
 * - Bind to views (play button, restart button, progress bar, loading view)
 * - Implement startPlayback/pausePlayback/cancel of the AudioPlayer interface
 * - Keep updateIntervalMs for progress updates (minimum 800ms)
 */
public abstract class MediaControls implements AudioPlayer {
    View rootView, playButton, restartButton, loadingView;
    Activity activity;
    ProgressBar progressBar;
    int playIconRes, pauseIconRes, errorIconRes;
    /**
     * Floor for progress polling; both builders raise smaller requested intervals to this value.
     */
    int updateIntervalMs = 800; // min
    /**
     * Bound to the main looper, so posted UI work runs on the UI thread whichever thread posts it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A new instance starts paused and unprepared; the subclass drives every change to these
     * flags.
     */
    boolean paused = true, prepared = false, looping = false, preparing = false;
    // Whether start() plays at once; without it playback waits for the play button.
    boolean autoplay = false;

    abstract void setupViews();

    /**
     * Starts the controls: plays at once when they autoplay.
     */
    public void start() {
        if (autoplay)
            startPlayback();
    }

    /**
     * Posts a runnable to the main thread handler.
     */
    public void postToMain(Runnable r) {
        handler.post(r);
    }

    /**
     * Builder for MediaControls. Use this to configure resources and
     * callbacks before creating a concrete MediaControls instance.
     */
    public static class Builder {
        /**
         * An id of zero or below means "not configured"; build() skips the view lookup for it.
         */
        int controlsId = -1, playButtonId = -1, progressBarId = -1, loadingViewId = -1;
        int updateIntervalMs = 800;
        int playIconRes, pauseIconRes, errorIconRes;
        View rootView;
        boolean looping = false, autoplay = false;
        Callable callable;
        Uri uri;

        private static MediaPlayer openPlayer(AudioSource audioSource, String str) throws IOException {
            return audioSource.createMediaPlayer(str);
        }

        /**
         * Builds a MediaControls instance configured according to this builder.
         * Chooses TTS or MediaPlayer backend based on scheme of provided Uri.
         *
         * Feature: supports "tts" scheme for text-to-speech, otherwise uses MediaPlayerController.
         */
        public MediaControls build(Activity activity) {
            // Without an explicit root, views are looked up across the whole window of the
            // activity.
            View root = rootView == null
                    ? activity.getWindow().getDecorView().getRootView() : rootView;

            MediaControls c;
            // The scheme comparison ignores case, so "TTS" also selects text-to-speech; a null uri
            // always selects the MediaPlayer backend.
            if (uri != null && "tts".equalsIgnoreCase(uri.getScheme())) {
                c = new TtsPlaybackController(activity, uri);
                // An icon resource of zero means unset and falls back to the backend's default
                // icon.
                c.playIconRes = playIconRes == 0 ? Icons.speaking : playIconRes;
            } else {
                MediaPlayerController mpc = new MediaPlayerController(activity);
                // The callable is only stored here; the player itself is created on first use.
                mpc.playerSource = callable;
                c = mpc;
                c.playIconRes = playIconRes == 0 ? Icons.playing : playIconRes;
            }

            c.rootView = root;

            // controlsId locates the play/pause button, while playButtonId locates the restart
            // button.
            if (controlsId > 0)
                c.playButton = c.rootView.findViewById(controlsId);
            if (playButtonId > 0)
                c.restartButton = root.findViewById(playButtonId);
            if (progressBarId > 0)
                c.progressBar = (ProgressBar) root.findViewById(progressBarId);
            if (loadingViewId > 0)
                c.loadingView = root.findViewById(loadingViewId);

            // Example: a requested 500 ms becomes 800 ms; 1200 ms stays 1200 ms.
            c.updateIntervalMs = Math.max(updateIntervalMs, 800);
            c.pauseIconRes = pauseIconRes == 0 ? Icons.paused : pauseIconRes;
            c.errorIconRes = errorIconRes == 0 ? Icons.error : errorIconRes;
            c.looping = looping;
            c.autoplay = autoplay;

            // Must run last, after views and icons are assigned, because it attaches listeners to
            // those views.
            c.setupViews();
            return c;
        }

        /** Set whether start() plays at once. */
        public Builder setAutoplay(boolean autoplay) {
            this.autoplay = autoplay;
            return this;
        }

        /** Set whether playback should loop by default. */
        public Builder setLooping(boolean looping) {
            this.looping = looping;
            return this;
        }

        /** Provide a callable that creates a MediaPlayer for playback. */
        public Builder setCallable(Callable mediaPlayer) {
            this.callable = mediaPlayer;
            return this;
        }

        /** Configure player source using an AudioSource loader and path. */
        public Builder setPlayerSource(AudioSource source, String path) {
            // The AudioSource is not opened here; it is opened each time the callable is invoked.
            return setCallable(() -> openPlayer(source, path));
        }

        /** Optional Uri to determine playback backend (e.g. "tts"). */
        public Builder setUri(Uri rl) {
            uri = rl;
            return this;
        }

        /** Id of the loading view to show while preparing. */
        public Builder setLoadingViewId(int id) {
            this.loadingViewId = id;
            return this;
        }

        /** Id of a progress bar view. */
        public Builder setProgressBarId(int id) {
            this.progressBarId = id;
            return this;
        }

        /** Id of a progress bar view. */
        public Builder setProgressBarResId(int id) {
            this.progressBarId = id;
            return this;
        }

        /** Optional explicit root view to search for views. */
        public Builder setRootView(View rootView) {
            this.rootView = rootView;
            return this;
        }

        /** Id of the play/pause button. */
        public Builder setControlsId(int id) {
            this.controlsId = id;
            return this;
        }

    }
}
