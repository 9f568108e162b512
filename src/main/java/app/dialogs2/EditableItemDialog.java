/*
 * Edits the title and description of an EditableIconItem in a dialog, checks the typed title
 * against an ItemRepository for clashes with other items, and writes the values back on confirm.
 * setItem seeds the working text and the original values it is compared against. onViewsReady
 * wires two text watchers that update the working text and the positive button, and each edit
 * calls onFieldChanged to relabel the negative button. On the positive button, subclasses get
 * onItemSaved before the repository save and the completion callback.
 */
package app.dialogs2;

import data.ItemRepository;
import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.resources3.StringIds;
import app.resources3.StringResources;

import utils.StringUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.interfaces.IDHolder;

abstract class EditableItemDialog extends AlertDialogFragment2 {

    /**
     * The item being edited. It is changed in place on confirm, and its id is compared with
     * repository matches to tell its own title from a clash.
     */
    EditableIconItem item;

    ResultCallback2 completionListener;
    ItemRepository itemRepository;
    int maxTitleLength = 50;
    int maxDescriptionLength = 50;
    String hintText;
    String descriptionText;
    String titleText2;
    String duplicateError = "Error Collision";

    /**
     * Baselines set by setItem; they stay "" when there is no item or the matching value is null.
     */
    String originalDescription = "";
    String originalTitle = "";

    public EditableIconItem getItem() {
        return item;
    }

    /**
     * Looks up the field with id description_input in the decor view and returns null before that
     * view exists, so callers must check the result.
     */
    public EditText getTitleField() {
        return getDecorView2() == null ? null : (EditText) getDecorView2().findViewById(StringIds.description_input);
    }

    protected void onFieldChanged(String field, Object v) {


        // Example: with original title "Notes", typing "Notes 2" shows Cancel; erasing back to
        // "Notes" with the description untouched shows Close.
        final boolean noChanges = originalDescription.equals(this.descriptionText) && originalTitle.equals(titleText2);
        setNegativeButtonText(getString(noChanges ? StringResources.action_close : StringResources.action_cancel));

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // When the input does not take focus, the soft keyboard stays hidden, and the window
        // resizes rather than pans if it does open.
        if (!isInputFocusable())
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }

    protected abstract void onItemSaved(EditableIconItem item);

    public void setDuplicateError(String duplicateError) {
        this.duplicateError = duplicateError;
    }

    public void setItem(EditableIconItem item) {
        this.item = item;

        if (item != null) {
            titleText2 = item.getTitle();


            descriptionText = StringUtils.asString(item.getDescription());

            // Only non-null values replace the "" defaults, so a null title compares as "" in
            // onFieldChanged.
            if (descriptionText != null) originalDescription = descriptionText;

            if (titleText2 != null) originalTitle = titleText2;
        }
    }

    public void setItemRepository(ItemRepository itemRepository) {
        this.itemRepository = itemRepository;
    }

    public void setHint2(String hintText) {
        this.hintText = hintText;

        if (getTitleField() != null)
            getTitleField().setHint(hintText);
    }

    public void setMaxTitleLength(int maxTitleLength) {
        this.maxTitleLength = maxTitleLength;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {

        // Nothing is written unless a completion listener is set, so without one the positive
        // button leaves the item and the repository untouched.
        if (completionListener != null && which == DialogInterface.BUTTON_POSITIVE) {

            if (item != null) {
                item.setTitle(titleText2);
                // An empty description is stored as a single space instead of "".
                item.setDescription(TextUtils.isEmpty(descriptionText) ? " " : descriptionText);
            }


            // Runs before the repository save, so a subclass can still adjust the item that gets
            // stored.
            onItemSaved(item);

            if (itemRepository != null) {
                itemRepository.save(item);
            }
            completionListener.onComplete(item);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    protected void onViewsReady(View view) {


        // The field with id description_input gets the hint and the description text. The field
        // with id title_input is watched below for title clashes.
        final EditText titleView = (EditText) view.findViewById(StringIds.description_input);
        final EditText descView = (EditText) view.findViewById(StringIds.title_input);


        titleView.setHint(hintText);

        if (item != null) {
            titleView.setText(descriptionText);
        }


        titleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text is trimmed and empty text becomes "", so clearing the field
                // compares equal to an empty original description.
                descriptionText = s == null || !TextUtils.isEmpty(s) ? String.valueOf(s).trim() : "";
                onFieldChanged("description", descriptionText);
            }
        });

        descView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable ed) {

                titleText2 = String.valueOf(ed).trim();


                // A title that is empty after trimming hides the positive button.
                if (ed != null && !TextUtils.isEmpty(titleText2)) {

                    final EditableIconItem item = itemRepository.findByTitle(titleText2, true);


                    // When no item is being edited, a non-empty title leaves the button visibility
                    // as it was.
                    if (EditableItemDialog.this.item != null) {


                        // A match with the same id is the edited item itself, so the error is
                        // cleared. A match with another id blocks saving. Example: while editing
                        // item 7, typing "Work" when item 9 is titled "Work" hides the button.
                        if (item != null) {

                            if (!((IDHolder) EditableItemDialog.this.item).getId().equals(((IDHolder) item).getId())) {

                                descView.setError(duplicateError);


                                setPositiveButtonVisible(false);

                            } else {
                                descView.setError(null);
                                setPositiveButtonVisible(true);
                            }

                            onFieldChanged("title", titleText2);
                            // Returns after onFieldChanged has already run, so the call at the end
                            // of the method does not run a second time.
                            return;

                        } else {
                            setPositiveButtonVisible(true);
                        }
                    }

                } else {

                    setPositiveButtonVisible(false);

                }

                onFieldChanged("title", titleText2);

            }
        });
    }

    @Override
    protected void onBeforeShow(final View view) {
        super.onBeforeShow(view);


        // Sets the hint again just before showing. There is no null check, so this relies on the
        // decor view existing by now.
        getTitleField().setHint(hintText);
    }
}
