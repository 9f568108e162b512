/*
 * Lets the user pick or create a knowledge level, using the icon picker from IconPickerDialog plus
 * a seek bar that sets the level's difficulty. newInstance configures and shows the dialog.
 * onViewsReady binds the seek bar and the save view to the selected item, and picking an item
 * writes the seek bar's difficulty into it. Submitting typed text or pressing the save view hands
 * off to KnowledgeLevelDialog2 with the same completion listener. selectedItem is shared state:
 * getKnowledgeLevel creates it on demand and setLevel replaces it.
 */
package app.dialogs2;

import callbacks.ResultCallback2;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.IconItem;
import com.warkiz.widget.IndicatorSeekBar;

import java.util.UUID;

import data.DataManager;

public class KnowledgeLevelDialog extends IconPickerDialog {

    IndicatorSeekBar difficultySeekBar;
    View saveView;

    /**
     * Only the end of a drag acts. It writes the bucketed difficulty into the current level, e.g.
     * progress 70 gives 70 / 33 = 2. The positive button then shows only when the level's toString
     * hash differs from initialHash and its title is non-empty, and the negative label switches to
     * match.
     */
    private final com.warkiz.widget.OnSeekChangeListener seekChangeListener = new com.warkiz.widget.OnSeekChangeListener() {
        @Override
        public void onStopTrackingTouch(IndicatorSeekBar seekParams) {
            KnowledgeLevel levelItem = getKnowledgeLevel();
            // Progress 0-100 maps to difficulty 0-3
            levelItem.setDifficulty(seekParams.getProgress() / 33);
            boolean b = levelItem.toString().hashCode() != initialHash && !TextUtils.isEmpty(levelItem.getTitle());
            // getButton is null-checked before the visibility change; the negative label is
            // updated either way.
            if(getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(b ? View.VISIBLE : View.GONE);
            }
            setNegativeButtonText(getString(b ? StringResources.negative_button_changed : StringResources.negative_button_close));
        }

        @Override
        public void onSeeking(com.warkiz.widget.SeekParams seekParams) {

        }

        @Override
        public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

        }
    };

    /**
     * Makes selectedItem non-null from construction, through the lazy creation in
     * getKnowledgeLevel.
     */
    public KnowledgeLevelDialog() {
        getKnowledgeLevel();
    }

    /**
     * Levels whose update timestamp is at or before the fixed cut-off hide the save view and
     * return false; later ones show it and return true. A null item or a parse exception returns
     * false and leaves the view as it was.
     */
    private boolean updateOutdatedView(KnowledgeLevel item) {
        if(item != null) {
            try {
                if(item.getUpdatedAtTimeStamp() <= QSummary.DATE_FORMAT.parse("2018-03-19T14:10:11.904+0000").getTime()) {
                    saveView.setVisibility(View.INVISIBLE);
                    return false;
                }else saveView.setVisibility(View.VISIBLE);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Does nothing when the activity is null or finishing. Otherwise it opens
     * KnowledgeLevelDialog2 on the item with this dialog's completion listener, then cancels this
     * dialog.
     */
    private void applyLevel(FragmentActivity activity, KnowledgeLevel item, View v) {
        if(activity != null && !activity.isFinishing()) {
            KnowledgeLevelDialog2.create(activity, getImageLoader(), item, completionListener);
            cancel();
        }
    }

    public static KnowledgeLevelDialog newInstance(final FragmentActivity activity, final KnowledgeLevel knowledgeLevel, ResultCallback2 listener) {

        final KnowledgeLevelDialog dialog = new KnowledgeLevelDialog();
        dialog.setLevel(knowledgeLevel);
        dialog.completionListener = listener;
        dialog.setTitle(activity.getString(StringResources.knowledge_level_title));
        dialog.setContentLayout(StyleIds.knowledge_level_dialog_layout);
        dialog.setMessage(activity.getString(StringResources.knowledge_level_message));
        dialog.setInputHint(activity.getString(StringResources.knowledge_level_hint));
        dialog.setProvider(DataManager.getInstance().getLevelStore());
        dialog.setInputFocusable(false);
        dialog.setIconResource(LayoutIds.knowledge_level_icon);


        dialog.setImageOptions(dialog);
        // A passed-in level gets the close label; a null one, which setLevel replaces with a fresh
        // level, gets the default label.
        dialog.setNegativeButtonText(activity.getString(knowledgeLevel != null ? StringResources.negative_button_close : StringResources.negative_button_default));
        dialog.setPositiveButtonText(activity.getString(StringResources.button_ok));
        dialog.setAttachEnabled(true);

        dialog.show(activity.getSupportFragmentManager(), "KnowledgeLevelChooserDialog");

        return dialog;
    }

    @Override
    protected void onItemChosen(IconItem item) {
        applyDifficulty((KnowledgeLevel) item);
    }

    @Override
    protected void updateButtons(IconItem item) {
        bindLevel((KnowledgeLevel) item);
    }

    @Override
    protected void onTextSubmitted(String text) {
        // Uses the same bucketing as the seek listener; the new level's title comes from the
        // trimmed search field text.
        int difficulty = difficultySeekBar.getProgress() / 33;
        KnowledgeLevelDialog2.createNew(getActivity(), getImageLoader(), searchField.getText().toString().trim(), difficulty, completionListener);
    }

    @Override
    protected void showDefaultMessage() {
        super.showDefaultMessage();
        // saveView stays null until onViewsReady assigns it, so both message hooks can run earlier
        // without failing; each hides it.
        if(saveView != null) {
            saveView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void showTypingMessage(Editable s) {
        super.showTypingMessage(s);
        if(saveView != null) {
            saveView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the selected item as a KnowledgeLevel. If there is none, it creates one with a
     * random UUID and stores it as selectedItem, so later calls get the same object.
     */
    public KnowledgeLevel getKnowledgeLevel(){
        KnowledgeLevel level;
        if(selectedItem != null) {
            level = (KnowledgeLevel) selectedItem;
        }else {
            level = new KnowledgeLevel(UUID.randomUUID().toString());
            selectedItem = level;
        }
        return level;
    }

    protected void applyDifficulty(KnowledgeLevel knowledgeLevel) {
        knowledgeLevel.setDifficulty(difficultySeekBar.getProgress() / 33);
    }

    protected void bindLevel(final KnowledgeLevel item) {

        // Calls super.updateButtons directly because this class's updateButtons override delegates
        // here; going through the override would recurse.
        super.updateButtons(item);
        final KnowledgeLevelDialog that = this;
        final FragmentActivity activity = getActivity();
        // The click listener is rebuilt on each bind, so the save view acts on the item most
        // recently bound.
        saveView.setOnClickListener(v -> that.applyLevel(activity, item, v));
        updateOutdatedView(item);
    }

    public void setLevel(KnowledgeLevel level) {
        // A null level becomes a new one built from a random UUID and 1, so selectedItem is never
        // set to null here.
        super.setSelectedItem(level == null ? new KnowledgeLevel(UUID.randomUUID().toString(), 1) : level);
    }

    @Override
    protected void onViewsReady(View view) {
        super.onViewsReady(view);
        difficultySeekBar = view.findViewById(StringIds.difficulty_seek_bar);
        // Inverse of the /33 bucketing: difficulty d maps to d*100/3, so 1 -> 33, 2 -> 66 and 3 ->
        // 100, each of which divides back to d. A negative difficulty leaves the seek bar where it
        // was.
        if(getSelectedItem() != null && ((KnowledgeLevel) getSelectedItem()).getDifficulty() >= 0) {
            int progress = ((KnowledgeLevel) getSelectedItem()).getDifficulty() * 100 /3;
            difficultySeekBar.setProgress(progress);
        }
        difficultySeekBar.setOnSeekChangeListener(seekChangeListener);

        saveView = view.findViewById(StringIds.level_edit_view);
        // With no selected item the save view stays hidden; otherwise bindLevel wires its click
        // and sets its visibility from the item's timestamp.
        if(selectedItem == null) saveView.setVisibility(View.INVISIBLE);
        else bindLevel((KnowledgeLevel) selectedItem);
    }

    @Override
    protected void onBeforeShow(View view) {
        super.onBeforeShow(view);

        // The placeholder is set only when an image loader is attached.
        if(getImageLoader() != null) {
            getImageLoader().setPlaceholder(LayoutIds.knowledge_level_icon);
        }
    }
}
