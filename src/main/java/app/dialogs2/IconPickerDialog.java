/*
 * Lets the user pick an IconItem from an EntityStore by typing or from a popup menu, or submit new
 * text when nothing matches. onViewsReady loads all items once and indexes them by lowercased
 * title for exact lookup. It also feeds the same titles to the autocomplete adapter and the popup
 * menu. Each text change goes through afterTextChanged, which either shows the matched item
 * (description, icon and button labels) or switches to a create state with the default icon and
 * message. The positive button passes the selected item to onItemChosen and the completion
 * callback, or passes the trimmed text to onTextSubmitted when no item matched.
 */
package app.dialogs2;

import data.EntityStore;
import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.io2.ScaledImageListener;
import app.resources3.AttrIds;
import app.resources3.DimenIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;

import app.res.DimenRes;
import res.IdRes;

import utils.ResourceUtils;
import utils.StringUtils;

import images.ImageLoader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.quasatro.core.interfaces.IconItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

abstract class IconPickerDialog extends AlertDialogFragment2 implements TextWatcher, AdapterView.OnItemSelectedListener, ImageLoader.ImageLoadListener {

    /**
     * Descriptions longer than this many characters are shown shortened, with a toggle to expand
     * them.
     */
    final int maxDescriptionLength = 160;
    AutoCompleteTextView searchField;
    TextView descriptionView;
    View dropdownButton;

    EntityStore provider;
    ResultCallback2 completionListener;

    List items = new ArrayList();
    /**
     * Keys are lowercased titles. A later item with the same lowercased title replaces an earlier
     * one.
     */
    HashMap itemsByTitle = new LinkedHashMap();
    /**
     * The search field's own text color, captured in onViewsReady and used again whenever the text
     * matches an item.
     */
    int matchColor = 0;


    /**
     * Hash of the preselected item's toString, set once by setSelectedItem; 0 means no baseline
     * has been recorded.
     */
    protected int initialHash = 0;

    IconItem selectedItem;
    String defaultDescription;
    Object defaultIcon;
    protected void onItemChosen(IconItem item) {

    }


    protected void updateButtons(IconItem item) {

        searchField.dismissDropDown();

        if (item != null) {
            // Picking the preselected item again counts as unchanged: the positive button is
            // hidden and the negative one reads Done. Any other item shows the positive button and
            // Cancel.
            boolean changed = item.toString().hashCode() != initialHash;

            if (getButton(DialogInterface.BUTTON_POSITIVE) != null)
                getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(!changed ? View.GONE : View.VISIBLE);

            setNegativeButtonText(getString(changed ? StringResources.action_cancel : StringResources.action_done));
        }
    }


    private void loadIcon(Object content){
        ImageView imageView = (ImageView) getDecorView2().findViewById(IdRes.icon);

        if(imageView != null && content != null) {

            // A Drawable is set directly. A digits-only value above zero is treated as a resource
            // id. Any other non-empty value is loaded as a uri string.
            if(content instanceof Drawable) {

                imageView.setImageDrawable((Drawable) content);

            }else if(TextUtils.isDigitsOnly(content.toString()) && ResourceUtils.toInt(content) > 0) {

                getImageLoader().loadResource(ResourceUtils.toInt(content), imageView, this);

            }else if(!TextUtils.isEmpty(String.valueOf(content)) && getImageLoader() != null) {

                // Converts the icon dimension from pixels to dp and subtracts 8. Example: 96 px at
                // density 2.0 gives 48 dp, so images are scaled to 40.
                int size = (int) ( getResources().getDimensionPixelSize(DimenRes.icon_size) / getResources().getDisplayMetrics().density) - 8;
                getImageLoader().load(String.valueOf(content), imageView, new ScaledImageListener(size,this));

            }

        }
    }

    private void showItem(IconItem item){

        this.selectedItem = item;

        if (!TextUtils.isEmpty(StringUtils.asString(item.getDescription()))) {

            // Example: a 200-character description is passed with shorten true, cut to 160, and
            // the show-more toggle becomes visible. A 120-character description is shown whole and
            // the toggle is hidden.
            final boolean setMore = item.getDescription().length() > maxDescriptionLength;

            setDescription(item.getDescription() + "", setMore);
            descriptionView.setText(StringResources.show_more);
            descriptionView.setVisibility(setMore ? View.VISIBLE : View.GONE);

        } else {
            setMessage(defaultDescription);
            descriptionView.setVisibility(View.GONE);
        }

        searchField.dismissDropDown();

        // Switches the positive label back to Select, undoing the Create label that
        // afterTextChanged sets for unmatched text.
        getButton(DialogInterface.BUTTON_POSITIVE).setText(StringResources.action_select);


        // A non-empty icon uri is passed as text content; otherwise the default icon captured in
        // onViewsReady is restored.
        if (!TextUtils.isEmpty(item.getIconUri())) {
            setContentText(item.getIconUri());
        } else {
            setContent(defaultIcon);
        }

        updateButtons(item);
    }


    @Override
    public void onLoadComplete(ImageLoader.ImageLoadRequest res, boolean b) {

          // The image background is used only when a non-numeric url loads successfully, so
          // resource-id icons keep the default background.
          res.imageView.setBackgroundResource(b && !TextUtils.isDigitsOnly(res.url) ? LayoutIds.bg_icon_image : LayoutIds.bg_icon_default);
    }


    @Override
    public boolean onLoadStart(ImageLoader.ImageLoadRequest request) {

       request.imageView.setBackgroundResource(LayoutIds.bg_icon_default);
        return false;
    }

    @Override
    public boolean onLoadFailed(ImageLoader.ImageLoadRequest req, Throwable tr) {

        return false;
    }

    @Override
    public boolean onLoadSuccess(ImageLoader.ImageLoadRequest req, Bitmap bitmap) {
        return false;
    }

    protected abstract void onTextSubmitted(String text);



    protected void showDefaultMessage() {

       setNegativeButtonText(getString(StringResources.action_close));
    }

    protected void showTypingMessage(Editable editable) {
        setNegativeButtonText(getString(StringResources.action_cancel));
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog d = super.onCreateDialog(savedInstanceState);


        // The keyboard opens with the dialog only when the input takes focus, and touches outside
        // the dialog do not cancel it.
        if (isInputFocusable()) {
           d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        d.setCanceledOnTouchOutside(false);
        return d;
    }


    public IconItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(IconItem item) {
        this.selectedItem = item;

        // Only the first non-null item sets the baseline, so later selections are compared with
        // the item the dialog started with.
        if(item != null && initialHash == 0){
            initialHash = item.toString().hashCode();
        }
    }

    public void setProvider(EntityStore provider) {
        this.provider = provider;
    }

    @Override
    public AlertDialogFragment2 setMessage(String message) {


        // The first non-null message becomes the fallback shown when the text matches no item or
        // the item has no description.
        if(defaultDescription == null)
        defaultDescription = message;

        return super.setMessage(message);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }



    static void setDescriptionText(IconPickerDialog dialog, String s, boolean shorten) {
       dialog.setDescription(s, shorten);
    }

    private void setDescription(String description, boolean shorten) {

        description = ResourceUtils.orDefault(description, "");

        setMessage(shorten? ResourceUtils.truncate(description, maxDescriptionLength): description);
    }

    @Override
    public void afterTextChanged(Editable s) {


        // Text that is empty after trimming counts as no input: the positive button is hidden, the
        // selection is cleared and the negative button reads Close.
        final boolean readyToSave = s != null && !TextUtils.isEmpty(String.valueOf(s).trim());

        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(readyToSave ? View.VISIBLE : View.GONE);



        if (readyToSave) {


            // Narrows the dropdown so it ends 10 px short of the positive button and does not
            // cover it.
            searchField.setDropDownWidth(searchField.getWidth() - getButton(DialogInterface.BUTTON_POSITIVE).getWidth() - 10);

            // The lookup key is lowercased but not trimmed. So "Home " with a trailing space does
            // not match an item titled "Home" and takes the create branch.
            final String userInput = String.valueOf(s).toLowerCase();

            if (itemsByTitle.containsKey(userInput)) {

                IconItem item =  (IconItem) itemsByTitle.get(userInput);
                searchField.setTextColor(matchColor);

                showItem(item);


            } else {
                // With the selection cleared, the positive button calls onTextSubmitted with the
                // typed text.
                selectedItem = null;

                loadIcon(defaultIcon);

                getMessageView().setText(defaultDescription);
                searchField.setTextColor(getResources().getColor(DimenIds.new_item_text));

                descriptionView.setVisibility(View.INVISIBLE);
                getButton(DialogInterface.BUTTON_POSITIVE).setText(StringResources.action_create);

                showTypingMessage(s);

            }
        } else {
            selectedItem = null;
            showDefaultMessage();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }


    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {

        if(which == DialogInterface.BUTTON_POSITIVE){

            // With no matched item, the trimmed field text is treated as a new entry. A matched
            // item is reported only when a completion listener is set.
            if(selectedItem == null ) {

                onTextSubmitted(String.valueOf(searchField.getText()).trim());

            }else if(completionListener != null){
                onItemChosen(selectedItem);
                completionListener.onComplete(selectedItem);
            }
        }
    }

    @Override
    protected void onViewsReady(final View view) {
        super.onViewsReady(view);


        // Keeps the first content value from the superclass as the icon to restore when the text
        // stops matching.
        if(defaultIcon == null)
            defaultIcon = content;

        // The null check makes the view setup run once even if onViewsReady is called again; only
        // the focus request at the end runs each time.
        if (searchField == null) {

            getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

            final ViewGroup descContainer = (ViewGroup) view.findViewById(StringIds.description_container);

            searchField = (AutoCompleteTextView) view.findViewById(StringIds.title_input);
            descriptionView = (TextView) descContainer.findViewById(StringIds.more_toggle);
            matchColor = searchField.getCurrentTextColor();

            dropdownButton = view.findViewById(StringIds.dropdown_button);


            items =  provider.findAll();


            final PopupMenu popup = new PopupMenu(getActivity(), dropdownButton);

            if (this.items   == null || this.items.isEmpty())
                dropdownButton.setVisibility(View.INVISIBLE);
            else {

                // Menu item ids are the list indexes, so the click listener can map a menu choice
                // straight back to items.
                String[] optionsArray = this.items  != null ? new String[this.items.size()] : new String[0];

                int i = 0;
                for (IconItem item : (List<IconItem>) this.items) {
                    optionsArray[i] = item.getTitle();
                    popup.getMenu().add(0, i, i, optionsArray[i]);
                    itemsByTitle.put(String.valueOf(optionsArray[i]).toLowerCase(), item);
                    i++;
                }


                final ArrayAdapter<String> optionsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, optionsArray);


                searchField.setThreshold(1); //will start working from first character
                searchField.setAdapter(optionsAdapter);
                searchField.setHint(inputHint);

                // The initial text is set before this dialog is registered as the text watcher, so
                // afterTextChanged does not run for it. The preselected item is shown explicitly
                // further down instead.
                searchField.setText(selectedItem != null ? selectedItem.getTitle(): "");


                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        int position = menuItem.getItemId();
                        IconItem moduleItem = (IconItem) items.get(position);

                        // Setting the title triggers afterTextChanged, which does the matching and
                        // shows the item.
                        searchField.setText(moduleItem.getTitle());

                        return false;
                    }
                });


                dropdownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.show();
                    }
                });
                if (dropdownButton != null) {
                    Animation animation = AnimationUtils.loadAnimation(getContext(), AttrIds.button_appear);
                    dropdownButton.setAnimation(animation);
                }
            }


            searchField.addTextChangedListener(this);
            searchField.setOnItemSelectedListener(this);

            View.OnClickListener descriptionClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (selectedItem != null && !StringUtils.isEmpty(selectedItem.getDescription())) {

                        // Works from the length of the message on screen. Up to 163 characters
                        // counts as the short form, so the full description is shown and the label
                        // becomes show less. Longer text is cut back to the limit and the label
                        // returns to show more.
                        final boolean setMore = getMessageView().getText().length() - 3 > maxDescriptionLength;
                        setDescriptionText(IconPickerDialog.this, selectedItem.getDescription() + "", setMore);

                        descriptionView.setText(setMore ? StringResources.show_more : StringResources.show_less);
                    }

                }
            };

            descriptionView.setOnClickListener(descriptionClickListener);
            getMessageView().setOnClickListener(descriptionClickListener);


            if (selectedItem != null) {

                showItem(selectedItem);
                // Replaces the toggle visibility that showItem set, deciding from the description
                // length alone.
                descriptionView.setVisibility( StringUtils.length(selectedItem.getDescription()) > maxDescriptionLength ? View.VISIBLE : View.GONE);


            }

        }


        if (isInputFocusable())
            searchField.requestFocus();
    }

    @Override
    protected void onBeforeShow(final View view) {
        super.onBeforeShow(view);

    }


}
