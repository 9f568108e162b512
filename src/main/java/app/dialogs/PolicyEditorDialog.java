/*
 * Builds the dialog in createEditorDialog with the policy to edit, fills the form from that policy
 * once the views exist (onViewsReady), and turns the form back into a policy (buildDefinition)
 * when the positive button is pressed. The same defaults are used both when the stored data lacks
 * a value and when a field can't be read as a number: 1 mark per correct answer, 0 deducted, 0 for
 * an empty answer, and both boxes unchecked.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.solrozo.qcm.maker.R;

import app.dialog.AlertDialogFragment2;
import data.EntityStore;

/**
 * Edits a scoring policy (a simple rating policy): its name, the marks added per correct answer,
 * taken per wrong one and given for an empty answer, whether each correct answer of an exercise
 * counts and whether the final score may be negative. Saving writes it to the store and tells the
 * save listener (with the button pressed); a null policy makes a new one.
 */
public class PolicyEditorDialog extends AlertDialogFragment2 {

    /**
     * Called from onButtonClicked with the positive button's code as requestCode and the policy
     * just built.
     */
    public interface PolicySaveListener {
        void onSaved(int requestCode, RatingPolicyDefinition policyDefinition);
    }

    /**
     * Null for a new policy. After each save it holds the saved policy, so a second save edits
     * that one through buildUpon.
     */
    RatingPolicyDefinition definition;
    EntityStore store;
    PolicySaveListener saveListener;
    EditText titleInput, addInput, deduceInput, emptyInput;
    CheckBox partialCheck, negativeCheck;

    /**
     * With show false the dialog is returned unshown. The fields are only kept here and are read
     * once onViewsReady runs.
     */
    public static PolicyEditorDialog createEditorDialog(FragmentActivity activity, EntityStore store, RatingPolicyDefinition definition, boolean show, PolicySaveListener listener) {
        PolicyEditorDialog dialog = new PolicyEditorDialog();
        dialog.definition = definition;
        dialog.store = store;
        dialog.saveListener = listener;
        dialog.setTitle(activity.getString(R.string.policy_editor_title));
        dialog.setContentLayout(R.layout.dialog_policy_editor);
        dialog.setPositiveButtonText(activity.getString(R.string.action_save));
        dialog.setNegativeButtonText(activity.getString(R.string.action_cancel));
        if (show)
            dialog.show(activity.getSupportFragmentManager(), "PolicyEditorDialog");
        return dialog;
    }

    public PolicyEditorDialog setSaveListener(PolicySaveListener listener) {
        this.saveListener = listener;
        return this;
    }

    @Override
    protected void onViewsReady(View view) {
        super.onViewsReady(view);
        titleInput = view.findViewById(R.id.policy_title_input);
        addInput = view.findViewById(R.id.policy_add_input);
        deduceInput = view.findViewById(R.id.policy_deduce_input);
        emptyInput = view.findViewById(R.id.policy_empty_input);
        partialCheck = view.findViewById(R.id.policy_partial_check);
        negativeCheck = view.findViewById(R.id.policy_negative_check);
        // Only an edited policy fills the form; for a new one the fields keep what the layout
        // gives them.
        if (definition != null && titleInput != null) {
            titleInput.setText(definition.getTitle());
            addInput.setText(String.valueOf(definition.getData().getDouble("marksToAddPerSuccess", 1)));
            deduceInput.setText(String.valueOf(definition.getData().getDouble("marksToDeducePerFailure", 0)));
            emptyInput.setText(String.valueOf(definition.getData().getDouble("marksOnEmptyAnswer", 0)));
            partialCheck.setChecked(definition.getData().getBoolean("allowPartialSuccess", false));
            negativeCheck.setChecked(definition.getData().getBoolean("allowNegativeFinalScore", false));
        }
    }

    /**
     * Parses the trimmed text, so " 2.5 " gives 2.5, while a missing field or text such as "abc"
     * gives the fallback.
     */
    static double read(EditText input, double fallback) {
        if (input == null)
            return fallback;
        try {
            return Double.parseDouble(input.getText().toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The policy as the form holds it.
     */
    RatingPolicyDefinition buildDefinition() {
        double add = read(addInput, 1), deduce = read(deduceInput, 0), empty = read(emptyInput, 0);
        String title = titleInput == null ? null : titleInput.getText().toString().trim();
        // An edited policy is rebuilt from its own builder and a new one from an empty builder; a
        // blank title is stored as null.
        RatingPolicyDefinition.Builder builder = definition != null ? definition.buildUpon() : new RatingPolicyDefinition.Builder();
        // The description is made from the numbers: add 2 and deduce 0.5 give "2.0 per correct
        // answer, minus 0.5 per wrong answer.", and deduce 0 leaves the minus part out.
        return builder.setType(SimpleRatingPolicy.TYPE_NAME)
                .setTitle(title == null || title.isEmpty() ? null : title)
                .setDescription(add + " per correct answer" + (deduce > 0 ? ", minus " + deduce + " per wrong answer" : "") + ".")
                .putData("marksToAddPerSuccess", add)
                .putData("marksToDeducePerFailure", deduce)
                .putData("marksOnEmptyAnswer", empty)
                .putData("allowPartialSuccess", partialCheck != null && partialCheck.isChecked())
                .putData("allowNegativeFinalScore", negativeCheck != null && negativeCheck.isChecked())
                .putData("typeVersion", 2)
                .build();
    }

    /**
     * The positive button saves the policy to the store, then tells the save listener.
     */
    @Override
    protected void onButtonClicked(DialogInterface dialogInterface, int which) {
        super.onButtonClicked(dialogInterface, which);
        // The base handling runs for every button, but only the positive one saves.
        if (which != DialogInterface.BUTTON_POSITIVE)
            return;
        RatingPolicyDefinition saved = buildDefinition();
        if (store != null)
            store.save(saved);
        // Kept so that the dialog now edits the saved policy.
        definition = saved;
        if (saveListener != null)
            saveListener.onSaved(which, saved);
    }
}
