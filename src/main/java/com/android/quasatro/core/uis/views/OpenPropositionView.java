package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.utils.QcmUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import display.PropositionViewContract;
import exercise.ExerciseStateListener;
import exercise.ExerciseView;
import res.ColorRes;
import utils.Haptics;

/**
 * The answer of an open question, typed in one field. An embedded keyboard can offer the letters
 * of the answer mixed with others, to type it by taps.
 */
public class OpenPropositionView extends LinearLayout implements ExerciseView, PropositionViewContract {

    final AnswerEditText editText;
    final LinearLayout keyboardView;
    final TextView correctionView;
    final ColorStateList defaultTextColors;
    Exercise exercise;
    ExerciseResult result;
    ExerciseStateListener exerciseStateListener;
    boolean displayGoodAnswerOnCorrection;
    boolean embeddedKeyboardEnable;
    long feedbackVibrationDuration;
    boolean refreshing;
    final int successColor, failureColor;

    public OpenPropositionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        successColor = context.getResources().getColor(ColorRes.FULL_SUCCESS);
        failureColor = context.getResources().getColor(ColorRes.FAILURE);

        editText = new AnswerEditText(context);
        defaultTextColors = editText.getTextColors();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onAnswerTyped(s.toString());
            }
        });
        keyboardView = new LinearLayout(context);
        keyboardView.setOrientation(VERTICAL);
        keyboardView.setVisibility(GONE);
        correctionView = new TextView(context);
        correctionView.setTextColor(successColor);
        correctionView.setVisibility(GONE);

        addView(editText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(keyboardView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(correctionView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public AnswerEditText getEditText() {
        return editText;
    }

    /**
     * The typed text is the exercise's answer (trimmed when the field trims); the listener hears
     * of each change until the answer is graded.
     */
    void onAnswerTyped(String text) {
        if (exercise == null || result != null || refreshing)
            return;

        String label = editText.allowInputTextAutoTrimming ? text.trim() : text;

        if (exercise.hasProposition() && label.equals(exercise.getAnswer(0).getLabel()))
            return;

        exercise.setAnswer(label);

        if (exerciseStateListener != null)
            exerciseStateListener.onExerciseStateChanged(exercise);
    }

    /**
     * Input stops; the answer turns to the success or failure colour and, where good answers are
     * displayed, a wrong one is followed by the expected text.
     */
    @Override
    public ExerciseResult getResult() {
        if (result != null)
            return result;
        else if (exercise == null || !exercise.hasProposition())
            return null;

        setInputEnable(false);
        int[] outcome = QcmUtils.evaluate(exercise);
        boolean right = outcome[0] > 0 && outcome[1] == 0;
        editText.setTextColor(right ? successColor : failureColor);

        if (!right && displayGoodAnswerOnCorrection) {
            correctionView.setText(getExpectedAnswer());
            correctionView.setVisibility(VISIBLE);
        }

        result = new ExerciseResult(exercise);
        return result;
    }

    /**
     * The first right proposition's text; empty without one.
     */
    String getExpectedAnswer() {
        for (Qcm.Proposition proposition : exercise.getCorrectAnswers()) {
            if (proposition.getTruth() && proposition.getLabel() != null)
                return proposition.getLabel();
        }

        return "";
    }

    @Override
    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
        result = null;
        refresh();
        buildKeyboard();
    }

    /**
     * Clears the answer and the correction; input is allowed again.
     */
    @Override
    public void reset() {
        result = null;

        if (exercise != null)
            exercise.reset();

        editText.setTextColor(defaultTextColors);
        correctionView.setVisibility(GONE);
        refresh();
        setInputEnable(true);
        buildKeyboard();
    }

    /**
     * The field shows the exercise's answer.
     */
    @Override
    public void refresh() {
        String label = exercise != null && exercise.hasProposition() ? exercise.getAnswer(0).getLabel() : null;
        refreshing = true;
        try {
            editText.setText(label != null ? label : "");
        } finally {
            refreshing = false;
        }
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswerOnCorrection) {
        this.displayGoodAnswerOnCorrection = displayGoodAnswerOnCorrection;
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener exerciseStateListener) {
        this.exerciseStateListener = exerciseStateListener;
    }

    @Override
    public void setInputEnable(boolean enable) {
        editText.setEnabled(enable);

        for (int i = 0; i < keyboardView.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) keyboardView.getChildAt(i);

            for (int j = 0; j < row.getChildCount(); j++)
                row.getChildAt(j).setEnabled(enable);
        }
    }

    @Override
    public void setTextSize(float textSizeInSp) {
        editText.setTextSize(textSizeInSp);
    }

    /**
     * With the embedded keyboard, the field takes its input from the keys instead of the
     * system's keyboard.
     */
    public void setEmbeddedKeyboardEnable(boolean enable) {
        this.embeddedKeyboardEnable = enable;
        editText.setShowSoftInputOnFocus(!enable);
        buildKeyboard();
    }

    /**
     * How long a key of the embedded keyboard vibrates when tapped; 0 for no vibration.
     */
    public void setFeedbackVibrationDuration(long feedbackVibrationDuration) {
        this.feedbackVibrationDuration = feedbackVibrationDuration;
    }

    /**
     * Rows of 7 keys: the letters of the expected answer, others up to 14 keys at least, all
     * mixed, then a key that takes off the last letter.
     */
    void buildKeyboard() {
        keyboardView.removeAllViews();

        if (!embeddedKeyboardEnable || exercise == null || !exercise.hasProposition()) {
            keyboardView.setVisibility(GONE);
            return;
        }

        String expected = getExpectedAnswer();
        Qcm.Proposition first = exercise.getCorrectAnswer(0);

        if (!first.isCaseSensitive())
            expected = expected.toLowerCase();

        List<String> keys = new ArrayList<>();

        for (int i = 0; i < expected.length(); i++) {
            String key = String.valueOf(expected.charAt(i));

            if (!keys.contains(key))
                keys.add(key);
        }

        for (char c = 'a'; keys.size() < 14 && c <= 'z'; c++) {
            String key = String.valueOf(c);

            if (!keys.contains(key) && !keys.contains(key.toUpperCase()))
                keys.add(key);
        }

        Collections.shuffle(keys);
        keys.add("\u232B");

        LinearLayout row = null;

        for (int i = 0; i < keys.size(); i++) {
            if (i % 7 == 0) {
                row = new LinearLayout(getContext());
                keyboardView.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }

            final String key = keys.get(i);
            Button button = new Button(getContext());
            button.setText(key);
            button.setAllCaps(false);
            button.setOnClickListener(v -> onKeyTapped(key));
            row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        keyboardView.setVisibility(VISIBLE);
    }

    void onKeyTapped(String key) {
        Editable text = editText.getText();

        if (text == null)
            return;

        if ("\u232B".equals(key)) {
            if (text.length() > 0)
                text.delete(text.length() - 1, text.length());
        } else
            text.append(key);

        if (feedbackVibrationDuration > 0)
            Haptics.vibrate(getContext(), feedbackVibrationDuration);
    }

    /**
     * The field an open answer is typed in.
     */
    public static class AnswerEditText extends AppCompatEditText {
        boolean allowInputTextAutoTrimming;

        public AnswerEditText(Context context) {
            super(context);
        }

        /**
         * One line, closed by the keyboard's done action.
         */
        public void setSingleLineInput(boolean singleLine) {
            setSingleLine(singleLine);
            setImeOptions(singleLine ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_NULL);
        }

        /**
         * The answer is kept without its leading and trailing spaces.
         */
        public void setAllowInputTextAutoTrimming(boolean allowInputTextAutoTrimming) {
            this.allowInputTextAutoTrimming = allowInputTextAutoTrimming;
        }
    }
}
