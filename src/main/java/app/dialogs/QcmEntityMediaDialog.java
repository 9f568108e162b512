/*
 * Lets the user edit one Qcm.QcmEntity's label, image and sound inside a dialog, changing the
 * entity in place. onViewsReady binds the views, builds looping sound controls and calls
 * refreshMediaState, which passes the entity's current URIs through updateSound and updateImage to
 * switch previews and placeholders. Taps open popup menus. Each menu choice first goes to the
 * "select_proposal_option" event bus signal, then starts a camera, gallery, recording, URL, crop,
 * scale-type or fullscreen action. Picker results return through onActivityResult under request
 * codes 110, 111 and 112, and the positive button stores the label and passes the entity to
 * completionListener.
 */
package app.dialogs;

import app.dialog.AlertDialogFragment;
import app.dialog.AlertDialogFragment2;
import app.dialog.AudioPlayerDialog;
import app.dialog.CropDialog;
import app.dialog.ImageViewDialog;
import app.dialog.UrlDialogs;

import app.core.AudioSource;
import callbacks.ResultCallback2;

import app.media.MediaControls;

import app.media2.QcmMediaUtils;

import app.resources2.DrawableIds;
import app.resources2.IdIds;
import app.resources2.MipmapIds;
import app.resources2.StringIds2;

import utils.Haptics;
import utils.StringUtils;

import images.ImageLoader;
import events.EventBus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ViewUtils;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.canhub.cropper.CropImageView;
import com.quasatro.core.entities.Qcm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;

public class QcmEntityMediaDialog extends AlertDialogFragment2 implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The entity being edited; setters change it directly. onViewsReady reads it without a null
     * check, so it must be set before the views are built.
     */
    Qcm.QcmEntity entity;
    ImageView soundIcon, imagePreview, imagePlaceholder;
    View soundContainer, mediaControls;
    /**
     * Sound playback controls built in onViewsReady; cancelled when the sound is cleared and when
     * the fragment is destroyed.
     */
    MediaControls pendingLoad;
    /**
     * Turns a sound URI into a MediaPlayer for the inline controls and for AudioPlayerDialog.
     */
    AudioSource mediaLoader;
    ResultCallback2 completionListener;

    /**
     * Returns whether a sound is present. An empty URI cancels any pending load and hides the
     * container but leaves the entity alone, since callers such as clearSound have already nulled
     * it; a non-empty URI is also written to the entity.
     */
    private boolean updateSound(String uri) {
        final boolean status;

        if (StringUtils.isEmpty(uri)) {
            if (pendingLoad != null) {
                pendingLoad.cancel();
            }

            soundIcon.setImageResource(DrawableIds.L);
            soundContainer.setVisibility(View.GONE);

            status = false;
        } else {
            soundContainer.setVisibility(View.VISIBLE);
            mediaControls.setVisibility(View.VISIBLE);
            final int iconResId = DrawableIds.O;
            soundIcon.setImageResource(iconResId);
            entity.setSoundUri(uri);
            status = true;
        }

        return status;
    }

    /**
     * Returns whether an image is present. A non-empty URI is written to the entity and loaded
     * into imagePreview asynchronously. An empty URI only hides the preview and leaves
     * mediaControls for refreshMediaState to decide.
     */
    private boolean updateImage(String uri) {
        final boolean status;

        if (StringUtils.isEmpty(uri)) {
            imagePreview.setVisibility(View.GONE);
            final int iconResId = DrawableIds.K;
            imagePlaceholder.setImageResource(iconResId);
            status = false;
        } else {
            final int iconResId = DrawableIds.c0;
            imagePlaceholder.setImageResource(iconResId);
            imagePreview.setVisibility(View.VISIBLE);
            mediaControls.setVisibility(View.VISIBLE);
            entity.setImageUri(uri);
            getImageLoader().load(uri, imagePreview, new ImageLoader.ImageLoadListener()
            {
                @Override
                public boolean onLoadFailed(ImageLoader.ImageLoadRequest req, Throwable throwable) {
                    return false;
                }

                @Override
                public boolean onLoadStart(ImageLoader.ImageLoadRequest req) {
                    return false;
                }

                @Override
                public boolean onLoadSuccess(ImageLoader.ImageLoadRequest req, Bitmap bmp) {
                    return false;
                }

                @Override
                public void onLoadComplete(ImageLoader.ImageLoadRequest req, boolean success) {

                }
            });

            status = true;
        }

        return status;
    }

    private PopupMenu.OnMenuItemClickListener createImageMenuListener(final Qcm.QcmEntity e, final ImageView view) {
        return (item) -> applyScaleType(e, view, item);
    }

    private boolean fireSignal(String name, Object... args) {
        return EventBus.getInstance().dispatch(name, args);
    }

    /**
     * The same disk-cache file is the camera's output in startCameraCapture and the save target
     * for cropped images, so a crop overwrites a captured photo.
     */
    private File getTempImageFile() {
        return getImageLoader().getDiskCache().getFile("EditQcmEntityDialog");
    }

    /**
     * Returns true when the item was handled here (crop, reset, or one of seven scale types) and
     * false otherwise, so onImageMenuItem goes on to its own actions. For example, item IdIds.X
     * stores "FIT_START" in the entity's extras and rebinds the view.
     */
    private boolean applyScaleType(final Qcm.QcmEntity e, final ImageView v, MenuItem item) {
        final String type;

        if (item.getItemId() == IdIds.F) {
            cropImage();
            return true;
        } else if (item.getItemId() == IdIds.y) {
            // Removing the key lets the binding fall back to its default scaling. When extras are
            // null nothing changes, but the item still counts as handled.
            final AbstractMap extras = e.getExtras();

            if (extras != null) {
                extras.remove("quasatro_image_scale_type");
                ViewUtils.bindEntity(v, e);
            }

            return true;
        } else if (item.getItemId() == IdIds.B) {
            type = "CENTER_CROP";
        } else if (item.getItemId() == IdIds.C) {
            type = "CENTER_INSIDE";
        } else if (item.getItemId() == IdIds.D) {
            type = "CENTER";
        } else if (item.getItemId() == IdIds.V) {
            type = "FIT_CENTER";
        } else if (item.getItemId() == IdIds.W) {
            type = "FIT_END";
        } else if (item.getItemId() == IdIds.X) {
            type = "FIT_START";
        } else if (item.getItemId() == IdIds.Y) {
            type = "FIT_XY";
        } else {
            type = null;
        }

        if (type != null) {
            e.putExtra("quasatro_image_scale_type", type);
            ViewUtils.bindEntity(v, e);
            return true;
        }

        return false;
    }

    private void openImageMenu(View view) {
        showImageMenu(view);
    }

    /**
     * Called lazily by the MediaControls callable, so it reads whatever sound URI the entity holds
     * at play time.
     */
    private MediaPlayer createSoundPlayer() throws IOException {
        return mediaLoader.createMediaPlayer(entity.getSoundUri());
    }

    /**
     * Closes the URL dialog, shown in the activity under the default dialog tag.
     */
    private static void dismissDialog(final FragmentActivity activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("QDialog");
        if (dialog instanceof AlertDialogFragment2) ((AlertDialogFragment2) dialog).dismiss();
    }

    /**
     * The URL dialog is closed before the URI is applied; an empty URI hides the sound container.
     */
    private void onSoundUrlSelected(final FragmentActivity activity, String uri) {
        dismissDialog(activity);
        updateSound(uri);
    }

    private void onSoundUrlCancelled(final FragmentActivity activity, DialogInterface di) {
        dismissDialog(activity);
    }

    private void onImageSelectedFromUrl(final FragmentActivity activity, String uri) {
        dismissDialog(activity);
        updateImage(uri);
    }

    private void onImageUrlCancelled(final FragmentActivity activity, DialogInterface di) {
        dismissDialog(activity);
    }

    /**
     * The event bus can veto the click: if dispatch returns false, nothing runs. Crop and
     * scale-type items are claimed by applyScaleType first, so the cropImage branch below is
     * reached only when imagePreview is null.
     */
    private boolean onImageMenuItem(MenuItem item) {
        if (!fireSignal("select_proposal_option", item, entity, "images")) {
            return false;
        }

        if (imagePreview != null && createImageMenuListener(entity, imagePreview).onMenuItemClick(item)) {
            return true;
        }

        if (item.getItemId() == IdIds.z) {
            takePhoto();
        } else if (item.getItemId() == IdIds.a0) {
            pickImageFromGallery();
        } else if (item.getItemId() == IdIds.z0) {
            pickImageFromUrl();
        } else if (item.getItemId() == IdIds.o0) {
            clearImage();
        } else if (item.getItemId() == IdIds.U) {
            showImageFullscreen();
        } else if (item.getItemId() == IdIds.F) {
            cropImage();
        }

        return false;
    }

    /**
     * Same veto as the image menu, with "sounds" as the category.
     */
    private boolean onSoundMenuItem(MenuItem item) {
        if (!fireSignal("select_proposal_option", item, entity, "sounds")) {
            return false;
        }

        if (item.getItemId() == IdIds.n0) {
            recordSound();
        } else if (item.getItemId() == IdIds.a0) {
            pickSoundFromGallery();
        } else if (item.getItemId() == IdIds.z0) {
            pickSoundFromUrl();
        } else if (item.getItemId() == IdIds.o0) {
            clearSound();
        } else if (item.getItemId() == IdIds.h0) {
            AudioPlayerDialog.show(getActivity(), mediaLoader, entity.getSoundUri());
        }

        return false;
    }

    /**
     * Gallery picks and recordings share request code 112, so onActivityResult treats both results
     * as a sound URI.
     */
    private void pickSoundFromGallery() {
        QcmMediaUtils.pickAudio(this, 112);
    }

    private void recordSound() {
        QcmMediaUtils.startAudioRecording(this, 112);
    }

    private void pickSoundFromUrl() {
        String s;

        try {
            s = entity != null ? entity.getSoundUri() : null;
        } catch (Exception e) {
            e.printStackTrace();
            s = null;
        }

        if (s != null && !s.startsWith("http")) {
            s = null;
        }

        // The activity is passed to the callbacks, so they close the URL dialog through it and not
        // through this fragment, which stays open under it.
        final FragmentActivity activity = getActivity();

        UrlDialogs.createUrlDialog(activity,
                DrawableIds.u,
                getString(StringIds2.t),
                s,
                getString(StringIds2.R1),
                (uri) -> onSoundUrlSelected(activity, uri))
                .withCancelable(true)
                .addCancelListener((di) -> onSoundUrlCancelled(activity, di));
    }

    /**
     * Request code 110 tells onActivityResult to read the photo from the temp file rather than
     * from the result intent.
     */
    private void takePhoto() {
        startCameraCapture(110, entity.getClass().getSimpleName());
    }

    private void pickImageFromGallery() {
        QcmMediaUtils.pickImage(this, 111);
    }

    /**
     * Same prefill rule as pickSoundFromUrl, with the result routed to onImageSelectedFromUrl.
     */
    private void pickImageFromUrl() {
        String s;

        try {
            s = entity != null ? entity.getImageUri() : null;
        } catch (Exception e) {
            e.printStackTrace();
            s = null;
        }

        if (s != null && !s.startsWith("http")) {
            s = null;
        }

        final FragmentActivity activity = getActivity();

        UrlDialogs.createUrlDialog(activity,
                DrawableIds.t,
                getString(StringIds2.t),
                s,
                getString(StringIds2.R1),
                (uri) -> onImageSelectedFromUrl(activity, uri))
                .withCancelable(true)
                .addCancelListener((di) -> onImageUrlCancelled(activity, di));
    }

    /**
     * Does nothing when the entity has no image; reached from the menu and from a long press.
     */
    private void showImageFullscreen() {
        final String uri = entity.getImageUri();

        if (!StringUtils.isEmpty(uri)) {
            ImageViewDialog.create(getActivity(), getImageLoader(), uri);
        }
    }

    private void refreshMediaState() {
        // The non-short-circuit | makes both updates run. With || a present sound would skip
        // refreshing the image. Example: no sound and an image gives false|true, so the controls
        // stay visible.
        boolean changed = updateSound(entity.getSoundUri()) | updateImage(entity.getImageUri());
        mediaControls.setVisibility(changed ? View.VISIBLE : View.GONE);
    }

    private void clearSound() {
        entity.setSoundUri(null);
        // The refresh calls updateSound with a null URI, which also cancels any pending sound
        // load.
        refreshMediaState();
    }

    private void clearImage() {
        entity.setImageUri(null);
        refreshMediaState();
    }

    /**
     * The match is case-insensitive through toUpperCase. An empty or missing type checks the reset
     * item, and an unknown string falls back to the CENTER_CROP item. The menu passed in must
     * contain these items.
     */
    private void selectScaleTypeItem(Menu menu, String type) {
        final int itemId;

        if (StringUtils.isEmpty(type)) {
            itemId = IdIds.y;
        } else {
            switch (type.toUpperCase()) {
                case "CENTER_CROP":
                    itemId = IdIds.B;
                    break;

                case "CENTER_INSIDE":
                    itemId = IdIds.C;
                    break;

                case "CENTER":
                    itemId = IdIds.D;
                    break;

                case "FIT_CENTER":
                    itemId = IdIds.V;
                    break;

                case "FIT_END":
                    itemId = IdIds.W;
                    break;

                case "FIT_START":
                    itemId = IdIds.X;
                    break;

                case "FIT_XY":
                    itemId = IdIds.Y;
                    break;

                default:
                    itemId = IdIds.B;
            }
        }

        menu.findItem(itemId).setChecked(true);
    }

    private void startCameraCapture(int requestCode, String name) {
        QcmMediaUtils.captureImageFromFragment(this, requestCode, getImageLoader().getDiskCache().getFile("EditQcmEntityDialog"), name);
    }

    /**
     * Remote URIs only get an alert. Any other URI, including null, goes to CropDialog, and any
     * exception while building either dialog ends in a long error toast.
     */
    private void cropImage() {
        final FragmentActivity activity = getActivity();

        try {
            String uri = entity.getImageUri();
            if (uri != null && uri.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                // remote images cannot be cropped
                AlertDialogFragment.newInstance(activity,
                        DrawableIds.A,
                        getString(StringIds2.m3),
                        getString(StringIds2.D),
                        new String[]{getString(StringIds2.n)},
                        null);

            } else {
                CropDialog.create(activity, getImageLoader(), uri, new CropDialog.CropCompleteListener() {
                    @Override
                    public void onCropImageComplete(final CropImageView view, CropImageView.CropResult result) {
                        // The preview shows the cropped bitmap at once, before any file is
                        // written.
                        imagePreview.setImageBitmap(result.getBitmap());

                        String imageUri;

                        try {
                            File file = getTempImageFile();
                            try (FileOutputStream outputStream = new FileOutputStream(file)) {

                            result.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            }

                            imageUri = "file://" + file.getAbsolutePath();

                        } catch (IOException e) {
                            // fall back to an inline base64 image when the temp file can't be written
                            final ByteArrayOutputStream bs = new ByteArrayOutputStream();
                            result.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bs);
                            final String data = Base64.encodeToString(bs.toByteArray(), Base64.URL_SAFE);
                            imageUri = "base64://url-safe/" + data;
                        }

                        // Only the entity is updated; updateImage is not called, so the preview
                        // keeps the bitmap set above instead of reloading.
                        entity.setImageUri(imageUri);
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.makeToastFromResource(activity, StringIds2.y1, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int id) {
        if (id == DialogInterface.BUTTON_POSITIVE) {
            String s = getInputText();
            entity.setLabel(StringUtils.isEmpty(s) ? null : s);
            if (completionListener != null) {
                completionListener.onComplete(entity);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 111 || requestCode == 110) {
                String s = requestCode == 110 ? "file://" + getTempImageFile().getAbsolutePath() : data.getDataString();
                updateImage(s);

            } else if (requestCode == 112) {
                updateSound(data.getDataString());
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            ToastUtils.makeToastFromResource(getActivity(), StringIds2.C, Toast.LENGTH_SHORT).show();
        } else {
            ToastUtils.makeToastFromResource(getActivity(), StringIds2.z1, Toast.LENGTH_SHORT).show();
        }

        if (getActivity() != null && !Haptics.shouldFocus(getActivity(), getInputView())) {
            getInputView().requestFocus();
        }
    }

    @Override
    protected void onViewsReady(View view) {
        imagePreview = view.findViewById(IdIds.Z0);
        soundContainer = view.findViewById( IdIds.Y0);
        mediaControls = view.findViewById(IdIds.E1);
        imagePlaceholder = view.findViewById(IdIds.R0);
        soundIcon = view.findViewById(IdIds.Q0);
        imagePreview.setOnClickListener(this);
        imagePlaceholder.setOnClickListener(this);
        soundIcon.setOnClickListener(this);
        imagePreview.setOnLongClickListener(this);
        soundContainer.findViewById(IdIds.b).setOnClickListener(this);

        pendingLoad = new MediaControls.Builder()
                .setCallable(() -> createSoundPlayer())
                .setLooping(true)
                .setProgressBarResId(IdIds.S1)
                .setControlsId(IdIds.c)
                .setLoadingViewId(IdIds.K1)
                .setRootView(soundContainer)
                .build(getActivity());

        getInputView().setText(entity.getLabel());

        refreshMediaState();
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == IdIds.R0 || v == imagePreview) {
            if (v == imagePreview && Haptics.isKeyboardShown(getActivity()) && getInputView().hasFocus()) {
                hideKeyboard();
                imagePreview.postDelayed(() -> openImageMenu(v), 200);
            } else {
                showImageMenu(v);
            }
        } else if (v.getId() == IdIds.Q0 || v.getId() == IdIds.b) {
            showSoundMenu(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        showImageFullscreen();
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After super.onDestroy(), any pending or active sound load is cancelled.
        if (pendingLoad != null) {
            pendingLoad.cancel();
        }
    }

    /**
     * The clear item is hidden when there is no sound. The click listener is attached after show,
     * and the menu is returned to the caller.
     */
    public PopupMenu showSoundMenu(View view) {
        final PopupMenu pm = new PopupMenu(view.getContext(), view);

        pm.inflate(MipmapIds.d);

        if (entity == null || StringUtils.isEmpty(entity.getSoundUri())) {
            pm.getMenu().findItem(IdIds.o0).setVisible(false);
        }

        pm.show();

        pm.setOnMenuItemClickListener(item -> {
            return onSoundMenuItem(item);
        });

        return pm;
    }

    /**
     * The menu resource depends on whether an image exists. The camera item is hidden on devices
     * without a camera, the clear item when there is no image, and the fullscreen item unless the
     * anchor is the preview. The current scale type is checked before showing.
     */
    public PopupMenu showImageMenu(View view) {
        final PopupMenu pm = new PopupMenu(view.getContext(), view);

        final int menuId = StringUtils.isEmpty(entity.getImageUri()) ? MipmapIds.f : MipmapIds.g;

        pm.inflate(menuId);

        if (!getContext().getPackageManager().hasSystemFeature("android.hardware.camera")) {
            pm.getMenu().findItem(IdIds.z).setVisible(false);
        }

        if (entity == null || StringUtils.isEmpty(entity.getImageUri())) {
            pm.getMenu().findItem(IdIds.o0).setVisible(false);
        }

        pm.getMenu().findItem(IdIds.U).setVisible(view == imagePreview);

        selectScaleTypeItem(pm.getMenu(), entity.getExtras().getString("quasatro_image_scale_type"));
        pm.show();

        pm.setOnMenuItemClickListener((item) -> onImageMenuItem(item));

        return pm;
    }
}
