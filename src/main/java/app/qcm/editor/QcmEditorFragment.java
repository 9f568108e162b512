/*
 * Edits one Qcm: the question text, the question's image and sound, a single comment, and the list
 * of propositions. The proposition view class depends on the question type and is rebuilt when the
 * type changes. Taps and popup-menu choices usually dispatch an EventBus event first, and its
 * boolean result decides whether the built-in handling runs. New media arrive through external
 * pick or capture requests, which come back in onActivityResult, or through URL and TTS dialogs;
 * all of them end in saveResource, which refreshes the matching view when its promise settles. Two
 * lists track resource files until commitResourceChanges, deletePendingResources or
 * deleteRemovedResources apply them, and model changes are reported to the attached
 * ResourceChangeListener.
 */
package app.qcm.editor;

import app.core.AudioSource;
import app.task.EditorCallbacks;
import promise.Promise;
import display.PropositionStateListener;
import display.PropositionsView;
import callbacks.ResultCallback2;

import ui.BaseFragment;

import app.dialog.AlertDialogFragment;
import app.dialog.AudioPlayerDialog;
import app.dialog.DialogUtils;
import app.dialog.ImageViewDialog;
import app.dialog.InputDialog;
import app.dialogs2.MessageDialog;
import app.dialog.UrlDialogs;

import app.dialogs.ProposalOptionsDialog;
import app.dialogs.QcmEntityDialogs;
import app.dialogs.ShortcutManagerDialog;
import app.dialogs.TtsConfigDialog;

import app.editor.rating.TaskRunner;

import app.errors.NoActivityException;

import app.io2.AppUtils;
import app.io2.DeferredPromise;
import app.io2.HtmlText;
import app.io2.ImportCallbacks;
import app.io2.ParcelableValueHolder;
import app.io2.PromiseFactory2;
import app.io2.Triplet;
import app.io2.WaitingPromise;

import app.media.MediaControls;

import app.media2.DefaultPropositionShortcuts;
import app.media2.ImageEditor;
import app.media2.QcmMediaUtils;
import app.media2.QcmPosition;
import app.media2.QuestionTypeResources;
import app.media2.RichTextHelper;

import app.ui.DialogHolder;

import events.EventBus;
import images.ImageLoader;
import links.LinkDialog;

import data.DataManager;

import proposition.PropositionAdapter;
import app.qcm.types.QcmTypeSelector;
import app.qcm.views.MatchEachColumnView;
import app.qcm.views.PropositionListView;

import app.resources.R;

import utils.Haptics;
import utils.StringUtils;

import com.android.qmaker.core.app.editor.EditorHost;
import com.android.quasatro.core.uis.views.PropositionEditableRecycleView;
import com.android.qmaker.core.uis.views.QcmViewUtils;
import com.android.quasatro.core.uis.views.ToastUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.creator.entities.PropositionShortcut;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.QcmProvider;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Pair;
import com.quasatro.core.utils.QcmUtils;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The fragment is itself a PropositionsView: getPropositions, setPropositions, addProposition and
 * setPropositionStateChangeListener forward to propositionView. That delegate is null between
 * onDestroyView and the next onViewCreated, so these forwarding calls need a live view.
 */
public class QcmEditorFragment extends BaseFragment implements View.OnClickListener, PropositionsView, PropositionStateListener, EditorCallbacks, TextView.OnEditorActionListener, View.OnLongClickListener {
    TextView commentView;
    Bundle savedState;
    NestedScrollView scrollView;
    ImageView imageView;
    ImageView soundToggleView;
    ImageView questionImageView;
    ImageView mediaButton;
    /**
     * Assigned in onAttach only when the context is an EditorHost; getQcmFile, getQcmResEditor2
     * and the resource-task code dereference it, so they need such a host.
     */
    EditorHost editorHost;
    QcmProvider qcmProvider;
    View imageOverlay;
    View imageActionsView;
    View shortcutButton;
    View clueButton;
    View soundActionsView;
    View optionsButton;
    ImageView typeButton;
    MediaControls questionAudioPlayer;
    MediaControls commentAudioPlayer;
    /**
     * Cast from the attaching context in onAttach; used to build MediaPlayers for non-TTS sounds
     * and passed to the audio preview dialogs.
     */
    AudioSource audioPlayerHost;
    /**
     * Set each time a camera, gallery, recording or audio-pick request is launched, and reset to
     * null in onResume, so hasPendingPicture is true only from the launch until the fragment
     * resumes.
     */
    private Integer pendingRequestCode;
    /**
     * Cached result of the last validation: notifyEntities clears it on every model change,
     * saveQcm sets it after normalising, and isValid recomputes it only while it is null.
     */
    Boolean validationResult;
    ResourceChangeListener changeListener;
    /**
     * The current type-specific proposition list, created by attachPropositionView and replaced by
     * refreshPropositions when the question type changes.
     */
    PropositionsView propositionView;
    EditText questionInput;
    TextView detailsView;
    TextView labelLinkView;
    /**
     * Saved-state keys read back in onCreate. pendingPictureKey is different: it lives in the
     * pending bundle (see getPendingBundle) and holds the camera output path until
     * onActivityResult reads and removes it.
     */
    private final String pendingResourcesKey = "res_pending";
    private final String resourcesToDeleteKey = "res_to_delete";
    private final String qcmIndexKey = "qcm_index";
    private final String localeMetadataKey = "locale_editing_metadata";
    private final String pendingPictureKey = "pending_picture_request_path";
    /**
     * Random per-instance value sent with the apply-shortcut event; onCreate replaces it with the
     * saved "TAG" string when restoring.
     */
    public String tag = "" + Math.random();
    /**
     * Callbacks told the outcome of a reload: reloadQcmUi passes its success flag after each
     * rebind attempt, and refresh passes false when no view is available; callbacks are not
     * removed after being called, and onDestroyView empties the queue.
     */
    final ConcurrentLinkedQueue<ResultCallback2<Boolean>> completionCallbacks = new ConcurrentLinkedQueue<>();
    /**
     * Listeners told when editing becomes active or inactive. A ConcurrentLinkedQueue iterates
     * without ConcurrentModificationException, so listeners may be added or removed during a
     * notification loop.
     */
    final ConcurrentLinkedQueue<EditorCallbackEntry> stateListeners = new ConcurrentLinkedQueue<>();
    /**
     * Fallback store for pending values when the host supplies no editing bundle;
     * onSaveInstanceState writes it only when it is not empty, and onCreate merges it back.
     */
    final com.quasatro.core.utils.Bundle editingMetadata = new com.quasatro.core.utils.Bundle();
    Qcm qcm = new Qcm();
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that built the fragment; postToUi and postDelayedUi both use it.
     */
    Handler handler = new Handler();
    boolean resumed = false;
    /**
     * URIs detached from entities during editing. They are deleted from the file only when
     * deleteRemovedResources runs. The editing paths check contains before adding, so a URI is
     * normally listed once.
     */
    final List<String> resourcesToDelete = new ArrayList<>();
    /**
     * URIs saved by this editor since the last commit. Removing a resource moves its URI from here
     * to resourcesToDelete. commitResourceChanges forgets this list so the files stay, and
     * deletePendingResources deletes them instead.
     */
    final List<String> pendingResources = new ArrayList<>();
    /**
     * True between onEditingStarted and onEditingStopped; isEditing returns it.
     */
    boolean foreground = false;
    /**
     * Makes onEditingStarted focus the question input and scroll to the top only on the first
     * activation.
     */
    boolean initialFocusDone = false;

    /**
     * Routes taps inside a proposition row by which child was hit: the thumbnail, the sound
     * button, the options button or the clue button, each opening its own popup menu. Returning
     * false lets the adapter apply its own handling for any other child.
     */
    PropositionAdapter.OnItemViewClickListener propositionClickListener = new PropositionAdapter.OnItemViewClickListener() {
        @Override
        public boolean onItemViewClick(View v, PropositionAdapter.PropositionViewHolder viewHolder, Qcm.Proposition proposition, int position) {
            // createQcmEntityMenu has already shown the menu when the event fires, so event
            // handlers can only change or dismiss a visible menu; the high-definition and edit
            // entries are forced visible for a tapped thumbnail.
            if (v == viewHolder.imageView) {
                PopupMenu menu = createQcmEntityMenu(v, proposition);
                menu.getMenu().findItem(R.id.btHighDef).setVisible(true);
                menu.getMenu().findItem(R.id.btEdit).setVisible(true);
                fireEvent("edit_proposition_media", menu, proposition, "images");
                return true;
            }
            if (v.getId() == R.id.btProposalSound) {
                PopupMenu menu = createSoundMenu(v, proposition);
                menu.getMenu().findItem(R.id.btPlay).setVisible(true);
                fireEvent("edit_proposition_media", menu, proposition, "sounds");
                return true;
            }
            if (v.getId() == R.id.btPropositionMenu) {
                PopupMenu menu = createPropositionOptionsMenu(v, proposition, position);
                // The result is the negation of the dispatch: when a handler returns true for
                // show_proposal_option, the adapter is told the tap was not consumed.
                return !fireEvent("show_proposal_option", menu, proposition);
            }
            if (v.getId() == R.id.btAddClue) {
                final PopupMenu menu = createClueMenu(v, proposition, position);
                return !fireEvent("show_proposal_option", menu, proposition);
            }
            return false;
        }
    };
    /**
     * Long-pressing the thumbnail or the sound button previews that media in a dialog after a 45
     * ms vibration; long-pressing the clue button opens the clue editor directly. Always returns
     * false.
     */
    PropositionAdapter.OnItemViewLongClickListener propositionLongClickListener = new PropositionAdapter.OnItemViewLongClickListener() {
        @Override
        public boolean onItemViewLongClick(View v, PropositionAdapter.PropositionViewHolder viewHolder, Qcm.Proposition proposition, int position) {
            if (v.getId() == R.id.imgView) {
                Haptics.vibrate(getActivity(), 45L);
                ImageViewDialog.create(getActivity(), createImageLoader(), proposition.getImageUri());
            } else if (v.getId() == R.id.btProposalSound) {
                Haptics.vibrate(getActivity(), 45L);
                AudioPlayerDialog.show(getActivity(), getSoundPlayerHost(), proposition.getSoundUri());
            } else if (v.getId() == R.id.btAddClue) {
                editClue(proposition);
            }
            return false;
        }
    };

    /**
     * currentQuestion attaches an empty Question if the Qcm has none, so entity is null only when
     * there is no Qcm. With an image URI the overlay actions are enabled first, then the load
     * promise sets the section margins on success, sets the loading view's alpha to 1 on failure,
     * and in both cases sets the overlay from the final state. Without a URI only the edit button
     * drawable is reset.
     */
    private void refreshQuestionImage() {
        Qcm.QcmEntity entity = currentQuestion();
        if (entity == null) {
            return;
        }
        if (!StringUtils.isEmpty(entity.getImageUri())) {
            setImageLayout(true);
            loadImage(entity, questionImageView)
                    .onSuccess(value -> adjustQuestionMargins((Bitmap) value))
                    .onError(value -> onLoadFailed(value))
                    .onFinally(value -> onLoadResult(value));
        } else {
            imageView.setImageResource(R.drawable.quasatro_button_image_edit_normal);
        }
    }

    /**
     * Three-step dispatch for an image menu item: the caller's listener, then a listener that a
     * show_edit_picture_layout_menu handler may have stored in metadata, then the built-in scale
     * and edit handling. The first step that returns true ends the chain.
     */
    private boolean onImageMenuClick(PopupMenu.OnMenuItemClickListener listener, ParcelableValueHolder metadata, Qcm.QcmEntity entity, ImageView imgView, MenuItem item) {
        if (listener != null) {
            if (listener.onMenuItemClick(item)) {
                return true;
            }
        }
        if (!metadata.isEmpty()) {
            PopupMenu.OnMenuItemClickListener itemClickListener = metadata.getIfInstanceOf(PopupMenu.OnMenuItemClickListener.class);
            if (itemClickListener != null) {
                if (itemClickListener.onMenuItemClick(item)) {
                    return true;
                }
            }
        }
        return createItemMenuListener(entity, imgView).onMenuItemClick(item);
    }

    /**
     * Only "images" and "sounds" are accepted; null or any other type yields an already-rejected
     * promise carrying an IllegalArgumentException, which showLoadError later turns into a toast.
     * Accepted requests are handed to TaskRunner.enqueueSequential under the file's URI string.
     */
    private Promise fetchResource(final FragmentActivity activity, Qcm.QcmEntity entity, final String url, final String type) {
        if (type == null)
            return PromiseFactory2.reject(new IllegalArgumentException("The submitted resourceType can't be Null"));
        if (!type.equals("images") && !type.equals("sounds"))
            return PromiseFactory2.reject(new IllegalArgumentException("The specified resource type is not supported"));
        return TaskRunner.enqueueSequential(getQcmFile().getUriString(), () -> createEntityResource(activity, entity, url, type));
    }

    void onResourceError(final Exception e, String type, Qcm.QcmEntity entity) {
    }

    /**
     * A false result from select_proposal_option vetoes the item entirely. Otherwise the caller's
     * listener, and then the scale-type listener when an ImageView is known, may consume the item
     * before the media actions below run. Returns false for every item that reaches the action
     * branches.
     */
    private boolean onProposalMediaMenuClick(Qcm.QcmEntity entity, PopupMenu.OnMenuItemClickListener listener, ImageView imgView, MenuItem item) {
        if (fireEvent("select_proposal_option", item, entity, "images")) {
            if (listener != null && listener.onMenuItemClick(item))
                return true;
            if (imgView != null) {
                if (createItemMenuListener(entity, imgView).onMenuItemClick(item))
                    return true;
            }
        } else {
            return false;
        }
        if (item.getItemId() == R.id.btPhoto) {
            takePhoto(entity);
        } else if (item.getItemId() == R.id.btGallery) {
            openGallery(entity);
        } else if (item.getItemId() == R.id.btUrl) {
            pickImageFromUrl(entity);
        } else if (item.getItemId() == R.id.btPropositionMediaDelete) {
            clearProposalImage(entity);
        } else if (item.getItemId() == R.id.btHighDef) {
            // The high-definition viewer opens only when the entity exists and has an image URI.
            final String url = null != entity ? entity.getImageUri() : null;
            if (!StringUtils.isEmpty(url)) {
                ImageViewDialog.create(getActivity(), createImageLoader(), url);
            }
        } else if (item.getItemId() == R.id.btEdit) {
            editEntityImage(entity);
        }
        return false;
    }

    /**
     * Needs an attached activity; without one the promise is rejected with NoActivityException
     * before any task is queued. A failure shows a toast or dialog through showLoadError. Success
     * records the returned URI in pendingResources and notifies listeners. The optional callback
     * gets true only for a successful promise. While the task runs, a progress dialog with the
     * updating-resource message is attached; it is configured not to cancel on outside touch, to
     * lock orientation and to keep the screen on.
     */
    private Promise startResourceTask(Qcm.QcmEntity entity, String uri, String type, ResultCallback2<Boolean> callback) {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return PromiseFactory2.reject(new NoActivityException("There is no Activity bound to this page."));
        Promise promise = fetchResource(activity, entity, uri, type);
        promise.onError(value -> showLoadError(activity, type, value)).onSuccess(value -> onResourceSaved(entity, (String) value));
        if (callback != null)
            promise.onFinally(value -> completeCallback(callback, value));
        WaitingPromise.attachPromiseWithCallbackFlag(activity, promise, new Triplet<>(new DialogHolder(DialogUtils.createBaseDialog().setCanceledOnTouchOutside(false).setLockOrientation(true).setKeepScreenOn(true)), getString(R.string.message_updating_resource), 1000L), null, null, true);
        return promise;
    }

    /**
     * Hands a new ShortcutManagerDialog to event handlers through the editor.signal event tagged
     * manage_prop_shortcut; this method does not show the dialog itself.
     */
    private void openShortcutManager() {
        fireEvent("editor.signal", null, "manage_prop_shortcut", ShortcutManagerDialog.newInstance(getActivity(), new ResultCallback2<Void>() {
            @Override
            public void onComplete(Void result) {
            }
        }));
    }

    /**
     * Choosing a type closes the popup, writes the type into the Qcm, then rebuilds the
     * proposition view, because createPropositionView picks the view class and selector from the
     * type. Tapping the help icon of a row shows that type's description. Always returns false.
     */
    private boolean onQcmTypeMenuClick(PopupWindow window, View v, String qcmType, int position) {
        if (v.getId() == R.id.select) {
            window.dismiss();
            final Qcm qcm = getQcm();
            if (qcm == null) {
                return false;
            }
            qcm.setType(qcmType);
            refreshPropositions();
            updateDetails();
        } else if (v.getId() == R.id.type_description_help) {
            showHelpDialog(qcmType);
        }
        return false;
    }

    /**
     * Uses a Snackbar anchored on the question image when that view has been bound in
     * onViewCreated, and falls back to a long toast otherwise.
     */
    private void showMessage(final FragmentActivity activity, final String message) {
        if (imageView != null) {
            final Snackbar snack = Snackbar.make(imageView, message, Snackbar.LENGTH_LONG);
            snack.setAction("Action", null).show();
        } else {
            ToastUtils.makeToast(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lists every stored shortcut by name, then adds a manage entry with the btAdd id.
     * onShortcutSelected later finds the shortcut by the clicked item's title, so the displayed
     * name is the lookup key.
     */
    private void showShortcutMenu() {
        final View v = shortcutButton;
        final List<PropositionShortcut> shortcuts = new DefaultPropositionShortcuts().findAll();
        final PopupMenu popupMenuShortcuts = new PopupMenu(v.getContext(), v);
        if (null != shortcuts && !shortcuts.isEmpty()) {
            for (PropositionShortcut shortcut : shortcuts) {
                popupMenuShortcuts.getMenu().add(shortcut.getName());
            }
        }
        popupMenuShortcuts.getMenu().add(0, R.id.btAdd, 0, "> " + getString(R.string.message_manage_shortcut));
        popupMenuShortcuts.show();
        popupMenuShortcuts.setOnMenuItemClickListener(item -> onShortcutSelected(shortcuts, popupMenuShortcuts, item));
    }

    /**
     * Removes the edited URI from the popup-size loader's memory cache before refreshing, so the
     * rows reload the file instead of showing the bitmap cached before the edit.
     */
    private void onPropositionImageEdited(Qcm.QcmEntity entity, Boolean edited) {
        createImageLoaderWithSize(ImageLoader.POPUP_SIZE).getMemoryCache().remove(entity.getImageUri());
        propositionView.refresh();
    }

    private void openImageSource(final Qcm.QcmEntity entity, ImageView imgView) {
        openImageSource(entity, imgView, null);
    }

    /**
     * Used only by newInstance, before the fragment is attached; onCreate may still replace the
     * Qcm from saved state.
     */
    private void setQcm(Qcm qcm) {
        this.qcm = qcm;
    }

    /**
     * Trims every non-empty label. For question types that QcmUtils.isRequireTextTyping reports as
     * typed, a proposition marked with the HTML text engine loses that mark and its label is
     * reduced to plain text with HtmlText.toPlainText before trimming. Empty or null labels are
     * left untouched.
     */
    private void normalizeLabel(Qcm.QcmEntity entity, boolean isProp) {
        String l = entity.getLabel();
        if (!StringUtils.isEmpty(l)) {
            if (QcmUtils.isRequireTextTyping(getQcm()) && entity instanceof Qcm.Proposition && Objects.equals(entity.getExtras().getString("quasatro_text_engine"), "html")) {
                entity.getExtras().remove("quasatro_text_engine");
                l = HtmlText.toPlainText(l);
            }
            entity.setLabel(l.trim());
        }
    }

    /**
     * Message dialog built from the type's icon, its description, and two label strings joined by
     * a blank line.
     */
    private void showHelpDialog(String qcmType) {
        final FragmentActivity activity = getActivity();
        DialogUtils.createMessageDialog(activity, QuestionTypeResources.getTypeIconRes(qcmType), QuestionTypeResources.getTypeDescription(activity, qcmType), QuestionTypeResources.getTypeLabelFromName(activity, qcmType) + "\n\n" + QuestionTypeResources.getTypeLabel(activity, qcmType));
    }

    /**
     * Remote images (http, https or ftp URLs) are refused with a warning dialog; other images are
     * opened in the crop editor through the entity's resource editor, with the file URI string as
     * task name. The editor listener reports true to the callback only when a bitmap came back,
     * and false on cancel. A successful edit marks the entity updated. Any exception, including a
     * null image URI reaching matches, ends in a failure snackbar on imgView.
     */
    private void openImageSource(final Qcm.QcmEntity entity, ImageView imgView, final ResultCallback2<Boolean> callback) {
        try {
            QcmFile.ResEditor editor = getResEditor(entity);
            if (entity.getImageUri().matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                MessageDialog.create(getActivity(), R.drawable.ic_warning, getString(R.string.title_image_not_editable), getString(R.string.message_remote_image_not_editable), new String[]{getString(R.string.action_ok)}, null);
                return;
            }
            new ImageEditor.ImageEditorBuilder().setCache(createImageLoader()).setCommitOnSave(false).setResEditor(editor).setTaskName(getQcmFile().getUriString()).withFragment(getActivity()).startCrop(imgView, new ImageEditor.ImageEditListener() {
                @Override
                public boolean onImageSaved(QPackage.Section.Entry entry, Bitmap bitmap) {
                    if (callback != null) {
                        callback.onComplete(bitmap != null);
                    }
                    return false;
                }

                @Override
                public boolean onImageCancelled(QPackage.Section.Entry entry) {
                    if (callback != null) {
                        callback.onComplete(Boolean.FALSE);
                    }
                    return false;
                }
            }).onSuccess(value -> notifyEntityUpdated(entity, (Bitmap) value));
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(imgView, R.string.message_failed_operation, Snackbar.LENGTH_LONG).setAction(R.string.action_retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).show();
        }
    }

    /**
     * match_each_column gets a two-column view with column hints. Null, auto, select_each,
     * select_all, multiple and single get checkbox rows with a media section. Every other type
     * gets rows without a selector that start checked; enumerate_all, enumerate_each and open turn
     * media off, while put_in_order and fill_in_* turn media and the clue indicator on.
     */
    private PropositionsView createPropositionView(Qcm qcm) {
        final String qcmType = qcm != null ? qcm.getType() : null;
        final PropositionEditableRecycleView propositionView;
        if ("match_each_column".equals(qcmType)) {
            final MatchEachColumnView theView = new MatchEachColumnView(getActivity());
            propositionView = theView;
            theView.setHints(getString(R.string.hint_first_column), getString(R.string.hint_second_column));
        } else {
            final PropositionListView theView = new PropositionListView(getActivity());
            theView.setTextHint(getString(R.string.hint_proposal_label));

            if (qcmType == null || "auto".equals(qcmType) || "select_each".equals(qcmType) || "select_all".equals(qcmType) || "multiple".equals(qcmType) || "single".equals(qcmType)) {
                theView.setItemSelectorType(PropositionAdapter.SelectionMode.CHECKBOX);
                theView.setItemLayout(R.layout.quasatro_item_edit_proposal_checkbox);
                theView.setMediaSectionEnable(true);
            } else {
                theView.setDefaultCheckState(true);
                theView.setItemSelectorType(PropositionAdapter.SelectionMode.NONE);
                if ("enumerate_all".equals(qcmType) || "enumerate_each".equals(qcmType) || "open".equals(qcmType)) {
                    theView.setMediaSectionEnable(false);
                }
                if ("put_in_order".equals(qcmType) || "fill_in_all_blank".equals(qcmType) || "fill_in_each_blank".equals(qcmType)) {
                    theView.setMediaSectionEnable(true);
                    theView.setSupportClueIndicator(true);
                }
            }
            propositionView = theView;
        }
        // Without a selector there is no way to mark truth in the UI, so every existing
        // proposition is set true. For a MatchEachColumnView this depends on that view's own
        // selector type.
        if (propositionView.getSelectorType() == PropositionAdapter.SelectionMode.NONE && qcm.hasProposition()) {
            for (Qcm.Proposition proposition : qcm.getPropositions()) {
                proposition.setTruth(true);
            }
        }
        // Proposition thumbnails load at the popup size, matching the loader that
        // onPropositionImageEdited clears.
        propositionView.setImageLoader(createImageLoaderWithSize(ImageLoader.POPUP_SIZE));
        propositionView.setOnItemViewClickListener(propositionClickListener);
        propositionView.setOnItemViewLongClickListener(propositionLongClickListener);
        // Proposition text is trimmed when a row loses focus.
        propositionView.setAutoTrimPropositionInputTextOnLoseFocusEnable(true);
        return propositionView;
    }

    private void onValidationFailed(final ImportCallbacks.ValidationException e) {
        showValidationError(e);
    }

    /**
     * Returns whether the proposition list should be redrawn. With two or more propositions the
     * flag follows ImportCallbacks.countErrors. A lone non-blank proposition not marked true is
     * set true; for example, a single question left with one filled, unchecked proposition gets it
     * checked, and true is returned. Any exception also forces a redraw.
     */
    private boolean sanitizePropositions() {
        boolean needRefresh = false;
        try {
            final Qcm qcm = getQcm();
            if (qcm.hasProposition() && ("open".equals(qcm.getType()) || "enumerate_each".equals(qcm.getType()) || "enumerate_all".equals(qcm.getType()))) {
                // open and enumerate questions keep no proposition media
                for (Qcm.Proposition p : qcm.getPropositions()) {
                    // Each media URI of the proposition is queued for deletion once, then the
                    // proposition's URI map is emptied.
                    if (!p.isUriMapEmpty()) {
                        for (String uri : p.getUris()) {
                            if (!resourcesToDelete.contains(uri)) {
                                resourcesToDelete.add(uri);
                            }
                        }
                        p.clearUriMap();
                    }
                }
            }
            int errorCount = qcm.hasProposition() && qcm.getPropositionCount() > 1 ? ImportCallbacks.countErrors(qcm) : 0;
            needRefresh = errorCount > 0;
            if (qcm.getPropositions().size() == 1 && !(qcm.getProposition(0).getTruth()) && !qcm.getProposition(0).isBlank()) {
                qcm.getProposition(0).setTruth(true);
                needRefresh = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            needRefresh = true;
        }
        return needRefresh;
    }

    private void refreshIfShown() {
        if (isViewAttached()) {
            propositionView.refresh();
        }
    }

    /**
     * Attaches an empty Question when the Qcm has none, so later label and media writes have a
     * target; returns null only when there is no Qcm. onResume calls it for this side effect.
     */
    private Qcm.Question currentQuestion() {
        final Qcm qcm = getQcm();
        if (qcm == null) {
            return null;
        }
        Qcm.Question question = qcm.getQuestion();
        if (question == null) {
            question = new Qcm.Question();
            qcm.setQuestion(question);
        }
        return question;
    }

    public static QcmEditorFragment newInstance(Qcm qcm) {
        return newInstance(qcm, null);
    }

    /**
     * Skipped when the activity is gone or finishing; goes through showMessage, so it becomes a
     * Snackbar once the views are bound.
     */
    private void showToast(final int message) {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing())
            showMessage(activity, activity.getString(message));
    }

    /**
     * The resource state is restored before the Qcm is set, and both happen before attachment;
     * onCreate can still replace the Qcm when saved state exists.
     */
    public static QcmEditorFragment newInstance(Qcm qcm, ResourceState resourceState) {
        final QcmEditorFragment fragment = new QcmEditorFragment();
        if (resourceState != null) {
            fragment.restoreResourceState(resourceState);
        }
        fragment.setQcm(qcm);
        return fragment;
    }

    /**
     * Sizes images to the screen width in density-independent pixels: the pixel width divided by
     * display density. For example, 1080 px at density 3.0 gives a size of 360. Returns null when
     * the fragment has no context.
     */
    private ImageLoader createImageLoader() {
        final Context context = getContext();
        if (context == null)
            return null;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return createImageLoaderWithSize((int) (size.x / getResources().getDisplayMetrics().density));
    }

    /**
     * Sets the requested size on the loader obtained for the current file before returning it, so
     * every caller passes the size it needs.
     */
    private ImageLoader createImageLoaderWithSize(int size) {
        ImageLoader imageLoader = DataManager.getImageLoader(getQcmFile());
        imageLoader.setSize(size);
        return imageLoader;
    }

    /**
     * The capture helper returns an output path, which is stored in the pending bundle;
     * onActivityResult prefers this stored path over any URI in the result intent. The request
     * code is remembered for hasPendingPicture.
     */
    private void startCameraCapture(int requestCode, String label) {
        String pendingPath = QcmMediaUtils.captureImageFromFragment(this, requestCode, label);
        getPendingBundle().put(pendingPictureKey, pendingPath);
        pendingRequestCode = requestCode;
    }

    /**
     * Question images use the screen-width loader and all other entities the popup-size one;
     * loading and invalidation both call this, so an entity's image is always handled with the
     * same size setting.
     */
    private ImageLoader imageLoaderFor(Qcm.QcmEntity entity) {
        if (entity instanceof Qcm.Question) {
            return createImageLoader();
        }
        return createImageLoaderWithSize(ImageLoader.POPUP_SIZE);
    }

    /**
     * Finds the ImageView currently showing the entity: a proposition's thumbnail (only when the
     * proposition view is a PropositionListView, found by the proposition's index), the question
     * image, or the comment image in the bottom controls. Only a proposition that has an image
     * gets a completion callback, which clears the cached thumbnail and refreshes the rows.
     */
    private void editEntityImage(final Qcm.QcmEntity entity) {
        ResultCallback2<Boolean> callback = null;
        ImageView imgView = null;
        if (entity instanceof Qcm.Proposition) {
            PropositionsView propositionView = this.propositionView;
            imgView = propositionView instanceof PropositionListView ? ((PropositionListView) propositionView).findViewHolder(getQcm().indexOfProposition((Qcm.Proposition) entity)).imageView : null;
            if (entity.getImageUri() != null) {
                callback = result -> onPropositionImageEdited(entity, result);
            }
        } else if (entity instanceof Qcm.Question) {
            imgView = questionImageView;
        } else if (entity instanceof Qcm.Comment) {
            View bottomLayout = findViewById(R.id.layout_bottom_controls);
            if (bottomLayout != null) {
                View imageLayout = bottomLayout.findViewById(R.id.layout_image);
                if (imageLayout != null) {
                    imgView = (ImageView) imageLayout.findViewById(R.id.imgHolder);
                }
            }
        }
        openImageSource(entity, imgView, callback);
    }

    /**
     * Opens the crop editor on the question's existing image, anchored on the question image view.
     */
    private void pickQuestionImage(Qcm.Question question) {
        openImageSource(question, questionImageView);
    }

    /**
     * Does nothing without a bound input or view. Codes 1 and 123 put the question-required error
     * on the input and scroll to the top; any other code fills the details line with the
     * validation message, scrolls to it and clears the input error.
     */
    private void showValidationError(final ImportCallbacks.ValidationException e) {
        if (questionInput != null && isViewAttached()) {
            if (e.getCode() != 1 && e.getCode() != 123) {
                showValidationDetails(e);
                scrollView.smoothScrollTo(0, detailsView.getTop());
                detailsView.setVisibility(View.VISIBLE);
                questionInput.setError(null);
            } else {
                questionInput.setError(getActivity().getString(R.string.message_question_required));
                scrollView.smoothScrollTo(0, 0);
            }
        }
    }

    /**
     * Rebinds every widget from the Qcm and returns whether that succeeded. It is skipped while
     * isUpdating() is true, without a view, or without a Qcm; then only the details line is
     * refreshed and false is returned.
     */
    private boolean reloadQcmUi() {
        if (!isUpdating() && getView() != null) {
            final Qcm qcm = getQcm();
            if (qcm != null) {
                boolean success = false;
                try {
                    // A validation failure only keeps the details line visible; the rest of the
                    // rebind still runs.
                    try {
                        updateDetails();
                        ImportCallbacks.validate(qcm);
                    } catch (Exception e) {
                        detailsView.setVisibility(View.VISIBLE);
                    }
                    propositionView.setPropositions(qcm.getPropositions(), false);
                    if (qcm.getQuestion() != null) {
                        QcmViewUtils.bindText(questionInput, qcm.getQuestion(), null);
                        showComment(qcm.getFirstComment());
                    } else {
                        questionInput.setText("");
                    }
                    // An empty Qcm gets one blank proposition row, so there is always a row to
                    // type into.
                    if (!qcm.hasProposition()) {
                        propositionView.addProposition();
                    }
                    if (imageView != null) {
                        imageView.setOnClickListener(this);
                    }
                    if (soundToggleView != null) {
                        soundToggleView.setOnClickListener(this);
                    }
                    if (questionImageView != null) {
                        questionImageView.setOnClickListener(this);
                        questionImageView.setOnLongClickListener(this);
                    }
                    // Question media is bound only after the click listeners above, because
                    // refreshQuestionImage installs its own long-click listener on the question
                    // image, replacing the one set here.
                    if (currentQuestion() != null) {
                        refreshQuestionImage();
                        updateQuestionMediaState();
                    }
                    updateTypeIcon(qcm);
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // callbacks waiting for the reload get its outcome
                    if (!completionCallbacks.isEmpty()) {
                        for (ResultCallback2<Boolean> completionCallback : completionCallbacks) {
                            completionCallback.onComplete(success);
                        }
                    }
                }
                return success;
            }
        }
        // Reached only when no rebind was attempted, so completionCallbacks are not told anything
        // on this path.
        updateDetails();
        return false;
    }

    /**
     * Puts the normal type description back in the details line and removes the error from the
     * question input.
     */
    private void clearErrors() {
        if (questionInput != null && isViewAttached()) {
            updateDetails();
            detailsView.setVisibility(View.VISIBLE);
            questionInput.setError(null);
        }
    }

    private void updateTypeIcon(Qcm qcm) {
        final int typeImageRes = QuestionTypeResources.getQcmTypeIconRes(qcm);
        typeButton.setImageResource(typeImageRes);
    }

    /**
     * Recording and audio picking pass the pairs (0, 1) and (1, 1) to getEntityIndex;
     * onActivityResult routes a decoded subIndex of 1 to importSoundFromIntent.
     */
    private void pickSound(Qcm.QcmEntity entity) {
        int requestCode = QcmMediaUtils.getEntityIndex(getQcm(), entity, 1, 1);
        QcmMediaUtils.pickAudio(this, requestCode);
        pendingRequestCode = requestCode;
    }

    private void recordSound(Qcm.QcmEntity entity) {
        int requestCode = QcmMediaUtils.getEntityIndex(getQcm(), entity, 0, 1);
        QcmMediaUtils.startAudioRecording(this, requestCode);
        pendingRequestCode = requestCode;
    }

    private void openTtsEditor(Qcm.QcmEntity entity) {
        String uri = entity.getSoundUri() != null && entity.getSoundUri().startsWith("tts://") ? entity.getSoundUri() : null;
        fireEvent("open_tts_audio_editor", TtsConfigDialog.newInstance(getActivity(), o -> {
            editSoundCallback(entity, (String) o);
        }, uri), this, entity);
    }

    /**
     * URL entry for a sound; on success updateQuestionMediaState runs.
     */
    private void editSound(Qcm.QcmEntity entity) {
        pickSoundUri(entity, this::onSoundUpdated);
    }

    private void pickSoundUri(final Qcm.QcmEntity entity, final ResultCallback2<Boolean> callback) {
        String url = null;
        try {
            url = null != entity ? entity.getSoundUri() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String editingSoundResourceUri = null != url && !url.startsWith("http") ? null : url;
        UrlDialogs.createUrlDialog(getActivity(), R.drawable.ic_sound_cloud_24dp, getString(R.string.message_enter_url), editingSoundResourceUri, getString(R.string.action_apply), new ResultCallback2<String>() {
            @Override
            public void onComplete(String inputUrl) {
                if (!inputUrl.startsWith("http")) {
                    inputUrl = "http://" + inputUrl;
                }
                if (inputUrl.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                    saveSoundFor(entity, inputUrl, callback);
                } else {
                    if (null != callback) {
                        callback.onComplete(Boolean.FALSE);
                    }
                    Snackbar.make(labelLinkView, R.string.message_invalid_url, Snackbar.LENGTH_LONG).show();
                }
            }
        }).setCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != callback) {
                    callback.onComplete(Boolean.FALSE);
                }
            }
        });
    }

    /**
     * Sound results carry their URI in the intent data; the import starts 500 ms later through the
     * handler. A missing intent or URI shows a failure toast.
     */
    private void importSoundFromIntent(Intent intent, QcmPosition position) {
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                importSoundDelayed(data.toString(), position, 500);
                return;
            }
        }
        ToastUtils.makeToastFromResource(getActivity(), R.string.message_failed_operation, Toast.LENGTH_SHORT).show();
    }

    private void takePhoto(Qcm.QcmEntity entity) {
        takePhotoFor(entity, null);
    }

    /**
     * getEntityIndex gets the pair (0, 0) here; onActivityResult treats a decoded qcmIndex of 0 as
     * a camera result and reads the stored capture path. The discriminant is passed to the capture
     * helper as its label.
     */
    private void takePhotoFor(Qcm.QcmEntity entity, String discriminant) {
        startCameraCapture(QcmMediaUtils.getEntityIndex(getQcm(), entity, 0, 0), discriminant);
    }

    private boolean hasSavedState() {
        return this.savedState != null;
    }

    /**
     * Gallery picks use the pair (1, 0); onActivityResult takes a decoded qcmIndex of 1 from the
     * intent's data URI.
     */
    private void openGallery(Qcm.QcmEntity entity) {
        int index = QcmMediaUtils.getEntityIndex(getQcm(), entity, 1, 0);
        QcmMediaUtils.pickImage(this, index);
        pendingRequestCode = index;
    }

    private void pickImageFromUrl(final Qcm.QcmEntity entity) {
        pickImageUri(entity, result -> onQuestionMediaSaved(entity, result));
    }

    private void pickImageUri(final Qcm.QcmEntity entity, final ResultCallback2<Boolean> callback) {
        String url = null;
        try {
            url = null != entity ? entity.getImageUri() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String editingImageResourceUri = null != url && !url.startsWith("http") ? null : url;
        UrlDialogs.createUrlDialog(getActivity(), R.drawable.ic_insert_link_24dp, getString(R.string.message_enter_url), editingImageResourceUri, getString(R.string.action_apply), new ResultCallback2<String>() {
            @Override
            public void onComplete(String inputUrl) {
                if (!inputUrl.startsWith("http")) {
                    inputUrl = "http://" + inputUrl;
                }
                if (inputUrl.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                    saveImage(entity, inputUrl, callback);
                } else {
                    if (null != callback) {
                        callback.onComplete(Boolean.FALSE);
                    }
                    Snackbar.make(labelLinkView, R.string.message_invalid_url, Snackbar.LENGTH_LONG).show();
                }
            }
        }).setCancelListener(dialog -> notifyCancelled(callback, dialog));
    }

    /**
     * Silent when the view is detached or the activity is finishing. An IllegalArgumentException
     * shows the temporary-directory message for "images" and the unsupported-file message for any
     * other type; for example, fetchResource rejecting an unknown type ends here with the
     * unsupported-file toast. IOException shows the generic failure toast, and any other error
     * shows that toast plus an error dialog.
     */
    private void showLoadError(FragmentActivity activity, String type, Throwable e) {
        if (isViewAttached() && !activity.isFinishing()) {
            if (e instanceof IllegalArgumentException) {
                ToastUtils.makeToastFromResource(activity, "images".equals(type) ? R.string.message_temporary_dir_too_small : R.string.message_unsupported_file, Toast.LENGTH_SHORT).show();
            } else if (e instanceof IOException)
                ToastUtils.makeToastFromResource(activity, R.string.message_failed_operation, Toast.LENGTH_SHORT).show();
            else {
                ToastUtils.makeToastFromResource(activity, R.string.message_failed_operation, Toast.LENGTH_SHORT).show();
                DialogUtils.createMessageDialog(activity, R.drawable.ic_error_red_24dp, getString(R.string.message_failed), getString(R.string.message_failed_operation));
            }
        }
    }

    /**
     * An empty result URI is not recorded, but listeners are still notified of the entity change.
     */
    private void onResourceSaved(Qcm.QcmEntity entity, String resourceUri) {
        if (!StringUtils.isEmpty(resourceUri) && !pendingResources.contains(resourceUri)) {
            pendingResources.add(resourceUri);
        }
        notifyChanged(entity);
    }

    private static void completeCallback(ResultCallback2<Boolean> callback, Promise.PromiseResult result) {
        // 255 marks a successfully completed promise
        callback.onComplete(result.getState() == 255);
    }

    /**
     * The view is announced with the most_suitable_view_found event before it is added, so
     * handlers can configure it first. It is added with width -1 and height -2, the MATCH_PARENT
     * and WRAP_CONTENT constants. A delegate that is not a View is still kept but never displayed.
     */
    private PropositionsView attachPropositionView() {
        final PropositionsView propositionView = createPropositionView(getQcm());
        fireEvent("most_suitable_view_found", this, propositionView, getQcm());
        final ViewGroup propositionContainer = (FrameLayout) findViewById(R.id.propositionsContainer);
        if (null != propositionContainer && propositionView instanceof View) {
            propositionContainer.addView((View) propositionView, -1, -2);
        }
        this.propositionView = propositionView;
        return propositionView;
    }

    /**
     * Passes the Qcm together with the entity so the helper can place the resource for the right
     * question.
     */
    private Promise createEntityResource(FragmentActivity activity, Qcm.QcmEntity entity, String url, String type) {
        return QcmMediaUtils.createEntityResourceAsync(activity, getEditorHost(), Pair.create(getQcm(), entity), type, url);
    }

    private MediaControls createSoundPlayer(final Qcm.QcmEntity entity, View mediaLayout) {
        try {
            final String resourceUri = entity != null ? entity.getSoundUri() : null;
            if (resourceUri == null) {
                throw new IllegalArgumentException("Unable to found a resourceUri for the submitted question.");
            }
            MediaControls.Builder builder = new MediaControls.Builder().setLooping(true).setProgressBarId(R.id.pogressBarMs).setControlsId(R.id.panelAudioControls).setLoadingViewId(R.id.grpAudioLoading).setRootView(mediaLayout);
            if (resourceUri.startsWith("tts://")) {
                builder.setUri(Uri.parse(resourceUri));
            } else {
                builder.setCallable(() -> createMediaPlayer(resourceUri));
            }
            return builder.build(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
            if (null != mediaLayout) {
                mediaLayout.setVisibility(View.GONE);
            }
            return null;
        }
    }

    /**
     * Only marks the entity updated; the edited bitmap is not used.
     */
    private static void notifyEntityUpdated(Qcm.QcmEntity entity, Bitmap bitmap) {
        entity.notifyUpdated();
    }

    /**
     * Forwards the outcome of the real import into the DeferredPromise that importSoundDelayed
     * already returned.
     */
    private void completeSoundImport(DeferredPromise dp, String uri, QcmPosition position) {
        dp.forwardTo(importSound(uri, position));
    }

    private MediaControls createQuestionSoundPlayer() {
        return createSoundPlayer(currentQuestion(), soundActionsView);
    }

    private Promise saveSoundFor(Qcm.QcmEntity entity, String resourceUri, ResultCallback2<Boolean> callback) {
        return saveResource(entity, resourceUri, "sounds", callback);
    }

    /**
     * case 0 refreshes the question media (or switches to the image actions if the save failed),
     * case 1 redraws the proposition rows, and case 2 redisplays the comment when the entity is
     * one.
     */
    private void onMediaUpdated(QcmPosition position, Qcm.QcmEntity entity, Boolean result) {
        switch (position.entityType) {
            case 0: {
                if (result)
                    updateQuestionMediaState();
                else
                    showQuestionMedia(false);
                break;
            }
            case 1: {
                propositionView.refresh();
                break;
            }
            case 2: {
                if (entity instanceof Qcm.Comment) {
                    showComment((Qcm.Comment) entity);
                }
                break;
            }
        }
    }

    /**
     * The target entity is resolved from the decoded request position, so the sound lands on the
     * entity whose menu started the request.
     */
    private Promise importSound(String uri, QcmPosition position) {
        final Qcm.QcmEntity entity = QcmMediaUtils.getEntityForTarget(position, getQcm());
        return saveSoundFor(entity, uri, result -> onMediaUpdated(position, entity, result));
    }

    private void completeImageImport(DeferredPromise dp, String uri, QcmPosition position) {
        dp.forwardTo(importImage(uri, position));
    }

    /**
     * Moves the sound URI from pendingResources to resourcesToDelete, clears it on the entity and
     * stops the question player. The completion callback runs in finally and gets true only when
     * every step finished.
     */
    private void removeSoundUri(Qcm.QcmEntity entity, ResultCallback2<Boolean> completed) {
        boolean done = false;
        try {
            final String trashUri = entity.getSoundUri();
            if (!resourcesToDelete.contains(trashUri)) {
                resourcesToDelete.add(trashUri);
            }
            pendingResources.remove(trashUri);
            entity.setSoundUri(null);
            if (questionAudioPlayer != null)
                questionAudioPlayer.cancel();
            done = true;
        } catch (Exception e) {
            e.printStackTrace();
            onResourceError(e, "sounds", entity);
        } finally {
            if (null != completed) {
                completed.onComplete(done);
            }
        }
    }

    /**
     * Returns a DeferredPromise at once and starts the import on the handler after the delay;
     * completeSoundImport later settles it with the import's outcome.
     */
    private Promise importSoundDelayed(String uri, QcmPosition position, int delay) {
        final DeferredPromise deferredPromise = new DeferredPromise();
        postDelayedUi(() -> {
            completeSoundImport(deferredPromise, uri, position);
        }, delay);
        return deferredPromise;
    }

    /**
     * Runs when every saveResource promise settles. On success the loader is invalidated for the
     * new URI so the new file is read. A question reloads its image on success, or hides the image
     * and disables the overlay on failure; a proposition redraws the rows; a comment is
     * redisplayed.
     */
    private void onResourceLoaded(Qcm.QcmEntity item, Promise.PromiseResult result) {
        final boolean loaded = result.getState() == 255;
        if (loaded) {
            imageLoaderFor(item).invalidate((String) result.getResult());
        }
        if (item instanceof Qcm.Question) {
            if (loaded) {
                refreshQuestionImage();
            } else {
                questionImageView.setVisibility(View.GONE);
                setImageLayout(false);
            }
        } else if (item instanceof Qcm.Proposition) {
            propositionView.refresh();
        } else if (item instanceof Qcm.Comment) {
            showComment((Qcm.Comment) item);
        }
    }

    private Promise saveImageUri(Qcm.QcmEntity entity, String uri) {
        return saveImage(entity, uri, null);
    }

    /**
     * The scale entries write an ImageView.ScaleType name into the entity's extras and reapply it;
     * the default entry removes the extra instead; the edit entry opens the crop editor. Returns
     * true for these items so onImageMenuClick stops, and false for any other item.
     */
    private boolean onImageMenuItem(Qcm.QcmEntity entity, ImageView imgView, MenuItem item) {
        final String scaleType;
        if (item.getItemId() == R.id.btEdit) {
            openImageSource(entity, imgView);
            return true;
        } else if (item.getItemId() == R.id.btScaleDefault) {
            AbstractMap extras = entity.getExtras();
            if (extras != null) {
                extras.remove("quasatro_image_scale_type");
                QcmViewUtils.resetScaleType(imgView, entity);
            }
            return true;
        } else if (item.getItemId() == R.id.btScaleCrop) {
            scaleType = "CENTER_CROP";
        } else if (item.getItemId() == R.id.btScaleCenterInside) {
            scaleType = "CENTER_INSIDE";
        } else if (item.getItemId() == R.id.btScaleCenter) {
            scaleType = "CENTER";
        } else if (item.getItemId() == R.id.btScaleFitCenter) {
            scaleType = "FIT_CENTER";
        } else if (item.getItemId() == R.id.btScaleFitEnd) {
            scaleType = "FIT_END";
        } else if (item.getItemId() == R.id.btScaleFitStart) {
            scaleType = "FIT_START";
        } else if (item.getItemId() == R.id.btScaleFitXY) {
            scaleType = "FIT_XY";
        } else
            scaleType = null;
        if (null != scaleType) {
            entity.putExtra("quasatro_image_scale_type", scaleType);
            QcmViewUtils.resetScaleType(imgView, entity);
            return true;
        } else {
            return false;
        }
    }

    private Promise saveImage(final Qcm.QcmEntity entity, String uri, ResultCallback2<Boolean> callback) {
        return saveResource(entity, uri, "images", callback);
    }

    private boolean onCommentImageLongClick(Qcm.Comment comment, View v) {
        ImageViewDialog.create(getActivity(), createImageLoader(), comment.getImageUri());
        return false;
    }

    /**
     * Drops the URI from the loader's memory cache and invalidates it, records it for deletion
     * through removeResource, then clears it on the entity. The completion callback gets true only
     * when all steps ran.
     */
    private void removeImageUri(Qcm.QcmEntity entity, ImageLoader imageLoader, ResultCallback2<Boolean> completed) {
        boolean done = false;
        try {
            final String uri = entity.getImageUri();
            imageLoader.getMemoryCache().remove(uri);
            imageLoader.invalidate(uri);
            removeResource(uri);
            entity.setImageUri(null);
            done = true;
        } catch (Exception e) {
            e.printStackTrace();
            onResourceError(e, "images", entity);
        } finally {
            if (null != completed) {
                completed.onComplete(done);
            }
        }
    }

    /**
     * No completion callback is passed; the view update comes from the onResourceLoaded step
     * inside saveResource.
     */
    private Promise importImage(String uri, QcmPosition position) {
        return saveImageUri(QcmMediaUtils.getEntityForTarget(position, getQcm()), uri);
    }

    /**
     * Uses the camera-hidden entity menu and passes the comment's ImageView, so the scale choices
     * apply to that view.
     */
    private void onCommentImageClick(final Qcm.Comment comment, final ImageView imageView, View view) {
        createEntityMenuFull(view, comment, true, null, imageView);
    }

    /**
     * Removes the clue at once and offers undo. Undo fires edit_proposal_clue and restores the
     * earlier text whatever the event returns; that text is null if the proposition had no clue.
     */
    private void showClueSnackbar(final Qcm.Proposition proposition, boolean refresh) {
        final String clue = proposition.getExtras().getString("quasatro_clue_text");
        proposition.getExtras().remove("quasatro_clue_text");
        propositionView.refresh();
        final Snackbar snack = Snackbar.make(mediaButton, R.string.message_done, Snackbar.LENGTH_SHORT);
        snack.setAction(R.string.action_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireEvent("edit_proposal_clue", clue);
                proposition.putExtra("quasatro_clue_text", clue);
                propositionView.refresh();
            }
        }).show();
        if (refresh) {
            propositionView.refresh();
        }
    }

    private Promise importImageDelayed(String uri, QcmPosition position, int delay) {
        final DeferredPromise deferredPromise = new DeferredPromise();
        postDelayedUi(() -> {
            completeImageImport(deferredPromise, uri, position);
        }, delay);
        return deferredPromise;
    }

    private void onCommentSoundClick(Qcm.Comment comment, View view) {
        createSoundMenu(view, comment);
    }

    /**
     * setMargins takes pixels, so these values are not scaled by density.
     */
    private void adjustQuestionMargins(Bitmap bitmap) {
        questionImageView.requestFocus();
        ViewGroup.MarginLayoutParams q = (LinearLayout.LayoutParams) findViewById(R.id.sectionQuestion).getLayoutParams();
        q.setMargins(14, 9, 8, 8);
        findViewById(R.id.sectionQuestion).setLayoutParams(q);
    }

    private void onLoadFailed(Throwable e) {
        findViewById(R.id.imageLoading).setAlpha(1.0F);
    }

    private PopupMenu.OnMenuItemClickListener createItemMenuListener(Qcm.QcmEntity entity, ImageView imgView) {
        return item -> onImageMenuItem(entity, imgView, item);
    }

    private void onLoadResult(Promise.PromiseResult result) {
        setImageLayout(result.getState() == 255);
    }

    /**
     * The old proposition view must be removed first, because attachPropositionView adds the new
     * one into the same container.
     */
    private void refreshPropositions() {
        final ViewGroup oldView = (FrameLayout) findViewById(R.id.propositionsContainer);
        if (null != oldView) {
            oldView.removeAllViews();
        }
        attachPropositionView();
        reloadQcmUi();
    }

    /**
     * Builds a detached Question that is not added to the Qcm. The label comes from the trimmed
     * input when it is bound, otherwise from the Qcm's own question.
     */
    private Qcm.Question createQuestionFromInput() {
        final Qcm.Question question = new Qcm.Question();
        if (this.questionInput != null)
            question.setLabel(this.questionInput.getText().toString().trim());
        else if (getQcm().getQuestion() != null)
            question.setLabel(getQcm().getQuestion().getLabel());
        return question;
    }

    /**
     * The manage entry opens the shortcut manager. Any other entry replaces the whole proposition
     * list with the shortcut's propositions, or an empty list when it has none, then notifies
     * listeners with each new proposition. Nothing is applied while the proposition view is null.
     */
    private boolean onShortcutSelected(List<PropositionShortcut> shortcuts, PopupMenu popupMenuShortcuts, MenuItem item) {
        if (item.getItemId() == R.id.btAdd) {
            openShortcutManager();
        } else {
            final PropositionShortcut shortcut = new DefaultPropositionShortcuts().findById(item.getTitle().toString());
            final Qcm qcm = getQcm();
            if (shortcut != null && qcm != null) {
                if (propositionView != null) {
                    List<Qcm.Proposition> newProps = shortcut.getPropositions();
                    if (newProps == null) {
                        newProps = new ArrayList<>();
                    }
                    qcm.setPropositions(newProps);
                    propositionView.refresh();
                    notifyEntities(qcm, newProps.toArray(new Qcm.Proposition[newProps.size()]));
                    fireEvent("editor.signal", tag, "apply_prop_shortcut", qcm, shortcuts, popupMenuShortcuts, this);
                }
            }
        }
        return false;
    }

    /**
     * Matches the stored name case-insensitively: "fit_xy" checks the FIT_XY item. An empty value
     * checks the default entry, and an unknown name checks the crop entry.
     */
    private void checkScaleType(Menu menu, String scaleType) {
        final int stId;
        if (StringUtils.isEmpty(scaleType)) {
            stId = R.id.btScaleDefault;
        } else {
            switch (scaleType.toUpperCase()) {
                case "FIT_CENTER": {
                    stId = R.id.btScaleFitCenter;
                    break;
                }
                case "FIT_START": {
                    stId = R.id.btScaleFitStart;
                    break;
                }
                case "FIT_END": {
                    stId = R.id.btScaleFitEnd;
                    break;
                }
                case "CENTER": {
                    stId = R.id.btScaleCenter;
                    break;
                }
                case "FIT_XY": {
                    stId = R.id.btScaleFitXY;
                    break;
                }
                case "CENTER_INSIDE": {
                    stId = R.id.btScaleCenterInside;
                    break;
                }
                case "CENTER_CROP": {
                    stId = R.id.btScaleCrop;
                    break;
                }
                default: {
                    stId = R.id.btScaleCrop;
                }
            }

        }
        menu.findItem(stId).setChecked(true);
    }

    /**
     * Deletes the file only for a URI without a scheme or with the file scheme; content URIs are
     * left alone. It is attached with onFinally, so it runs whatever the outcome.
     */
    private static void deleteFileUri(String resourceUri, Promise.PromiseResult result) {
        Uri u = Uri.parse(resourceUri);
        if (null == u.getScheme() || "file".equals(u.getScheme())) {
            new File(u.getPath()).delete();
        }
    }

    /**
     * true shows the image actions, hides the sound actions and shows the no-audio icon; false
     * does the reverse with the speaker icon.
     */
    private void showQuestionMedia(boolean show) {
        imageActionsView.setVisibility(show ? View.VISIBLE : View.GONE);
        soundActionsView.setVisibility(show ? View.GONE : View.VISIBLE);
        soundToggleView.setImageResource(show ? R.drawable.ic_no_audio_128dp : R.drawable.ic_speaker_128dp);
    }

    private void onPropositionSoundSaved(Qcm.QcmEntity entity, Boolean result) {
        if (result) {
            if (entity instanceof Qcm.Question)
                updateQuestionMediaState();
            else if (entity instanceof Qcm.Proposition)
                propositionView.refresh();
        }
    }

    /**
     * Replaces the question image's long-click listener each time, capturing the flag: when
     * actions are enabled a long press opens the crop editor, otherwise it shows an error toast.
     */
    private void setImageLayout(boolean actionsEnable) {
        imageOverlay.setVisibility(actionsEnable ? View.VISIBLE : View.GONE);
        questionImageView.setOnLongClickListener(v -> onQuestionImageLongClick(actionsEnable, v));
    }

    /**
     * Every change clears the cached validation result so the next isValid call recomputes it.
     */
    private void notifyEntities(Qcm qcm, Qcm.QcmEntity... entities) {
        validationResult = null;
        final ResourceChangeListener changeListener = this.changeListener;
        if (changeListener != null) {
            changeListener.onQcmChanged(this, qcm, entities);
        }
    }

    private void editSoundCallback(Qcm.QcmEntity entity, String resourceUri) {
        saveSoundFor(entity, resourceUri, result -> onPropositionSoundSaved(entity, result));
    }

    private void notifyChanged(Qcm.QcmEntity... entities) {
        notifyEntities(getQcm(), entities);
    }

    private void onSoundUpdated(Boolean result) {
        if (result) {
            updateQuestionMediaState();
        }
    }

    /**
     * The dialog edits a copy of the first comment, so cancelling leaves the stored one untouched;
     * there is no copy when the Qcm has no comment. The dialog is handed to handlers through
     * edit_qcm_comment, and the dispatch result is ignored here.
     */
    private void editComment() {
        final Qcm qcm = getQcm();
        final FragmentActivity activity = getActivity();
        if (qcm != null && activity != null) {
            final Qcm.Comment initialComment = qcm.hasComment() ? new Qcm.Comment(qcm.getFirstComment()) : null;
            final Object dialog = QcmEntityDialogs.createCommentDialog(activity, createImageLoader(), getSoundPlayerHost(), o -> onCommentEdited(qcm, o), initialComment);
            EventBus.getInstance().dispatch("edit_qcm_comment", this, dialog, qcm, 0);
        }
    }

    /**
     * Callers read the result in different ways: menu handlers treat false as a veto, the type
     * selector and picture menu are shown only on true, and the row click listener returns its
     * negation.
     */
    private boolean fireEvent(String event, Object... arguments) {
        return EventBus.getInstance().dispatch(event, arguments);
    }

    private void onQuestionMediaSaved(Qcm.QcmEntity entity, Boolean result) {
        if (result) {
            if (entity instanceof Qcm.Question)
                refreshQuestionImage();
            else if (entity instanceof Qcm.Proposition)
                propositionView.refresh();
        }
    }

    private PopupMenu createPictureMenu(View v, final Qcm.QcmEntity entity, final ImageView imgView, boolean hideCamera) {
        return createImageMenu(v, entity, imgView, hideCamera, null);
    }

    /**
     * An empty label centres the comment view. The bottom controls are shown only when the comment
     * has an image or a sound, and any earlier comment player is cancelled before a new one is
     * built. With a null comment only the text is cleared and the bottom controls keep their
     * state.
     */
    void showComment(Qcm.Comment comment) {
        String text = comment != null ? comment.getLabel() : null;
        if (StringUtils.isEmpty(text))
            commentView.setGravity(Gravity.CENTER);
        else
            commentView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        commentView.setText(text);
        View viewLayoutBottom = findViewById(R.id.layout_bottom_controls);
        if (viewLayoutBottom != null && comment != null) {
            final View soundLayoutHolder = viewLayoutBottom.findViewById(R.id.layout_sound);
            final View imageLayoutHolder = viewLayoutBottom.findViewById(R.id.layout_image);
            boolean viewExpanded = false;
            if (imageLayoutHolder != null) {
                final String resourceUri = comment.getImageUri();
                if (!TextUtils.isEmpty(resourceUri)) {
                    viewExpanded = true;
                    imageLayoutHolder.setVisibility(View.VISIBLE);
                    final ImageView imageView = (ImageView) imageLayoutHolder.findViewById(R.id.imgHolder);
                    loadImage(comment, imageView);
                    imageView.setOnLongClickListener(v -> {
                        return onCommentImageLongClick(comment, v);
                    });
                    imageView.setOnClickListener(view -> {
                        onCommentImageClick(comment, imageView, view);
                    });
                } else
                    imageLayoutHolder.setVisibility(View.GONE);
            }
            if (soundLayoutHolder != null) {
                final String commentSoundUri = comment.getSoundUri();
                if (!TextUtils.isEmpty(commentSoundUri)) {
                    viewExpanded = true;
                    soundLayoutHolder.setVisibility(View.VISIBLE);
                    if (commentAudioPlayer != null)
                        commentAudioPlayer.cancel();
                    commentAudioPlayer = createSoundPlayer(comment, soundLayoutHolder);
                    soundLayoutHolder.findViewById(R.id.btSound).setOnClickListener(view -> {
                        onCommentSoundClick(comment, view);
                    });
                } else {
                    soundLayoutHolder.setVisibility(View.GONE);
                }
            }
            viewLayoutBottom.setVisibility(viewExpanded ? View.VISIBLE : View.GONE);
        }
    }

    private static void notifyCancelled(ResultCallback2<Boolean> callback, DialogInterface dialog) {
        if (callback != null) {
            callback.onComplete(Boolean.FALSE);
        }
    }

    /**
     * The menu is shown only when show_edit_picture_layout_menu returns true. The metadata holder
     * lets a handler store its own item listener, which onImageMenuClick consults after the
     * caller's listener.
     */
    private PopupMenu createImageMenu(View v, final Qcm.QcmEntity entity, final ImageView imgView, boolean hideCamera, PopupMenu.OnMenuItemClickListener listener) {
        final ParcelableValueHolder metadata = new ParcelableValueHolder();
        final PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.inflate(hideCamera ? R.menu.menu_image_editor_hide_camera : R.menu.menu_image_editor);
        final String scaleType = entity.getExtras().getString("quasatro_image_scale_type");
        checkScaleType(popupMenu.getMenu(), scaleType);
        popupMenu.setOnMenuItemClickListener(item -> onImageMenuClick(listener, metadata, entity, imgView, item));
        if (fireEvent("show_edit_picture_layout_menu", entity, popupMenu, v, imgView, metadata)) {
            popupMenu.show();
        }
        return popupMenu;
    }

    /**
     * The details line shows the type description as a link followed by the type label. Tapping
     * the link reads this.qcm at that moment, so the help matches the current type.
     */
    private void updateDetails() {
        detailsView.setLinkTextColor(getResources().getColor(R.color.editor_color_primary));
        detailsView.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
        detailsView.setText(Html.fromHtml("<a href=\"#details\">" + QuestionTypeResources.getQcmTypeDescription(getContext(), getQcm()) + "</a> : " + QuestionTypeResources.getQcmTypeLabel(getContext(), getQcm())));
        detailsView.setVisibility(View.VISIBLE);

        detailsView.setMovementMethod(new LinkDialog(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String resKey, LinkDialog.LinkType type, String tag) {
                final Qcm qcm = QcmEditorFragment.this.qcm;
                if (qcm != null)
                    showHelpDialog(qcm.getType());
            }

            @Override
            public void onLongClick(String tag) {
            }
        }, getActivity()));
    }

    private MediaPlayer createMediaPlayer(String resourceUri) throws IOException {
        return audioPlayerHost.createMediaPlayer(resourceUri);
    }

    /**
     * Uses the camera-enabled picture menu for the question; when the Qcm has no question a
     * detached one from the input is used.
     */
    private PopupMenu showPictureMenu(View v) {
        return createPictureMenu(v, getQuestionOrCreate(), questionImageView, false);
    }

    /**
     * Shows the validation message with error colours. A link whose tag contains
     * remove_all_proposal_medias clears the sound and image of every proposition, shows a done
     * toast and calls saveQcm; it does nothing when the list is empty.
     */
    private void showValidationDetails(final ImportCallbacks.ValidationException e) {
        detailsView.setLinkTextColor(getResources().getColor(R.color.quasatro_color_warn_normal));
        detailsView.setTextColor(getResources().getColor(R.color.color_error));
        detailsView.setText(Html.fromHtml(QuestionTypeResources.getAnswerStateLabel(getActivity(), e)));
        detailsView.setVisibility(View.VISIBLE);
        detailsView.setMovementMethod(new LinkDialog(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String resKey, LinkDialog.LinkType type, String tag) {
                if (null != tag && tag.contains("remove_all_proposal_medias")) {
                    final List<Qcm.Proposition> propositions = getPropositions();
                    if (null != propositions && !propositions.isEmpty()) {
                        for (Qcm.Proposition proposition : propositions) {
                            clearProposalSound(proposition);
                            clearProposalImage(proposition);
                        }
                        ToastUtils.makeToastFromResource(getActivity(), R.string.message_done, Toast.LENGTH_SHORT).show();
                        saveQcm();
                    }
                }
            }

            @Override
            public void onLongClick(String tag) {
            }
        }, getActivity()));
    }

    /**
     * Vibrates for 45 ms and returns false.
     */
    private boolean onQuestionImageLongClick(boolean actionsEnable, View imgView) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            Haptics.vibrate(activity, 45L);
            if (actionsEnable) {
                pickQuestionImage(getQuestionOrCreate());
            } else
                ToastUtils.makeToast(activity, "Oops your image has an issue... Apply another one.", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * The new clue is stored only when edit_proposal_clue returns true. The dialog is also passed
     * to handlers through open_proposal_clue_editor.
     */
    private InputDialog editClue(final Qcm.Proposition proposition) {
        final InputDialog dialog = InputDialog.create(getActivity(), getString(R.string.title_clue), getString(R.string.hint_clue), proposition.getExtras().getString("quasatro_clue_text"), getString(R.string.action_save), new ResultCallback2<String>() {
            @Override
            public void onComplete(String clue) {
                if (fireEvent("edit_proposal_clue", clue)) {
                    proposition.putExtra("quasatro_clue_text", clue);
                    propositionView.refresh();
                }
            }
        }).setAutoDismiss(true);
        fireEvent("open_proposal_clue_editor", dialog, proposition);
        return dialog;
    }

    /**
     * Returns a promise that resolves with the loaded Bitmap or rejects with the load error. An
     * empty URI hides the view and rejects at once. CENTER_INSIDE is used while loading and after
     * a failure; on success the entity's stored scale type is reapplied. onLoadComplete does not
     * settle the promise.
     */
    private Promise loadImage(final Qcm.QcmEntity entity, final ImageView imgView) {
        final DeferredPromise promise = new DeferredPromise();
        final String imageUri = entity.getImageUri();
        if (!StringUtils.isEmpty(imageUri)) {
            imgView.setVisibility(View.VISIBLE);
            imageLoaderFor(entity).load(imageUri, imgView, new ImageLoader.ImageLoadListener() {
                @Override
                public void onLoadComplete(ImageLoader.ImageLoadRequest request, boolean success) {
                }

                @Override
                public boolean onLoadStart(ImageLoader.ImageLoadRequest request) {
                    request.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    return false;
                }

                @Override
                public boolean onLoadSuccess(ImageLoader.ImageLoadRequest request, Bitmap bitmap) {
                    QcmViewUtils.resetScaleType(request.imageView, entity);
                    imgView.requestFocus();
                    promise.resolve(bitmap);
                    return false;
                }

                @Override
                public boolean onLoadFailed(ImageLoader.ImageLoadRequest request, Throwable e) {
                    ImageView target = request.imageView;
                    if (target != null) {
                        target.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                    promise.reject(e);
                    if (e != null) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        } else {
            imgView.setVisibility(View.GONE);
            promise.reject(new IllegalArgumentException("The submitted QcmEntity has an empty or Null ImageUri"));
        }
        return promise;
    }

    /**
     * Runs after the comment's sound save settles. A comment with an image keeps its scale type,
     * or gets CENTER_INSIDE when none is set; a comment without an image loses the extra. The
     * image is then saved the same way.
     */
    private void saveComment(Qcm.Comment comment, Boolean result) {
        final String commentImageUri = comment.getImageUri();
        final com.quasatro.core.utils.Bundle extra = comment.getExtras();
        if (StringUtils.isEmpty(commentImageUri)) {
            extra.remove("quasatro_image_scale_type");
        } else
            extra.put("quasatro_image_scale_type", extra.getString("quasatro_image_scale_type", "CENTER_INSIDE"));
        saveImageUri(comment, commentImageUri);
    }

    /**
     * With a question sound, the sound controls are shown and a new question player replaces the
     * old one, which is cancelled first. Without one, the image actions are shown.
     */
    private void updateQuestionMediaState() {
        final Qcm.Question q = currentQuestion();
        final String resourceUri = q != null ? q.getSoundUri() : null;
        final boolean hasResource = !StringUtils.isEmpty(resourceUri);
        if (hasResource) {
            soundToggleView.setImageResource(R.drawable.ic_speaker_128dp);
            showQuestionMedia(false);
            if (questionAudioPlayer != null)
                questionAudioPlayer.cancel();
            questionAudioPlayer = createQuestionSoundPlayer();
        } else {
            soundToggleView.setImageResource(R.drawable.ic_no_audio_128dp);
            showQuestionMedia(true);
        }
    }

    /**
     * A non-blank comment that is not already in the list (by equals) replaces all comments, and
     * its sound and then its image are saved. A blank comment clears all comments. A non-blank
     * comment equal to a stored one changes nothing. Listeners are notified in every case.
     */
    private void onCommentEdited(Qcm qcm, Qcm.Comment comment) {
        final boolean blank = comment.isBlank();
        if (!blank && !qcm.getComments().contains(comment)) {
            qcm.clearComments();
            qcm.addComment(comment);
            saveSoundFor(comment, comment.getSoundUri(), result -> saveComment(comment, result));
            showComment(comment);
        } else if (blank) {
            qcm.clearComments();
            showComment(comment);
        }
        notifyEntities(qcm, comment);
    }

    /**
     * attachPropositionMenu shows the menu and installs its media listener first; this method then
     * adds item listeners for the eval-type and clue entries. Eval type equals is checked when
     * none is set. Clue entries appear only for fill_in_* types, add or edit depending on whether
     * a clue exists. Case-sensitivity and auto-correction entries are hidden for open and
     * enumerate types.
     */
    public PopupMenu createPropositionMenu(View v, final Qcm.Proposition prop, final int index, final MenuItem.OnMenuItemClickListener listener) {
        final PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.inflate(R.menu.menu_entity_options_menu);
        attachPropositionMenu(popupMenu, prop, listener);
        final String qcmType = getQcm().getType();
        final String evalType = prop.getEvalType();
        MenuItem.OnMenuItemClickListener clickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The caller's listener can consume the item, and each eval-type change also needs
                // approval from edit_proposal_eval_type before it is written.
                if (fireEvent("select_proposal_option", item, prop, index)) {
                    if (null != listener) {
                        if (listener.onMenuItemClick(item)) {
                            return false;
                        }
                    }
                    if (item.getItemId() == R.id.btEvalTypeEquals) {
                        if (fireEvent("edit_proposal_eval_type", "label_equals")) {
                            prop.setEvalType("label_equals");
                        }
                    } else if (item.getItemId() == R.id.btEvalTypeContains) {
                        if (fireEvent("edit_proposal_eval_type", "label_contains")) {
                            prop.setEvalType("label_contains");
                        }
                    } else if (item.getItemId() == R.id.btEvalTypeMatchLabel) {
                        if (fireEvent("edit_proposal_eval_type", "label_match_pattern")) {
                            prop.setEvalType("label_match_pattern");
                        }
                    } else if (item.getItemId() == R.id.btAddClue || item.getItemId() == R.id.btUpdateClue) {
                        editClue(prop);
                    } else if (item.getItemId() == R.id.btDelete) {
                        showClueSnackbar(prop, false);
                    }
                    propositionView.refresh();
                }
                return false;
            }
        };
        final MenuItem equalsEval = popupMenu.getMenu().findItem(R.id.btEvalTypeEquals);
        final MenuItem containsEval = popupMenu.getMenu().findItem(R.id.btEvalTypeContains);
        final MenuItem matchEval = popupMenu.getMenu().findItem(R.id.btEvalTypeMatchLabel);
        equalsEval.setChecked(evalType == null || "label_equals".equals(evalType));
        containsEval.setChecked("label_contains".equals(evalType));
        matchEval.setChecked("label_match_pattern".equals(evalType));
        equalsEval.setOnMenuItemClickListener(clickListener);
        containsEval.setOnMenuItemClickListener(clickListener);
        matchEval.setOnMenuItemClickListener(clickListener);

        final MenuItem btAddClue = popupMenu.getMenu().findItem(R.id.btAddClue);
        if (btAddClue != null) {
            btAddClue.setOnMenuItemClickListener(clickListener);
            if ("fill_in_all_blank".equals(qcmType) || "fill_in_each_blank".equals(qcmType)) {
                final boolean clueMissing = StringUtils.isEmpty(prop.getExtras().getString("quasatro_clue_text", null));
                btAddClue.setVisible(clueMissing);
                final MenuItem btEditClue = popupMenu.getMenu().findItem(R.id.btEditClue);
                final MenuItem btUpdateClue = popupMenu.getMenu().findItem(R.id.btUpdateClue);
                popupMenu.getMenu().findItem(R.id.btDelete).setOnMenuItemClickListener(clickListener);
                btUpdateClue.setOnMenuItemClickListener(clickListener);
                btEditClue.setOnMenuItemClickListener(clickListener);
                btEditClue.setVisible(!clueMissing);

            } else
                btAddClue.setVisible(false);
        }
        final MenuItem btEval = popupMenu.getMenu().findItem(R.id.btIsEqualsSet);
        if (btEval != null) {
            btEval.setOnMenuItemClickListener(clickListener);
            if ("open".equals(qcmType) || "fill_in_all_blank".equals(qcmType) || "fill_in_all_blank".equals(qcmType) || "fill_in_each_blank".equals(qcmType) || "enumerate_all".equals(qcmType) || "enumerate_each".equals(qcmType))
                btEval.setVisible(true);
            else
                btEval.setVisible(false);
        }
        if ("open".equals(qcmType) || "enumerate_all".equals(qcmType) || "enumerate_each".equals(qcmType)) {
            popupMenu.getMenu().findItem(R.id.btIsSensitiveSet).setVisible(false);
            popupMenu.getMenu().findItem(R.id.btAutoCorrectionSet).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.btIsSensitiveSet).setVisible(true);
            popupMenu.getMenu().findItem(R.id.btAutoCorrectionSet).setVisible(true);

        }
        return popupMenu;
    }

    public PopupMenu createQcmEntityMenu(View v, final Qcm.QcmEntity entity) {
        return createEntityMenuWith(v, entity, false, null);
    }

    /**
     * Only pauses the players; they are cancelled in onEditingStopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (questionAudioPlayer != null)
            questionAudioPlayer.pausePlayback();
        if (commentAudioPlayer != null)
            commentAudioPlayer.pausePlayback();
    }

    public PopupMenu createEntityMenuWith(View v, Qcm.QcmEntity entity, boolean hideCamera, PopupMenu.OnMenuItemClickListener listener) {
        return createEntityMenuFull(v, entity, hideCamera, listener, null);
    }

    /**
     * The new last proposition takes the Qcm's default case-sensitivity extra, false when absent.
     * After 500 ms the scroll view jumps to the last child of the proposition view when that is a
     * ViewGroup; a negative offset means no scroll. Any other view type scrolls smoothly to the
     * bottom.
     */
    @Override
    public void addProposition() {
        propositionView.addProposition();
        final Qcm qcm = getQcm();
        int propsCount;
        if (qcm != null && (propsCount = qcm.getPropositionCount()) > 0) {
            final Qcm.Proposition prop = qcm.getProposition(propsCount - 1);
            final com.quasatro.core.utils.Bundle qcmExtras = qcm.getExtras();
            if (qcmExtras != null) {
                prop.setCaseSensitive(qcmExtras.getBoolean("qcmmaker_default_case_sensitive", false));
            }
        }
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (propositionView instanceof ViewGroup) {
                    final ViewGroup parent = (ViewGroup) propositionView;
                    scrollView.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                    final int delta = QcmViewUtils.getScrollOffset(scrollView, parent.getChildAt(parent.getChildCount() - 1));
                    if (delta >= 0) {
                        scrollView.setScrollY(delta);
                        scrollView.dispatchNestedPreScroll(0, delta, null, null);
                        scrollView.dispatchNestedScroll(0, 0, 0, delta, null);
                        scrollView.stopNestedScroll();
                    }
                } else {
                    scrollView.smoothScrollTo(0, scrollView.getBottom());
                }
            }
        }, 500L);
    }

    /**
     * The photo entry is hidden on devices without the camera feature, and the delete entry when
     * there is no image. The menu is shown before its listener is set, and
     * onProposalMediaMenuClick handles each choice.
     */
    public PopupMenu createEntityMenuFull(View view, Qcm.QcmEntity entity, boolean hideCamera, PopupMenu.OnMenuItemClickListener listener, ImageView imgView) {
        final PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.inflate(hideCamera ? R.menu.menu_camera_off : R.menu.menu_camera_on);
        if (!getContext().getPackageManager().hasSystemFeature("android.hardware.camera")) {
            popupMenu.getMenu().findItem(R.id.btPhoto).setVisible(false);
        }
        if (entity == null || StringUtils.isEmpty(entity.getImageUri()))
            popupMenu.getMenu().findItem(R.id.btPropositionMediaDelete).setVisible(false);
        if (entity != null) {
            checkScaleType(popupMenu.getMenu(), entity.getExtras().getString("quasatro_image_scale_type"));
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(item -> onProposalMediaMenuClick(entity, listener, imgView, item));
        return popupMenu;
    }

    public Pair showQcmTypeSelector() {
        return showQcmTypeSelector(null);
    }

    /**
     * A first result of 0 is PERMISSION_GRANTED. A decoded qcmIndex of 0 retries the camera
     * capture for the question; 1 retries the gallery pick with the same request code. A denial
     * shows a snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == 0) {
            final int action = QcmPosition.decode(requestCode).qcmIndex;
            if (action == 0) {
                takePhotoFor(getQuestionOrCreate(), "question_picture");
            } else if (action == 1) {
                QcmMediaUtils.pickImage(this, requestCode);
                pendingRequestCode = requestCode;
            }
        } else {
            Snackbar.make(imageView, R.string.message_permission_denied, Snackbar.LENGTH_LONG).setAction(R.string.action_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).show();
        }
    }

    /**
     * Needs an attached EditorHost.
     */
    public QcmFile getQcmFile() {
        return getEditorHost().getQcmFile();
    }

    /**
     * Builds a focusable popup listing the question types, anchored at the type button unless
     * another anchor is given. It is shown only when open_qcm_type_selector returns true, and the
     * selector is released when the popup is dismissed. Returns the window and selector so callers
     * can drive them.
     */
    public Pair showQcmTypeSelector(View anchor) {
        final View contentView = getLayoutInflater().inflate(R.layout.layout_qcm_type_selector, null);
        final RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        final FragmentActivity activity = getActivity();
        final PopupWindow window = new PopupWindow(activity);
        window.setContentView(contentView);
        window.setAnimationStyle(android.R.style.Animation_InputMethod);
        window.setFocusable(true);
        window.setElevation(20.0F);
        window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.white)));
        final QcmTypeSelector selector = new QcmTypeSelector(recyclerView, activity);
        selector.load();
        selector.setOnItemActionListener((v, qcmType, position) -> onQcmTypeMenuClick(window, v, qcmType, position));
        window.setOnDismissListener(selector::release);
        if (fireEvent("open_qcm_type_selector", selector, window, getQcm())) {
            window.showAsDropDown(anchor == null ? typeButton : anchor);
        }
        return Pair.create(window, selector);
    }

    /**
     * When the provider's list contains this Qcm only its index is saved, and onCreate fetches it
     * back; otherwise the whole Qcm is stored as a Parcelable. Both resource lists are declared as
     * ArrayList, so the casts hold.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        final QcmProvider qcmProvider = this.qcmProvider;
        final int idx;
        if (qcmProvider != null && qcmProvider.getQcms() != null && (idx = this.qcmProvider.getQcms().indexOf(getQcm())) >= 0) {
            outState.putInt(qcmIndexKey, idx);
        } else {
            outState.putParcelable("qcm", getQcm());
        }

        if (!editingMetadata.isEmpty()) {
            outState.putParcelable(localeMetadataKey, AppUtils.toAndroidBundle(editingMetadata));
        }
        outState.putStringArrayList(pendingResourcesKey, (ArrayList<String>) pendingResources);
        outState.putStringArrayList(resourcesToDeleteKey, (ArrayList<String>) resourcesToDelete);
        super.onSaveInstanceState(outState);
    }

    /**
     * Prefers the host's editing bundle and falls back to editingMetadata, so the camera path is
     * stored wherever the host keeps editing state.
     */
    public com.quasatro.core.utils.Bundle getPendingBundle() {
        return editorHost != null && editorHost.getEditingBundle() != null ? editorHost.getEditingBundle() : this.editingMetadata;
    }

    /**
     * The delete entry is hidden when there is no sound, and select_proposal_option can veto any
     * choice. Recording, picking, URL entry, TTS, delete and play each route to their own method.
     */
    public PopupMenu createSoundMenu(View it, final Qcm.QcmEntity entity) {
        final PopupMenu menu = new PopupMenu(it.getContext(), it);
        menu.inflate(R.menu.media_menu_sound_off);

        if (entity == null || StringUtils.isEmpty(entity.getSoundUri()))
            menu.getMenu().findItem(R.id.btPropositionMediaDelete).setVisible(false);

        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (!fireEvent("select_proposal_option", item, entity, "sounds")) {
                    return false;
                }
                if (item.getItemId() == R.id.btRecord) {
                    recordSound(entity);
                } else if (item.getItemId() == R.id.btGallery) {
                    pickSound(entity);
                } else if (item.getItemId() == R.id.btUrl) {
                    editSound(entity);
                } else if (item.getItemId() == R.id.createAuto) {
                    openTtsEditor(entity);
                } else if (item.getItemId() == R.id.btPropositionMediaDelete) {
                    clearProposalSound(entity);
                } else if (item.getItemId() == R.id.btPlay) {
                    AudioPlayerDialog.show(getActivity(), getSoundPlayerHost(), entity.getSoundUri());
                }
                return false;
            }
        });
        return menu;
    }

    /**
     * Clearing pendingRequestCode here makes hasPendingPicture true only while an external
     * activity covers the fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        currentQuestion();
        this.pendingRequestCode = null;
        resumed = true;
    }

    public AudioSource getSoundPlayerHost() {
        return audioPlayerHost;
    }

    public PopupMenu showQuestionPictureMenu() {
        final Qcm.Question question = getQuestionOrCreate();
        return createQcmEntityMenu(imageView, question);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getPendingResources() {
        return pendingResources;
    }

    /**
     * Cancels both players instead of pausing them, then tells every state listener that editing
     * stopped.
     */
    @Override
    public void onEditingStopped() {
        this.foreground = false;
        if (questionAudioPlayer != null)
            questionAudioPlayer.cancel();
        if (commentAudioPlayer != null)
            commentAudioPlayer.cancel();
        for (EditorCallbackEntry stateListener : stateListeners) {
            stateListener.onActiveChanged(this, false);
        }
    }

    /**
     * Looks up every view, attaches a proposition view only when none exists (it is null after
     * onDestroyView), binds the listeners and rebinds the model. The text watcher copies every
     * edit into the question label.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        questionInput = (EditText) findViewById(R.id.questionInput);
        detailsView = (TextView) findViewById(R.id.details);
        labelLinkView = (TextView) findViewById(R.id.btAdd);
        scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        soundToggleView = (ImageView) findViewById(R.id.btToggleSound);
        imageView = (ImageView) findViewById(R.id.questionImage);
        questionImageView = (ImageView) findViewById(R.id.questionImageView);
        imageOverlay = findViewById(R.id.imageOverlay);
        imageActionsView = findViewById(R.id.layoutImagesActions);
        mediaButton = (ImageView) findViewById(R.id.btMedia);
        shortcutButton = findViewById(R.id.btProposalShortcut);
        optionsButton = findViewById(R.id.btOption);
        typeButton = (ImageView) findViewById(R.id.propositionsHelp);
        clueButton = findViewById(R.id.btSound);
        commentView = (TextView) findViewById(R.id.commentView);
        soundActionsView = findViewById(R.id.soundActionsView);
        labelLinkView.setText(Html.fromHtml(getString(R.string.message_change_action)));
        if (null == propositionView) {
            attachPropositionView();
        }
        mediaButton.setOnClickListener(this);
        labelLinkView.setOnClickListener(this);
        shortcutButton.setOnClickListener(this);
        clueButton.setOnClickListener(this);
        commentView.setOnClickListener(this);
        questionInput.setOnEditorActionListener(this);
        reloadQcmUi();
        propositionView.setPropositionStateChangeListener(this);
        questionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final Qcm.QcmEntity q = currentQuestion();
                // The model is written only while the input is enabled and has an input type;
                // listeners are notified even when nothing was written.
                if (questionInput.getInputType() != 0 && questionInput.isEnabled() && q != null) {
                    // For HTML questions the spans are converted and one leading opening tag and a
                    // trailing </p> are stripped: "<p dir=\"ltr\">Hi</p>" becomes "Hi". Other text
                    // is stored as plain text.
                    if (s instanceof Spannable && Objects.equals(q.getExtras().getString("quasatro_text_engine"), "html") && s.length() > 0) {
                        String html = HtmlCompat.toHtml((Spanned) s, HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE).replaceAll("^(<p?[^>/]*>)|(</p>)$", "");
                        q.setLabel(html);
                    } else
                        q.setLabel(String.valueOf(s));
                }
                notifyEntities(qcm, q);
            }
        });

        // Bind click listeners for static views
        mediaButton.setOnClickListener(this);
        labelLinkView.setOnClickListener(this);
        shortcutButton.setOnClickListener(this);
        optionsButton.setOnClickListener(this);
        typeButton.setOnClickListener(this);
        clueButton.setOnClickListener(this);
        commentView.setOnClickListener(this);
        questionInput.setOnEditorActionListener(this);

        // A rich-text edit switches the question to the HTML engine and stores the spans as HTML.
        RichTextHelper.attachRichEditor(questionInput, 0, getActivity(), new ResultCallback2<Spannable>() {
            @Override
            public void onComplete(Spannable spannable) {
                getQcm().getQuestion().putExtra("quasatro_text_engine", "html");
                getQcm().getQuestion().setLabel(HtmlText.fromSpannable(spannable));
            }
        });
        reloadQcmUi();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getResourcesToDelete() {
        return resourcesToDelete;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public EditorHost getEditorHost() {
        return editorHost;
    }

    public void showSoundMenu(View v) {
        createSoundMenu(v, getQuestionOrCreate());
    }

    /**
     * Returns the delegate only when it is an instance of the given class, and null otherwise,
     * when either is null, or when the check throws.
     */
    public PropositionsView findPropositionView(final Class clazz) {
        try {
            return clazz != null && propositionView != null && clazz.isAssignableFrom(propositionView.getClass()) ? propositionView : null;
        } catch (Exception e) {
            return null;
        }
    }

    public Qcm getQcm() {
        return qcm;
    }

    /**
     * Null when the Qcm is not in the file's list.
     */
    public QcmFile.ResEditor getResEditor(Qcm.QcmEntity entity) {
        final QcmFile.QcmResEditor resEditor2 = getQcmResEditor2();
        if (resEditor2 == null) {
            return null;
        }
        return resEditor2.getEntityResEditor(entity);
    }

    /**
     * sanitizePropositions runs first, even without a bound view. With the input and details views
     * present, labels are normalised and validated, UI updates are posted to the handler, and the
     * cached validation result is set; a failure returns false. A needed redraw is posted whether
     * validation passed or failed. Without those views the result comes from isValid.
     */
    public boolean saveQcm() {
        final boolean needRefresh = sanitizePropositions();
        if (!isUpdating() && null != questionInput && detailsView != null) {
            try {
                ImportCallbacks.normalizeAll(getQcm(), (entity, isProp) -> normalizeLabel(entity, isProp));
                postToUi(() -> clearErrors());
                validationResult = Boolean.TRUE;
            } catch (ImportCallbacks.ValidationException ex) {
                ex.printStackTrace();
                postToUi(() -> onValidationFailed(ex));
                validationResult = Boolean.FALSE;
                return false;
            } finally {
                if (needRefresh) {
                    postToUi(() -> refreshIfShown());
                }
            }
            return true;
        }
        return isValid();
    }

    /**
     * Unlike currentQuestion, the created question is not attached to the Qcm.
     */
    public Qcm.Question getQuestionOrCreate() {
        if (getQcm() == null) {
            return createQuestionFromInput();
        }
        final Qcm.Question question = getQcm().getQuestion();
        return question == null ? createQuestionFromInput() : question;
    }

    public QcmFile.ResEditor getQuestionResEditor() {
        final QcmFile.QcmResEditor resEditor2 = getQcmResEditor2();
        if (resEditor2 == null)
            return null;
        return resEditor2.getQuestionResEditor();
    }

    /**
     * Finds this Qcm's position in the file's list with indexOf, so the index depends on
     * Qcm.equals; null when it is absent.
     */
    public QcmFile.QcmResEditor getQcmResEditor2() {
        final int idx = getEditorHost().getQcmFile().getQcmList().indexOf(getQcm());
        if (idx < 0)
            return null;
        return getEditorHost().getQcmFile().getQcmResEditor(idx);
    }

    /**
     * Copies both lists into a new ResourceState, which newInstance(qcm, state) can hand to a new
     * fragment.
     */
    public ResourceState buildResourceState() {
        final ResourceState resourceState = new ResourceState();
        resourceState.addPending(pendingResources);
        resourceState.addToDelete(resourcesToDelete);
        return resourceState;
    }

    /**
     * True with more than one proposition or a non-blank Qcm.
     */
    public boolean hasContent() {
        final Qcm qcm = getQcm();
        return qcm != null && ((qcm.getPropositionCount() > 1 || !qcm.isBlank()));
    }

    /**
     * Reuses the cached result until notifyEntities clears it.
     */
    public boolean isValid() {
        if (validationResult != null)
            return validationResult;
        return validationResult = ImportCallbacks.isValidQcm(this.getQcm());
    }

    public boolean hasPendingPicture() {
        return pendingRequestCode != null;
    }

    public void postToUi(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Without a view, or while updating, each waiting callback gets false; otherwise the model is
     * rebound and the rows redrawn.
     */
    @Override
    public void refresh() {
        if (isUpdating() || getView() == null) {
            for (ResultCallback2<Boolean> completionCallback : completionCallbacks) {
                completionCallback.onComplete(Boolean.FALSE);
            }
        } else {
            reloadQcmUi();
            propositionView.refresh();
        }
    }

    public void postDelayedUi(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    public boolean addStateListener(EditorCallbackEntry callback) {
        return addStateListenerAt(callback, -1);
    }

    /**
     * Returns what AppUtils.addToQueue reports for the insertion at the given position.
     */
    public boolean addStateListenerAt(EditorCallbackEntry callback, int position) {
        return AppUtils.addToQueue(stateListeners, callback, true, position);
    }

    /**
     * Shows or hides the image and sound entries depending on whether the entity has each URI, and
     * hides the photo entry without a camera. The menu is shown before its listener is set.
     * select_proposal_option can veto a choice, and the caller's listener can consume it before
     * the built-in actions.
     */
    public PopupMenu attachPropositionMenu(final PopupMenu popupMenu, final Qcm.QcmEntity entity, final MenuItem.OnMenuItemClickListener listener) {
        if (!getContext().getPackageManager().hasSystemFeature("android.hardware.camera")) {
            popupMenu.getMenu().findItem(R.id.btPhoto).setVisible(false);
        }
        if (entity != null && !StringUtils.isEmpty(entity.getImageUri())) {
            popupMenu.getMenu().findItem(R.id.btImageDelete).setVisible(true);
            popupMenu.getMenu().findItem(R.id.btHighDef).setVisible(true);
            popupMenu.getMenu().findItem(R.id.btEdit).setVisible(true);
        } else {
            popupMenu.getMenu().findItem(R.id.btImageDelete).setVisible(false);
            popupMenu.getMenu().findItem(R.id.btHighDef).setVisible(false);
            popupMenu.getMenu().findItem(R.id.btEdit).setVisible(false);
        }
        if (entity != null && !StringUtils.isEmpty(entity.getSoundUri())) {
            popupMenu.getMenu().findItem(R.id.btSoundDelete).setVisible(true);
            popupMenu.getMenu().findItem(R.id.btPlay).setVisible(true);
        } else {
            popupMenu.getMenu().findItem(R.id.btSoundDelete).setVisible(false);
            popupMenu.getMenu().findItem(R.id.btPlay).setVisible(false);
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (fireEvent("select_proposal_option", item, entity)) {
                    if (listener == null || !listener.onMenuItemClick(item)) {
                        if (item.getItemId() == R.id.btPhoto) {
                            takePhoto(entity);
                        } else if (item.getItemId() == R.id.btImageGallery) {
                            openGallery(entity);
                        } else if (item.getItemId() == R.id.btImageUrl) {
                            pickImageFromUrl(entity);
                        } else if (item.getItemId() == R.id.btImageDelete) {
                            clearProposalImage(entity);
                        } else if (item.getItemId() == R.id.btRecord) {
                            recordSound(entity);
                        } else if (item.getItemId() == R.id.btSoundGallery) {
                            pickSound(entity);
                        } else if (item.getItemId() == R.id.createAuto) {
                            openTtsEditor(entity);
                        } else if (item.getItemId() == R.id.btSoundUrl) {
                            editSound(entity);
                        } else if (item.getItemId() == R.id.btSoundDelete) {
                            clearProposalSound(entity);
                        } else if (item.getItemId() == R.id.btPlay) {
                            AudioPlayerDialog.show(getActivity(), getSoundPlayerHost(), entity.getSoundUri());
                        } else if (item.getItemId() == R.id.btHighDef) {
                            final String url = entity.getImageUri();
                            if (!StringUtils.isEmpty(url)) {
                                ImageViewDialog.create(getActivity(), createImageLoader(), url);
                            }
                        } else if (item.getItemId() == R.id.btEdit) {
                            editEntityImage(entity);
                        }
                    }
                }
                return false;
            }
        });
        return popupMenu;
    }

    /**
     * The URI always leaves pendingResources, but it is added to the delete list only when it is
     * non-empty and not listed yet. Returns true only for a new addition: removing the same URI
     * twice returns true, then false.
     */
    public boolean removeResource(String uri) {
        pendingResources.remove(uri);
        if (!StringUtils.isEmpty(uri) && !resourcesToDelete.contains(uri)) {
            resourcesToDelete.add(uri);
            return true;
        }
        return false;
    }

    /**
     * For a question, the image actions are shown again and the media state rebuilt; a proposition
     * redraws its row; a comment is redisplayed. Nothing changes in the view when removal failed.
     */
    public void clearProposalSound(final Qcm.QcmEntity entity) {
        removeSoundUri(entity, new ResultCallback2<Boolean>() {
            @Override
            public void onComplete(Boolean done) {
                if (done) {
                    if (entity instanceof Qcm.Question) {
                        showQuestionMedia(false);
                        updateQuestionMediaState();
                    } else if (entity instanceof Qcm.Proposition) {
                        propositionView.refresh();
                    } else if (entity instanceof Qcm.Comment) {
                        showComment((Qcm.Comment) entity);
                    }
                }
            }
        });
    }

    @Override
    public List<Qcm.Proposition> getPropositions() {
        return propositionView.getPropositions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code other than OK or cancelled is reported as "no file".
        if (resultCode == Activity.RESULT_OK) {
            // A decoded subIndex of 0 is an image result and 1 a sound result; for images,
            // qcmIndex 0 is a camera capture and 1 a gallery pick.
            final QcmPosition position = QcmPosition.decode(requestCode);
            final int mediaType = position.subIndex;
            if (mediaType == 0) {
                final int action = position.qcmIndex;
                String uri = null;
                Promise promise;
                if (action == 0) {
                    final com.quasatro.core.utils.Bundle bundle = getPendingBundle();
                    if (data != null) {
                        uri = data.getDataString();
                    }
                    // The stored capture path takes precedence over the intent's data string; with
                    // neither, a no-file toast ends the handling.
                    uri = bundle.getString(pendingPictureKey, uri);
                    if (StringUtils.isEmpty(uri)) {
                        showToast(R.string.message_no_file);
                        return;
                    }
                    // The stored path is removed before the import so a later result cannot reuse
                    // it.
                    bundle.remove(pendingPictureKey);
                    promise = importImageDelayed(uri, position, 500);
                } else if (action == 1) {
                    if (data == null) {
                        showToast(R.string.message_no_file);
                        return;
                    }
                    final Uri dataUri = data.getData();
                    if (dataUri == null) {
                        showToast(R.string.message_no_file);
                        return;
                    }
                    uri = dataUri.toString();
                    promise = importImage(uri, position);
                } else {
                    // Any other action leaves both uri and promise null, which leads to the
                    // failure toast below.
                    promise = null;
                }
                if (uri != null) {
                    final String importedUri = uri;
                    // Once a camera import settles, the capture file is deleted whatever the
                    // outcome. Gallery sources belong to the user and are left alone.
                    if (action == 0) {
                        promise.onFinally(value -> deleteFileUri(importedUri, value));
                    }
                } else {
                    showToast(R.string.message_failed_operation);
                }
            } else if (mediaType == 1) {
                importSoundFromIntent(data, position);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            showToast(R.string.message_operation_cancelled);
        } else {
            showToast(R.string.message_no_file);
        }
    }

    public boolean removeStateListener(EditorCallbackEntry callback) {
        return stateListeners.remove(callback);
    }

    /**
     * On success the scale-type extra is removed too. A question hides its image, restores the
     * edit button and disables the overlay; a proposition redraws its row; a comment is
     * redisplayed.
     */
    public void clearProposalImage(final Qcm.QcmEntity entity) {
        removeImageUri(entity, imageLoaderFor(entity), new ResultCallback2<Boolean>() {
            @Override
            public void onComplete(Boolean done) {
                if (done) {
                    entity.getExtras().remove("quasatro_image_scale_type");
                    if (entity instanceof Qcm.Question) {
                        questionImageView.setVisibility(View.GONE);
                        imageView.setImageResource(R.drawable.quasatro_button_image_edit_normal);
                        setImageLayout(false);
                    } else if (entity instanceof Qcm.Proposition) {
                        propositionView.refresh();
                    } else if (entity instanceof Qcm.Comment) {
                        showComment((Qcm.Comment) entity);
                    }
                }
            }
        });
    }

    /**
     * Listener, host and provider are taken only when the context implements them, but the cast to
     * AudioSource is unconditional, so the host activity must implement it or attaching throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ResourceChangeListener) {
            changeListener = (ResourceChangeListener) context;
        }
        if (context instanceof EditorHost) {
            editorHost = (EditorHost) context;
        }
        if (context instanceof QcmProvider) {
            this.qcmProvider = (QcmProvider) context;
        }
        audioPlayerHost = (AudioSource) context;
    }

    @Override
    public boolean isEditing() {
        return foreground;
    }

    /**
     * Replaces the model and rebinds it when a view is available.
     */
    public void loadQcm(Qcm qcm) {
        this.qcm = qcm;
        refresh();
    }

    /**
     * onAttach runs before onCreate, so qcmProvider is already set here. When restoring, the Qcm
     * is fetched from the provider by saved index when possible, otherwise read from the saved
     * Parcelable; the resource lists and editing metadata are appended from the saved bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.editor_fragment_qcm_v2);
        savedState = savedInstanceState;
        if (hasSavedState()) {
            this.tag = savedInstanceState.getString("TAG");
            if (qcmProvider != null && savedInstanceState.containsKey(qcmIndexKey)) {
                this.qcm = qcmProvider.getQcm(savedInstanceState.getInt(qcmIndexKey));
            } else {
                this.qcm = (Qcm) savedInstanceState.getParcelable("qcm");
            }

            if (savedState.containsKey(pendingResourcesKey)) {
                final List<String> pendingResources;
                if (null != (pendingResources = savedState.getStringArrayList(pendingResourcesKey)) && !pendingResources.isEmpty()) {
                    this.pendingResources.addAll(pendingResources);
                }
            }
            if (savedState.containsKey(resourcesToDeleteKey)) {
                final List<String> resourcesToDelete;
                if (null != (resourcesToDelete = savedState.getStringArrayList(resourcesToDeleteKey)) && !resourcesToDelete.isEmpty()) {
                    this.resourcesToDelete.addAll(resourcesToDelete);
                }
            }
            if (savedState.containsKey(localeMetadataKey)) {
                final Bundle localeSavedBundle;
                if (null != (localeSavedBundle = savedState.getBundle(localeMetadataKey)) && !localeSavedBundle.isEmpty()) {
                    final AbstractMap localeEditorBundle;
                    if (null != (localeEditorBundle = AppUtils.toQuasatroBundle(localeSavedBundle)) && !localeEditorBundle.isEmpty()) {
                        editingMetadata.putAll(localeEditorBundle);
                    }
                }
            }
        }
    }

    /**
     * The returned promise includes the onResourceLoaded step, so the view is updated whatever the
     * outcome.
     */
    public Promise saveResource(Qcm.QcmEntity entity, String url, String type, ResultCallback2<Boolean> callback) {
        return startResourceTask(entity, url, type, callback).onFinally(value -> onResourceLoaded(entity, value));
    }

    public void applyModel(Qcm qcm) {
        applyModel(qcm, false);
    }

    /**
     * Deletes the files removed during editing and forgets the pending ones, so the files added
     * this session are kept.
     */
    public void commitResourceChanges() {
        deleteRemovedResources();
        final List<String> pendingResources = this.pendingResources;
        if (pendingResources != null) {
            pendingResources.clear();
        }
    }

    /**
     * Fills the current Qcm from the model through fillAsModel rather than replacing it, then
     * rebinds.
     */
    public void applyModel(Qcm qcm, boolean overwrite) {
        getQcm().fillAsModel(qcm, overwrite);
        refresh();
    }

    /**
     * Dispatches by view identity. The sound toggle and the view bound as clueButton, which has
     * the btSound id, both open the question's sound menu.
     */
    @Override
    public void onClick(View v) {
        if (v == typeButton) {
            showQcmTypeSelector();
        } else if (v == optionsButton) {
            final ProposalOptionsDialog dialog = new ProposalOptionsDialog(getActivity(), R.style.DialogTheme);
            dialog.setQcm(getQcm());
            dialog.show();
            fireEvent("open_options_editor", dialog, getQcm());
        } else if (v == imageView) {
            showQuestionPictureMenu();
        } else if (v == soundToggleView || v == clueButton) {
            showSoundMenu(v);
        } else if (v == questionImageView) {
            final String resourceUri = currentQuestion().getImageUri();
            if (!StringUtils.isEmpty(resourceUri))
                ImageViewDialog.create(getActivity(), createImageLoader(), resourceUri);
        } else if (v == labelLinkView) {
            addProposition();
        } else if (v == mediaButton) {
            showPictureMenu(mediaButton);
        } else if (v.getId() == R.id.btProposalShortcut) {
            showShortcutMenu();
        } else if (v.getId() == R.id.commentView) {
            editComment();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the DONE action to the default IME handling after focus moves.
        if (v == questionInput && actionId == EditorInfo.IME_ACTION_DONE) {
            // Move focus to the first proposition
            if (propositionView instanceof PropositionEditableRecycleView) {
                ((PropositionEditableRecycleView) propositionView).focusItem(0);
            }
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        // Long-pressing the question image opens the camera-enabled picture menu.
        if (v == questionImageView) {
            showPictureMenu(v);
        }
        return false;
    }

    @Override
    public void onEditingStarted() {
        // Focuses the question input and scrolls to the top only on the first activation, then
        // tells every state listener that editing is active.
        if (!initialFocusDone) {
            final View input = questionInput;
            if (input != null && scrollView != null) {
                input.requestFocus();
                scrollView.smoothScrollTo(0, 0);
            }
        }
        initialFocusDone = true;
        this.foreground = true;
        for (EditorCallbackEntry stateListener : stateListeners) {
            stateListener.onActiveChanged(this, true);
        }
    }

    /**
     * Returns -1 when nothing is pending or the file has no resource editor for this Qcm;
     * otherwise the number of paths deleted, for example 2 when 3 are pending and 2 deletions
     * succeed. An exception returns 0. The list is cleared in finally, so it ends empty on every
     * path.
     */
    public int deletePendingResources() {
        try {
            if (pendingResources.isEmpty() || getQuestionResEditor() == null) {
                return -1;
            }
            int deletedCount = 0;
            for (String pendingResource : pendingResources) {
                deletedCount += getQuestionResEditor().deleteByPath(pendingResource) ? 1 : 0;
            }
            return deletedCount;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            pendingResources.clear();
        }
    }

    /**
     * Clearing propositionView makes onViewCreated build a fresh one for the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        completionCallbacks.clear();
        propositionView = null;
    }

    /**
     * Same contract as deletePendingResources, for the resourcesToDelete list.
     */
    public int deleteRemovedResources() {
        try {
            if (resourcesToDelete.isEmpty() || getQuestionResEditor() == null) {
                return -1;
            }
            int deletedCount = 0;
            for (String toDelete : resourcesToDelete) {
                deletedCount += getQuestionResEditor().deleteByPath(toDelete) ? 1 : 0;
            }
            return deletedCount;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            resourcesToDelete.clear();
        }
    }

    @Override
    public void reset() {
        applyModel(new Qcm());
        refresh();
    }

    /**
     * Replaces both lists with the snapshot's contents; a null snapshot leaves them as they are.
     */
    public void restoreResourceState(ResourceState resourceState) {
        if (resourceState != null) {
            pendingResources.clear();
            resourcesToDelete.clear();
            if (!resourceState.pending.isEmpty()) {
                pendingResources.addAll(resourceState.pending);
            }
            if (!resourceState.toDelete.isEmpty()) {
                resourcesToDelete.addAll(resourceState.toDelete);
            }
        }
    }

    @Override
    public void setPropositionStateChangeListener(PropositionStateListener listener) {
        propositionView.setPropositionStateChangeListener(listener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void setPropositions(List<Qcm.Proposition> propositions, boolean appendToEnd) {
        this.propositionView.setPropositions(propositions, appendToEnd);
    }

    /**
     * Add and update open the clue editor; delete removes the clue with an undo snackbar.
     */
    public PopupMenu createClueMenu(View v, final Qcm.Proposition prop, int index) {
        final PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.inflate(R.menu.menu_edit_clue);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.btAddClue || item.getItemId() == R.id.btUpdateClue) {
                    editClue(prop);
                } else if (item.getItemId() == R.id.btDelete) {
                    showClueSnackbar(prop, true);
                }
                return false;
            }
        });
        popupMenu.show();
        return popupMenu;
    }

    /**
     * Because && binds tighter than ||, the details line is refreshed when there are more than two
     * rows, or when the first row has a label and the item is in the list; for example, two rows
     * with a blank first label skip it. Listeners are always notified, so proposals must not be
     * null.
     */
    @Override
    public void onPropositionStateChanged(List<Qcm.Proposition> proposals, Qcm.Proposition item, int index) {
        if (proposals != null && index >= 0 && (proposals.size() > 2 || !StringUtils.isEmpty(proposals.get(0).getLabel()) && proposals.contains(item))) {
            updateDetails();
        }
        notifyEntities(qcm, proposals.toArray(new Qcm.Proposition[proposals.size()]));
    }

    public PopupMenu createPropositionOptionsMenu(View v, Qcm.Proposition proposition, int index) {
        return createPropositionMenu(v, proposition, index, null);
    }

    /**
     * Snapshot of the two resource lists; restoreResourceState copies it into a fragment. fromQcm
     * counts every resource URI of a Qcm as pending and lists nothing for deletion.
     */
    public static class ResourceState {
        final List<String> toDelete = new ArrayList<>();
        final List<String> pending = new ArrayList<>();

        public static ResourceState fromQcm(Qcm qcm) {
            final ResourceState resourceState = new ResourceState();
            resourceState.addPending(qcm.getResourceUris());
            return resourceState;
        }

        public void addPending(List<String> l) {
            pending.addAll(l);
        }

        public void addToDelete(List<String> l) {
            toDelete.addAll(l);
        }

        public List<String> getPending() {
            return pending;
        }
    }

    /**
     * Implemented by the attaching context and called from notifyEntities after every model
     * change.
     */
    public interface ResourceChangeListener {
        void onQcmChanged(QcmEditorFragment fragment, Qcm qcm, Qcm.QcmEntity... entities);
    }

    /**
     * Called with true from onEditingStarted and false from onEditingStopped.
     */
    public interface EditorCallbackEntry {
        void onActiveChanged(QcmEditorFragment fragment, boolean active);
    }
}
