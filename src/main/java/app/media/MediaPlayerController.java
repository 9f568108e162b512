/*
 * Plays media through one Android MediaPlayer and keeps a play/pause button, a restart button, a
 * progress bar and a loading view in step with it. The player is created lazily from playerSource
 * and prepared asynchronously. The prepared, preparing and paused flags track its state, and
 * onPrepared starts playback only if paused was cleared while it prepared. A self-reposting
 * runnable on the main-thread handler refreshes the progress every updateIntervalMs. An error
 * drops the player so the next call builds a new one, and cancel releases it and clears all
 * pending handler work.
 */
package app.media;

import app.core.AudioSource;
import app.graphics.Icons;
import app.io2.DataUriMediaSource;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * MediaPlayerController uses Android's MediaPlayer to play media streams and
 * maps UI actions (play/pause/restart) to MediaPlayer control calls.
 */
public class MediaPlayerController extends MediaControls {
    /**
     * Held between calls; null until first needed, and null again after an error or cancel.
     */
    MediaPlayer mediaPlayer;
    /**
     * Must return a MediaPlayer; a failure or wrong type surfaces through getOrCreatePlayer as
     * null.
     */
    Callable playerSource;

    MediaPlayerController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Every path that needs a player goes through here, so any of them may build one as a side
     * effect.
     */
    private MediaPlayer getOrCreatePlayer() {
        if (mediaPlayer != null)
            return mediaPlayer;

        try {
            // A null playerSource throws here and is caught too; either way mediaPlayer stays
            // null, so the next call tries again.
            mediaPlayer = (MediaPlayer) playerSource.call();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return mediaPlayer;
    }

    private void pause() {
        // Set even when nothing is playing, so a prepare still running will not auto-start in
        // onPrepared.
        paused = true;
        if (loadingView != null)
            loadingView.setVisibility(View.GONE);
        // When not actually playing, the progress updater and icon are left as they are.
        if (!isPlaying())
            return;

        mediaPlayer.pause();
        handler.removeCallbacks(progressUpdater);

        setIcon(pauseIconRes);

    }

    private void play() {
        MediaPlayer mp = getOrCreatePlayer();
        if (mp == null)
            return;
        // While a prepare is pending, this only reveals the loading view; paused is not changed
        // here.
        if (preparing) {
            if (loadingView != null)
                loadingView.setVisibility(View.VISIBLE);
            return;
        }
        // An unprepared player gets its listeners and is prepared asynchronously; onPrepared
        // starts it because paused is cleared at the end of this method.
        if (!isReady()) {
            mp.setOnPreparedListener(preparedListener);
            mp.setOnCompletionListener(this::onCompletion);
            if (loadingView != null)
                loadingView.setVisibility(View.VISIBLE);
            MediaPlayer.OnErrorListener errorListener = (mediaPlayer, what, extra) -> this.onPlayerError(mediaPlayer, what, extra);
            mp.setOnErrorListener(errorListener);
            preparing = true;
            mp.setLooping(looping);
            try {
                mp.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // A synchronous failure goes through the same error path as an asynchronous one,
                // which clears the flags and drops the player.
                errorListener.onError(mp, 0, 0);
                return;
            }
        } else {
            mp.start();
        }

        // Shown right away, even while the player is still preparing.
        setIcon(playIconRes);

        // Removing first keeps a single updater chain; posting twice would double the refresh
        // rate.
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, updateIntervalMs);

        paused = false;
    }

    /**
     * ImageViews take the icon as their image; any other view takes it as its background.
     */
    private void setIconRes(int playIcon) {
        if (playButton == null) {
            return;
        }

        if (playButton instanceof ImageView)
            ((ImageView) playButton).setImageResource(playIcon);
        else
            playButton.setBackgroundResource(playIcon);
    }

    private void onCompletion(MediaPlayer mp) {
        // Rewinds so the next play starts from the beginning.
        if (mp.getCurrentPosition() > 0) {
            mp.seekTo(0);
        }
        if (!looping) {
            paused = true;
        }
        updateProgress();
    }

    private boolean onPlayerError(MediaPlayer mediaPlayer, int what, int extra) {
        handlePlayerError(what, extra);
        prepared = false;
        preparing = false;
        // Returning false makes MediaPlayer follow up with its OnCompletionListener, which runs
        // onCompletion.
        return false;
    }

    private void handlePlayerError(int what, int extra) {
        // Uses the pause icon when no error icon above zero is set.
        setIcon(errorIconRes > 0 ? errorIconRes : pauseIconRes);

        if (progressBar != null)
            progressBar.setProgress(0);

        if (loadingView != null)
            loadingView.setVisibility(View.GONE);

        // Only the progress bar is disabled; both buttons stay clickable so the user can retry.
        setControlsEnabled(false);
        // The next getOrCreatePlayer call builds a new player from playerSource. The errored player
        // is released once the pending completion callback has run.
        if (mediaPlayer != null)
            handler.post(mediaPlayer::release);
        mediaPlayer = null;
    }

    private void setControlsEnabled(boolean enabled) {
        if (progressBar == null)
            return;

        progressBar.setClickable(enabled);
        progressBar.setFocusable(enabled);
        progressBar.setFocusableInTouchMode(enabled);
    }

    /**
     * May build a new player from playerSource when none is held, but leaves the views alone until
     * it is prepared and not preparing.
     */
    private void updateProgress() {
        MediaPlayer mp = getOrCreatePlayer();
        if (mp == null || !prepared || preparing)
            return;

        // The icon is refreshed only when a progress bar exists.
        if (progressBar != null) {
            progressBar.setProgress(mp.getCurrentPosition());
            setIcon(mp.isPlaying() ? playIconRes : pauseIconRes);
        }
    }

    @Override
    public boolean startPlayback() {
        MediaPlayer mp = getOrCreatePlayer();
        if (mp == null)
            return false;

        play();
        return true;
    }

    @Override
    public boolean pausePlayback() {
        if (isPlaybackActive()) {
            pause();
            return true;
        }

        return false;
    }

    @Override
    void setupViews() {
        if (playButton != null) {
            playButton.setOnClickListener(controlClickListener);
        }

        if (restartButton != null) {
            restartButton.setOnClickListener(controlClickListener);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (progressBar != null) {
            // Seeking stays off until onPrepared enables it.
            setControlsEnabled(false);

            if (progressBar instanceof SeekBar) {
                ((SeekBar) progressBar)
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek; setProgress calls from code report
                                // fromUser false and are ignored.
                                if (fromUser) {
                                    if (!isReady()) {
                                        // Snaps the bar back while not ready; that setProgress
                                        // call comes back here with fromUser false.
                                        seekBar.setProgress(0);
                                    }
                                    MediaPlayer mp = getOrCreatePlayer();
                                    if (mp == null || !prepared)
                                        return;
                                    // Progress units are milliseconds because onPrepared sets the
                                    // max to the duration.
                                    mp.seekTo(progress);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
            }
        }


    }

    @Override
    public boolean cancel() {
        // The result reports whether media was ready before being cancelled.
        boolean load = isReady();
        prepared = false;
        preparing = false;
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setClickable(false);
        }

        // A null token removes every pending runnable on this handler: the progress updater and
        // any queued icon changes.
        handler.removeCallbacksAndMessages(null);

        if (mediaPlayer != null)
            mediaPlayer.release();

        mediaPlayer = null;

        // Posted after the clear above, so this pause icon does take effect.
        setIcon(pauseIconRes);

        if (loadingView != null)
            loadingView.setVisibility(View.GONE);

        return load;
    }

    public void setIcon(int playIcon) {
        // Posting lets player callbacks call this; posts run in order, so the last icon set is the
        // one that ends up showing.
        if (playButton == null)
            return;

        handler.post(() -> setIconRes(playIcon));
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            if (progressBar != null)
                progressBar.setProgress(0);
            setControlsEnabled(true);

            if (loadingView != null)
                loadingView.setVisibility(View.GONE);

            preparing = false;

            // Starts only if play ran or the play button toggled paused off during the prepare.
            if (!paused) {
                mp.start();
            }

            // Max is set in milliseconds to match the positions written by updateProgress.
            if (progressBar != null)
                progressBar.setMax(mp.getDuration());
        }
    };

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposts itself until removeCallbacks is called, which happens in pause, play and
            // cancel.
            handler.postDelayed(this, updateIntervalMs);
        }
    };

    public boolean isPlaying() {
        // Checks prepared first, so an unprepared player is never asked whether it is playing.
        return prepared && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Returns true if playback is prepared and not manually paused.
     */
    public boolean isPlaybackActive() {
        // Depends on the paused flag alone, not on the player; after a non-looping completion it
        // is false.
        return prepared && mediaPlayer != null && !paused;
    }

    /**
     * Returns true when media is prepared and ready for playback operations.
     */
    public boolean isReady() {
        return prepared && !preparing;
    }

    /**
     * Returns false for a null uri or when no player can be built; it does not prepare, so the
     * next play call does that.
     */
    public boolean setSource(Uri uri) throws IOException {
        if (uri != null) {
            MediaPlayer mp = getOrCreatePlayer();
            if (mp != null) {
                // Returns the player to its idle state so a new data source can be set; prepared
                // is cleared to match.
                mp.reset();
                prepared = false;
                // data: URIs are read through DataUriMediaSource; all other schemes go to
                // MediaPlayer directly.
                if ("data".equalsIgnoreCase(uri.getScheme())) {
                    mp.setDataSource(new DataUriMediaSource(uri));
                } else {
                    mp.setDataSource(activity, uri);
                }
                setupViews();
                return true;
            }
        }
        return false;
    }

    private final View.OnClickListener controlClickListener = this::onControlClick;

    private void onControlClick(View v) {
        // Fetched before the view check, so a click on either button may build the player.
        MediaPlayer mp = getOrCreatePlayer();
        if (v == playButton) {

            if (mp != null) {
                // Toggle: pause if active; otherwise play, unless a prepare is pending.
                if (isPlaybackActive()) {
                    pause();
                } else if (!preparing) {
                    play();
                } else {
                    // While preparing, only the paused flag flips, and onPrepared later decides
                    // whether to start; the loading view and icon follow the flag.
                    paused = !paused;
                    if (loadingView != null)
                        loadingView.setVisibility(paused ? View.GONE : View.VISIBLE);
                    setIcon(paused ? pauseIconRes : playIconRes);
                }
            }
        } else if (v == restartButton) {
            if (mp != null) {
                // Rewinds without changing whether it is playing or paused.
                mp.seekTo(0);
                updateProgress();
            }
        }
    }

    /**
     * Builds this backend directly, with the same view wiring as MediaControls.Builder.
     */
    public static class PlayerBuilder {
        /**
         * -1 means unset; only ids above zero are looked up, so unset views stay null.
         */
        int controlsId = -1, playButtonId = -1, progressBarId = -1, loadingViewId = -1;
        int updateIntervalMs = 800;
        int playIconRes, pauseIconRes, errorIconRes;
        View rootView;
        boolean looping = false;
        Callable callable;

        private static MediaPlayer openPlayer(AudioSource audioSource, String str) throws IOException {
            return audioSource.createMediaPlayer(str);
        }

        /**
         * Builds a MediaPlayerController configured according to this builder.
         *
         * Finds views from provided or window root view, configures icons and
         * looping behavior.
         */
        public MediaPlayerController build(Activity activity) {
            if (rootView == null)
                rootView = activity.getWindow().getDecorView().getRootView();

            MediaPlayerController c = new MediaPlayerController(activity);
            c.rootView = rootView;

            if (controlsId > 0)
                c.playButton = c.rootView.findViewById(controlsId);
            // playButtonId fills the restart button; the play/pause button comes from controlsId.
            if (playButtonId > 0)
                c.restartButton = rootView.findViewById(playButtonId);
            if (progressBarId > 0)
                c.progressBar = (ProgressBar) rootView.findViewById(progressBarId);
            if (loadingViewId > 0)
                c.loadingView = rootView.findViewById(loadingViewId);
            c.playerSource = callable;
            // Enforces the 800 ms floor; for example, 500 becomes 800 and 1000 stays 1000.
            c.updateIntervalMs = Math.max(updateIntervalMs, 800);
            // Zero means none was given, so the Icons defaults apply.
            c.pauseIconRes = pauseIconRes == 0 ? Icons.paused : pauseIconRes;
            c.playIconRes = playIconRes == 0 ? Icons.playing : playIconRes;
            c.errorIconRes = errorIconRes == 0 ? Icons.error : errorIconRes;
            c.looping = looping;
            c.setupViews();

            return c;
        }

        public PlayerBuilder setLooping(boolean looping) {
            this.looping = looping;
            return this;
        }

        public PlayerBuilder setPlayerSource(AudioSource source, String path) {
            return setCallable(() -> openPlayer(source, path));
        }

        public PlayerBuilder setCallable(Callable callable) {
            this.callable = callable;
            return this;
        }

        public PlayerBuilder setLoadingViewId(int id) {
            this.loadingViewId = id;
            return this;
        }

        public PlayerBuilder setProgressBarId(int id) {
            this.progressBarId = id;
            return this;
        }

        public PlayerBuilder setRootView(View rootView) {
            this.rootView = rootView;
            return this;
        }

        public PlayerBuilder setControlsId(int controlsId) {
            this.controlsId = controlsId;
            return this;
        }
    }
}
