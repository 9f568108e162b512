/*
 * Lets the user type a new title for a package and passes the formatted title to a NameListener
 * when the positive button is clicked. The message line warns as the user types when the trimmed
 * name already exists in the workspace. newInstance stores the package and listener and shows the
 * dialog. onCreate sets the title, hint and button texts. onViewsReady captures the message colour
 * and registers the dialog as its own text watcher, and onBeforeShow prefills the current package
 * title.
 */
package app.dialogs2;

import app.dialog.AlertDialogFragment2;

import data.DataManager;

import utils.ResourceUtils;

import app.resources3.DimenIds;
import app.resources3.LayoutIds;
import app.resources3.StringResources;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.io.QPackage;

@Deprecated
public class RenamePackageDialog extends AlertDialogFragment2 implements TextWatcher {

    NameListener listener;
    QPackage pkg;

    public static RenamePackageDialog newInstance(FragmentActivity activity, QPackage qPackage, NameListener listener) {
        final RenamePackageDialog dialog = new RenamePackageDialog();
        dialog.listener = listener;
        dialog.pkg = qPackage;
        dialog.setIconResource(LayoutIds.ic_rename);
        dialog.setInputVisible(true);
        dialog.showDialog(activity, "QDialog");
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * -1 means the message view's normal colour has not been captured yet. afterTextChanged
     * restores this colour whenever it leaves the warning state.
     */
    int defaultTextColor = -1;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }


    @Override
    public void afterTextChanged(Editable editable) {
        // For example, "  Algebra " is trimmed to "Algebra". If the workspace already has that
        // name, the message turns into the warning; otherwise it shows the enter-name prompt.
        // Either way the positive button becomes visible, so a duplicate name is flagged but not
        // blocked.
        if (editable != null) {
            final String newName = String.valueOf(editable).trim();
            if (newName.length() > 0) {
                if (DataManager.getWorkspace().exists(newName)) {
                    getMessageView().setText(getString(StringResources.name_already_used));
                    getMessageView().setTextColor(getActivity().getResources().getColor(DimenIds.warning));
                } else {
                    getMessageView().setTextColor(defaultTextColor);
                    getMessageView().setText(getString(StringResources.enter_name));
                }
                getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                return;
            }
        }
        // Null or blank input ends here: the prompt and its colour are reset and the positive
        // button is removed from the layout.
        getMessageView().setTextColor(defaultTextColor);
        getMessageView().setText(getString(StringResources.enter_name));
        getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
    }


    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (which == Dialog.BUTTON_POSITIVE && listener != null) {
            // Nothing is renamed here. The input is only formatted by ResourceUtils.formatTitle
            // and handed to the listener.
            listener.onNameChosen(ResourceUtils.formatTitle(getInputText()));
        }
    }

    @Override
    protected void onViewsReady(View v) {
        // super.onViewsReady is not called here, unlike in the sibling dialogs; the message view
        // is made visible directly.
        getMessageView().setVisibility(View.VISIBLE);
        if (defaultTextColor == -1) {
            defaultTextColor = getMessageView().getCurrentTextColor();
        }
        // Registering the watcher once the input view exists makes every later edit run
        // afterTextChanged.
        getInputView().addTextChangedListener(this);
    }

    @Override
    protected void onBeforeShow(View view) {
        super.onBeforeShow(view);
        if (pkg != null) {
            // The input starts with the package's current title, and only when a package was
            // given.
            setInputText(pkg.getSummary().getTitle());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while reading the strings is only printed, so the dialog keeps whatever
        // texts were set before.
        try {

            setTitle(getString(StringResources.rename_package));
            setInputHint(getString(StringResources.new_name) + "...");
            setPositiveButtonText(getString(StringResources.confirm));
            setNegativeButtonText(getString(StringResources.cancel));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public interface NameListener {
        void onNameChosen(String title);
    }
}
