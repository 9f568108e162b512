/*
 * Shows a dialog where the user enters text and sets a question count and a language choice for
 * generating quiz questions from that text. newInstance applies the texts, callback and config
 * builder, defaulting to ten questions, and then shows the dialog; onViewCreated finds the views
 * and wires their listeners. The count buttons, the count field and the language toggle all write
 * into one shared builder, while generatorConfig is a snapshot that is read only for its locale.
 * Either dialog button first requires non-empty text, then passes the button to the base class and
 * dismisses; onButtonClicked hands the callback the text with a freshly built config.
 */
package quiz;

import app.core.ResultCallback;

import app.dialog.AlertDialogFragment2;

import app.resources2.DrawableIds;
import app.resources2.IdIds;
import app.resources2.LayoutIds;
import app.resources2.StringIds2;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.creator.plugins.gpt.core.TextPromptQcmGenerator;
import com.quasatro.core.utils.Pair;

import it.beppi.tristatetogglebutton_library.TriStateToggleButton;

import utils.Haptics;
import utils.ResourceUtils;
import utils.StringUtils;

public class AiPromptDialog extends AlertDialogFragment2 {


    View hintIconA, hintIconB, decrementButton, incrementButton;
    EditText countField;

    TriStateToggleButton languageToggle;
    TextView firstHintLabel;
    TextView secondHintLabel;
    /**
     * Mutable builder that every control writes into; onButtonClicked builds a fresh config from
     * it for each result.
     */
    TextPromptQcmGenerator.Config.Builder configBuilder;
    /**
     * Snapshot built once in setConfigBuilder, so later builder edits don't reach it; only its
     * locale is read, by the language toggle.
     */
    TextPromptQcmGenerator.Config generatorConfig;
    /**
     * May be null, in which case button clicks deliver no result.
     */
    ResultCallback completionCallback;

    private TextWatcher textWatcher;

    /**
     * Emptiness is judged by StringUtils.isEmpty; on failure the input view shows an error and
     * takes focus.
     */
    private boolean isInputValid() {
        if (StringUtils.isEmpty(getInputText())) {
            getInputView().setError(getString(StringIds2.quizPleaseWriteSomeText));
            getInputView().requestFocus();

            return false;
        }
        return true;
    }

    private void onCountButtonClick(View v) {


        if (v.getId() == IdIds.qcmPromptCountDecrement) {
            int count = ResourceUtils.toInt(countField.getText()) - 1;
            // The floor is five: from 5 the candidate 4 is refused with an error and a 40 ms
            // vibration, and the field stays at 5.
            if (count < 5) {
                countField.setError("It can't be less than five(5)!");
                countField.requestFocus();
                Haptics.vibrate(getActivity(), 40);
            } else {
                countField.setError(null);
                // setText also fires the count watcher, which puts the same count on the builder
                // before the next line does.
                countField.setText(String.valueOf(count));
                configBuilder.setQuestionCount(count);
            }

        } else if (v.getId() == IdIds.qcmPromptCountIncrement) {
            int count = ResourceUtils.toInt(countField.getText()) + 1;
            countField.setError(null);
            countField.setText(String.valueOf(count));
            configBuilder.setQuestionCount(count);
        }
    }

    /**
     * Toggles a help popup on a label: icon A pairs with the first label, icon B with the second,
     * and a click while the popup shows clears it.
     */
    private void onHintClick(View v) {


        TextView textHost = null;
        String message = null;
        Drawable drawable = null;

        if (v == hintIconA) {
            textHost = firstHintLabel;
            message = getString(StringIds2.quizGptPrompt2);
        } else if (v == hintIconB) {
            textHost = secondHintLabel;
            message = getString(StringIds2.quizGptPrompt1);

        }

        if (textHost != null) {
            if (textHost.getError() != null || message == null) {
                textHost.setError(null);
            } else {
                drawable = getContext().getResources().getDrawable(DrawableIds.ic_action_help);
                // TextView.setError with an icon needs bounds already set on the drawable, so the
                // intrinsic size is applied.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                textHost.setError(message, drawable);
                textHost.requestFocus();
            }
        }

    }

    private static void onHintFocusChanged(View v, boolean hasFocus) {

        TextView tv = ((TextView) v);
        if (!hasFocus && tv.getError() != null) tv.setError(null);


    }

    /**
     * With b true the builder gets generatorConfig's locale and the label names it, e.g. "Use quiz
     * language (french)" under an English default; with b false the locale is cleared.
     */
    private void onLanguageToggled(TriStateToggleButton.ToggleStatus toggleStatus, boolean b, int i) {

        String msg = "Use quiz language";

        if (b) {
            java.util.Locale locale = generatorConfig.getLocale();
            if (locale != null)
                msg += " (" + generatorConfig.getLocale().getDisplayName().toLowerCase() + ")";
            configBuilder.setLocale(generatorConfig.getLocale());

        } else {
            configBuilder.setLocale(null);
            msg = "Use entered text language";

        }

        msg += "\nfor the AI generated questions.";

        secondHintLabel.setText(msg);
    }

    private void onDialogButtonClick(Button button, View v) {
        if (isInputValid()) {
            // Both dialog buttons share this listener, so any view other than the positive button
            // counts as negative.
            int wh = (v == button ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            // The chosen button goes to the base class's onClick before dismissal; invalid input
            // only vibrates.
            onClick(getDialog(), wh);
            dismiss();
        } else
            Haptics.vibrate(getActivity(), 40);
    }

    /**
     * When the count field gains focus holding a value read as 0, its text is selected after a 200
     * ms delay, so typing replaces it.
     */
    private static void onCountFocusChanged(EditText editText, View v, boolean focused) {

        if (focused && ResourceUtils.toInt(editText.getText()) == 0) {

            v.postDelayed(editText::selectAll, 200);

        }

    }

    private void attachCountWatcher(EditText textView) {
        textView.setOnFocusChangeListener((v, f) -> onCountFocusChanged(textView, v, f));

        // Removing the earlier watcher keeps repeated calls from stacking updaters on the field.
        if (textWatcher != null)
            textView.removeTextChangedListener(textWatcher);

        textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable e) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit writes the parsed value straight to the builder, without the floor of
                // five that the decrement button enforces.
                configBuilder.setQuestionCount(ResourceUtils.toInt(s));
            }
        };
        textView.addTextChangedListener(textWatcher);
    }


    private void setConfigBuilder(TextPromptQcmGenerator.Config.Builder b) {
        // A null builder is replaced by a default one with ten questions.
        if (b == null)
            b = new TextPromptQcmGenerator.Config.Builder().setQuestionCount(10);
        this.configBuilder = b;
        this.generatorConfig = this.configBuilder.build();
    }

    /**
     * The settings, the callback and the builder are all applied before show, so they are in place
     * when the views are created.
     */
    public static AiPromptDialog newInstance(FragmentActivity fragment, ResultCallback c, TextPromptQcmGenerator.Config.Builder b) {

        AiPromptDialog d = new AiPromptDialog();
        d.setTitle(fragment.getString(StringIds2.text) + " (Beta)");
        d.setMessage(fragment.getString(StringIds2.quizGptPromptMessage));
        d.setInputHint(fragment.getString(StringIds2.nQuestions));
        d.setContentLayout(LayoutIds.dialog_prompt_to_questions);
        d.completionCallback = c;
        d.setConfigBuilder(b);
        d.setIconResource(DrawableIds.ic_action_text);
        d.setInputVisible(true);
        d.setPositiveButtonText(fragment.getString(StringIds2.generateQuiz));
        d.setNeutralButtonText(fragment.getString(StringIds2.cancel));
        d.setInputFocusable(false);
        d.setHideKeyboardOnShow(false);
        d.setLockOrientation(true);


        d.show(fragment.getSupportFragmentManager(), "MarksDefEditDialog");


        return d;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        // Positive and negative both deliver the input text with a config built at that moment;
        // the neutral button delivers nothing here.
        if ((which == DialogInterface.BUTTON_POSITIVE || which == DialogInterface.BUTTON_NEGATIVE) && completionCallback != null)
            completionCallback.onResult(new Pair<>(getInputText(), configBuilder.build()));
    }

    @Override
    protected void onViewCreated(View v) {
        hintIconB = v.findViewById(IdIds.qcmPromptHintIconB);
        hintIconA = v.findViewById(IdIds.qcmPromptHintIconA);
        decrementButton = v.findViewById(IdIds.qcmPromptCountDecrement);
        incrementButton = v.findViewById(IdIds.qcmPromptCountIncrement);
        firstHintLabel = ((TextView) v.findViewById(IdIds.qcmPromptHintLabelA));
        secondHintLabel = ((TextView) v.findViewById(IdIds.qcmPromptHintLabelB));
        countField = v.findViewById(IdIds.qcmPromptCount);
        languageToggle = v.findViewById(IdIds.qcmPromptLanguage);


        final AiPromptDialog dialog = AiPromptDialog.this;

        // The count buttons then share one listener told apart by view id, and the hint icons
        // share another told apart by identity.
        attachCountWatcher(countField);

        View.OnClickListener onClickListener = dialog::onCountButtonClick;

        decrementButton.setOnClickListener(onClickListener);


        incrementButton.setOnClickListener(onClickListener);

        onClickListener = dialog::onHintClick;

        View.OnFocusChangeListener onFocusChangeListener = AiPromptDialog::onHintFocusChanged;

        firstHintLabel.setOnFocusChangeListener(onFocusChangeListener);
        secondHintLabel.setOnFocusChangeListener(onFocusChangeListener);

        // Labels must be focusable, also in touch mode, for onHintClick's requestFocus and for the
        // focus listener that clears popups.
        firstHintLabel.setFocusable(true);
        secondHintLabel.setFocusable(true);

        firstHintLabel.setFocusableInTouchMode(true);
        secondHintLabel.setFocusableInTouchMode(true);


        hintIconB.setOnClickListener(onClickListener);
        hintIconA.setOnClickListener(onClickListener);

        languageToggle.setOnToggleChanged(dialog::onLanguageToggled);

        Button positiveButton = getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = getButton(DialogInterface.BUTTON_NEGATIVE);

        View.OnClickListener onDialogButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.onDialogButtonClick(positiveButton, v);
            }
        };

        positiveButton.setOnClickListener(onDialogButtonClickListener);
        negativeButton.setOnClickListener(onDialogButtonClickListener);


    }


}
