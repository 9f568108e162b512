package surveys;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.utils.Bundle;
import com.quasatro.survey.core.entities.Form;
import com.quasatro.survey.core.entities.Repository;
import com.solrozo.qcm.maker.R;

import java.util.ArrayList;
import java.util.List;

import callbacks.ResultCallback2;

/**
 * The forms a player fills before a survey starts: one text field per form field, all required.
 * When the survey asks for the player's agreement, a box to tick comes under the fields and must
 * be ticked before the form can be sent.
 */
public final class FormDialogs {

    private FormDialogs() {
    }

    /**
     * Asks for the survey's form; the callback gets the form, its fields filled, once sent.
     * Cancelling sends nothing.
     */
    public static AlertDialog showFormDialog(FragmentActivity activity, Form form, Boolean requireAgreement,
                                             ResultCallback2<Form> callback) {
        return show(activity, activity.getString(R.string.survey_form_title), form, requireAgreement,
                () -> callback.onComplete(form));
    }

    /**
     * Asks for the player's identity fields of the survey's repository (the form holds them);
     * the callback gets their values by field name once sent.
     */
    public static AlertDialog showIdentityDialog(FragmentActivity activity, Repository repository, Form form,
                                                 Boolean requireAgreement, ResultCallback2<Bundle> callback) {
        return show(activity, activity.getString(R.string.survey_identity_title), form, requireAgreement,
                () -> callback.onComplete(new Bundle(form.getContentMap())));
    }

    static AlertDialog show(FragmentActivity activity, String title, Form form, Boolean requireAgreement, Runnable onSent) {
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(padding, padding / 2, padding, 0);
        final List<EditText> inputs = new ArrayList<>();
        for (Form.Field field : form.getFields()) {
            EditText input = new EditText(activity);
            input.setHint(field.getLabel());
            input.setSingleLine(true);
            if (field.getValue() != null)
                input.setText(field.getValue());
            container.addView(input);
            inputs.add(input);
        }
        final CheckBox agreement = new CheckBox(activity);
        agreement.setText(R.string.survey_agreement);
        agreement.setVisibility(Boolean.TRUE.equals(requireAgreement) ? View.VISIBLE : View.GONE);
        container.addView(agreement);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(container);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton(R.string.survey_send, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The send button checks the fields first and keeps the dialog open while one is empty.
        dialog.setOnShowListener(di -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            for (EditText input : inputs) {
                if (TextUtils.isEmpty(input.getText().toString().trim())) {
                    input.setError(activity.getString(R.string.survey_field_required));
                    input.requestFocus();
                    return;
                }
            }
            if (agreement.getVisibility() == View.VISIBLE && !agreement.isChecked()) {
                Toast.makeText(activity, R.string.survey_agreement_required, Toast.LENGTH_SHORT).show();
                return;
            }
            for (int i = 0; i < inputs.size(); i++)
                form.getFields().get(i).setValue(inputs.get(i).getText().toString().trim());
            dialog.dismiss();
            onSent.run();
        }));
        dialog.show();
        return dialog;
    }
}
