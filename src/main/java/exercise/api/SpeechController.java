/*
 * Text-to-speech contract: reports speaking and ready states and speaks an Exercise, sending
 * progress to an UtteranceProgressListener.
 */
package exercise.api;

import android.speech.tts.UtteranceProgressListener;

import com.quasatro.core.entities.Exercise;

public interface SpeechController {

    boolean isSpeaking();

    boolean isReady();

    boolean speak(Exercise text, UtteranceProgressListener listener);
}
