/*
 * Builds a text-to-speech request from a text, a language, a speech rate and a pitch, and returns
 * it as a URI string. The public `newInstance` parses an earlier URI into a
 * `TtsPlaybackController.TtsRequest`, falls back to defaults for missing values and shows the
 * dialog. `onViewsReady` fills the text field, language label and seek bars from `config`, updates
 * the labels as the bars move, and opens a language popup from the label, row or icon. On the
 * positive button the widget values are read back into a new request. Rate and pitch map to seek
 * bar progress as factor = 0.5 + progress / 100.
 */
package app.dialogs;

import app.dialog.AlertDialogFragment2;

import app.media.TtsPlaybackController;

import app.editor.rating.TaskRunner;

import app.resources2.DrawableIds;
import app.resources2.IdIds;
import app.resources2.LayoutIds;
import app.resources2.StringIds2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Locale;

import callbacks.ResultCallback2;

public class TtsConfigDialog extends AlertDialogFragment2 {

    private ResultCallback2 completeListener;
    EditText textField;
    SeekBar speedSeekBar;
    SeekBar pitchSeekBar;
    TextView speedLabel;
    TextView pitchLabel;
    TextView languageLabel;
    View languageRow;

    /**
     * Default request: no text, the current locale's language, and a rate and pitch of 1.
     */
    TtsPlaybackController.TtsRequest config = new TtsPlaybackController.TtsRequest(null, TaskRunner.currentLocale().getLanguage(), 1f, 1f);

    /**
     * Private overload behind the public `newInstance` that takes a URI string.
     */
    private static TtsConfigDialog newInstance(FragmentActivity d, ResultCallback2 completeListener, TtsPlaybackController.TtsRequest oldConfig) {

        TtsConfigDialog ttsConfigDialog = new TtsConfigDialog();

        // missing or non-positive values fall back to the defaults
        String text = oldConfig != null ? oldConfig.text : ttsConfigDialog.config.text;
        // A null or empty language falls back to the current locale's language.
        String lang = oldConfig != null && !TextUtils.isEmpty(oldConfig.language) ? oldConfig.language : ttsConfigDialog.config.language;
        // The negated test also catches NaN. A rate of 0 or NaN becomes 1, while 1.5 is kept.
        float speedRate = oldConfig == null || !(oldConfig.speechRate > 0) ? ttsConfigDialog.config.speechRate : oldConfig.speechRate;
        float pitch = oldConfig == null || !(oldConfig.pitch > 0) ? ttsConfigDialog.config.pitch : oldConfig.pitch;

        ttsConfigDialog.config = new TtsPlaybackController.TtsRequest(text, lang, speedRate, pitch);

        // The listener is set after showing. This works because it is only read when a button is
        // pressed.
        ttsConfigDialog.showDialog(d, "TtsConfigDialog");
        ttsConfigDialog.setCompleteListener(completeListener);
        return ttsConfigDialog;
    }

    private void showLanguage(Locale locale) {
        // Only the label changes, but the positive button reads the language from this label, so
        // the choice made here ends up in the request.
        languageLabel.setText(locale.getLanguage().toUpperCase(Locale.ROOT));
    }

    private void onLanguageClick(View v) {
        // Accepts a click on the label, the row or the language icon.
        if (v == languageLabel || v == languageRow || v.getId() == IdIds.ui_id_language_icon) {
            showLanguageMenu(languageLabel, new ResultCallback2<Locale>() {
                @Override
                public void onComplete(Locale result) {
                    showLanguage(result);
                }
            });
        }
    }

    /**
     * The menu item id is used as an index into `languages`. Returning false reports the click as
     * not consumed.
     */
    private static boolean selectLanguage(final ResultCallback2<Locale> resultCallback2, final List<Locale> languages, MenuItem item) {
        if (resultCallback2 != null) {
            resultCallback2.onComplete(languages.get(item.getItemId()));
        }
        return false;
    }

    private PopupMenu showLanguageMenu(View v, final ResultCallback2<Locale> resultCallback2) {
        List<Locale> languages = TaskRunner.getLanguages();
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);

        // the item id is the index in the language list
        for (int i = 0; i < languages.size(); i++) {
            Locale locale = languages.get(i);
            // Each entry looks like "English, EN"; the display name follows the device's default
            // locale.
            popupMenu.getMenu().add(0, i, i, locale.getDisplayLanguage() + ", " + locale.getLanguage().toUpperCase());
        }

        popupMenu.show();

        // Attached after `show`, which is fine because items can only be clicked later.
        popupMenu.setOnMenuItemClickListener(item -> selectLanguage(resultCallback2, languages, item));

        return popupMenu;
    }

    /**
     * A null URI string gives the default configuration.
     */
    public static TtsConfigDialog newInstance(FragmentActivity d, ResultCallback2 resultCallback2, String configUri) {

        return newInstance(d, resultCallback2, configUri != null ? TtsPlaybackController.TtsRequest.parse(Uri.parse(configUri)) : null);
    }

    /**
     * Sets the icon, texts, button labels and content layout before the base class builds the
     * dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setIconResource(DrawableIds.ic_text_to_speech);
        setTitle("Edit text to speech (Beta)");
        setMessage("Enter the text you want the device to read aloud as a synthetic audio voice.");
        setInputHint("Text here...");

        setLargeIconMode(false);
        setInputVisible(true);
        updateLargeIconMode(true);
        setSeparatorVisible(true);

        // Labels for the positive, negative and neutral buttons, in that order. Only the positive
        // one produces a result.
        setButtonTexts(getString(StringIds2.tts_button_positive), getString(StringIds2.tts_button_negative), getString(StringIds2.tts_button_neutral));
        setContentLayout(LayoutIds.dialog_tts_config);
        return super.onCreateDialog(savedInstanceState);
    }

    public void setCompleteListener(ResultCallback2 completeListener) {
        this.completeListener = completeListener;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {

            // Progress 50 gives a rate of 1.0 and 150 gives 2.0. The language is the upper-case
            // label text, for example "FR".
            String text = textField.getText().toString().trim();
            String language = languageLabel.getText().toString();
            float rate = 0.5f + (float) speedSeekBar.getProgress() / 100;
            float pitch = 0.5f + (float) pitchSeekBar.getProgress() / 100;

            if (completeListener != null) {
                TtsPlaybackController.TtsRequest request = new TtsPlaybackController.TtsRequest(text, language, rate, pitch);
                // Returned as a URI string, which the public `newInstance` can parse back into a
                // request.
                completeListener.onComplete(request.toUri().toString());
            }

        }
    }

    @Override
    protected void onViewsReady(View decorView) {
        super.onViewsReady(decorView);

        textField = (EditText) decorView.findViewById(IdIds.ui_id_tts_text);
        speedSeekBar = (SeekBar) decorView.findViewById(IdIds.ui_id_speed_seekbar);
        pitchSeekBar = (SeekBar) decorView.findViewById(IdIds.ui_id_pitch_seekbar);

        speedLabel = (TextView) decorView.findViewById(IdIds.ui_id_speed_value);
        pitchLabel = (TextView) decorView.findViewById(IdIds.ui_id_pitch_value);
        languageLabel = (TextView) decorView.findViewById(IdIds.ui_id_language_value);
        languageRow = decorView.findViewById(IdIds.ui_id_language_section);

        textField.setText(config.text);
        // Shown in upper case. This label text is what the positive button later returns as the
        // language.
        languageLabel.setText(config.language.toUpperCase(Locale.ROOT));

        // These first labels use plain float text such as "1.0x". They switch to two decimals only
        // after a bar moves, because the listeners are attached only after the progress is set
        // below.
        speedLabel.setText(config.speechRate + "x");
        pitchLabel.setText(config.pitch + "");

        // seek bar progress 0..n maps to a factor starting at 0.5
        speedSeekBar.setProgress((int) Math.round((config.speechRate - 0.5) * 100));
        // The value is rounded, so a pitch of 1.257 gives progress 76, not 75. Values below 0.5 give
        // a negative progress, which the seek bar clamps to its minimum.
        pitchSeekBar.setProgress((int) Math.round((config.pitch - 0.5) * 100));

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // `String.format` uses the default locale, so the decimal separator can be a
                // comma.
                speedLabel.setText(String.format("%.2fx", 0.5f + (float) progress / 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Clears focus from both value labels when a drag starts.
                pitchLabel.clearFocus();
                speedLabel.clearFocus();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the pitch factor for the new progress: progress 25 shows "0.75".
                pitchLabel.setText(String.format("%.2f", 0.5f + (float) progress / 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pitchLabel.clearFocus();
                speedLabel.clearFocus();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLanguageClick(v);
            }
        };

        // One listener serves the row, the label and the icon; `onLanguageClick` checks which one
        // was clicked.
        languageRow.setOnClickListener(cl);
        languageLabel.setOnClickListener(cl);
        decorView.findViewById(IdIds.ui_id_language_icon).setOnClickListener(cl);
    }
}
