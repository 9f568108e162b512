/*
 * Speaks the text of a tts: URI with Android's TextToSpeech and mirrors progress on the inherited
 * play button, loading view and progress bar. setupViews must run first, since it fixes whether
 * the bar enables segmented mode. startPlayback creates the engine asynchronously, and onInit or a
 * later start calls speakText, which reparses the URI, installs a listener and queues the text as
 * several segments or as one utterance. The listener advances segmentIndex, animates the bar
 * toward the share of segments done, and at the end either loops or marks playback paused, posting
 * view work through handler.
 */
package app.media;

import android.animation.ValueAnimator;
import android.content.Context;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TtsPlaybackController extends MediaControls {
  private final Context appContext;
  private final Uri uri;
  private TextToSpeech tts;
  private boolean speaking = false;
  /**
   * segmentIndex counts finished segments of the current text and segmentCount is how many were
   * queued; together they set the bar's target percentage.
   */
  private int segmentIndex = 0;
  private int segmentCount = 1;
  private ValueAnimator progressAnimator;
  /**
   * Maps utterance ids to the text queued under them so onStart can estimate each segment's
   * length; the ids are reused and overwritten on every speakText.
   */
  HashMap utteranceTexts = new HashMap<>();
  /**
   * Null until setupViews runs, then true only if a progress bar existed at that moment; it is
   * never recomputed.
   */
  private Boolean segmented;

  TtsPlaybackController(Context context, Uri uri) {
    this.appContext = context.getApplicationContext();
    this.uri = uri;
  }

  public static class TtsRequest {
    public final String text;
    public final String language;
    public final float speechRate;
    public final float pitch;

    public TtsRequest(String text, String language, float speechRate, float pitch) {
      this.text = text;
      this.language = language;
      this.speechRate = speechRate;
      this.pitch = pitch;
    }

    /**
     * Accepts only the tts scheme and otherwise throws IllegalArgumentException. text and lang may
     * come back null, a missing rate or pitch defaults to 1.0, and a non-numeric one makes
     * Float.parseFloat throw NumberFormatException.
     */
    public static TtsRequest parse(Uri uri) {
      if (uri == null || !"tts".equals(uri.getScheme())) {
        throw new IllegalArgumentException("Invalid TTS URI");
      }

      String text = uri.getQueryParameter("text");
      String language = uri.getQueryParameter("lang"); // e.g., "en", "pt-BR"
      String rateStr = uri.getQueryParameter("rate");
      String pitchStr = uri.getQueryParameter("pitch");

      float speechRate = (rateStr != null) ? Float.parseFloat(rateStr) : 1.0f;
      float pitch = (pitchStr != null) ? Float.parseFloat(pitchStr) : 1.0f;

      return new TtsRequest(text, language, speechRate, pitch);
    }

    public Uri toUri() {
      Uri.Builder builder = new Uri.Builder().scheme("tts").authority("speak");

      if (language != null) {
        builder.appendQueryParameter("lang", language);
      }
      if (text != null) {
        builder.appendQueryParameter("text", text);
      }
      builder.appendQueryParameter("rate", "" + speechRate).appendQueryParameter("pitch", "" + pitch);

      return builder.build();
    }
  }

  @Override
  void setupViews() {
    if (segmented == null) {
      segmented = progressBar != null;
    }

    if (playButton != null) {
      playButton.setOnClickListener(this::onControlClick);
    }

    if (loadingView != null) {
      loadingView.setVisibility(View.GONE);
    }
  }

  private void onControlClick(View ignored) {
    if (isPlaying()) {
      pausePlayback();
      postIcon(pauseIconRes);
    } else {
      startPlayback();
      postIcon(playIconRes);
    }
  }

  private void setIconResource(int icon) {
    if (playButton instanceof ImageView) {
      ((ImageView) playButton).setImageResource(icon);
    } else {
      playButton.setBackgroundResource(icon);
    }
  }

  /**
   * The first call creates the engine and returns true before it is ready, and onInit speaks
   * later. A call made while the engine is still initializing returns false, and a call once it is
   * ready restarts speakText from the beginning.
   */
  @Override
  public boolean startPlayback() {
    if (uri != null && "tts".equals(uri.getScheme())) {
      if (tts == null) {
        preparing = true;
        if (loadingView != null) {
          loadingView.setVisibility(View.VISIBLE);
        }
        tts = new TextToSpeech(appContext, this::onInit);
      } else {
        if (prepared) {
          speakText();
        } else if (preparing) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Runs once per engine. After a failure, prepared and preparing both stay false, and no new
   * engine is created unless cancel() has discarded this one.
   */
  private void onInit(int status) {
    if (status == TextToSpeech.SUCCESS) {
      prepared = true;
      preparing = false;
      speakText();
    } else { // do not attempt to init again
      prepared = false;
      preparing = false;
      if (loadingView != null) {
        loadingView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Reapplies language, rate and pitch on every call, defaulting the language to en-US, and
   * replaces the listener, so each call starts the text over.
   */
  private void speakText() {
    TtsRequest ttsRequest = TtsRequest.parse(uri);
    String lang = ttsRequest.language;
    Locale locale = Locale.forLanguageTag(lang != null ? lang : "en-US");
    tts.setLanguage(locale);
    tts.setSpeechRate(ttsRequest.speechRate);
    tts.setPitch(ttsRequest.pitch);

    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override
      public void onStart(String utteranceId) {
        speaking = true;
        paused = false;
        if (loadingView != null) {
          handler.post(() -> hideView());
        }
        postIcon(playIconRes);

        if (progressBar != null) {
          handler.post(() -> onSegmentStart(utteranceId, ttsRequest));
        }
      }

      private void onSegmentStart(String utteranceId, TtsRequest ttsRequest) {
        if (!segmented) {
          progressBar.setProgress(100); // visual hint that something is happening
          progressBar.setIndeterminate(true);
        } else {
          progressBar.setIndeterminate(false);

          // The target is the share of segments done once this one ends: with 4 segments, starting
          // segment 1 animates to (int)(100 * 2 / 4) = 50.
          int targetProgress = (int) (100f * (segmentIndex + 1) / segmentCount);

          // Cancel previous animation
          if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
          }

          // Animate progress over estimated duration
          Long duration = estimateDurationMs((String) utteranceTexts.get(utteranceId), ttsRequest);
          // The animation starts from wherever the bar currently sits, so a cancelled earlier
          // animation continues instead of jumping back.
          progressAnimator = ValueAnimator.ofInt(progressBar.getProgress(), targetProgress);
          progressAnimator.setDuration(duration);
          progressAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            progressBar.setProgress(value);
          });
          progressAnimator.start();
        }
      }

      @Override
      public void onDone(String utteranceId) {
        // Called for each segment; the text is only finished when the count reaches segmentCount,
        // which happens on the first onDone for a single utterance.
        segmentIndex++;
        if (segmentIndex >= segmentCount) {
          if (progressAnimator != null && progressAnimator.isRunning()) {
            postToMain(() -> onProgressCancel());
          }

          if (looping) {
            // Waits 500 ms, then speaks again only if nothing cleared speaking in the meantime,
            // since speaking stays true on this branch.
            handler.postDelayed(() -> continueSpeaking(), 500);
          } else {
            speaking = false;
            paused = true;
            postIcon(pauseIconRes);
          }

          if (progressBar != null) {
            handler.post(() -> finishIndeterminate());
          }
        }
      }

      private void onProgressCancel() {
        progressAnimator.cancel();
        if (progressBar != null) {
          progressBar.setProgress(0);
        }
      }

      private void continueSpeaking() {
        if (isSpeaking()) {
          speakText();
        }
      }

      private void finishIndeterminate() {
        if (!segmented) {
          progressBar.setIndeterminate(false);
        }
        progressBar.setProgress(0);
      }

      @Override
      public void onError(String utteranceId) {
        speaking = false;
        paused = true;
        postIcon(pauseIconRes);
        if (progressAnimator != null && progressAnimator.isRunning()) {
          handler.post(() -> progressAnimator.cancel());
        }
        if (progressBar != null) {
          handler.post(() -> finishProgress());
        }
      }

      private void hideView() {
        loadingView.setVisibility(View.GONE);
      }

      private void finishProgress() {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
      }
    });

    String text = ttsRequest.text != null ? ttsRequest.text : "";
    String[] sentences = splitIntoSegments(text);

    // Segmented mode queues each segment with QUEUE_ADD under the id segment_i; otherwise the
    // whole text replaces anything queued under one fixed id.
    if (segmented && sentences.length > 1) {
      segmentCount = sentences.length;
      segmentIndex = 0;

      for (int i = 0; i < sentences.length; i++) {
        String sentence = sentences[i];
        String utteranceId = "segment_" + i;

        utteranceTexts.put(utteranceId, sentence);
        tts.speak(sentence, TextToSpeech.QUEUE_ADD, null, utteranceId);
      }
    } else {
      segmentIndex = 0;
      segmentCount = 1; // whole text is single segment
      tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ttsUtteranceId");
      utteranceTexts.put("ttsUtteranceId", ttsRequest.text);
    }
  }

  /**
   * Splits after each period followed by whitespace, so "Hi there. Bye now." gives "Hi there." and
   * "Bye now.". With fewer than two pieces it falls back to six-word chunks, so 14 words give
   * chunks of 6, 6 and 2, and empty text yields one empty chunk.
   */
  private String[] splitIntoSegments(String text) {
    String[] sentences = text.split("(?<=\\.)\\s+");

    if (sentences.length < 2) {
      // chunks of six words each
      String[] words = text.trim().split("\\s+");
      List<String> chunks = new ArrayList<>();
      for (int i = 0; i < words.length; i += 6) {
        StringBuilder chunk = new StringBuilder(words[i]);
        for (int j = i + 1; j < Math.min(i + 6, words.length); j++) {
          chunk.append(' ').append(words[j]);
        }
        chunks.add(chunk.toString());
      }
      sentences = chunks.toArray(new String[0]);
    }
    return sentences;
  }

  /**
   * Estimates 350 ms per word plus 5 ms per average character per word, divides by the speech rate
   * (a non-positive rate counts as 1), then trims 5% above pitch 1.5 or adds 5% below 0.75. For
   * "hello big world" at rate 2: (1050 + 65) / 2 gives 557 ms. Null or blank text gives 0.
   */
  private Long estimateDurationMs(String text, TtsRequest ttsRequest) {
    if (text == null || text.trim().isEmpty()) {
      return 0L;
    }

    String[] words = text.trim().split("\\s+");
    int wordCount = words.length;

    float wpm = ttsRequest.speechRate > 0 ? ttsRequest.speechRate : 1.0f;

    int totalChars = 0;
    for (String word : words) {
      totalChars += word.length();
    }

    float avgWordLength = wordCount > 0 ? (float) totalChars / wordCount : 0;

    // Estimate with word length in mind
    float baseMsPerWord = 350f;
    float lengthFactor = 5f;

    float baseDurationMs = wordCount * baseMsPerWord + avgWordLength * lengthFactor * wordCount;
    float approximateDurationMs = baseDurationMs / wpm;

    // High pitch shortens the estimate, low pitch lengthens it
    float pitch = ttsRequest.pitch;
    if (pitch > 1.5) {
      approximateDurationMs *= 0.95f;
    } else if (pitch < 0.75) {
      approximateDurationMs *= 1.05f;
    }

    return (long) approximateDurationMs;
  }

  private void clearProgress() {
    progressBar.setIndeterminate(false);
    progressBar.setProgress(0);
  }

  private void clearProgressDeferred() {
    progressBar.setIndeterminate(false);
    progressBar.setProgress(0);
  }

  /**
   * Only acts while speaking. tts.stop() discards queued segments without touching segmentIndex,
   * and a later startPlayback calls speakText, which starts the text over.
   */
  @Override
  public boolean pausePlayback() {
    if (tts != null && speaking) {
      tts.stop();
      this.paused = true;
      this.speaking = false;

      if (loadingView != null) {
        loadingView.setVisibility(View.GONE);
      }

      if (progressAnimator != null && progressAnimator.isRunning()) {
        progressAnimator.cancel();
      }

      if (progressBar != null) {
        handler.post(() -> clearProgressDeferred());
      }

      return true;
    }
    return false;
  }

  /**
   * Shuts down and drops the engine, so the next startPlayback builds a fresh one through onInit;
   * returns whether speech was in progress before the call.
   */
  @Override
  public boolean cancel() {
    boolean wasSpeaking = speaking;
    if (tts != null) {
      tts.stop();
      tts.shutdown();
      tts = null;
    }
    speaking = false;
    paused = true;
    prepared = false;
    preparing = false;
    postIcon(pauseIconRes);

    if (progressAnimator != null && progressAnimator.isRunning()) {
      progressAnimator.cancel();
    }

    if (loadingView != null) {
      loadingView.setVisibility(View.GONE);
    }

    if (progressBar != null) {
      handler.post(() -> clearProgress());
    }

    return wasSpeaking;
  }

  /**
   * Does nothing without a play button; otherwise the icon change is posted through handler, so
   * listener callbacks can call it too.
   */
  public void postIcon(int icon) {
    if (playButton == null) {
      return;
    }

    handler.post(() -> setIconResource(icon));
  }

  public boolean isSpeaking() {
    return speaking;
  }

  public boolean isPlaying() {
    return speaking && !paused;
  }
}
