package app.dialog;

import app.res.DimenRes;
import res.IdRes;
import res.LayoutRes;
import app.core.AudioSource;
import app.media.MediaControls;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.IOException;

public class AudioPlayerDialog extends Dialog {
	private AudioSource audioSource;
	MediaControls controller;
	String url;
	View root;
	boolean autoplay = false;

	public AudioPlayerDialog(Activity activity) {
		super(activity);
		// Stored so that getOwnerActivity() in onCreate can hand the activity to the controls
		// builder.
		setOwnerActivity(activity);
	}

	private MediaPlayer createMediaPlayer() throws IOException {
		// Returns null when no audio source was set.
		return audioSource != null ? audioSource.createMediaPlayer(url) : null;
	}
	
	/**
	* Creates a AudioPlayerDialog dialog to play <code>link</code> from <code>audioSource</code> immediately.
	*/
	public static AudioPlayerDialog show(Activity activity, AudioSource audioSource, String link) {
		return showWithAutoplay(activity, audioSource, link, true);
	}

	public static AudioPlayerDialog showWithAutoplay(Activity activity, AudioSource audioSource, String link, boolean autoplay) {
		AudioPlayerDialog dialog = new AudioPlayerDialog(activity);
		// These must be set before show(), since show() creates the dialog and onCreate reads url
		// and autoplay.
		dialog.autoplay = autoplay;
		dialog.audioSource = audioSource;
		dialog.url = link;
		dialog.show();
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.dialog_audio_player);
		root = findViewById(IdRes.root);
		root.setMinimumWidth(getContext().getResources().getDimensionPixelSize(DimenRes.dialog_min_width));
		MediaControls.Builder builder = new MediaControls.Builder()
			.setAutoplay(autoplay)
			.setProgressBarId(IdRes.progress_bar)
			.setControlsId(IdRes.controls)
			.setLoadingViewId(IdRes.loading_view)
			.setRootView(root);
			
			// tts:// links are handed over as a Uri, anything else is loaded through the audio source
			if (url.startsWith("tts://")) {
				builder.setUri(Uri.parse(url));
			}
			else {
				// url must be non-null by now, because startsWith above is called on it.
				builder.setCallable(() -> createMediaPlayer());
			}
			controller = builder.build(getOwnerActivity());
			controller.start();
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// controller is still null if onCreate never ran.
		if (controller != null) controller.cancel();
	}
}
