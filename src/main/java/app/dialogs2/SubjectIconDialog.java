/*
 * Edits a Subject's title and icon in a non-cancelable dialog. Tapping the icon opens a popup menu
 * whose entries go through static helpers to private methods for camera capture, gallery pick, URL
 * entry, cropping, viewing and removal. Camera and gallery first check storage permission (request
 * codes 34 and 33) and return through onActivityResult. There saveIconToStorage copies the chosen
 * image into a cache file named after the subject id, and the user is offered a crop. A crop
 * result overwrites that local file after confirmation, and the image loader's memory cache entry
 * is evicted so the new bitmap shows.
 */
package app.dialogs2;

import app.dialog.AlertDialogFragment;
import app.dialog.CropDialog;
import app.dialog.ImageViewDialog;
import app.dialog.UrlDialogs;

import app.io2.FileAccess;

import app.resources2.StringIds2;
import app.resources3.ArrayIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import callbacks.ResultCallback2;
import utils.DialogHelper;
import images.ImageLoader;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.canhub.cropper.CropImageView;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.utils.QFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import data.DataManager;
import utils.DataUriDecoder;
import utils.ResourceChecker;
import utils.StringUtils;

public class SubjectIconDialog extends EditableItemDialog implements View.OnClickListener, ImageLoader.ImageLoadListener {

    /**
     * Assigned in onViewsReady. Besides showing the icon, it carries the camera output location in
     * its content description from createImageFile until onActivityResult reads it back.
     */
    ImageView iconView;

    /**
     * Each static helper forwards to one private instance method; the menu and dialog listeners
     * call them with SubjectIconDialog.this.
     */
    static boolean copyIconFromUri(SubjectIconDialog dialog, String uri) {
        return dialog.saveIconToStorage(uri);
    }

    static void discardIcon(SubjectIconDialog dialog) {
        dialog.deleteIconFile();
    }

    static void shareIcon(SubjectIconDialog dialog) {
        dialog.shareIconUri();
    }

    static void applyCroppedBitmap(SubjectIconDialog dialog, Bitmap croppedImage) {
        dialog.confirmCroppedIcon(croppedImage);
    }

    static void launchCamera(SubjectIconDialog dialog) {
        dialog.checkCameraPermissionAndCapture();
    }

    static void pickFromGallery(SubjectIconDialog dialog) {
        dialog.checkGalleryPermissionAndPick();
    }

    static void showUrlDialog(SubjectIconDialog dialog) {
        dialog.showUrlInputDialog();
    }

    static void removeIcon(SubjectIconDialog dialog) {
        dialog.showRemoveIconDialog();
    }

    static void cropCurrentIcon(SubjectIconDialog dialog) {
        dialog.cropIconImage();
    }

    private boolean saveIconToStorage(String uri) {

        if(uri != null) {
            try {

                Uri parsedUri = Uri.parse(uri);
                QcmMaker qcmMaker = QcmMaker.getInstance();
                if(parsedUri.getScheme() == null || "file".equals(parsedUri.getScheme()) || uri.startsWith(("content://"))) {

                    InputStream input;
                    if (uri.startsWith("content://")) {
                        input = getActivity().getContentResolver().openInputStream(parsedUri);
                    } else {
                        uri = uri.replaceFirst("^file://", "");
                        input = new FileInputStream(uri);
                    }

                    File cacheFolder = qcmMaker.getCacheFile("subjects", "images/");
                    cacheFolder.mkdirs();
                    // Any file already named with the raw subject id is removed before writing.
                    File file = new File(cacheFolder, ((Subject) getItem()).getId());
                    if (file.exists()) {
                        file.delete();
                    }

                    // The written file name replaces each ':' in the id with '_', e.g. id a:b ->
                    // file a_b, so one subject keeps mapping to the same cache file and a new
                    // image replaces the old one.
                    String id = ((Subject)getItem()).getId().replaceAll("\\:", "_");
                    file = new File(cacheFolder, id);

                    // try-with-resources closes the output stream even when the copy throws; the
                    // IOException then reaches the catch below.
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        DataUriDecoder.copy(input, output);
                    }
                    uri = file.getAbsolutePath();
                }

                ((Subject) getItem()).setIconUri(uri);
                // The same key can now point at new content, so the bitmap cached under it is
                // evicted before the new content is set.
                getImageLoader().getMemoryCache().remove(uri);
                setContentText(uri);
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.makeToastFromResource(getActivity(), StringResources.image_save_failed, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        } else {
            ToastUtils.makeToastFromResource(getActivity(), StringResources.image_unavailable, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private File createImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        iconView.setContentDescription("file://" + image.getAbsolutePath());
        return image;
    }

    /**
     * A local icon (no scheme or file scheme) clears the subject's URI only if the file is
     * actually deleted; any other scheme just clears the URI. A null subject does nothing.
     */
    private void deleteIconFile() {
        Subject subject = (Subject) getItem();
        if(subject != null) {
            Uri iconUri = Uri.parse(subject.getIconUri());
            if (iconUri == null) return;

            if(iconUri.getScheme() == null || "file".equals(iconUri.getScheme())){
                File iconFile = new File(iconUri.getPath());
                if(iconFile.delete()) subject.setIconUri(null);
            }else subject.setIconUri(null);
        }
    }

    /**
     * Opens the current icon URI in ImageViewDialog.
     */
    private void shareIconUri() {
        ImageViewDialog.create(getActivity(), getImageLoader(), ((Subject) getItem()).getIconUri());
    }

    /**
     * The cropped bitmap is shown at once as a preview. The click listener restores the view from
     * the stored URI and shows a notice; the confirm action writes the bitmap over the stored
     * file.
     */
    private void confirmCroppedIcon(final Bitmap croppedImage) {


        setContent(croppedImage);

        DialogHelper.showConfirmDialog(getActivity(),
                getString(StringResources.image_popup_title),
                getString(StringResources.icon_change_notice),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setContentText(((Subject) getItem()).getIconUri());
                        ToastUtils.makeToastFromResource(getContext(), StringResources.icon_change_notice, Toast.LENGTH_LONG).show();
                    }
                },
                new DialogHelper.ConfirmAction() {
                    @Override
                    public void onConfirm(PopupWindow window) {

                        try {
                            URI uri = QFileUtils.createURI(((Subject) getItem()).getIconUri());
                            // Only local URIs are overwritten; for any other scheme the confirm
                            // does nothing. PNG is lossless, so the quality argument 100 has no
                            // effect.
                            if(uri.getScheme() == null || "file".equals(uri.getScheme())){
                                FileOutputStream output = new FileOutputStream(uri.getPath());
                                croppedImage.compress(Bitmap.CompressFormat.PNG, 100, output);
                                output.close();
                                // Evicted because the file path is unchanged while its content is
                                // new.
                                getImageLoader().getMemoryCache().remove(((Subject) getItem()).getIconUri());
                                refreshViews();
                            }
                        } catch (Exception e) {
                            // Any failure, such as an unparseable URI or a write error, ends in a
                            // save-failed toast.
                            e.printStackTrace();
                            ToastUtils.makeToastFromResource(getContext(), StringResources.image_save_failed, Toast.LENGTH_LONG).show();
                        }
                    }

                });
    }

    // --- Permission Handling ---

    private void checkCameraPermissionAndCapture() {
        // Requests WRITE_EXTERNAL_STORAGE with code 34 only when FileAccess reports that storage
        // permission is needed, the app is not an external storage manager and the permission is
        // not granted. Otherwise it captures at once. onRequestPermissionsResult maps code 34 back
        // to capture.
        final FragmentActivity activity = getActivity();
        if (FileAccess.isStoragePermissionNeeded(activity) &&
                !FileAccess.isExternalStorageManager() &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 34);
        } else {
            try {
                startCameraCapture();
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.makeToastFromResource(activity, StringResources.action_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void checkGalleryPermissionAndPick() {
        // Same check as for the camera, but with READ_EXTERNAL_STORAGE and code 33, which
        // onRequestPermissionsResult maps back to startGalleryPick.
        final FragmentActivity activity = getActivity();
        if (FileAccess.isStoragePermissionNeeded(activity) &&
                !FileAccess.isExternalStorageManager() &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 33);
        } else {
            startGalleryPick();
        }
    }

    // --- URL Dialog ---

    private void showUrlInputDialog() {
        String url = ((Subject) getItem()).getIconUri();
        // Only an http(s) URL is offered for editing; a local path or content URI starts the field
        // empty.
        if(url != null && !url.startsWith("http")) url = null;

        UrlDialogs.createUrlDialog(
                getActivity(),
                LayoutIds.url_dialog_icon,
                getString(StringResources.icon_url_title),
                url,
                getString(StringResources.icon_url_hint),
                new ResultCallback2() {
                    @Override
                    public void onComplete(Object result) {
                        onUrlEntered((String) result);
                    }

                    public void onUrlEntered(String newUrl) {
                        if(!newUrl.startsWith("http")) newUrl = "http://" + newUrl;
                        if(newUrl.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                            SubjectIconDialog.copyIconFromUri(SubjectIconDialog.this, newUrl);
                        } else ToastUtils.makeToastFromResource(getContext(), StringResources.invalid_url, Toast.LENGTH_LONG).show();
                    }
                });
    }

    // --- Remove Icon ---

    private void showRemoveIconDialog() {
        // The default icon is shown as a preview before confirmation. The click listener puts the
        // stored icon back with a notice, and only the confirm action deletes the icon through
        // deleteIconFile.
        setIconResource(LayoutIds.subject_default_icon);
        DialogHelper.showConfirmDialog(
                getActivity(),
                getString(StringResources.remove_icon_title),
                getString(StringIds2.remove_icon_message),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtils.makeToastFromResource(getActivity(), StringResources.icon_change_notice, Toast.LENGTH_LONG).show();
                        setContentText(((Subject) getItem()).getIconUri());
                    }
                },
                new DialogHelper.ConfirmAction() {
                    @Override
                    public void onConfirm(PopupWindow window) {
                        SubjectIconDialog.discardIcon(SubjectIconDialog.this);
                    }
                });
    }

    /**
     * Builds, configures and shows the dialog, setting it non-cancelable, including touches
     * outside. The title length is capped at 1, and the %charCount placeholder in the message and
     * hint is filled with the same 1.
     */
    public static SubjectIconDialog newInstance(final FragmentActivity activity, ImageLoader imageLoader, final Subject subject, ResultCallback2 saveListener) {

        SubjectIconDialog dialog = new SubjectIconDialog();
        dialog.completionListener = saveListener;

        dialog.setContentLayout(StyleIds.subject_dialog_layout);

        dialog.setImageLoader(imageLoader);
        dialog.setTitle(activity.getString(StringResources.subject_dialog_title));
        dialog.setMessage(activity.getString(StringResources.subject_dialog_message).replace("%charCount", "1"));
        dialog.setHint2(activity.getString(StringResources.subject_title_hint).replace("%charCount", "1"));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setIconResource(LayoutIds.subject_default_icon);

        // Title and icon are prefilled only when non-empty, so an empty value keeps the hint or
        // the default icon.
        if(subject != null) {
            if(!StringUtils.isEmpty(subject.getTitle())) {
                dialog.setInputText(subject.getTitle());
            }

            if(!StringUtils.isEmpty(subject.getIconUri())) {
                dialog.setContentText(subject.getIconUri());
            }
        }

        dialog.setItemRepository(DataManager.getInstance().getItemRepository());
        dialog.setItem(subject);
        dialog.setInputFocusable(false);

        dialog.setMaxTitleLength(1);
        dialog.setDuplicateError(activity.getString(StringResources.subject_duplicate_error));

        // The subject placeholder and error images replace whatever the shared loader had.
        if(imageLoader != null) {
            imageLoader.setPlaceholder(LayoutIds.subject_placeholder);
            imageLoader.setErrorImage(LayoutIds.subject_error_image);
        }

        dialog.setInputVisible(true);
        dialog.setImageOptions(dialog);
        dialog.showDialog(activity, "QDialog");
        dialog.setNegativeButtonText(activity.getString(StringResources.negative_button_default));
        dialog.setPositiveButtonText(activity.getString(StringResources.subject_positive_button));
        return dialog;
    }

    /**
     * Wraps newInstance with a fresh Subject holding the given title and an id from DataManager.
     */
    public static SubjectIconDialog newInstanceWithTitle(final FragmentActivity activity, ImageLoader imageLoader, String title, ResultCallback2 saveListener ) {
        Subject s = new Subject();
        s.setTitle(title);
        s.setId(DataManager.getInstance().generateId());
        return newInstance(activity, imageLoader, s, saveListener);
    }

    /**
     * Does nothing when no app handles image capture. The camera writes into the temp file through
     * a FileProvider URI with authority <package>.provider.file, which has to match a provider the
     * app declares; the result arrives with code 34.
     */
    private void startCameraCapture() throws IOException {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = createImageFile();
            if (photoFile != null) {
                String _package_name = getActivity().getPackageName();
                takePictureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(getActivity(), _package_name + ".provider.file", photoFile));
                startActivityForResult(takePictureIntent, 34);
            }
        }
    }

    private void cropIconImage() {
        try {

            // A null icon URI throws at matches and ends in the crop-failed toast below.
            String url = ((Subject) getItem()).getIconUri();

            // Web URLs are not cropped: the attempt is logged and an alert is shown instead.
            if(url.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {


                AnalyticsLogger.getInstance(getActivity()).logWebLinkCrop("QDialog");
                String title = getString(StringResources.web_image_crop_title);
                String message = getString(StringResources.web_image_crop_message);
                AlertDialogFragment.newInstance(getActivity(), LayoutIds.alert_dialog_icon, title, message, new String[]{getString(StringResources.button_ok)}, null);
                return;
            }

            URI uri = QFileUtils.createURI(((Subject) getItem()).getIconUri());

            // The local path is handed to CropDialog, and its resulting bitmap goes to
            // confirmCroppedIcon for preview and confirmation.
            CropDialog.create(getActivity(), getImageLoader(), uri.getPath(), new CropDialog.CropCompleteListener() {
                @Override
                public void onCropImageComplete(CropImageView cropView, CropImageView.CropResult result) {
                    applyCroppedBitmap(SubjectIconDialog.this, result.getBitmap());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // The toast is skipped when the fragment no longer has a context.
            if (getContext() != null) {
                ToastUtils.makeToastFromResource(getContext(), StringResources.crop_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks for a single image of any type; the choice returns in onActivityResult with code 33.
     */
    private void startGalleryPick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(intent, 33);
    }

    @Override
    public void onLoadComplete(ImageLoader.ImageLoadRequest request, boolean success) {

    }

    @Override
    public boolean onLoadStart(ImageLoader.ImageLoadRequest request) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. On a grant, code 34 retries capture and code 33
        // the gallery pick, and QMService is told of the grant for any code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 34:
                    try {
                        startCameraCapture();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.makeToastFromResource(getActivity(), StringResources.action_failed, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 33:
                    startGalleryPick();
                    break;
            }
            QMService.onPermissionGranted(getActivity());
            return;
        }
        // On denial, a snackbar anchored on iconView reports it; its OK action does nothing beyond
        // the snackbar's own handling.
        Snackbar.make(iconView, StringResources.permission_denied, Snackbar.LENGTH_LONG)
                .setAction(StringResources.button_ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }
                }).show();
    }

    @Override
    protected void onItemSaved(EditableIconItem item) {
        // Passes the saved subject to notifyIconUpdated, which calls its notifyUpdated.
        notifyIconUpdated((Subject) item);
    }

    @Override
    public boolean onLoadFailed(ImageLoader.ImageLoadRequest request, Throwable error) {
        // A failed load falls back to the default background.
        request.imageView.setBackgroundResource(LayoutIds.icon_background_default);
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final FragmentActivity activity = getActivity();

        // Only OK results for codes 33 and 34 are handled; other request codes are ignored. A
        // cancel shows a cancelled toast, and any other result code shows a failure toast.
        if(resultCode == Activity.RESULT_OK) {

            if(requestCode == 33 || requestCode == 34) {

                String uri = null;
                if(requestCode == 34) {
                    // iconView is only set in onViewsReady; without it the camera path is lost, so
                    // the save stops early with a toast.
                    if(iconView == null) {
                        ToastUtils.makeToastFromResource(activity, StringResources.image_save_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    uri = iconView.getContentDescription() + "";
                }else if(requestCode == 33) {
                    // For a gallery pick, the chosen URI comes from the result intent.
                    uri = data.getData().toString();
                }

                if(saveIconToStorage(uri)){
                    // After a successful save, the crop offer runs on iconView's handler 800 ms
                    // later; its click listener starts cropCurrentIcon, and no confirm action is
                    // passed.
                    iconView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showConfirmDialog(activity,
                                    getString(StringResources.image_popup_title),
                                    getString(StringResources.crop_image_prompt),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            cropCurrentIcon(SubjectIconDialog.this);
                                        }
                                    }, null);
                        }
                    }, 800);
                }
            }

        }else if(resultCode == Activity.RESULT_CANCELED) {
            ToastUtils.makeToastFromResource(getContext(), StringResources.action_cancelled, Toast.LENGTH_LONG).show();
        }else {
            ToastUtils.makeToastFromResource(getContext(),
                    StringResources.action_failed,
                    Toast.LENGTH_LONG).show();
        }
    }




    @Override
    protected void onViewsReady(View view) {
        super.onViewsReady(view);
        // Clicks on the icon reach onClick, which opens the icon menu.
        iconView = view.findViewById(StringIds.icon_view);
        iconView.setOnClickListener(this);
        try {
            // A parse failure or a non-Subject item is caught and leaves the title field as it
            // was.
            long updateTime = ((Subject)item).getUpdatedAtTimeStamp();
            // The title stays editable only for items never stamped or updated after the cut-off date
            getTitleField().setEnabled(updateTime < 0 || updateTime > QSummary.DATE_FORMAT.parse("2018-03-19T14:10:11.904+0000").getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void notifyIconUpdated(Subject subject) {
        subject.notifyUpdated();
    }

    @Override
    public void onClick(View v) {
        // Only the icon view opens the menu; other clicks are ignored.
        if(v.getId() == StringIds.icon_view) {
            showIconMenu(v);
        }
    }

    public void showIconMenu(View v){

        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.inflate(ArrayIds.subject_icon_menu);
        // The remove, crop and view entries are made visible only when the subject has a non-empty
        // icon URI.
        if(!StringUtils.isEmpty(((Subject)getItem()).getIconUri())) {
            popup.getMenu().findItem(StringIds.menu_remove_icon).setVisible(true);
            popup.getMenu().findItem(StringIds.menu_crop_icon).setVisible(true);
            popup.getMenu().findItem(StringIds.menu_view_icon).setVisible(true);
        }

        popup.show();
        AnalyticsLogger.getInstance(getActivity()).logSubjectIconEditMenu((Subject) getItem());
        // The listener is attached after show and dispatches by item id to the static helpers; it
        // returns false for every item.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getItemId() == StringIds.menu_view_icon) {
                    shareIcon(SubjectIconDialog.this);
                }else if(item.getItemId() == StringIds.menu_crop_icon) {
                    cropCurrentIcon(SubjectIconDialog.this);
                }else if(item.getItemId() == StringIds.menu_camera) {
                    launchCamera(SubjectIconDialog.this);
                }else if (item.getItemId() == StringIds.menu_gallery) {
                    pickFromGallery(SubjectIconDialog.this);
                }else if(item.getItemId() == StringIds.menu_url) {
                    showUrlDialog(SubjectIconDialog.this);
                }else if(item.getItemId() == StringIds.menu_remove_icon) {
                    removeIcon(SubjectIconDialog.this);
                }

                return false;
            }
        });
    }

    @Override
    public boolean onLoadSuccess(ImageLoader.ImageLoadRequest request, Bitmap bitmap) {

        // A numeric url or a missing item gets the default background, e.g. url 42 -> default;
        // anything else gets the loaded background.
        if(getItem() != null && !ResourceChecker.isNumeric(request.url)) {
            request.imageView.setBackgroundResource(LayoutIds.icon_background_loaded);
        }else {
            request.imageView.setBackgroundResource(LayoutIds.icon_background_default);
        }
        return false;

    }
}
