/*
 * Records microphone audio into a file inside a dialog, shows the elapsed time while recording,
 * then lets the user replay the take and confirm it. A static factory checks the RECORD_AUDIO
 * permission first. It either shows the dialog at once or asks for the permission through a
 * loading dialog, and the answer decides whether this dialog is shown, switched to a settings
 * screen or dismissed. Clicks on the record button drive a three-state machine held in state,
 * onViewsReady sets the visible controls from that state, and the click handlers call refreshViews
 * after each change. Confirming hands a stream over the recorded file to the caller's callback,
 * and onDestroy stops the timer and frees the recorder and player.
 */
package app.dialogs;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.media.MediaControls;
import app.resources2.ColorIds;
import app.resources2.DrawableIds;
import app.resources2.IdIds;
import app.resources2.LayoutIds;
import app.resources2.StringIds2;

import res.IdRes;

import callbacks.ResultCallback2;

import cache.DiskCache;


import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.TextStyles;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.utils.ToolKits;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecordDialog extends AlertDialogFragment2 implements View.OnClickListener {

    /**
     * Lifecycle of one take: idle until recording starts, recording until the record button is
     * pressed again, and recordCompleted once the recorder stopped cleanly. A failed start or stop
     * falls back to idle.
     */
    enum RecordState {
        idle, recording, recordCompleted
    }

    ImageButton recordButton;
    TextView timerText;
    View infoView;
    ImageView stopButton;
    SeekBar progressSeekBar;

    /**
     * Created once per dialog and released in onDestroy; this class never creates a new recorder after
     * that.
     */
    MediaRecorder recorder = new MediaRecorder();
    RecordState state = RecordState.idle;
    ResultCallback2 resultCallback;
    /**
     * Target of the recording and the source for both playback and the result stream; when the
     * factory gets null, onCreateDialog fills it with a disk-cache file.
     */
    File outputFile;
    ProgressBar progressBar;
    ProgressBar spinner;
    MediaControls mediaLoader;
    /**
     * Ticks once per second while recording; it is replaced for every new take because a cancelled
     * java.util.Timer cannot schedule again.
     */
    Timer elapsedTimer = new Timer();
    /**
     * Seconds since the current take began, incremented on the timer's background thread.
     */
    int elapsedSeconds = 0;
    /**
     * The factory sets this to false while a permission request is pending, which keeps
     * showPermissionDenied and onViewsReady from switching to the settings screen until
     * onPermissionResult sets it back to true.
     */
    boolean permissionOk = true;

    /**
     * Opens this app's system settings page, where the microphone permission can be granted, and
     * closes the dialog; the NO_HISTORY and EXCLUDE_FROM_RECENTS flags keep that screen out of the
     * back stack and the recents list.
     */
    private void openAppSettings(FragmentActivity a, View v) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + a.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        a.startActivity(intent);
        dismiss();
    }


    /**
     * Builds a player for the given URI string; if setDataSource throws, the player is released
     * before the exception is rethrown, so no unreleased player is left behind.
     */
    private static MediaPlayer createPlayer(FragmentActivity c, String s) throws IOException {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(c, Uri.parse(s));
        } catch (IOException | RuntimeException e) {
            player.release();
            throw e;
        }
        return player;
    }

    /**
     * Request code 200 must match the check in onPermissionResult.
     */
    private static void requestRecordPermission(AlertDialogFragment2 a, DialogInterface di) {
        a.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 200);
    }

    /**
     * A grant shows this dialog if it is not already up. A refusal shows a toast and, if the
     * dialog is visible, either switches it to the settings screen (when
     * shouldShowRequestPermissionRationale returns false) or dismisses it. The loading dialog is
     * dismissed in every case.
     */
    private static void onPermissionResult(AudioRecordDialog d, FragmentActivity a, AlertDialogFragment2 finalLoadingDialog, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 200 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (!d.isShowingNow()) d.showDialog(a);
        } else {
            ToastUtils.makeToast(a, StringIds2.operationFailed, Toast.LENGTH_SHORT).show();
            if (d.isShowingNow()) {
                if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(a,
                        Manifest.permission.RECORD_AUDIO)) {
                    // permissionOk must be true first, otherwise showPermissionDenied returns
                    // without changing the content.
                    d.setPermissionOk(true);
                    d.showPermissionDenied(a);
                } else {
                    d.dismiss();
                }
            }
        }
        finalLoadingDialog.dismiss();
    }

    /**
     * With the permission already granted, the dialog is shown at once under the tag
     * "AudioRecordDialog". Otherwise it is not shown here: permissionOk is cleared, and a loading
     * dialog requests the permission when it appears and passes the outcome to onPermissionResult,
     * which may show this dialog later. The same instance is returned in both cases.
     */
    public static AudioRecordDialog newInstance(FragmentActivity a, ResultCallback2 callback, File output) {
        AudioRecordDialog d = new AudioRecordDialog();
        d.outputFile = output;
        d.resultCallback = callback;

        final boolean cameraDenied = androidx.core.content.ContextCompat.checkSelfPermission(a,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
        if (cameraDenied) {
            d.permissionOk = false;
            final AlertDialogFragment2 loadingDialog = DialogUtils.createLoadingDialog(a);
            // On affiche la boite de dialog qui permet de resquisitionner la permission
            loadingDialog.addShowListener((dialog) ->
                    requestRecordPermission(loadingDialog, dialog));
            //  Dès que la demande de permission aboutit on enleve la boite
            loadingDialog.addPermissionListener((requestCode, permissions, grantResults) ->
                    onPermissionResult(d, a, loadingDialog, requestCode, permissions, grantResults));

        } else d.showDialog(a, "AudioRecordDialog");

        return d;
    }

    /**
     * Configures the shared recorder for microphone input in 3GPP with AMR-NB and starts it; the
     * full setup is repeated for every take because the recorder returns to its initial state
     * after stop or reset. Any failure leaves state idle, so the next click tries to start again.
     */
    private void startRecording() {
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(outputFile);
            recorder.prepare();
            recorder.start();

            state = RecordState.recording;
        } catch (Exception e) {
            e.printStackTrace();
            state = RecordState.idle;
        }
    }


    /**
     * Sets the layout and button texts before super builds the dialog; the default output file and
     * the permission check need an activity, so they are skipped when none is attached.
     */
    @Override
    public Dialog onCreateDialog(Bundle state) {
        setLargeIconMode(false);
        setButtonTexts(getString(StringIds2.confirm), getString(StringIds2.cancel));
        setContentLayout(LayoutIds.audioRecord);
        FragmentActivity a = getActivity();
        if (a != null) {
            DiskCache diskCache = DiskCache.of(a);
            if (outputFile == null)
                outputFile = diskCache.getFile("AudioRecordDialog");
            refreshPermissionState();
        }
        return super.onCreateDialog(state);
    }


    /**
     * Returns true when the dialog was switched to the permission screen.
     */
    public boolean refreshPermissionState() {
        FragmentActivity c = getActivity();
        return showPermissionDenied(c);
    }

    // Switches the dialog to an explanation screen when the microphone permission is missing.
    public boolean showPermissionDenied(FragmentActivity c) {
        // Acts only while permissionOk is true and the permission is missing: it replaces icon
        // mode, content, title, message and positive button, refreshes and returns true. In every
        // other case nothing changes and false is returned.
        if (permissionOk) {
            final int p = androidx.core.content.ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO);
            final boolean denied = p != PackageManager.PERMISSION_GRANTED;

            if (denied) {
                setContent(DrawableIds.permissionDenied, false);
                setLargeIconModeInternal(true, false);
                setTitle(c.getString(StringIds2.permissionTitle), false);
                setMessage(c.getString(StringIds2.permissionMessage, c.getString(StringIds2.permissionName)) + "\n\n" + c.getString(StringIds2.permissionHint), false);
                setPositiveButtonText(c.getString(StringIds2.openSettings));
                setPositiveButtonVisible(true);
                setJustificationMode(Gravity.CENTER_HORIZONTAL, false);
                setMessageTextSize(getResources().getDimension(ColorIds.messageText));
                refreshViews();
                return true;
            }
        }
        return false;
    }


    /**
     * Also refreshes the views so the new value takes effect in onViewsReady, and returns this for
     * chaining.
     */
    public AudioRecordDialog setPermissionOk(boolean permissionOk) {
        this.permissionOk = permissionOk;
        refreshViews();
        return this;
    }

    /**
     * Only the positive button delivers a result: a new FileInputStream over outputFile goes to
     * the callback, and this method does not close it. If the file cannot be opened, the error is
     * printed and a toast is shown.
     */
    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
            if (resultCallback != null)
                try {
                    resultCallback.onComplete(new FileInputStream(outputFile));
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.makeToast(getActivity(), StringIds2.operationFailed, Toast.LENGTH_SHORT).show();
                }
    }

    @Override
    protected void onViewsReady(View parent) {
        super.onViewsReady(parent);
        FragmentActivity a = getActivity();
        progressBar = parent.findViewById(IdIds.recordProgress);
        spinner = parent.findViewById(IdIds.loadingSpinner);
        recordButton = parent.findViewById(IdIds.recordButton);
        timerText = parent.findViewById(IdIds.timerText);
        stopButton = parent.findViewById(IdIds.stopButton);
        infoView = parent.findViewById(IdIds.infoView);
        LinearLayoutCompat progressLay = parent.findViewById(IdIds.progressLayout);
        progressSeekBar = parent.findViewById(IdIds.seekBar);
        recordButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        stopButton.setImageResource(DrawableIds.stopIcon);
        if (a != null) {
            // True only when the permission is missing and no request is pending. In that case the
            // recorder controls give way to the title and message, the progress area loses its
            // margins and minimum height, and the method returns before the state-based setup.
            boolean permissionDenied = this.permissionOk
                    && androidx.core.content.ContextCompat.checkSelfPermission(a, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED;

            if (permissionDenied) {
                // The positive button opens the app settings so the permission can be granted there.
                final LinearLayout.LayoutParams lp = new LinearLayoutCompat.LayoutParams(progressLay.getLayoutParams());
                lp.topMargin = lp.bottomMargin = 0;
                progressLay.setMinimumHeight(0);
                progressLay.setLayoutParams(lp);
                getMessageView().setVisibility(View.VISIBLE);
                getTitleView().setVisibility(View.VISIBLE);
                parent.findViewById(IdRes.contentPanel).setVisibility(View.VISIBLE);
                infoView.setVisibility(View.GONE);
                View b = getButton(Dialog.BUTTON_POSITIVE);
                b.setEnabled(true);
                b.setOnClickListener((v) -> openAppSettings(a, v));
                return;
            }
        }

        if (state == RecordState.idle) {
            timerText.setText(getString(StringIds2.recordHint));
            TextStyles.apply(timerText, ColorIds.idleText);
        }

        // The confirm button starts out disabled; only recordCompleted enables it, so a result can
        // be confirmed only after a clean stop.
        View okButton = getButton(Dialog.BUTTON_POSITIVE);
        TextView cancelButton = getButton(Dialog.BUTTON_NEGATIVE);

        if (okButton != null) {
            okButton.setEnabled(false);
        }

        progressBar.setIndeterminate(true);


        switch (state) {
            case idle: {
                spinner.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                recordButton.setImageResource(DrawableIds.recordIcon);
                timerText.setVisibility(View.VISIBLE);
                progressSeekBar.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                if (okButton != null) {
                    okButton.setVisibility(View.GONE);
                    okButton.setEnabled(false);
                }

                if (cancelButton != null)
                    cancelButton.setText(StringIds2.cancel);
                break;
            }
            case recording: {
                progressBar.setVisibility(View.VISIBLE);
                recordButton.setImageResource(DrawableIds.recordingIcon);
                timerText.setVisibility(View.VISIBLE);
                progressSeekBar.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                if (okButton != null) {
                    okButton.setVisibility(View.VISIBLE);
                    okButton.setEnabled(false);
                }
                if (cancelButton != null)
                    cancelButton.setText(StringIds2.cancelRecording);

                break;
            }
            // MediaControls gets the record button as its play button, so in this state that
            // button plays the recording instead of recording; onClick leaves it alone here
            // because its switch has no recordCompleted case.
            case recordCompleted: {
                progressBar.setVisibility(View.GONE);
                timerText.setVisibility(View.GONE);
                progressSeekBar.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                if (okButton != null) {
                    okButton.setVisibility(View.VISIBLE);
                    okButton.setEnabled(true);
                }
                if (cancelButton != null)
                    cancelButton.setText(StringIds2.discardRecording);

                if (a != null) {
                    mediaLoader = new MediaControls.Builder()
                            .setSource((uri) -> createPlayer(a, uri), "file://" + (outputFile.getAbsolutePath()))
                            .setAutoPlay(false)
                            .setSeekBarId(IdIds.seekBar)
                            .setPlayButtonId(IdIds.recordButton)
                            .setStatusViewId(IdIds.playerStatus)
                            .setRootView(parent)
                            .build(a);
                    mediaLoader.load();
                }

                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == recordButton) {
            switch (state) {
                case idle: {
                    startRecording();
                    // The old timer is cancelled and a fresh one scheduled with a one-second delay
                    // and period, with the count reset, so the first tick shows one second.
                    elapsedTimer.cancel();
                    elapsedTimer = new Timer();
                    elapsedSeconds = 0;
                    elapsedTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer thread: the count is copied into a final local and
                            // the text update is posted to the view's thread. After 65 ticks,
                            // 65000 milliseconds go to timeToString.
                            final int seconds = ++elapsedSeconds;
                            timerText.post(() -> timerText.setText(ToolKits.timeToString(1000 * seconds)));
                        }
                    }, 1000, 1000);
                    // Set right away so the hint text does not remain until the first tick.
                    timerText.setText("00:00");
                    TextStyles.apply(timerText, ColorIds.recordingText);
                    break;
                }
                case recording: {
                    if (recorder != null) {
                        elapsedTimer.cancel();
                        try {
                            // stop throws a RuntimeException when the take holds no valid data,
                            // for example when it is stopped right after starting; the recorder is
                            // then reset and the state returns to idle so a new take can start.
                            recorder.stop();
                            state = RecordState.recordCompleted;
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            recorder.reset();
                            state = RecordState.idle;
                        }
                    }
                    break;
                }
            }
            refreshViews();
        } else if (view == stopButton) {
            // Discards the take: the state goes back to idle, and once the player is cancelled the
            // views are refreshed, which restores the record controls.
            state = RecordState.idle;
            if (mediaLoader != null) {
                mediaLoader.cancel();
                mediaLoader.afterCancel(this::refreshViews);
            }
        }
    }

    /**
     * The timer is cancelled so no more ticks post to destroyed views, then the recorder is
     * released and the player cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        elapsedTimer.cancel();

        if (recorder != null)
            recorder.release();

        if (mediaLoader != null)
            mediaLoader.cancel();

    }
}
