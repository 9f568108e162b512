/*
 * Starts Android intents to pick or capture images, pick audio and record sound, with the result
 * going back to the calling Fragment or Activity under the given request code. Sound recording
 * goes through a static queue of MediaRequestHandler objects; recordSoundHandler is always the
 * first one, and offerHandler can add more. Package export, entity resource creation, file
 * protection and resource copying run as background tasks wrapped in Promise objects. The tasks
 * run either on MemoryStore's default executor, sometimes under a cache name, or on the file
 * manager executor. Other methods turn icon and author photo URIs into resource entries of a
 * QPackage, copying local files into it, and build the names of entity resources.
 */
package app.media2;

import promise.Promise;
import async.WaitingDialog;

import app.dialog.AlertDialogFragment;
import app.dialog.ProgressDialogFragment;

import data.DataManager;

import app.editor.rating.TaskRunner;

import app.io2.AppUtils;
import app.io2.PolicyDescriber;
import app.io2.ProcessPromise;
import app.io2.PromiseFactory2;

import process.AsyncProcess;
import processing.MemoryStore;
import processing.ProcessExecutor;

import app.resources.EntityResourceTask;
import app.resources.PackageBuildTask;

import app.resources2.DrawableIds;
import app.resources2.StringIds2;

import tasks.BackgroundTask;

import utils.Haptics;
import utils.StringUtils;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.app.editor.EditorContext;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.interfaces.IconItem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Pair;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.quasatro.core.utils.ToolKits;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class QcmMediaUtils {
    /**
     * Uses startSoundRecording, which returns false when the target gives no context or no
     * installed app answers RECORD_SOUND_ACTION. In that case startAudioRecording moves on to the
     * next handler.
     */
    static final MediaRequestHandler recordSoundHandler = (pickDest, pickRequestId) -> startSoundRecording(pickDest, pickRequestId);
    /**
     * startAudioRecording tries these handlers in iteration order until one returns true. The
     * instance initializer adds recordSoundHandler, so it is always first. Because this is a
     * ConcurrentLinkedQueue, offerHandler can add to it while another thread is iterating over it.
     */
    static final ConcurrentLinkedQueue<MediaRequestHandler> handlers = new ConcurrentLinkedQueue<MediaRequestHandler>() {
        {
            add(recordSoundHandler);
        }
    };

    public static void pickImage(Fragment fragment, int requestCode) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        fragment.startActivityForResult(pickIntent, requestCode);
    }

    public static void pickAudio(Fragment fragment, int requestCode) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("audio/*");
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        fragment.startActivityForResult(pickIntent, requestCode);
    }

    public static Promise exportPackageAsync(List<Qcm> qcmList, QPackage qPackage) {
        // Does not reuse a cached task and does not overwrite.
        return exportPackageAsync(qcmList, qPackage, false, false);
    }

    /**
     * When reuseCacheTask is true and a taskCacheId is given, an existing PackageBuildTask
     * registered under that id is returned, so callers share one build. Otherwise a new task is
     * started with qcmList, qPackage and overwrite as its arguments. It is registered by name only
     * when an id is given.
     */
    public static PackageBuildTask buildPackage(List<Qcm> qcmList, QPackage qPackage, String taskCacheId, boolean reuseCacheTask, boolean overwrite) throws ProcessExecutor.ExecutorException {
        ProcessExecutor taskManager = MemoryStore.getDefault();
        if (reuseCacheTask && taskCacheId != null) {
            PackageBuildTask existsTask = taskManager.getProcessAs(taskCacheId, PackageBuildTask.class);
            if (existsTask != null) return existsTask;
        }

        PackageBuildTask task = new PackageBuildTask();
        if (taskCacheId != null)
            taskManager.executeNamed(taskCacheId, task, qcmList, qPackage, overwrite);
        else
            taskManager.execute(task, qcmList, qPackage, overwrite);

        return task;
    }

    /**
     * Adds a handler to the queue that startAudioRecording goes through. It returns whatever
     * AppUtils.addToQueue reports.
     */
    public static boolean offerHandler(MediaRequestHandler handler, int requestCode) {
        return AppUtils.addToQueue(handlers, handler, true, requestCode);
    }

    public static Promise exportPackageAsync(List<Qcm> qcmList, QPackage qPackage, boolean reuseCacheTask, boolean overwrite) {
        try {
            // The cache id passed here is always null, so the build task is never looked up or
            // registered by name.
            return new ProcessPromise(buildPackage(qcmList, qPackage, null, reuseCacheTask, overwrite));
        } catch (Exception e) {
            // Errors from the executor come back as a rejected promise instead of a thrown
            // exception.
            e.printStackTrace();
            return PromiseFactory2.reject(e);
        }
    }

    public static Promise exportPackageWithDialog(final FragmentActivity activity, String title, List<Qcm> qcmList, QPackage qPackage, boolean overwrite) {
        // The dialog is shown before the build starts and cannot be closed with back or an outside
        // touch. The onFinally listener below closes it whether the build succeeds or fails.
        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.showProgress(activity, title);
        progressDialogFragment.disableCancelable()
                .setKeepScreenOnFlag(true)
                .setCanceledOnTouchOutside(false);
        Promise com = exportPackageAsync(qcmList, qPackage, false, overwrite)
                .onFinally(new Promise.PromiseListener<Promise.PromiseResult>() {
                    @Override
                    public void onPromise(Promise.PromiseResult promiseResult) {
                        if (progressDialogFragment != null && progressDialogFragment.isDialogShowing()) progressDialogFragment.cancelDialog();

                        if (promiseResult.getError() != null) {
                            promiseResult.getError().printStackTrace();
                        }
                    }
                });
        return com;
    }

    public static Promise exportPackageWithProgress(final FragmentActivity activity, WaitingDialog waitingDialog, String entryPath, List<Qcm> qcmList, QPackage qPackage) {
        // Unlike exportPackageWithDialog, this always builds with overwrite false. The promise is
        // given to the waiting dialog, and dismissAndReportError closes that dialog when the
        // promise settles.
        Promise com = exportPackageAsync(qcmList, qPackage)
                .onFinally(qPackageWaitingDialogPromiseResult -> dismissAndReportError(waitingDialog, qPackageWaitingDialogPromiseResult));
        waitingDialog.show(activity, entryPath, com);
        return com;
    }

    /**
     * The pair and both of its halves must be non-null. The task is registered under the target
     * entity's signature, an underscore, then the path: signature "abc" and path "res/a.png" give
     * "abc_res/a.png".
     */
    private static EntityResourceTask createEntityResourceTask(Context context, EditorContext editor, Pair<Qcm, Qcm.QcmEntity> qcmTargetEntityPair, String type, String path) throws ProcessExecutor.ExecutorException {
        if (qcmTargetEntityPair == null)
            throw new IllegalArgumentException("The submitted qcmTargetEntityPair can't be Null");
        if (qcmTargetEntityPair.first == null || qcmTargetEntityPair.second == null)
            throw new IllegalArgumentException("From the submitted qcmTargetEntityPair neither teh first nor teh second variable of the pair can't be Null");
        ProcessExecutor taskManager = MemoryStore.getDefault();
        String taskCacheId = qcmTargetEntityPair.second.getSignature() + "_" + path;
        EntityResourceTask task = new EntityResourceTask();
        taskManager.executeNamed(taskCacheId, task, context, editor, qcmTargetEntityPair, type, path);
        return task;
    }

    /**
     * Both the IllegalArgumentException from validation and errors from the executor become a
     * rejected promise.
     */
    public static Promise createEntityResourceAsync(Context context, EditorContext editor, Pair<Qcm, Qcm.QcmEntity> qcmTargetEntityPair, String type, String path) {
        try {
            return new ProcessPromise(createEntityResourceTask(context, editor, qcmTargetEntityPair, type, path));
        } catch (Exception e) {
            return PromiseFactory2.reject(e);
        }
    }

    /**
     * The name is built from the lowercased canonical entity class name, '_', the type ("images"
     * becomes "picture"), '_', the Qcm id, then the proposition or comment index with no
     * separator, plus ".svg" for SVG sources. Example: proposition index 1 of Qcm "q7" with type
     * "images" gives "com.quasatro.core.entities.qcm.proposition_picture_q71". The entity must not
     * be null.
     */
    public static String buildResourceName(Qcm qcm, Qcm.QcmEntity entity, String type, String suffix) {
        String qcmId;
        if (qcm != null) {
            // A Qcm without id gets one assigned here so its resource names stay stable
            if (StringUtils.isEmpty(qcm.getId())) {
                qcm.setId(ToolKits.generateID(DataManager.getIdSeed()));
            }
            qcmId = qcm.getId();
        } else {
            // Without a Qcm, a new id is generated on every call, so two calls for the same entity
            // give different names.
            qcmId = ToolKits.generateID(DataManager.getIdSeed());
        }

        // Only "images" is renamed. Any other type is appended as it is, and a null type appends
        // "null".
        String entityType = "images".equals(type) ? "picture" : type;
        StringBuilder builder = new StringBuilder(entity.getClass().getCanonicalName().toLowerCase()).append('_').append(entityType)
                .append('_').append(qcmId);
        // Only propositions and comments of a non-null Qcm get an index. For any other entity the
        // name ends at the Qcm id.
        if (qcm != null) {
            if (entity instanceof Qcm.Proposition) builder.append(qcm.indexOfProposition((Qcm.Proposition) entity));
            else if (entity instanceof Qcm.Comment) builder.append(qcm.indexOfComment((Qcm.Comment) entity));
        }

        // Only an SVG MIME type stored in the entity's extras adds an extension. Other formats get
        // none.
        String mime = entity.getExtras().getString("last_applied_image_mime_type");
        if (mime != null && mime.contains("svg")) {
            builder.append(".svg");
        }

        return builder.toString();
    }

    /**
     * Packs the Qcm, the entity kind and both indices into one int through QcmPosition.encode.
     */
    public static int getEntityIndex(Qcm qcm, Qcm.QcmEntity entity, int qcmIndex, int entityIndex) {
        QcmPosition position = QcmPosition.of(qcm, entity, qcmIndex, entityIndex);
        return position.encode();
    }

    /**
     * When no name is given, it uses "JPEG_" followed by the current time in yyyyMMdd_HHmmss form.
     * The path is cacheDir/pictures/<name>. Only the parent folder is created; the file itself is
     * not.
     */
    private static File createPictureFile(Context context, String imageFileName) {
        String timeStamp;
        if (imageFileName == null) {
            timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            imageFileName = "JPEG_" + timeStamp;
        }
        File file = new File(context.getCacheDir(), "pictures/" + imageFileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    /**
     * Deletes the given resource entries from the package and returns how many were deleted.
     */
    public static int deleteResources(List<String> resources, QPackage qPackage) {
        // Paths with no entry, and entries whose delete() returns false, are skipped and not
        // counted.
        int deleted = 0;
        for (String path : resources) {
            QPackage.Section.Entry entry = qPackage.getResource().getEntry(path);
            if (entry != null && entry.delete()) deleted++;
        }
        return deleted;
    }

    /**
     * Uses the summary's author. A local photo is copied even if the entry already exists, and
     * author.photoUri is changed to the entry path.
     */
    public static QPackage.Section.Entry getAuthorPhotoEntry(QPackage qPackage) throws IOException {
        return resolveAuthorPhoto(qPackage, qPackage.getSummary().getAuthor(), true, true);
    }

    /**
     * Handles three cases of photoUri. A path under res/images/ is looked up as it is. A URI with
     * no scheme or a file scheme is copied to res/images/authors/<author id>. Any other scheme
     * returns null, and so do a null author and an empty photoUri.
     */
    public static QPackage.Section.Entry resolveAuthorPhoto(QPackage qPackage, Author author, boolean setContenId, boolean overwriteEntry) throws IOException {
        if (author == null || StringUtils.isEmpty(author.photoUri))
            return null;
        URI iconUri = QFileUtils.createURI(author.photoUri);
        QPackage.Section.Entry entry;
        String entryPath;
        if (author.photoUri.startsWith("res/images/")){
            entry = qPackage.getResource().getEntry(author.photoUri);
        }
        else if (iconUri.getScheme() == null || iconUri.getScheme().equals("file")) {
            entryPath = "res/images/authors/" + author.id;
            entry = qPackage.getResource().getEntry(entryPath);

            // The file is copied only when the entry does not exist yet or overwriteEntry is true.
            // setContenId changes photoUri whether or not an entry was found.
            if (entry != null && (!entry.exists() || overwriteEntry))
                entry.writeStream(Files.newInputStream(Paths.get(iconUri.getPath())));
            if (setContenId)
                author.photoUri = entryPath;
        }
        else entry = null;

        return entry;
    }

    /**
     * Same as resolveIconEntry, except that the entry path is added to the editor's available
     * paths and removed from its missed paths.
     */
    public static QPackage.Section.Entry resolveEditorIconEntry(EditorContext context,
                                                                IDHolder holder,
                                                                String iconTypeName,
                                                                boolean setContentId,
                                                                boolean overwriteOld) throws IOException {
        return resolveIconEntryTracked(
                context.getQPackage(),
                holder,
                iconTypeName,
                setContentId,
                overwriteOld,
                context.getAvailablePaths(),
                context.getMissedPaths()
        );
    }

    /**
     * Resolves the icon without keeping track of available or missed paths.
     */
    public static QPackage.Section.Entry resolveIconEntry(QPackage qPackage,
                                                                IDHolder holder,
                                                                String iconTypeName,
                                                                boolean setContentId,
                                                                boolean overwriteOld) throws IOException {
        return resolveIconEntryTracked(
                qPackage,
                holder,
                iconTypeName,
                setContentId,
                overwriteOld,
                null,
                null
        );
    }
    /**
     * Handles three cases of icon URI. A URI starting with "res/" is looked up in the package as
     * it is, with no copy and no tracking. A URI with no scheme or a file scheme is copied to
     * res/images/<iconTypeName><id>: type "qcm_" and id "42" give res/images/qcm_42. Any other
     * scheme returns null.
     */
    public static QPackage.Section.Entry resolveIconEntryTracked(QPackage qPackage,
                                                                 IDHolder holder,
                                                                 String iconTypeName,
                                                                 boolean setContentId,
                                                                 boolean overwriteOld,
                                                                 List<String> availablePaths,
                                                                 List<String> missedPaths
    ) throws IOException {
        QPackage.Section.Entry entry = null;
        // Casting null is allowed, so a null holder simply returns null. A non-null holder must
        // implement IconItem, and also EditableIconItem when setContentId is true.
        final IconItem iconItem = (IconItem) holder;
        if (holder != null && !StringUtils.isEmpty(iconItem.getIconUri())){
            if ( iconItem.getIconUri().startsWith("res/")){
                entry = qPackage.getResource().getEntry(iconItem.getIconUri());
            }
            else {
                URI iconUri = QFileUtils.createURI(iconItem.getIconUri());
                if (iconUri.getScheme() == null || iconUri.getScheme().equals("file")) {
                    String entryPath = "res/images/" + (iconTypeName == null ? "" : iconTypeName) + holder.getId();
                    entry = qPackage.getResource().getEntry(entryPath);

                    if (entry != null) {
                        // The file is copied only when the entry does not exist yet or
                        // overwriteOld is true.
                        if (!entry.exists() || overwriteOld)
                            entry.writeStream(Files.newInputStream(Paths.get(iconUri.getPath())));
                        if (setContentId)
                            ((EditableIconItem)holder).setIconUri(entryPath);

                        // The tracking lists are updated only for copied local icons. A null list
                        // is skipped.
                        if (availablePaths != null) availablePaths.add(entry.getPath());
                        if (missedPaths != null) missedPaths.remove(entry.getPath());
                    }
                }
            }
        }

        return entry;
    }

    /**
     * entityType 0 is the question, 1 is the proposition at entityIndex and 2 is the comment at
     * entityIndex. Any other type, or an exception during the lookup, returns null.
     */
    public static Qcm.QcmEntity getEntityForTarget(QcmPosition position, Qcm qcm) {
        try {
            switch (position.entityType){
                case 0:
                    return qcm.getQuestion();
                case 1:
                    return qcm.optProposition(position.entityIndex);
                case 2:
                    return qcm.optComment(position.entityIndex);
                default:
                    return null;
            }
        }
        catch (Exception e){e.printStackTrace(); return null;}
    }

    public static String getRatingText(Context context, SimpleRatingPolicy policy) {
        return PolicyDescriber.describe(context, policy);
    }

    /**
     * Steps run in this order: get permission 63 with the permission password when needed, remove
     * the current encryption, then protect with encryptPassword and save.
     */
    private static QcmFile protectQcmFile(QcmFile targetFile, String permissionPassword, String decryptPassword, String encryptPassword) throws IOException {
        /**
         * If PERMISSION PROTECTION is acctive and the current user does not hold the descripted permission,
         * Ensure that an explicit PERMISSION PASSWORD is set to get the permission
         */
        if (targetFile.isPermissionProtected() && !targetFile.isUserHasPermission(63) && !TextUtils.isEmpty(permissionPassword))
            targetFile.requestPermission(63, permissionPassword);

        /**
         * If ENCRYPT PROTECTION is active, decrypt the file with the DECRYPT PASSWORD when it is
         * not opened yet and such a password is set, otherwise just disable the encryption.
         */
        if (targetFile.isEncryptionProtected()) {
            // The else branch runs when the protection is already opened or when no decrypt
            // password is given.
            if (!targetFile.isEncryptionProtectionOpened() && !TextUtils.isEmpty(decryptPassword))
                targetFile.openAndDisableEncryptionProtection(decryptPassword);
            else
                targetFile.disableEncryptionProtection();
        }

        // protect and save run on every call, even when none of the steps above applied.
        targetFile.protect(encryptPassword);
        targetFile.save();
        return targetFile;
    }

    /**
     * @param file the target QCM-File to protect
     * @param encryptPassword the password to use to re-encrypt the file
     * @param decryptPassword the password to use to decrypt the file
     */
    public static Promise protectQcmFileAsync(QcmFile file, String encryptPassword, String decryptPassword) {
        return protectQcmFileAsync(file, encryptPassword, decryptPassword, null);
    }

    /**
     *
     * @param file the target QCM-File to protect
     * @param encryptPassword the password to use to re-encrypt the file
     * @param decryptPassword the password to use to decrypt the file
     * @param userPassword the password to use to open user permission the file
     *
     */
    public static Promise protectQcmFileAsync(QcmFile file, String encryptPassword, String decryptPassword, String userPassword) {
        // userPassword is used as the permission password. protectQcmFile takes the decrypt
        // password before the encrypt password, which is the opposite of this method's order.
        return ProcessPromise.fromCallable(() -> protectQcmFile(file, userPassword, decryptPassword, encryptPassword));
    }

    /**
     * Closes the dialog only if it is still showing, then prints any error.
     */
    private static void dismissAndReportError(WaitingDialog waitingDialog, Promise.PromiseResult result) {
        if (waitingDialog != null && waitingDialog.isShowing()) waitingDialog.dismiss();
        if (result.getError() != null) result.getError().printStackTrace();
    }

    /**
     * fillAsModel fills the destination Qcm from the source Qcm. For each pair it passes to the
     * lambda, read as (source entity, destination entity), the media are copied. The work runs on
     * the file manager executor, and the promise resolves with the destination Qcm.
     */
    public static Promise copyQcmResourcesAsync(final Pair<Qcm, QcmFile.QcmResEditor> sourcePair, final Pair<Qcm, QcmFile.QcmResEditor> destPair) {
        return ProcessPromise.execute(new BackgroundTask<Qcm>() {
            @Override
            protected Qcm doInBackground(AsyncProcess.PromiseArgs args) {
                Qcm sourceQcm = sourcePair.first;
                Qcm destQcm = destPair.first;
                destQcm.fillAsModel(sourceQcm, false, objectObjectPair -> copyEntityResources(sourcePair.second, destPair.second, destQcm, objectObjectPair));
                return destQcm;
            }

            private void copyEntityResources(QcmFile.QcmResEditor srcResEditor, QcmFile.QcmResEditor destResEditor, Qcm destQcm, Pair<Qcm.QcmEntity, Qcm.QcmEntity> sourceEntity_destEntity) {
                try{
                    // Clears the destination entity's URI map before any media are copied into it.
                    sourceEntity_destEntity.second.clearUriMap();
                    QcmFile.ResEditor sourceEntityResEditor = srcResEditor.getEntityResEditor(sourceEntity_destEntity.first);
                    QcmFile.QcmEntityResEditor destEntityResEditor = destResEditor.getEntityResEditor(sourceEntity_destEntity.second);
                    String resType = null;
                    // The media type comes from the first folder name found in the URI, checked in
                    // the order images, sounds, animations, videos. For example,
                    // "res/images/a.png" gives "images".
                    for (String resUri : sourceEntity_destEntity.first.getUris()){
                        if (resUri.contains("images")) resType = "images";
                        else if (resUri.contains("sounds")) resType = "sounds";
                        else if (resUri.contains("animations")) resType = "animations";
                        else if (resUri.contains("videos")) resType = "videos";

                        if (resType != null){
                            // The name comes from buildResourceName for the destination entity, so
                            // it carries the destination Qcm's id and the entity's index.
                            destEntityResEditor.set(resType, sourceEntityResEditor.getResEntry(resUri).openInputStream(),
                                    buildResourceName(destQcm, sourceEntity_destEntity.second, resType, resUri));
                        }
                    }
                }catch (Exception e){e.printStackTrace();}
            }
        }, TaskRunner.getFileManager().getExecutor());
    }


    /**
     * from and to are indices into the file's Qcm list. A bad index gives a rejected promise
     * instead of a thrown exception.
     */
    public static Promise copyQcmResources(QcmFile file, int from, int to ){
        try {
            Qcm sourceQcm = file.getQcmList().get(from);
            Qcm destQcm = file.getQcmList().get(to);
            return copyQcmResourcesAsync(new Pair<>(sourceQcm, file.getQcmResEditor(from)),
                    new Pair<>(destQcm, file.getQcmResEditor(to)));
        }catch (Exception e){
            return PromiseFactory2.reject(e);
        }
    }

    /**
     * pickDest can be a Context or a Fragment. It returns whether any installed activity answers
     * RECORD_SOUND_ACTION. The recording is started from the Activity or Fragment itself, so the
     * result comes back to it under requestCode.
     */
    private static boolean startSoundRecording(final Object pickDest, int requestCode) {
        Intent recordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

        Context context = pickDest instanceof Context ? (Context) pickDest : pickDest instanceof Fragment ? ((Fragment) pickDest).getActivity() : null;

        if (context == null) return false;

        boolean available = !context.getPackageManager().queryIntentActivities(recordIntent, 0).isEmpty();
        if (available && pickDest instanceof Activity) ((Activity)pickDest).startActivityForResult(recordIntent, requestCode);
        else if (available && pickDest instanceof Fragment) ((Fragment)pickDest).startActivityForResult(recordIntent, requestCode);
        return available;
    }

    /**
     * Returns false if the fragment is not attached. Without a microphone it builds the microphone
     * alert. Otherwise it tries each handler in queue order, printing and skipping any exception,
     * and stops at the first one that returns true. If none does, it builds the missing-recorder
     * alert. It returns true only when a handler took the request.
     */
    public static boolean startAudioRecording(final Fragment fragment, int requestCode) {
        if (fragment == null) return false;
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) return false;
        if (Haptics.hasSystemFeature(activity, PackageManager.FEATURE_MICROPHONE)) {
            for (MediaRequestHandler handler : handlers) {
                try {
                    if (handler.handle(fragment, requestCode))
                        return true;
                }
                catch (Exception e) { e.printStackTrace(); }
            }

            AlertDialogFragment.newInstance(
                    activity,
                    DrawableIds.ic_media_alert,
                    fragment.getString(StringIds2.sound_recorder_missing_title),
                    fragment.getString(StringIds2.sound_recorder_missing_message),
                    new String[]{fragment.getString(StringIds2.sound_recorder_missing_button)}, null
            );
        }
        else {
            AlertDialogFragment.newInstance(
                    activity,
                    DrawableIds.ic_media_alert,
                    fragment.getString(StringIds2.microphone_missing_title),
                    fragment.getString(StringIds2.microphone_missing_message),
                    new String[]{fragment.getString(StringIds2.microphone_missing_button)}, null
            );
        }

        return false;
    }

    /**
     * Returns true when it has started the request. Otherwise the next handler in the queue is
     * tried.
     */
    public interface MediaRequestHandler {
        boolean handle(Object pickDest, int pickRequestId);
    }

    public static String captureImageFromFragment(final Fragment fragment, int requestID, String imageFileName) {
        return captureImageFromFragment(fragment, requestID, null, imageFileName);
    }

        /**
         * When imageFile is null, a file in the cache pictures folder is used, and it is deleted
         * again if something fails. The camera app writes the photo to a FileProvider URI with the
         * authority <package>.provider.file. Returns the absolute path to read after the result
         * arrives, or null after showing a toast on failure.
         */
        public static String captureImageFromFragment(final Fragment fragment, int requestID, File imageFile, String imageFileName) {
        File photoFile = null;
        Exception error = null;
        boolean createdFile = false;
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoFile = imageFile == null ? createPictureFile(fragment.getActivity(), imageFileName) : imageFile;
            // Marks a file created by this method, which is the only kind removed on failure.
            if (imageFile == null) createdFile = true;

            // Continue only if the File was successfully created
            if (photoFile != null) {
                String authority = fragment.getActivity().getPackageName() + ".provider.file";
                Uri photoURI = FileProvider.getUriForFile(fragment.getActivity(), authority, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                fragment.startActivityForResult(takePictureIntent, requestID);
            }
            return photoFile != null ? photoFile.getAbsolutePath() : null;
        } catch (Exception e) {
            error = e;
        }

        if (error != null) {
            // Only a file created here is removed again
            if (createdFile && photoFile != null) photoFile.delete();
            ToastUtils.makeToastFromResource(fragment.getActivity(), StringIds2.image_capture_failed, Toast.LENGTH_SHORT).show();
            error.printStackTrace();
        }

        return null;
    }

    public static String captureImageFromActivity(FragmentActivity activity, int requestID, String imageFileName) {
        return captureImageFromActivity(activity, requestID, null, imageFileName);
    }
    /**
     * Same flow as captureImageFromFragment, but the activity receives the result.
     */
    public static String captureImageFromActivity(FragmentActivity activity, int requestID, File imageFile, String imageFileName) {
        File photoFile = null;
        Exception error = null;
        boolean createdFile = false;
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoFile = imageFile == null ? createPictureFile(activity, imageFileName) : imageFile;

            if (imageFile == null) createdFile = true;

            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider.file", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                activity.startActivityForResult(takePictureIntent, requestID);
            }
            return photoFile != null ? photoFile.getAbsolutePath() : null;
        } catch (Exception e) {
            error = e;
        }

        if (error != null) {
            // Only a file created here is removed again
            if (createdFile && photoFile != null) photoFile.delete();
            ToastUtils.makeToastFromResource(activity, StringIds2.image_capture_failed, Toast.LENGTH_SHORT).show();
            error.printStackTrace();
        }

        return null;
    }

    /**
     * Copies resource entries of another package (the media of imported questions) into the file
     * at the same paths, then saves it, behind a progress dialog showing the message. An entry the
     * file already holds is replaced only when overwrite is true. Runs on the file manager executor;
     * the promise resolves with the number of entries copied.
     */
    public static Promise importResources(FragmentActivity activity, String message, final List<QPackage.Section.Entry> entries, final QcmFile file, final boolean overwrite) {
        final ProgressDialogFragment progress = ProgressDialogFragment.showProgress(activity, message);
        progress.disableCancelable()
                .setKeepScreenOnFlag(true)
                .setCanceledOnTouchOutside(false);
        return ProcessPromise.execute(new BackgroundTask<Integer>() {
            @Override
            protected Integer doInBackground(AsyncProcess.PromiseArgs args) throws Exception {
                int copied = 0;
                if (entries == null)
                    return copied;
                for (QPackage.Section.Entry entry : entries) {
                    QPackage.Section.Entry target = file.getResource().getEntry(entry.getPath());
                    // Paths the file cannot map to an entry are skipped. With overwrite false, a
                    // target that already exists is left untouched.
                    if (target == null || (!overwrite && target.exists()))
                        continue;
                    // try-with-resources closes each source stream even when the write throws. The
                    // exception then leaves the loop, so later entries are not copied and the file
                    // is not saved.
                    try (InputStream in = entry.openInputStream()) {
                        target.writeStream(in);
                    }
                    copied++;
                }
                // The file is saved only when at least one entry was copied.
                if (copied > 0)
                    file.save();
                return copied;
            }
        }, TaskRunner.getFileManager().getExecutor()).onFinally(new Promise.PromiseListener<Promise.PromiseResult>() {
            @Override
            public void onPromise(Promise.PromiseResult result) {
                // Runs on success and on failure, so the progress dialog is always closed.
                if (progress.isDialogShowing())
                    progress.cancelDialog();
            }
        });
    }
}
