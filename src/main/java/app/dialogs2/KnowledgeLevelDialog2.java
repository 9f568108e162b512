/*
 * Shows a dialog for editing or creating a knowledge level, relying on EditableItemDialog for the
 * input, duplicate check and saving flow. create configures one instance with the level, the level
 * repository, a one-character title limit and its texts, then shows it. createNew first builds a
 * fresh level with a generated id and delegates to create. When the base class saves the item,
 * onItemSaved casts it back to KnowledgeLevel and marks it updated. Once views exist, onViewsReady
 * enables or disables the title field from the level's update timestamp.
 */
package app.dialogs2;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.resources3.LayoutIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.EditableIconItem;

import data.DataManager;
import callbacks.ResultCallback2;
import utils.StringUtils;
import images.ImageLoader;

public class KnowledgeLevelDialog2 extends EditableItemDialog {

    public static KnowledgeLevelDialog2 create(FragmentActivity activity,
                                               ImageLoader imageLoader,
                                               KnowledgeLevel item,
                                               ResultCallback2 callback) {

        KnowledgeLevelDialog2 instance = new KnowledgeLevelDialog2();
        instance.completionListener = callback;
        instance.setImageLoader(imageLoader);
        instance.setTitle(activity.getString(StringResources.knowledge_level_title));
        // The %charCount placeholder is replaced with 1 in both the message and the hint, matching
        // setMaxTitleLength(1) below, so these values have to change together.
        instance.setMessage(activity.getString(StringResources.knowledge_level_message).replace("%charCount", "1"));
        instance.setHint2(activity.getString(StringResources.knowledge_level_hint).replace("%charCount", "1"));
        // The input is prefilled only with a non-empty title; a null item or empty title leaves it
        // empty.
        if (item != null && !StringUtils.isEmpty(item.getTitle()))
            instance.setInputText(item.getTitle());
        instance.setContentLayout(StyleIds.knowledge_level_content);
        instance.setItem(item);
        instance.setItemRepository(DataManager.getInstance().getLevelRepository());
        instance.setMaxTitleLength(1);
        instance.setDuplicateError(activity.getString(StringResources.knowledge_level_exists));
        // Input is not focusable, and the dialog is set not to cancel on outside touch or through
        // setCancelable.
        instance.setInputFocusable(false);
        instance.setCanceledOnTouchOutside(false);
        instance.setCancelable(false);
        instance.setIconResource(LayoutIds.ic_knowledge_level);
        // The placeholder is set only when a loader was passed; a null loader is accepted.
        if (imageLoader != null) imageLoader.setPlaceholder(LayoutIds.ic_knowledge_level);
        instance.setInputVisible(true);
        // The button texts are set after showDialog, so they are applied to the instance already
        // being shown.
        instance.showDialog(activity, "QDialog");
        instance.setNegativeButtonText(activity.getString(StringResources.knowledge_level_negative));
        instance.setPositiveButtonText(activity.getString(StringResources.knowledge_level_positive));
        return instance;
    }


    /**
     * Builds a new KnowledgeLevel from the given title and difficulty with an id from DataManager,
     * so the dialog edits a fresh level instead of an existing one.
     */
    public static KnowledgeLevelDialog2 createNew(FragmentActivity activity,
                                                  ImageLoader imageLoader,
                                                  String title, int difficulty,
                                                  ResultCallback2 callback) {

        KnowledgeLevel knowledgeLevel = new KnowledgeLevel();
        knowledgeLevel.setTitle(title);
        knowledgeLevel.setDifficulty(difficulty);
        knowledgeLevel.setId(DataManager.getInstance().generateId());
        return create(activity, imageLoader, knowledgeLevel, callback);
    }

    @Override
    protected void onItemSaved(EditableIconItem item) {
        // The cast relies on the base class passing back the KnowledgeLevel given to setItem.
        saveLevel((KnowledgeLevel) item);
    }

    /**
     * Protected so a subclass can change what saving does; here it only calls notifyUpdated on the
     * level.
     */
    protected void saveLevel(KnowledgeLevel level) {
        level.notifyUpdated();
    }


    @Override
    protected void onViewsReady(View root) {
        super.onViewsReady(root);
        try {
            // The title stays editable for levels without a timestamp or updated after the reference date
            final long updatedAt = ((KnowledgeLevel) item).getUpdatedAtTimeStamp();
            // Parses a fixed reference instant with QSummary.DATE_FORMAT into epoch milliseconds.
            // A parse failure lands in the catch block and leaves the field's enabled state
            // unchanged.
            final long time = QSummary.DATE_FORMAT.parse("2018-03-19T14:10:11.904+0000").getTime();
            // Example: a timestamp of -1 enables the field. One exactly equal to the reference
            // time disables it because the comparison is strict, and any later one enables it.
            getTitleField().setEnabled(updatedAt < 0 || updatedAt > time);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
