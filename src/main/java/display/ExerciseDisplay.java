package display;

import contracts.ColorablePropositionView;
import proposition.PropositionAdapter.PropositionViewHolder;

import android.text.TextUtils;
import android.widget.EditText;

import com.quasatro.core.entities.Qcm;

/**
 * An editable list of propositions, one input field each.
 */
public interface ExerciseDisplay extends PropositionsView, ColorablePropositionView {

    /**
     * Adds an empty field at the end.
     */
    void appendEditableItem();

    void setInputEnable(boolean enable);

    @Override
    default void addProposition() {
        appendEditableItem();
    }

    /**
     * Fills an empty list with what it must hold at least: one empty field.
     */
    default void initDefaults() {
        appendEditableItem();
    }

    /**
     * Shows the proposition's label in the row's field.
     */
    default void bindItem(PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
        EditText field = holder.getEditText();
        if (field != null && !TextUtils.equals(field.getText(), proposition.getLabel()))
            field.setText(proposition.getLabel());
    }
}
