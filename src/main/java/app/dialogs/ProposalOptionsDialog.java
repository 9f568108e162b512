/*
 * Bottom sheet that edits one Qcm's proposition options: case sensitivity, proposition
 * randomization, smart input, and the per-exercise limits on total and true propositions. The Qcm
 * comes from setQcm, onCreate binds views and listeners and then sets ready, and
 * refreshViews/updateViews redraw toggles and labels from the Qcm's extras and getters. Each user
 * change first goes through checkValidators, where registered ProposalValidator instances can veto
 * it by event name and proposed value, and only accepted changes are written to the Qcm. On "open"
 * questions case sensitivity and smart input conflict, so turning one on can raise a dialog asking
 * which to keep. Validators are dropped when the window detaches.
 */
package app.dialogs;

import core.BackHandler;
import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.dialog.InputDialog;

import app.io2.AppUtils;
import app.io2.ParcelableValueHolder;

import links.LinkDialog;

import app.media2.QuestionTypeResources;

import app.resources2.DrawableIds;
import app.resources2.IdIds;
import app.resources2.LayoutIds;
import app.resources2.StringIds2;

import utils.ResourceUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.QcmTypeHandler;
import com.quasatro.core.utils.Bundle;

import it.beppi.tristatetogglebutton_library.TriStateToggleButton;
import it.beppi.tristatetogglebutton_library.TriStateToggleButton.ToggleStatus;

import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Acts as the single click listener for the help views, the plus/minus steppers and the two limit
 * labels, dispatching in onClick by comparing the clicked view to each field.
 */
public class ProposalOptionsDialog extends BottomSheetDialog implements BackHandler, View.OnClickListener {
    /**
     * Returns false and does nothing until onCreate has bound the views, since updateViews
     * dereferences every view field; once ready, a Qcm must have been set because updateViews
     * reads it without a null check.
     */
    public boolean refreshViews() {
        if (!ready) return false;
        updateViews(qcm);
        return true;
    }

    /**
     * Only the on state counts, so mid and off both mean case-insensitive and case sensitivity has
     * no third value.
     */
    private boolean isOnState(ToggleStatus state) {
        return ToggleStatus.on == state;
    }

    /**
     * Mid maps to null, which applySmartInput treats as removing the smart-input extra so
     * updateViews shows the automatic state.
     */
    private Boolean toSmartInputValue(ToggleStatus state) {
        if (ToggleStatus.mid == state) return null;
        else if (ToggleStatus.off == state) return false;
        else if (ToggleStatus.on == state) return true;
        else return null;
    }

    /**
     * Mid and any unrecognised status both fall back to IF_NEEDED, which updateViews displays as
     * the mid toggle with the auto label.
     */
    private String toRandomizationType(ToggleStatus state) {
        if (ToggleStatus.mid == state) return Qcm.PROPOSITION_RANDOMIZATION_TYPE_IF_NEEDED;
        else if (ToggleStatus.off == state) return Qcm.PROPOSITION_RANDOMIZATION_TYPE_NEVER;
        else if (ToggleStatus.on == state) return Qcm.PROPOSITION_RANDOMIZATION_TYPE_ALWAYS;
        else return Qcm.PROPOSITION_RANDOMIZATION_TYPE_IF_NEEDED;
    }

    /**
     * Bound in onCreate and null before it, which is why refreshViews checks ready.
     */
    TriStateToggleButton caseSensitiveToggle, randomizationToggle, smartInputToggle;
    TextView questionText, sentenceText, smartInputText, helpText, typeText, maxAnswersText, maxTrueAnswersText, explanationText;
    View questionHelpView, questionHelpButton, randomizationRow, fillBlankHelpView, maxAnswersHelpButton, maxTrueAnswersHelpButton, maxAnswersPlusButton, maxAnswersMinusButton, maxTrueAnswersPlusButton, maxTrueAnswersMinusButton, orderSection;


    /**
     * Opens the URI through an ACTION_VIEW intent on the host activity; any exception from parsing
     * or starting it is printed and reported with a short toast instead of propagating.
     */
    private void openLink(String link) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(link));
            host.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(host, StringIds2.link_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Set only when the dialog is constructed with a FragmentActivity; the conflict dialogs, help
     * dialogs, number prompt and link opening all use it.
     */
    FragmentActivity host;

    public ProposalOptionsDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        if (context instanceof FragmentActivity)
            this.host = (FragmentActivity) context;
    }

    /**
     * Turned true only at the end of onCreate, after every view is bound and every listener
     * installed.
     */
    boolean ready = false;
    /**
     * Filled by registerValidator, read by checkValidators on every change, and emptied in
     * onDetachedFromWindow.
     */
    ConcurrentLinkedQueue<ProposalValidator> validators = new ConcurrentLinkedQueue<>();

    // A validator returning true vetoes the change.
    private boolean checkValidators(String event, Object value) {
        // Starts true and ANDs in each validator's negated answer, so with validators returning
        // false, true, false the result is false; &= does not short-circuit, so every validator is
        // still called after a veto.
        boolean accept = true;
        if (!validators.isEmpty()) {
            // One holder wraps the value and is shared by all validators; with no validators
            // nothing is wrapped and the change is accepted.
            ParcelableValueHolder parcelable = new ParcelableValueHolder(value);
            for (ProposalValidator validator : validators) accept &= !validator.validate(qcm, event, parcelable);
        }
        return accept;
    }

    /**
     * Stores the default flag in the Qcm extras and copies it onto every proposition, then
     * resolves the conflict with smart input for open questions.
     */
    private void applyCaseSensitive(boolean value) {
        qcm.putExtra("qcmmaker_default_case_sensitive", value);
        setPropositionsCaseSensitive(value);
        // Only turning case sensitivity on for an open question can conflict; if smart input is
        // explicitly enabled the user chooses, otherwise the smart-input toggle is just moved to
        // mid.
        if ("open".equals(qcm.getType()) && value) {
            if (qcm.getExtras().getBoolean("quasatro_allow_smart_input"))
                DialogUtils.buildMessageDialog(host, DrawableIds.ic_options_conflict, getContext().getString(StringIds2.option_conflict_title), getContext().getString(StringIds2.option_conflict_message, getContext().getString(StringIds2.case_sensitivity_format, "").replace("\n", ""), getContext().getString(StringIds2.smart_input_format, "").replace("\n", "")), new String[]{getContext().getString(StringIds2.keep_first_option), getContext().getString(StringIds2.keep_second_option)}, new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 dialog, int button) {
                        // The first option offered is case sensitivity, so the positive button
                        // keeps it and resets smart input to automatic, subject to the validators
                        // accepting a null value.
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            if (checkValidators("proposal_input_help", null)) {
                                smartInputToggle.setToggleMid(true);
                                qcm.getExtras().remove("quasatro_allow_smart_input");
                            }
                        } else {
                            // The other button keeps smart input by switching case sensitivity
                            // back off in the extras and on every proposition, again only if
                            // validators accept false.
                            if (checkValidators("proposal_case_sensitiveness", false)) {
                                caseSensitiveToggle.setToggleOff(true);
                                qcm.putExtra("qcmmaker_default_case_sensitive", false);
                                setPropositionsCaseSensitive(false);
                            }
                        }
                        // Redraws after the user's answer, which arrives after the redraw at the
                        // end of applyCaseSensitive has already run.
                        refreshViews();
                    }
                });
            else smartInputToggle.setToggleMid(true);
        }
        // Redraws immediately, while any conflict dialog is still waiting for an answer.
        refreshViews();
    }

    /**
     * Null removes the extra so the option returns to automatic; true or false is stored
     * explicitly.
     */
    private void applySmartInput(Boolean value) {
        if (value == null) qcm.getExtras().remove("quasatro_allow_smart_input");
        else {
            qcm.putExtra("quasatro_allow_smart_input", value);
            // Conflict check mirrors applyCaseSensitive but reads qcm.isCaseSensitive() rather
            // than the default-case extra.
            if (value && "open".equals(qcm.getType()) && qcm.isCaseSensitive())
                DialogUtils.buildMessageDialog(host, DrawableIds.ic_options_conflict, getContext().getString(StringIds2.option_conflict_title), getContext().getString(StringIds2.option_conflict_message, getContext().getString(StringIds2.smart_input_format, "").replace("\n", ""), getContext().getString(StringIds2.case_sensitivity_format, "").replace("\n", "")), new String[]{getContext().getString(StringIds2.keep_first_option), getContext().getString(StringIds2.keep_second_option)}, new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 dialog, int button) {
                        // Here smart input is the first option, so the positive button keeps it
                        // and turns case sensitivity off on the Qcm and all propositions.
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            if (checkValidators("proposal_case_sensitiveness", false)) {
                                caseSensitiveToggle.setToggleOff(true);
                                qcm.putExtra("qcmmaker_default_case_sensitive", false);
                                setPropositionsCaseSensitive(false);
                            }
                        } else {
                            // The other button keeps case sensitivity and puts smart input back to
                            // automatic.
                            if (checkValidators("proposal_input_help", null)) {
                                smartInputToggle.setToggleMid(true);
                                qcm.getExtras().remove("quasatro_allow_smart_input");
                            }
                        }
                        refreshViews();
                    }
                });
        }
        refreshViews();
    }

    /**
     * Pushes the Qcm's state into the toggles and labels, then shows or hides rows according to
     * the question type.
     */
    private void updateViews(Qcm qcm) {
        // A missing key counts as case-insensitive.
        boolean caseSensitive = qcm.getExtras().getBoolean("qcmmaker_default_case_sensitive", false);
        Bundle extras = qcm.getExtras();
        String randType = qcm.getPropositionRandomizationType();
        // The randomization label stays auto unless the type is exactly ALWAYS or NEVER.
        String randomizationLabel = getContext().getString(StringIds2.state_auto), smartInputLabel, caseLabel;
        if (caseSensitive) {
            caseSensitiveToggle.setToggleStatus(ToggleStatus.on);
            caseLabel = getContext().getString(StringIds2.case_sensitive_label);
        } else {
            caseSensitiveToggle.setToggleStatus(ToggleStatus.off);
            caseLabel = getContext().getString(StringIds2.case_insensitive_label);
        }
        // The randomization row is visible only for ALWAYS; the type-specific block below can hide
        // it again.
        if (Objects.equals(randType, Qcm.PROPOSITION_RANDOMIZATION_TYPE_ALWAYS)) {
            randomizationToggle.setToggleStatus(ToggleStatus.on);
            randomizationRow.setVisibility(View.VISIBLE);
            randomizationLabel = getContext().getString(StringIds2.state_on);
        } else {
            randomizationRow.setVisibility(View.GONE);
            if (Objects.equals(randType, Qcm.PROPOSITION_RANDOMIZATION_TYPE_NEVER)) {
                randomizationToggle.setToggleStatus(ToggleStatus.off);
                randomizationLabel = getContext().getString(StringIds2.state_off);
            } else if (randomizationToggle.getToggleStatus() != ToggleStatus.mid) {
                randomizationToggle.toggleMid();
            }
        }

        // Three states come from the extra: absent means auto, true means on, false means off.
        if (!extras.containsKey("quasatro_allow_smart_input")) {
            if (smartInputToggle.getToggleStatus() != ToggleStatus.mid)
                smartInputToggle.toggleMid();
            smartInputLabel = getContext().getString(StringIds2.state_auto);
        } else if (extras.getBoolean("quasatro_allow_smart_input")) {
            smartInputToggle.setToggleStatus(ToggleStatus.on);
            smartInputLabel = getContext().getString(StringIds2.state_on);
        } else {
            smartInputToggle.setToggleStatus(ToggleStatus.off);
            smartInputLabel = getContext().getString(StringIds2.state_off);
        }
        sentenceText.setText(getContext().getString(StringIds2.randomization_format, randomizationLabel));
        smartInputText.setText(getContext().getString(StringIds2.smart_input_format, smartInputLabel));
        questionText.setText(getContext().getString(StringIds2.case_sensitivity_format, caseLabel));
        // A limit of zero or below reads as no limit, so 3 shows "3" and 0 shows "∞".
        maxTrueAnswersText.setText(qcm.getMaxTruePropositionPerExercise() > 0 ? ("" + qcm.getMaxTruePropositionPerExercise()) : "∞");
        maxAnswersText.setText(qcm.getMaxPropositionPerExercise() > 0 ? ("" + qcm.getMaxPropositionPerExercise()) : "∞");
        typeText.setText(getContext().getString(StringIds2.type_text));
        helpText.setText(getContext().getString(StringIds2.help_text));
        // Type-specific visibility runs only when a type is set; the handler is looked up here but
        // consulted only in the else branch.
        if (qcm.getType() != null) {
            QcmTypeHandler handler = Quasatro.retrieveTypeHandler(qcm, QcmTypeHandler.DEFAULT);
            // Ordering and matching types hide the randomization and help controls, show the order
            // section, and put the type description under an explanation heading.
            if ("put_in_order".equals(qcm.getType()) || "match_each_column".equals(qcm.getType()) || "match_all_column".equals(qcm.getType())) {
                questionHelpButton.setVisibility(View.GONE);
                randomizationRow.setVisibility(View.GONE);
                fillBlankHelpView.setVisibility(View.GONE);
                questionHelpView.setVisibility(View.GONE);
                orderSection.setVisibility(View.VISIBLE);
                explanationText.setText(getContext().getString(StringIds2.explanation_label) + " :\n" + QuestionTypeResources.getQcmTypeDescription(getContext(), qcm));
            } else {
                // Types whose handler refuses randomization lose the randomization row and the
                // help buttons for both limits.
                if (!handler.isTypeAllowPropositionRandomization()) {
                    questionHelpButton.setVisibility(View.GONE);
                    randomizationRow.setVisibility(View.GONE);
                    maxAnswersHelpButton.setVisibility(View.GONE);
                    maxTrueAnswersHelpButton.setVisibility(View.GONE);
                }
                if ("fill_in_each_blank".equals(qcm.getType()) || "fill_in_all_blank".equals(qcm.getType()))
                    fillBlankHelpView.setVisibility(View.GONE);
                orderSection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Overwrites each proposition's own flag with the same value, so per-proposition settings do
     * not survive a change here.
     */
    private void setPropositionsCaseSensitive(boolean value) {
        for (Qcm.Proposition p : qcm.getPropositions())
            p.setCaseSensitive(value);
    }

    /**
     * Returns whatever AppUtils.addToQueue reports for adding the validator with the given
     * priority.
     */
    public boolean registerValidator(ProposalValidator validator, int priority) {
        return AppUtils.addToQueue(validators, validator, true, priority);
    }

    /**
     * Shared by every method here; set through setQcm before the views are refreshed.
     */
    Qcm qcm;

    /**
     * Does not redraw; when called after onCreate the caller must also call refreshViews.
     */
    public void setQcm(Qcm qcm) {
        this.qcm = qcm;
    }

    @Override
    public void onClick(View v) {
        // The five help views share one path: pick an icon, take the title from the current label
        // text, and show a message dialog.
        if (v == questionHelpView || v == fillBlankHelpView || v == questionHelpButton || v == maxAnswersHelpButton || v == maxTrueAnswersHelpButton) {
            int icon = DrawableIds.ic_help;
            // The ic_help icon and empty strings remain only if no branch below matches.
            String title = "", message = "";
            if (v == questionHelpView) {
                icon = DrawableIds.ic_case_sensitivity;
                title = questionText.getText().toString();
                message = getContext().getString(StringIds2.case_sensitivity_help);
            } else if (v == fillBlankHelpView) {
                icon = DrawableIds.ic_smart_input;
                title = smartInputText.getText().toString();
                message = getContext().getString(StringIds2.smart_input_help);
            } else if (v == questionHelpButton) {
                icon = DrawableIds.ic_randomization;
                title = sentenceText.getText().toString();
                message = getContext().getString(StringIds2.randomization_help);
            } else if (v == maxAnswersHelpButton) {
                icon = DrawableIds.ic_max_answers;
                // The title becomes the label plus the current limit, for example "label\n5", or
                // "∞" when the limit is zero or below.
                title = host.getString(StringIds2.max_answers_label) + "\n" + (qcm.getMaxPropositionPerExercise() > 0 ? qcm.getMaxPropositionPerExercise() : "∞");
                message = getContext().getString(StringIds2.max_answers_help);
            } else if (v == maxTrueAnswersHelpButton) {
                icon = DrawableIds.ic_max_answers;
                title = host.getString(StringIds2.max_true_answers_label) + "\n" + (qcm.getMaxTruePropositionPerExercise() > 0 ? qcm.getMaxTruePropositionPerExercise() : "∞");
                message = getContext().getString(StringIds2.max_true_answers_help);
            }
            // Line breaks in the help text become <br/> tags for the message dialog.
            message = message.replace("\n", "<br/>");
            // The first line of the title stays as the heading and the rest is put in brackets, so
            // "label\n5" is shown as "label (5)".
            DialogUtils.createMessageDialog(host, icon, title.replace("\n", " (") + ")", message).setLinkClickListener(new LinkDialog.LinkClickListener() {
                @Override
                public void onLinkClicked(String link, LinkDialog.LinkType linkType, String s) {
                    // Passes the callback's third argument, not link, to openLink.
                    openLink(s);
                }

                @Override
                public void onLongClick(String s) {

                }
            });
        } else if (v == maxTrueAnswersMinusButton || v == maxTrueAnswersPlusButton) {
            // Null means no change: minus at zero or below stays at no limit, while minus from 1
            // gives 0 (no limit) and plus from 0 gives 1.
            Integer value = null;
            if (v == maxTrueAnswersMinusButton) {
                if (qcm.getMaxTruePropositionPerExercise() > 0)
                    value = qcm.getMaxTruePropositionPerExercise() - 1;
            } else {
                value = qcm.getMaxTruePropositionPerExercise() + 1;
            }
            if (value != null && checkValidators("proposal_max_true_answer", value))
                qcm.setMaxTruePropositionPerExercise(value);
            // Redrawn from the Qcm, so a vetoed change leaves the old value on screen.
            maxTrueAnswersText.setText(qcm.getMaxTruePropositionPerExercise() > 0 ? ("" + qcm.getMaxTruePropositionPerExercise()) : "∞");
        } else if (v == maxAnswersMinusButton || v == maxAnswersPlusButton) {
            // Zero stands for no limit and is what the minus button proposes once the limit is 2
            // or below.
            int value = 0;
            if (v == maxAnswersMinusButton) {
                // Going below 2 means no limit (0).
                if (qcm.getMaxPropositionPerExercise() > 2)
                    value = qcm.getMaxPropositionPerExercise() - 1;
            } else {
                // Plus from no limit jumps straight to 2 (0 + 1 + 1), otherwise it adds one, so 3
                // becomes 4.
                value = qcm.getMaxPropositionPerExercise() + 1 + (qcm.getMaxPropositionPerExercise() <= 0 ? 1 : 0);
            }
            // Unlike the true-answers branch, the proposed value is always validated, even when
            // minus was pressed at no limit.
            if (checkValidators("proposal_max_answer", value))
                qcm.setMaxPropositionPerExercise(value);
            // Here a stored 1 also reads as "∞", because the threshold is above 1 rather than
            // above 0.
            maxAnswersText.setText(qcm.getMaxPropositionPerExercise() > 1 ? ("" + qcm.getMaxPropositionPerExercise()) : "∞");
        } else if (v == maxAnswersText || v == maxTrueAnswersText) {
            // The label's text prefills the prompt; "∞" is not all digits, so the field starts
            // empty.
            String s = ((TextView) v).getText().toString();
            if (!TextUtils.isDigitsOnly(s)) s = "";
            // Opens a numeric input prompt on the host; the result arrives through onComplete,
            // which hands it to applyInput.
            InputDialog.show(host, host.getString(StringIds2.max_value_input_title) + "!", null, s, host.getString(StringIds2.max_value_input_hint) + "...", new ResultCallback2() {
                public void applyInput(String result) {
                    // Empty input shows "∞" and a long toast saying there is no limit.
                    if (TextUtils.isEmpty(result)) {
                        ((TextView) v).setText("∞");
                        Toast.makeText(host, host.getString(StringIds2.no_limit_message) + " !", Toast.LENGTH_LONG).show();
                    } else
                        ((TextView) v).setText(result);
                    ((TextView) v).setText(!TextUtils.isEmpty(result) ? result : "∞");
                    // The typed text is converted with ResourceUtils.toInt and sent to the
                    // validator for whichever label was tapped.
                    int max = ResourceUtils.toInt(result);
                    if (v == maxAnswersText) {
                        if (checkValidators("proposal_max_answer", max))
                            qcm.setMaxPropositionPerExercise(max);
                    } else {
                        if (checkValidators("proposal_max_true_answer", max))
                            qcm.setMaxTruePropositionPerExercise(max);
                    }
                    // Redraws from the Qcm, so a vetoed value on the label is replaced by the
                    // stored limit.
                    refreshViews();
                }

                @Override
                public void onComplete(Object o) {
                    // The prompt's result is cast to String before being applied.
                    applyInput((String) o);
                }
            }).setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.bottom_sheet_proposition_options);
        // Stretches the sheet window to fill both dimensions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        caseSensitiveToggle = findViewById(IdIds.case_sensitive_toggle);
        randomizationToggle = findViewById(IdIds.randomization_toggle);
        smartInputToggle = findViewById(IdIds.smart_input_toggle);
        questionText = findViewById(IdIds.question_text);
        sentenceText = findViewById(IdIds.sentence_text);
        smartInputText = findViewById(IdIds.smart_input_text);
        helpText = findViewById(IdIds.help_text);
        typeText = findViewById(IdIds.type_text);
        maxAnswersText = findViewById(IdIds.max_answers_text);
        maxTrueAnswersText = findViewById(IdIds.max_true_answers_text);
        explanationText = findViewById(IdIds.explanation_text);
        questionHelpView = findViewById(IdIds.question_help_view);
        questionHelpButton = findViewById(IdIds.question_help_button);
        randomizationRow = findViewById(IdIds.randomization_row);
        fillBlankHelpView = findViewById(IdIds.fill_blank_help_view);
        maxAnswersHelpButton = findViewById(IdIds.max_answers_help_button);
        maxTrueAnswersHelpButton = findViewById(IdIds.max_true_answers_help_button);
        maxAnswersPlusButton = findViewById(IdIds.max_answers_plus_button);
        maxAnswersMinusButton = findViewById(IdIds.max_answers_minus_button);
        maxTrueAnswersPlusButton = findViewById(IdIds.max_true_answers_plus_button);
        maxTrueAnswersMinusButton = findViewById(IdIds.max_true_answers_minus_button);
        orderSection = findViewById(IdIds.order_section);
        questionHelpView.setOnClickListener(this);
        fillBlankHelpView.setOnClickListener(this);
        questionHelpButton.setOnClickListener(this);
        maxAnswersHelpButton.setOnClickListener(this);
        maxTrueAnswersHelpButton.setOnClickListener(this);
        maxAnswersPlusButton.setOnClickListener(this);
        maxAnswersMinusButton.setOnClickListener(this);
        maxTrueAnswersPlusButton.setOnClickListener(this);
        maxTrueAnswersMinusButton.setOnClickListener(this);
        maxTrueAnswersText.setOnClickListener(this);
        maxAnswersText.setOnClickListener(this);
        // Mid counts as off; a veto redraws from the Qcm, which puts the toggle back to its stored
        // state.
        caseSensitiveToggle.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(ToggleStatus status, boolean value, int toggleIntValue) {
                boolean newValue = isOnState(status);
                if (checkValidators("proposal_case_sensitiveness", newValue))
                    applyCaseSensitive(newValue);
                else refreshViews();
            }
        });
        // The randomization type is written directly without conflict checks, and the view is
        // redrawn whether or not it was accepted.
        randomizationToggle.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(ToggleStatus status, boolean value, int toggleIntValue) {
                String newValue = toRandomizationType(status);
                if (checkValidators("proposal_randomization_type", newValue))
                    qcm.setPropositionRandomizationType(newValue);
                refreshViews();
            }
        });
        // A veto redraws so the toggle returns to the stored smart-input state; an accepted value
        // may still open the conflict dialog in applySmartInput.
        smartInputToggle.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(ToggleStatus status, boolean value, int toggleIntValue) {
                Boolean newValue = toSmartInputValue(status);
                if (checkValidators("proposal_input_help", newValue))
                    applySmartInput(newValue);
                else refreshViews();
            }
        });
        // Set only after every view and listener exists, so refreshViews can touch them.
        ready = true;
        // Draws at once if a Qcm was set before creation; otherwise the first redraw waits for the
        // caller.
        if (qcm != null) refreshViews();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Validators do not outlive a detach; showing the same instance again needs them
        // registered again.
        validators.clear();
    }

    @Override
    protected void onStart() {
        // Adds nothing to the base class's start handling.
        super.onStart();
    }

    /**
     * Returning true from validate vetoes a change. The event names used here are
     * proposal_case_sensitiveness, proposal_randomization_type, proposal_input_help,
     * proposal_max_answer and proposal_max_true_answer, and the wrapped value may be null when
     * smart input is set back to automatic.
     */
    public interface ProposalValidator {
        boolean validate(Qcm qcm, String event, ParcelableValueHolder value);
    }

}
