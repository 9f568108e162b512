/*
 * Scans storage for quiz packages and opens, saves, syncs, indexes and reauthors quiz files,
 * running each job as a promise task on the service's executor. A scan starts in
 * startScanProcessCached. It runs a ScanProcess, which may first deliver the cached package list
 * through createFilteredTask and then run a ScanTask. The ScanTask waits for the media scanner and
 * hands the work to a ScanThread. The two passes share a sink of known packages and two running
 * signature sums, which decide whether the fresh scan reports a change or the -200 "nothing
 * changed" code. Several jobs register under a string id with executeNamed, so a second request
 * for the same id can be answered by the process already registered.
 */
package app.feedback;

import data.EntityStore;
import app.core.ResultCallback;

import app.io2.FileAccess;
import app.io2.ParcelableValueHolder;
import app.io2.PictureLoader;
import app.io2.ProcessPromise;
import app.io2.UriUtils;

import app.licence.CallableTask;
import app.licence.PathTask;
import app.licence.RemoteTask;

import app.media2.QcmMediaUtils;

import service.NamedService;

import data.DataManager;

import app.thread.ThreadTask;

import drawer.ObjectPredicate;

import functions.Predicate;

import data.FilteredList;

import processing.Promise;
import promise.Promise.PromiseArgs;
import promise.Promise.PromiseCallback;
import processing.ProcessExecutor;

import tasks.BackgroundTask;
import app.task.BaseTask;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Lazily created singleton service registered as "qcmfilemanager"; the same string tags its log
 * lines.
 */
public class QcmFileManager extends NamedService {
    /**
     * Set only by getInstance on first call and never reset here.
     */
    static QcmFileManager instance;

    private QcmFileManager() {
        super("qcmfilemanager");
    }

    /**
     * Mutable scan settings built per run: ScanProcess fills paths from its flags, and ScanThread
     * reads keywords, forceScan and useCache to choose where its list comes from.
     */
    public static class ScanOptions {
        final List<String> paths = new ArrayList<>();
        final List<String> keywords = new ArrayList<>();
        boolean forceScan = false;
        boolean useCache = true;

        public ScanOptions addPath(String path) {
            paths.add(path);
            return this;
        }

        public String[] getKeywords() {
            return keywords.toArray(new String[keywords.size()]);
        }

        public String[] getPaths() {
            return paths.toArray(new String[paths.size()]);
        }

        public boolean isUseCache() {
            return useCache;
        }

        public void setUseCache(boolean useCache) {
            this.useCache = useCache;
        }

        public boolean hasPaths() {
            return !paths.isEmpty();
        }
    }

    /**
     * Receives each batch a ScanProcess delivers, with the code used for that batch (a signature
     * sum).
     */
    public interface ScanListener {
        void onBatchScanned(List<QPackage> files, boolean completed, int code);
    }

    /**
     * Two-pass scan: delivers the cached list first when it differs from the caller's known files,
     * then runs a ScanTask and reports its list. If that task ends with -200, the cached batch
     * becomes the result unless the two signature sums match.
     */
    public class ScanProcess extends BaseTask {

        /**
         * Runs the runnable once the scan ends with the code (-200: nothing changed since the
         * last scan).
         */
        public ScanProcess onState(Runnable runnable, int code) {
            onDoneWithCode(value -> runnable.run(), code);
            return this;
        }

        /**
         * Batch delivered by the cached pass; stays null when that pass returned nothing, which
         * makes a -200 from the fresh scan fail this process too.
         */
        List lastResults;
        /**
         * Running sum of the hashCodes of each package signature seen by the fresh scan, e.g.
         * hashes 5 and 7 give 12; int addition wraps on overflow and the order of packages does
         * not matter.
         */
        final ParcelableValueHolder scanSignature = new ParcelableValueHolder();
        private List listeners = new ArrayList<>();
        /**
         * Same sum over the cached pass; runRemoteScan compares it with scanSignature to decide
         * whether the fresh scan found anything new.
         */
        final ParcelableValueHolder cacheSignature = new ParcelableValueHolder();
        /**
         * Stops notifications once a batch is sent with completed false; every call in this class
         * passes true, so listeners hear each batch.
         */
        private boolean finished = false;

        /**
         * Wraps the scanned list in a FilteredList with the caller's predicate, adds those entries
         * to the sink so later signature checks see them, tells listeners and makes the filtered
         * list the current result.
         */
        private List appendResults(List scanned, List sink, Predicate predicate, int code) {
            List filtered = new FilteredList(scanned, predicate);
            sink.addAll(filtered);
            notifyListeners(filtered, true, code);
            setResult(filtered);

            return filtered;
        }

        private void notifyListeners(List filtered, boolean completed, int code) {
            if (!finished) {
                for (ScanListener listener : (List<ScanListener>) listeners) {
                    listener.onBatchScanned(filtered, completed, code);
                }
            }
            if (!completed) finished = true;

        }

        /**
         * Ignores null and listeners already present; a listener added to a running process gets
         * only batches sent after it joins, since earlier ones are not replayed.
         */
        boolean addListener(ScanListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
                return true;
            }
            return false;
        }

        /**
         * Arguments arrive in the order startScanProcessCached passes them: flags, filter
         * predicate, known files, stop predicate, per-package callback.
         */
        @Override
        protected void onExecute(PromiseArgs args) {

            final int flags = args.getInt(0);
            final Predicate predicate = (Predicate) args.get(1);
            final List files = (List) args.get(2);
            final ObjectPredicate stopPredicate = (ObjectPredicate) args.get(3);
            final ResultCallback callback = (ResultCallback) args.get(4);

            List sink;

            // The sink starts as a copy of the caller's known files, so the caller's own list is
            // never cleared or appended to here.
            if (files != null && !files.isEmpty()) {
                sink = new ArrayList(files);
            } else sink = new ArrayList();
            final ScanOptions options = new ScanOptions();

            // 0x80: include the scan root folders
            if ((flags & 0x80) != 0) {
                for ( File p : DataManager.getInstance().getScanRoots()){
                    options.addPath(p.getAbsolutePath());
                }
            }

            // 0x40: include the public download and bluetooth folders
            if ((flags & 0x40) != 0) {
                options.addPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                options.addPath(Environment.getExternalStoragePublicDirectory("Bluetooth").getAbsolutePath());
            }

            // 0x200: bypass the cache
            if ((flags & 0x200) != 0) {
                options.setUseCache(false);
            }


            // With the cache bypassed, the cached list is delivered only when its signatures
            // differ from the sink and no stop predicate accepts it. Otherwise the run ends with no
            // batch, and an exception is only logged.
            if (!options.isUseCache()) {
                // Nothing else runs in this branch, so a run with cache bypass never starts the
                // fresh scan.
                List cachedList = DataManager.getInstance().getCachedList();
                if (!cachedList.isEmpty()) {
                    try {
                        if (AppLinkUtils.hasSignatureChanged(cachedList, sink)) {
                            if (stopPredicate != null && stopPredicate.test(cachedList)) {
                                return;
                            }
                            int hash = AppLinkUtils.hashSignatures(cachedList);
                            // Posted rather than called directly, so the batch reaches listeners
                            // from the process's posting mechanism instead of this execution path.
                            postRunnable(() -> ScanProcess.this.appendAndNotify(cachedList, sink, predicate, hash));

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (!!FileAccess.supportsFileApi(QcmFileManager.this.getContext()) && options.isUseCache()) {
                long s2 = System.currentTimeMillis();
                Promise cachedScan = QcmFileManager.this.createFilteredTask(new ResultCallback<QPackage>() {
                    @Override
                    public void onResult(QPackage qPackage) {
                        // Adds this package's signature hash to the cache sum before any icon
                        // work, so the sum covers every listed package.
                        int hashCode = qPackage.getSummary().getLastComputedSignature().hashCode();
                        cacheSignature.setValue(cacheSignature.getIfAssignableOr(Integer.class, 0) + hashCode);
                        PictureLoader pictureLoader = DataManager.getInstance().getPictureLoader();
                        File file = pictureLoader.cachedFileFor(qPackage, qPackage.getSummary().getIconUri());
                        if (file != null && file.exists()) {
                            // A cached icon older than the package's last update is deleted and,
                            // only if the delete succeeds, loaded again with takeBitmap.
                            if (qPackage.getSummary().getUpdatedAtTimeStamp() > file.lastModified()) {
                                if (file.delete()) pictureLoader.takeBitmap(qPackage, qPackage.getSummary().getIconUri());
                            }
                        }

                        if (callback != null) callback.onResult(qPackage);
                    }
                }, new ObjectPredicate() {
                    @Override
                    public boolean test(Object o) {
                        return isUnchanged((List) o);
                    }

                    // Returns true to make createFilteredTask give an empty list. That happens
                    // when the cached list matches the sink, or when it differs and the caller's
                    // stop predicate accepts it. A differing list also empties the sink, so the
                    // fresh scan compares against nothing.
                    public boolean isUnchanged(List cachedList) {
                        if (AppLinkUtils.hasSignatureChanged(cachedList, sink)) {
                            sink.clear();
                            return stopPredicate != null && stopPredicate.test(cachedList);
                        }
                        return true;
                    }
                });

                // An empty cached result sends no batch and leaves lastResults null.
                cachedScan.onSuccess(new PromiseCallback<List>() {
                    @Override
                    public void onPromise(List result) {

                        long s3 = System.currentTimeMillis();
                        SimpleDateFormat sdf = new SimpleDateFormat("ss:SSS");
                        String formattedDate = sdf.format(new Date(s3 - s2));
                        Log.d("qcmfilemanager", "=========>cached-scan time spent=" + formattedDate + " , size" + result.size());
                        if (!result.isEmpty()) {
                            lastResults = appendResults(result, sink, predicate, cacheSignature.getIfAssignableOr(Integer.class,0));
                        }
                    }
                }).whenDone(new PromiseCallback<Promise>() {
                    @Override
                    public void onPromise(Promise m) {
                        // Runs after the cached pass whether it succeeded or not; the callback is
                        // null here because the cached pass already reported each package to it.
                        runRemoteScan(predicate, options, sink, stopPredicate, null);
                    }
                });
            } else {
                // Without the file API there is no cached pass, so the fresh scan reports packages
                // to the callback directly.
                runRemoteScan(predicate, options, sink, stopPredicate, callback);
            }
        }


        private void appendAndNotify(List cachedList, List sink, Predicate predicate, int hash) {
            appendResults(cachedList, sink, predicate,hash);
        }

        /**
         * Starts the ScanTask and maps its outcome onto this process. Success notifies listeners
         * with the scan signature sum. An error is forwarded, and any finish cancels this process.
         * A -200 falls back to the cached batch.
         */
        private void runRemoteScan(final Predicate predicate, final ScanOptions options, final List sink, final ObjectPredicate stopPredicate, final ResultCallback callback) {
            final long s2 = System.currentTimeMillis();
            QcmFileManager.this.createScanTask(predicate, options, sink, stopPredicate, new ResultCallback<QPackage>() {
                @Override
                public void onResult(QPackage qPackage) {
                    int hashCode = qPackage.getSummary().getLastComputedSignature().hashCode();
                    scanSignature.setValue( scanSignature.getIfAssignableOr(Integer.class, 0) + hashCode);
                    if (callback != null) callback.onResult(qPackage);
                }
            }).onSuccess(new PromiseCallback<List>() {
                @Override
                public void onPromise(List m) {
                    notifyListeners(m, true,  scanSignature.getIfAssignableOr(Integer.class, 0));
                    setResult(m);
                }
            }).onError(new PromiseCallback<Throwable>() {
                @Override
                public void onPromise(Throwable error) {
                    notifyError(error);
                }
            }).onFinished(new PromiseCallback<Void>() {
                @Override
                public void onPromise(Void m) {
                    // Cancels this process once the scan task finishes.
                    cancel();
                }
            }).onDoneWithCode(new PromiseCallback<ScanTask>() {
                @Override
                public void onPromise(ScanTask m) {
                    // With scan sum equal to cache sum, or no cached batch, the process ends with
                    // -200. Otherwise the cached batch is reported as the result even though the
                    // fresh scan saw no change against the sink.
                    if(cacheSignature.equals(scanSignature) || lastResults == null || lastResults.isEmpty()) {
                        failWith(-200, true);
                    }else {
                        setResult(lastResults);
                    }
                }
            }, -200);
        }
    }

    /**
     * Runs the media scanner on the requested paths first, then hands the same arguments to a
     * ScanThread and relays its result, error and -200 code.
     */
    public class ScanTask extends Promise {

        /**
         * Kept so onCancel can stop the thread task.
         */
        ScanThread worker;

        /**
         * Arguments keep the order options, filter predicate, known files, stop predicate,
         * callback, which ScanThread reads by index.
         */
        private void runScan(PromiseArgs args) {
            worker = new ScanThread();

            QcmFileManager.this.execute(worker, args.get(0), args.get(1), args.get(2), args.get(3), args.get(4))
                    .onError(new PromiseCallback<Throwable>() {
                        @Override
                        public void onPromise(Throwable fault) {
                            notifyError(fault);
                        }
                    }).onFinished(new PromiseCallback<Void>() {
                @Override
                public void onPromise(Void result) {
                    complete();
                }
            }).onSuccess(new PromiseCallback<List>() {
                @Override
                public void onPromise(List list) {
                    // A cancelled task ignores a late result; a null list is turned into the -200
                    // code.
                    if (!isCancelled()) {
                        if (list != null) setResult(list);
                        else failWith(-200, true);
                    }
                }
            }).onDoneWithCode(new PromiseCallback<Promise>() {
                @Override
                public void onPromise(Promise promise) {
                    // Passes the worker's -200 on as this task's own -200, so ScanProcess can
                    // react to it.
                    failWith(-200, true);
                }
            }, -200);
        }

        @Override
        protected void onCancel() {
            if (worker != null) worker.cancel();
        }

        @Override
        protected void onExecute(final PromiseArgs args) {

            ScanOptions options = (ScanOptions) args.get(0);
            final Context context = QcmFileManager.this.getContext();
            // The media scanner runs only when there are paths and storage permission; otherwise
            // the list is read at once.
            if (options.hasPaths() && FileAccess.hasStoragePermission(context)) {
                final String[] paths = options.getPaths();
                MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                    // Counts scanner callbacks, which arrive once per path, to know when every
                    // path is done.
                    int completedCount = 0;

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        int count = ++completedCount;
                        // The && binds tighter than ||, so with three paths runScan starts on the
                        // third callback, unless the task was cancelled by then.
                        if (paths == null || paths.length <= count && !isCancelled()) {
                            runScan(args);
                        }
                    }
                });
            }else {
                runScan(args);
            }

        }
    }

    /**
     * Worker thread that builds the package list and decides between a result and the -200 code.
     */
    static class ScanThread extends ThreadTask {

        @Override
        protected Thread createThread(PromiseArgs args) {
            return new Thread() {
                @Override
                public void run() {
                    try {
                        ScanOptions options = (ScanOptions) args.get(0);
                        String[] keywords = options.getKeywords();
                        Predicate predicate = (Predicate) args.get(1);
                        List filenames = (List) args.get(2);
                        ResultCallback callback = (ResultCallback) args.get(4);
                        List result = null;

                        // Keywords take precedence, then the cache bypass reads the cached list,
                        // and only otherwise are files scanned with forceScan and the per-package
                        // callback.
                        if (keywords != null && keywords.length > 0) {
                            result = DataManager.getInstance().searchByKeywords(keywords);
                            Log.d("qcmfilemanager", "search");
                        } else if (!options.isUseCache()) {
                            result = DataManager.getInstance().getCachedList();
                            Log.d("qcmfilemanager", "list NOT unique");
                        } else {
                            result = DataManager.getInstance().scanFiles(null, options.forceScan, callback);
                            Log.d("qcmfilemanager", "list scan");
                        }
                        // The filter predicate is applied before the change check, so only
                        // matching packages count toward it.
                        List filtered = new FilteredList(result, predicate);
                        if (!isCancelled() && !isInterrupted()) {
                            // Compared against the known files passed at index 2, which is the
                            // ScanProcess sink.
                            boolean hashChanged = AppLinkUtils.hasSignatureChanged(filtered, filenames);
                            ObjectPredicate stopPredicate = (ObjectPredicate) getArguments().get(3);
                            // A stop predicate that accepts the list cancels the task with neither
                            // a result nor -200.
                            if (stopPredicate != null && stopPredicate.test(filtered)) {
                                cancel();
                                return;
                            }

                            if (isCancelled() || isInterrupted()) return;

                            // An unchanged list ends with -200, which ScanTask and ScanProcess
                            // treat as nothing new.
                            if (hashChanged) {
                                setResult(filtered);
                            } else failWith(-200, true);

                            setResult(hashChanged ? filtered : null);
                        }
                    }catch (Exception e){
                        notifyError(e);
                    }
                }
            };
        }
    }

    /**
     * Creates the instance on first call with no locking, so concurrent first calls could each
     * construct one.
     */
    public static final QcmFileManager getInstance() {
        if (instance == null) {
            instance = new QcmFileManager();
        }
        return instance;
    }

    /**
     * Arguments are passed to the PathTask in the order path, password, callback.
     */
    public PathTask createFileTask(String path, String password, ResultCallback callback) {
        PathTask pathTask = new PathTask();
        execute(pathTask, path, password, callback);
        return pathTask;
    }

    /**
     * The first parameter is the filter applied to results and the fourth is the stop predicate;
     * they are passed at indexes 1 and 3, where ScanThread reads them.
     */
    private ScanTask createScanTask(Predicate stopPredicate, ScanOptions options, List filenames, ObjectPredicate predicate, ResultCallback callback) {
        ScanTask task = new ScanTask();
        execute(task, options, stopPredicate, filenames, predicate, callback);
        return task;
    }

    /**
     * Background read of the scanned-package list, reporting each package to the callback as
     * listScanned produces it.
     */
    private Promise createFilteredTask(final ResultCallback callback, final ObjectPredicate stopPredicate) {
        BackgroundTask<List<QPackage>> task = new BackgroundTask<List<QPackage>>() {


            @Override
            protected List<QPackage> doInBackground(PromiseArgs args) {
                List<QPackage> cachedList = DataManager.getInstance().listScanned(callback);
                // A stop predicate that accepts the list replaces it with an empty one, which the
                // caller treats as nothing to deliver.
                if (stopPredicate != null && stopPredicate.test(cachedList)) {
                    cachedList = new ArrayList<>();
                }
                return cachedList;
            }

        };
        execute(task);
        return task;
    }

    /**
     * Runs a single ScanTask with no per-package callback and no cached pass or listeners.
     */
    public ScanTask scanWithOptions(Predicate predicate, ScanOptions options, List filenames, ObjectPredicate stopPredicate) {

        return createScanTask(predicate, options, filenames, stopPredicate, null);
    }

    public Promise scanUris(final Uri[] uris, ResultCallback<QPackage> callback) {

        // Each package is reposted to the main thread through QcmMaker.postToMain; a null callback
        // gives DataManager a null callback.
        final ResultCallback dispatched = callback != null ? new ResultCallback<QPackage>() {
            @Override
            public void onResult(final QPackage qp) {
                QcmMaker.postToMain(new Runnable() {

                    @Override
                    public void run() {
                        callback.onResult(qp);
                    }
                });
            }
        } : null;

        BackgroundTask<List<QPackage>> task = new BackgroundTask<List<QPackage>>() {

            @Override
            protected List<QPackage> doInBackground(PromiseArgs args) {
                return DataManager.getInstance().scanUris(uris, dispatched);
            }
        };
        execute(task);
        return task;
    }

    /**
     * Same as startScanProcessWithFilter with no stop predicate.
     */
    public ScanProcess startScanProcess(int flags, Predicate predicate, List filenames, ScanListener listener) {
        return startScanProcessWithFilter(flags, predicate, filenames, listener, null);
    }

    public ScanProcess startScanProcessWithFilter(int flags, Predicate predicate, List filenames, ScanListener listener, ObjectPredicate stopPredicate) {
        return startScanProcessCached(flags, predicate, filenames, listener, stopPredicate, null);
    }

    /**
     * Reuses a running process with the same id, otherwise starts a new one; in both cases the
     * listener is attached afterwards.
     */
    public ScanProcess startScanProcessCached(int flags, Predicate predicate, List filenames, ScanListener listener, ObjectPredicate stopPredicate, ResultCallback callback) {
        // The id joins flags, the predicate's toString and the hash of the known files' toString,
        // e.g. "192:" + predicate + ":" + hash; filenames must be non-null.
        final String pid = flags + ":" + predicate + ":" + filenames.toString().hashCode();
        // Only a process still running is reused; a finished one with the same id leads to a new
        // run.
        ScanProcess process = getExecutor().isRunning(pid) ? getExecutor().getProcessAs(pid, ScanProcess.class) : null;
        if (process == null) {

            Log.d("qcmfilemanager", "ScanWorkspaceProcess-start:pid=" + pid);
            process = new ScanProcess();
            try {
                executeNamed(pid, process, flags, predicate, filenames, stopPredicate, callback);
            } catch (ProcessExecutor.ExecutorException e) {
                // If the named registration fails, the process still runs, just without an id, so
                // later calls cannot find and reuse it.
                execute(process, flags, predicate, filenames, stopPredicate, callback);
            }
        }

        // Called for reused and new processes alike, so a second caller is notified of later
        // batches.
        process.addListener(listener);

        return process;
    }

    public boolean applyAuthor(final QPackage qp, final Author author) {
        return applyAuthorChecked(qp, author, false);
    }


    /**
     * Returns true only when the author was set on the summary and the photo entry was resolved
     * without IOException; a null author gives false.
     */
    public boolean applyAuthorChecked(final QPackage qp, final Author author, boolean force) {
        QSummary summary = qp.getSummary();
        if (author != null) {
            Author saved = summary.getContributorById(author.getId());
            if (saved != null) {
                Uri uri = saved.photoUri != null ? Uri.parse(saved.photoUri) : null;
                // Uri.parse of a plain path such as "/sdcard/a.png" has no scheme, hence the
                // separate check for a leading "/".
                boolean isLocalPhoto = uri != null && (Objects.equals(uri.getScheme(), "file") || saved.photoUri.startsWith("/"));
                // An existing contributor is replaced when its photo is local, when it is older
                // than the given author, or when forced. For example, stored timestamp 100 and new
                // 200 replaces it, while 200 against 100 with a non-local photo keeps it.
                if (isLocalPhoto || saved.getUpdatedAtTimeStamp() < author.getUpdatedAtTimeStamp() || force) {
                    try {
                        summary.setAuthor(author);
                        QcmMediaUtils.getAuthorPhotoEntry(qp);
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            } else {
                try {
                    summary.setAuthor(author);
                    QcmMediaUtils.getAuthorPhotoEntry(qp);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

        }
        return false;
    }

    /**
     * Throws before touching the file when neither the permission nor the encryption can be
     * unlocked. It saves only when applyAuthor changed something, so false means nothing was
     * written.
     */
    public boolean saveWithAuthor(QcmFile file, Author author) throws IOException, IllegalAccessException {
        if (!ensureAccess(file)) {
            throw new IllegalAccessException("It seems that you don't have yet a full access to the given qcm file, no suitable unlock password (read and/or write) was found for this quiz.");
        }

        if (this.applyAuthor(file, author)) {
            file.save();
            return true;
        }
        return false;
    }

    /**
     * Runs saveWithAuthor on a background task; its Boolean and exceptions come through the
     * wrapping ProcessPromise.
     */
    public promise.Promise saveWithAuthorAsync(QcmFile file, Author author) {
        promise.Promise promise = new ProcessPromise(execute(new BackgroundTask() {

            @Override
            protected Boolean doInBackground(PromiseArgs args) throws IOException, IllegalAccessException {
                return saveWithAuthor(file, author);
            }
        }));
        return promise;
    }

    public Promise syncFile(QcmFile file) {
        return syncFileTask(file, false);
    }

    /**
     * Returns an existing process for this file's "sync:" id when there is one. Otherwise its
     * result is true when syncing changed the summary's computed signature.
     */
    public Promise syncFileTask(final QcmFile qcmFile, final boolean force) {
        String id = "sync:" + qcmFile.getUriString();
        Promise promise = getExecutor().getProcess(id);
        if (promise == null) {
            promise = new BackgroundTask<Boolean>() {


                @Override
                protected Boolean doInBackground(PromiseArgs args) {
                    // A sync that is not forced fails when both modification times match.
                    if (!force && qcmFile.lastModifiedAt(false) == qcmFile.lastModifiedAt(true)) {
                        throw new IllegalArgumentException("There is no change into file.lastModified");
                    }
                    // Captured before sync so the returned flag compares the signatures from
                    // before and after.
                    String lastSignature = qcmFile.getSummary().getLastComputedSignature();
                    if (!UriUtils.isFileUri(qcmFile.getUriString())) {
                        qcmFile.lastModifiedAt();
                    }
                    qcmFile.sync();
                    return !Objects.equals(lastSignature, qcmFile.getSummary().getLastComputedSignature());
                }
            };
            try {
                // If the named registration fails, the task runs unnamed, so a later call will not
                // find it under the id.
                executeNamed(id, promise);
            } catch (ProcessExecutor.ExecutorException e) {
                execute(promise);
            }
        }

        return promise;
    }

    public Promise applyMetadataIndex(final QPackage qp, final boolean preferIndex) {
        // Uses its own "apply_metadata:" prefix, so it never shares an id with the indexing
        // tasks for the same URI.
        String id = "apply_metadata:" + (qp != null ? qp.getUriString() : "unknown");
        Promise promise;
        // Reconciles the package's subject and level with the shared stores, the newer timestamp
        // winning. With equal timestamps, preferIndex true changes nothing and false makes the
        // package adopt the stored entry.
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected Void doInBackground(PromiseArgs args) {
                QSummary summary = qp.getSummary();
                Subject subject = summary.getSubject();
                KnowledgeLevel level = summary.getLevel();

                if(subject != null) {
                    EntityStore subjectStore = DataManager.getInstance().getSubjectStore();
                    Subject existing = (Subject) subjectStore.findById(subject.getId());
                    // The store is updated when it lacks the subject or its copy is older. For
                    // example, stored 100 and package 200 saves the package's subject, while
                    // stored 200 and package 100 makes the package use the stored one.
                    if(existing == null || existing.getUpdatedAtTimeStamp() < subject.getUpdatedAtTimeStamp()) {
                        subjectStore.save(subject);
                    }else if(!preferIndex || existing.getUpdatedAtTimeStamp() > subject.getUpdatedAtTimeStamp()){
                        summary.setSubject(existing);
                    }
                }

                if(level != null) {
                    EntityStore levelStore = DataManager.getInstance().getLevelStore();
                    KnowledgeLevel existing = (KnowledgeLevel) levelStore.findById(level.getId());
                    if(existing == null || existing.getUpdatedAtTimeStamp() < level.getUpdatedAtTimeStamp()) {
                        KnowledgeLevel copy = level.clone();
                        // The stored copy carries difficulty -1; the package keeps its own level
                        // object with its real difficulty.
                        copy.setDifficulty(-1);
                        levelStore.save(copy);
                    }else if(!preferIndex || existing.getUpdatedAtTimeStamp() > level.getUpdatedAtTimeStamp()){
                        // The stored level is given the package's difficulty before the package
                        // adopts it, so the package's difficulty survives the swap; this changes
                        // the object returned by findById.
                        existing.setDifficulty(level.getDifficulty());
                        summary.setKnowledgeLevel(existing);
                    }
                }
                return null;
            }
        };
        // If the named registration fails, the process already registered under the id is returned
        // instead of this task.
        try {
            promise =executeNamed(id, task);
        } catch (ProcessExecutor.ExecutorException e) {
            e.printStackTrace();
            promise = getExecutor().getProcess(id);
        }
        return promise;
    }

    // 63: full permission mask (read and write)
    public boolean ensureAccess(QcmFile file) {
        // A missing permission is requested with the owner password and that result is returned,
        // so encryption is not checked in the same call.
        if (!file.isUserHasPermission(63)) {
            return requestUnlockPermission(file);
        } else if (file.isEncryptionProtected() && !file.isEncryptionProtectionOpened()) {
            return requestEncryptionUnlock(file);
        }
        return true;
    }

    public boolean requestUnlockPermission(QcmFile file) {
        return file.requestPermission(63, QcmMaker.getInstance().getOwnerPasswordProvider().getPassword(file));
    }

    public boolean requestEncryptionUnlock(QcmFile file) {
        return file.openEncryptionProtection(QcmMaker.getInstance().getUserPasswordProvider().getPassword(file));
    }

    /**
     * Indexes the package in the background under "create_index:" plus its uri; a failed named
     * registration returns the process already registered with that id.
     */
    public Promise createIndexFromPackage(final QPackage qp) {
        String id = "create_index:" + (qp != null ? qp.getUriString() : "null");
        Promise promise;
        BackgroundTask task = new BackgroundTask() {

            @Override
            protected Void doInBackground(PromiseArgs args) {
                DataManager.getInstance().indexPackage(qp);
                return null;
            }
        };
        try {
            promise =executeNamed(id, task);
        } catch (ProcessExecutor.ExecutorException e) {
            e.printStackTrace();
            promise = getExecutor().getProcess(id);
        }
        return promise;

    }

    /**
     * Uses the same "create_index:" prefix with the absolute path, so a file and a package or path
     * that yield the same string share one process id.
     */
    public Promise createIndexFromFile(final File file) {
        String id = "create_index:" + (file != null ? file.getAbsolutePath() : "null");
        Promise promise;
        BackgroundTask task = new BackgroundTask() {

            @Override
            protected Void doInBackground(PromiseArgs args) {
                DataManager.getInstance().indexFile(file);
                return null;
            }
        };
        try {
            promise =executeNamed(id, task);
        } catch (ProcessExecutor.ExecutorException e) {
            e.printStackTrace();
            promise = getExecutor().getProcess(id);
        }
        return promise;

    }

    /**
     * The raw path string forms the id as given, with no normalisation.
     */
    public Promise createIndexFromPath(final String path) {
        String id = "create_index:" + path;
        Promise promise;
        BackgroundTask task = new BackgroundTask() {

            @Override
            protected Void doInBackground(PromiseArgs args) {
                DataManager.getInstance().indexPath(path);
                return null;
            }
        };
        try {
            promise =executeNamed(id, task);
        } catch (ProcessExecutor.ExecutorException e) {
            e.printStackTrace();
            promise = getExecutor().getProcess(id);
        }
        return promise;

    }

    public RemoteTask createAuthorTask(final String authorAdministrator, final String master, final String masterFilename, final Author authKey) {
        return createAuthorTaskWith(authorAdministrator, master, masterFilename, authKey, null);
    }

    /**
     * Arguments are passed to the RemoteTask in the order administrator, master, master filename,
     * author, with the predicate given to its constructor.
     */
    public RemoteTask createAuthorTaskWith(final String authorAdministrator, final String master, final String masterFilename, final Author authKey, final ObjectPredicate applyPredicate) {
        RemoteTask task = new RemoteTask(applyPredicate);
        execute(task, authorAdministrator, master, masterFilename, authKey);
        return task;
    }

    /**
     * The QcmMaker singleton serves as the Android context for permission checks and the media
     * scanner.
     */
    public Context getContext() {
        return QcmMaker.getInstance();
    }

    public void applyAuthorQuietly(QPackage qPackage, Author author) throws IOException {

        applyAuthorAndIcon(qPackage, author, false);
    }

    /**
     * The result of applyAuthorChecked is ignored and its IOException is caught there, so only an
     * IOException from resolving the subject icon reaches the caller.
     */
    public void applyAuthorAndIcon(QPackage qPackage, Author author, boolean force) throws IOException {
        applyAuthorChecked(qPackage, author, force);
        if (qPackage.getSummary().getSubject() != null) {
            // Resolves the subject's icon entry in the package under the "subject/" prefix.
            QcmMediaUtils.resolveIconEntry(qPackage, qPackage.getSummary().getSubject(),
                    "subject/", true, true);
        }
    }

    public CallableTask runCallable(Callable callable) {
        return runCallableWith(callable, null);
    }

    /**
     * The listener may be null; the callable runs as the task's work.
     */
    public CallableTask runCallableWith(Callable callable, CallableTask.ResultListener listener) {
        CallableTask task = new CallableTask();
        task.setResultListener(listener);
        execute(task, callable);
        return task;
    }

    /**
     * Loads every subject from the subject store on a background task.
     */
    public CallableTask loadSubjectList() {

        return runCallable(new Callable() {

            @Override
            public List call() {
                return DataManager.getInstance().getSubjectStore().findAll();
            }
        });
    }

    public Promise saveFile(QcmFile file) {
        return saveFileAs(file, null);
    }


    /**
     * With no output the file is saved in place and the same object is returned; otherwise the
     * result is whatever saveAs gives for the new location.
     */
    public Promise saveFileAs(QcmFile qcmFile, String output) {
        return execute(new BackgroundTask<QPackage>() {

            @Override
            protected QPackage doInBackground(PromiseArgs args) throws IOException {
                if (output != null) {
                    return qcmFile.saveAs(output);
                }
                qcmFile.save();
                return qcmFile;
            }
        });
    }

    public PathTask createTaskForUri(Uri qpUri) {

        // A null uri gives a null path to createTaskForPath.
        String uriString = qpUri != null ? qpUri.toString() : null;
        return createTaskForPath(uriString);
    }


    public PathTask createTaskForPath(String filePath) {
        return createTaskForPathWith(filePath, null);
    }

    /**
     * The passphrase is passed as the task's password, with no callback.
     */
    public PathTask createTaskForPathWith(String filePath, String passphrase) {
        return createFileTask(filePath, passphrase, null);
    }


    /**
     * Opens the package at the path (uri or file path): its encryption is opened with the user
     * password and its editing unlocked with the owner password when they are given, and the
     * author (and its icons) applied when given. The task gives the package; a wrong user password
     * fails it.
     */
    public BackgroundTask<QPackage> open(final String path, final String ownerPassword, final String userPassword, final Author author) {
        // The steps run in order: encryption with the user password first, then the owner
        // permission, then the author. A wrong owner password does not fail the task, because
        // requestPermission's result is ignored.
        BackgroundTask<QPackage> task = BackgroundTask.create(() -> {
            QcmFile file = com.quasatro.core.engines.Quasatro.read(path);
            // A null user password skips the encryption check, so a protected file is returned
            // still locked.
            if (userPassword != null && file.isEncryptionProtected() && !file.openEncryptionProtection(userPassword)) {
                throw new IOException("Wrong password for " + path);
            }
            if (ownerPassword != null) {
                file.requestPermission(QSummary.Config.PERMISSION_ALL, ownerPassword);
            }
            if (author != null) {
                // Not forced, so an existing contributor is replaced only when its photo is local
                // or it is older.
                applyAuthorAndIcon(file, author, false);
            }
            return file;
        });
        execute(task);
        return task;
    }

    /**
     * Reads the file again from its place, dropping the changes not saved (its opened protections
     * are kept); with reindex, the package index gets the state read. The task gives true.
     */
    public BackgroundTask<Boolean> restore(final QcmFile file, final boolean reindex) {
        BackgroundTask<Boolean> task = BackgroundTask.create(() -> {
            // The index is updated only after the sync, so it gets the state just read rather than
            // the edited one.
            file.sync();
            if (reindex) {
                DataManager.getInstance().indexPackage(file);
            }
            return Boolean.TRUE;
        });
        execute(task);
        return task;
    }
}
