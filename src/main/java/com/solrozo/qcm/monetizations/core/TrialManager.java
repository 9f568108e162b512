/*
 * Keeps the trial period of this install. A TrialInfo is cached in memory, stored as text in the
 * secure store, checked against the device clock and synchronized with a remote record keyed by
 * the prefixed instance id. Preparation first reads the stored info on a background task. A
 * missing, clock-failing or expired info leads to a sync, whose outcome sets state, flags and the
 * last successful fetch time before listeners get the info. Tasks run under names built from the
 * instance id; a request made while one runs reuses the task registered under that name.
 * initialize3 must run before getInstance, and it starts a preparation at once.
 */
package com.solrozo.qcm.monetizations.core;

import com.google.firebase.database.ValueEventListener;

import app.io2.AppUtils;
import app.io2.ProcessPromise;

import service.NamedService;
import deferred.Deferred;
import json.JsonConverter;
import utils.DataUriDecoder;
import processing.Promise;
import promise.Promise.PromiseArgs;
import promise.Promise.PromiseCallback;
import processing.ProcessExecutor.ExecutorException;
import tasks.BackgroundTask;
import http.HttpTask;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quasatro.core.interfaces.Provider;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseError;

public class TrialManager extends SecureStore {

    /**
     * Replaced by every initialize3 call; getInstance throws until the first one.
     */
    static TrialManager instance;
    /**
     * In-memory copy of the trial info. It stays null until getInfo reads it or a read or sync
     * task sets it, and reset and clear set it back to null.
     */
    TrialInfo info;
    public static int STATE_NONE = 0;
    public static int STATE_READY = 1;
    public static int STATE_ACTIVE = 2;
    public static int STATE_EXPIRED = 3;
    /**
     * Holds one of the STATE_ values: NONE until initState, READY while preparing, then ACTIVE or
     * EXPIRED as onSynchronizeResult decides.
     */
    int state;
    /**
     * flags holds the outcome of the latest preparation. pendingFlags collects every FLAG_ bit
     * seen across results, and this class only ever ORs into it.
     */
    int flags;
    int pendingFlags;

    public static int FLAG_PREPARING = 1;
    /**
     * FETCHED, FAILED and COMPLETE share bit 2 and differ by one more bit (4, 8, 16), so a test
     * for one must compare against its whole value, as isCompleted does. For example, flags 6 is
     * fetched but not complete, and flags 18 is complete.
     */
    public static int FLAG_FETCHED = 2 | 4;
    public static int FLAG_FAILED = 2 | 8;
    public static int FLAG_COMPLETE = 2 | 0x10;
    public static int FLAG_SYNCHRONIZED = 32;
    public static int FLAG_RECOVERED = 64;
    public static int FLAG_STARTED = 128;

    /**
     * Holds InfoListener objects in a concurrent queue, so notifyListeners can iterate while
     * listeners are added or removed.
     */
    ConcurrentLinkedQueue listeners;
    /**
     * Runs all background work of this manager. Its named executor is what lets startPrepare and
     * the create*Task methods find a task already running under a cache key.
     */
    NamedService taskRunner;

    private TrialManager(Context context) {
        super(context, "TrialManager");
        state = flags = pendingFlags = STATE_NONE;
        listeners = new ConcurrentLinkedQueue();
        taskRunner = new NamedService("TrialManager");
    }

    /**
     * Used when getInfo loads the info from storage. A valid info is touched and written back on
     * the task runner without blocking the caller.
     */
    private void processInfo(final TrialInfo info) {
        if (info != null && isValid(info)) {
            info.touch();
            persistAsync(info);
        }
    }

    /**
     * Blocking counterpart of processInfo, for code already on a background thread. It returns
     * false for null, clock-failing or unwritable info.
     */
    private boolean checkAndPersist(final TrialInfo info) {
        if (info != null && isValid(info)) {
            info.touch();
            return logObject(info);
        }
        return false;
    }

    /**
     * The write happens on taskRunner, so the stored text can lag behind the field for a moment.
     */
    private void persistAsync(final Object object) {

        Promise task = new BackgroundTask() {
            @Override
            protected Void doInBackground(PromiseArgs args) {
                logObject(object);
                return null;
            }
        };
        taskRunner.execute(task, object);
    }

    /**
     * Stores object.toString() under TrialInfo.TAG, the text readLocalInfo later parses back. A
     * storage exception is printed and reported as false.
     */
    private boolean  logObject(Object object){
        if (object != null) {
            try {
                putSafe(TrialInfo.TAG, object.toString());
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns -1 for no info, otherwise a bit set: 2 when the device clock is more than a day
     * behind the last known server time, 4 when it is before the last in-touch time.
     */
    private int computeStatus(TrialInfo info) {
        int s = -1;
        if (info == null)
            return s;

        long lastServerTime = info.getLastKnownServerTime();
        long currentTime = System.currentTimeMillis();
        // Example: with last server time T and the device clock at T minus 2 days, old is true and
        // the status is 2. If the clock is also earlier than the last in-touch time, the status is
        // 6.
        boolean old = currentTime < lastServerTime - (1000 * 60 * 60 * 24);
        boolean notInTouch = currentTime < info.getLastInTouchTimeMillis();
        s = 0;
        if (old) s = s | 2;
        if (notInTouch) s = s | 4;
        return s;
    }

    public static TrialManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("TrialManager not yet initialized, you should call initialize(cotext) method first");
        return instance;
    }

    /**
     * Synchronized so two callers cannot build instances at the same moment, yet each call still
     * replaces the previous instance. The provider receives the new instance and returns the
     * preparation flags. A null provider or value means 0, so a trial missing both locally and
     * remotely is not started by this preparation.
     */
    public static synchronized TrialManager initialize3(Context context, String instanceId, Provider preparationFlags) {
        if (context == null)
            throw new IllegalArgumentException("The given context can't be null");

        instance = new TrialManager(context);
        if (!TextUtils.isEmpty(instanceId)) {
            instance.setInstanceIdAndSave(instanceId, false);
        }
        Integer pf = preparationFlags != null ? (Integer) preparationFlags.get(instance) : null;

        instance.initState(pf != null ? pf : 0);

        return instance;
    }

    @Override
    public String resolveInstanceId() {
        // Cache keys, the remote record path and the stored-info id check all use this prefixed
        // form.
        return "pls_" + super.resolveInstanceId();
    }

    public static boolean isInitialized() {
        return instance != null;
    }


    public boolean isInfoValid() {
        return (isValid(getInfo()));
    }

    public boolean hasInfo() {
        // True as soon as the stored key exists, even if its text does not parse or belongs to
        // another instance id.
        return info != null || contains2(TrialInfo.TAG);
    }

    /**
     * Passes when computeStatus gives 0 or -1, so a null info passes too; callers that need an
     * info test for null themselves.
     */
    private boolean isValid(TrialInfo info) {
        return computeStatus(info) <= 0;
    }

    public int getStatus() {
        return computeStatus(getInfo());
    }

    /**
     * The trial can be answered without the network: its info is already known and its clock
     * check passes.
     */
    public boolean isOfflineAllowed() {
        return hasInfo() && isInfoValid();
    }

    /**
     * Asks the trial server for the trial of this install, starting it there when it does not
     * exist yet (flags 3); the promise gives the TrialInfo.
     */
    public Promise requestTrial() {
        return createSyncTask(3);
    }

    /**
     * Synchronizes the trial info again, which brings a fresh server time for the clock check.
     */
    public Promise refreshTime() {
        return createSyncTask(0);
    }


    /**
     * Called from initialize3; the preparation it starts runs with the provider's flags.
     */
    void initState(int preparationFlags) {
        this.state = STATE_READY;
        this.flags |= FLAG_PREPARING;
        startPrepare(preparationFlags);
    }

    /**
     * Static, so it can be asked without holding the instance. It is false until a sync result has
     * moved the state on.
     */
    public static final boolean isFinalState() {
        return instance != null && (instance.state == STATE_ACTIVE || instance.state == STATE_EXPIRED);
    }

    public Deferred prepareNow() {
        return prepare(0);
    }

    public Deferred prepare(int flags) {
        return startPrepare(flags);
    }

    /**
     * With flags 3, the sync may create the remote record when none exists, and a failed local
     * read falls back to a recovery sync.
     */
    public Deferred prepareImmediately() {
        return startPrepare(3);
    }

    /**
     * A prepare already running under this id gets the new flags through retry. It takes them only
     * before its sync has started (see onRetry). No second listener callback is added, because the
     * running task already notifies listeners.
     */
    private Deferred startPrepare(final int preparationFlags) {
        this.pendingFlags |= FLAG_PREPARING;
        String id = buildCacheKey("prepare");
        Promise task = null;

        // Reuse the running preparation, if any, with the new flags.
        if (taskRunner.getExecutor().isRunning(id)) {
            task = (PrepareTask) taskRunner.getExecutor().getProcessAs(id, PrepareTask.class);
            if (task != null)
                ((PrepareTask) task).retry(preparationFlags);
        } else {
            task = createPrepareTask(preparationFlags);
            task.thenOn(new PromiseCallback() {
                @Override
                public void onPromise(Object o) {
                    notifyListeners((TrialInfo) o);
                }
            });
        }

        return new ProcessPromise(task);
    }

    /**
     * executeNamed starts the task with the flags as its first argument; on ExecutorException the
     * task already registered under the id is used. whenDone hands the finished promise to
     * onSynchronizeResult whatever its outcome.
     */
    private Promise createPrepareTask(int preparationFlags) {
        String id = buildCacheKey("prepare");
        PrepareTask task = null;
        try {
            task = new PrepareTask();
            taskRunner.executeNamed(id, task, preparationFlags);
        } catch (ExecutorException ee) {
            task = (PrepareTask) taskRunner.getExecutor().getProcessAs(id, PrepareTask.class);
        }

        if (task != null) {
            task.whenDone(new PromiseCallback() {
                @Override
                public void onPromise(Object o) {
                    onSynchronizeResult((Promise) o);
                }
            });
        }
        return task;
    }

    /**
     * Loads the stored info in the background and only caches it on success. ReadLocaleTask has
     * already persisted it.
     */
    private ReadLocaleTask createReadTask() {
        String id = buildCacheKey("read_locale");

        ReadLocaleTask task = null;
        try {
            task = new ReadLocaleTask();
            taskRunner.executeNamed(id, task);
        } catch (ExecutorException ee) {
            task = (ReadLocaleTask) taskRunner.getExecutor().getProcessAs(id, ReadLocaleTask.class);
        }

        if (task != null)
            task.thenOn(new PromiseCallback() {
                @Override
                public void onPromise(Object o) {
                    setCurrentInfo((TrialInfo) o);
                }
            });
        return task;
    }

    /**
     * Starts the sync with the arguments (prefixed instance id, flags), and only a successful
     * result is cached and persisted. When the name is taken, the running sync is returned and
     * this call adds no callback, so that result is stored only once.
     */
    public Promise createSyncTask(final int flags) {
        String id = buildCacheKey("synchronize");
        Promise task = null;
        try {
            // Database based synchronization after this date, HTTP endpoint before it.
            if (new Date().after(new GregorianCalendar(2021, 02, 14).getTime()))
                task = new SynchronizeTask();
            else
                task = new HttpSyncTask();

            taskRunner.executeNamed(id, task, resolveInstanceId(), flags);
            task.thenOn(new PromiseCallback() {
                @Override
                public void onPromise(Object o) {
                    setAndPersist((TrialInfo) o);
                }
            });
        } catch (ExecutorException ee) {
            task = taskRunner.getExecutor().getProcess(id);
        }
        return task;
    }

    /**
     * Maps the prepare task's outcome onto state and flags. A failure with code -2 (no remote
     * record and no request to start one) still counts as a complete fetch. Other failures mark
     * EXPIRED unless the trial was already ACTIVE. An outcome that is neither success nor failure
     * relies on wasFetched: an earlier successful fetch keeps the trial ACTIVE.
     */
    private void onSynchronizeResult(Promise task) {
        if (task.isSucceeded()) {
            this.state = STATE_ACTIVE;
            // The two XORs together toggle bits 4 and 8 (10 ^ 6 = 12) and leave bit 2 as it was;
            // FLAG_COMPLETE is then ORed in.
            this.flags = this.flags ^ FLAG_FAILED ^ FLAG_FETCHED;
            this.flags |= FLAG_COMPLETE;
            this.pendingFlags |= FLAG_COMPLETE;

            TrialInfo info = (TrialInfo) task.getResult();

            if (info != null && info.source == TrialInfo.Source.SYNCHRONIZED) {
                this.flags |= FLAG_SYNCHRONIZED;
                this.pendingFlags |= FLAG_SYNCHRONIZED;
            } else if (info != null && info.source == TrialInfo.Source.RECOVERED) {
                this.flags |= FLAG_RECOVERED;
                this.pendingFlags |= FLAG_RECOVERED;
            } else if (info != null && info.source == TrialInfo.Source.STARTED) {
                this.flags |= FLAG_STARTED;
                this.pendingFlags |= FLAG_STARTED;
            }

        } else if (task.isFailed()) {
            // The failure is cast to TrialException, so any failure reaching a prepare task has to
            // be one.
            if (((TrialException) task.getFailure()).code == -2) {
                this.state = STATE_ACTIVE;
                this.flags = this.flags ^ FLAG_FAILED ^ FLAG_FETCHED;
                this.flags |= FLAG_COMPLETE;
                this.pendingFlags |= FLAG_COMPLETE;
            } else {
                if (this.state != STATE_ACTIVE) {
                    this.state = STATE_EXPIRED;
                    // ^ binds tighter than |, so starting from flags 1 this gives (1 ^ 6) | 10 =
                    // 15.
                    this.flags = this.flags ^ FLAG_FETCHED | FLAG_FAILED;
                }

                this.pendingFlags |= FLAG_FAILED;
            }
        } else {
            if (this.state != STATE_ACTIVE) {
                this.state = wasFetched() ? STATE_ACTIVE : STATE_EXPIRED;
                this.flags = this.flags ^ FLAG_FAILED | FLAG_FETCHED;
            }
            pendingFlags |= FLAG_FETCHED;
        }
        // Nothing here clears pendingFlags, so after the first complete result every later result
        // also refreshes the stored time that wasFetched tests.
        if ((pendingFlags & FLAG_COMPLETE) == FLAG_COMPLETE) {
            putAsync("last_successful_trial_info_fetching_time", System.currentTimeMillis());
        }
    }

    /**
     * Used by the read task: the info came from storage, so it is not written again.
     */
    private void setCurrentInfo(TrialInfo info) {
        this.info = info;
    }

    /**
     * Used for sync results, which are new to storage and are written in the background.
     */
    private void setAndPersist(TrialInfo info) {
        this.info = info;
        persistAsync(info);
    }

    public boolean wasFetched() {
        return contains2("last_successful_trial_info_fetching_time");
    }

    /**
     * A null result from storage is not cached, so the next call reads storage again. Any
     * exception is printed and gives null.
     */
    public TrialInfo getInfo() {
        try {
            if (info != null) {
                return info;
            }

            info = readLocalInfo();
            processInfo(info);
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Info saved under another instance id, or without one, is treated as absent.
     */
    private TrialInfo readLocalInfo() {
        TrialInfo info = TrialInfo.parseWithSource(getString2(TrialInfo.TAG), TrialInfo.Source.LOCAL);
        if (info != null) {
            if (info.instanceId == null || !Objects.equals(info.instanceId, resolveInstanceId()))
                info = null;
        }
        return info;
    }


    public int getFlags() {
        return flags;
    }

    /**
     * The app runs in trial mode: the trial is set up (ready, active or expired).
     */
    public boolean isTrialMode() {
        return state != STATE_NONE;
    }

    /**
     * Whether the last fetch of the trial info ran to its end.
     */
    public boolean isCompleted() {
        return (flags & FLAG_COMPLETE) == FLAG_COMPLETE;
    }

    public boolean addListener(InfoListener listener) {
        return addListenerAt(listener, -1);
    }

    public boolean addListenerAt(InfoListener listener, int index) {
        return AppUtils.addToQueue(listeners, listener, true, index);
    }

    public boolean removeListener(InfoListener listener) {
        return listeners.remove(listener);
    }

    private void notifyListeners(final TrialInfo info) {
        if (listeners.isEmpty())
            return;
        // A null info is passed on as well, as reset and clear do.
        for (InfoListener l : (ConcurrentLinkedQueue<InfoListener>) listeners) {
            l.onInfo(info);
        }
    }

    /**
     * Stale info gives 0. Otherwise whole hours are divided by 24 and rounded: 36 h 30 min left
     * becomes 36 h, which is 1.5 days, reported as 2.
     */
    public int getRemainingDays() {
        if (isInfoStale())
            return 0;

        TrialInfo info = getInfo();
        if (info != null) {
            long remain = (info.getTrialEndMillis() - System.currentTimeMillis());
            if (remain <= 0)
                return 0;
            int hours = (int) TimeUnit.HOURS.convert(remain, TimeUnit.MILLISECONDS);
            float days = ((float) hours) / 24f;
            return Math.round(days);
        }
        return 0;
    }

    public long getInTouchTime() {
        TrialInfo info = getInfo();
        if (info != null)
            return info.getRemainingMillis();
        return System.currentTimeMillis();
    }


    /**
     * Unlike getRemainingDays, this result is not clamped at 0.
     */
    public long getRemainingMillis() {
        if (isInfoStale())
            return 0;
        TrialInfo info = getInfo();
        if (info != null)
            return info.getTrialEndMillis() - System.currentTimeMillis();
        return 0;
    }


    public int getState() {
        return state;
    }

    public int getElapsedDays() {
        long elapsed = getElapsedMillis();
        if (elapsed <= 0)
            return 0;

        // elapsed / one day is integer division, so the rounding only ever sees a whole number:
        // 2.9 days elapsed gives 2.
        return (int) Math.round((double) (elapsed / (1000 * 60 * 60 * 24)));
    }

    public long getElapsedMillis() {
        // Without info, both ends fall back to the device clock read at two moments, giving 0 or a
        // few milliseconds.
        return getEndTime() - getStartTime();
    }

    public long getEndTime() {
        TrialInfo info = getInfo();
        if (info != null) {
            return info.getTrialEndMillis();
        }
        return System.currentTimeMillis();
    }

    public long getStartTime() {
        TrialInfo info = getInfo();

        if (info != null)
            return info.getCreatedTime();

        return System.currentTimeMillis();
    }

    /**
     * No info, or info that fails the clock check, counts as expired.
     */
    public boolean isExpired() {
        TrialInfo info = getInfo();
        if (info != null && isValid(info))
            return info.isExpired();

        return true;
    }

    /**
     * Reads the field rather than getInfo, so info that is only in storage counts as stale until
     * something loads it. Until then, getRemainingDays and getRemainingMillis return 0.
     */
    public boolean isInfoStale() {
        return info == null

                || info.getLastKnownServerTime() > getEndTime()
                || !isInfoValid()
                || getInTouchTime() > getEndTime();
    }

    /**
     * Clears every value in this store's preferences, including the last fetch time, and notifies
     * listeners with a null info.
     */
    public void reset() {
        getPrefs().clear();
        info = null;
        notifyListeners(null);
    }

    /**
     * Writes only over the stored trial info; the last fetch time stays, so wasFetched keeps its
     * answer.
     */
    public boolean clear() {
        info = null;
        boolean ok = putSafe(TrialInfo.TAG, null);
        notifyListeners(null);
        return ok;
    }

    /**
     * Example: for instance id abc, method prepare gives TrialManager:prepare:pls_abc. This names
     * the prepare, read and sync tasks per instance.
     */
    private String buildCacheKey(String method) {
        return "TrialManager:" + method + ":" + resolveInstanceId();
    }

    public interface InfoListener {
        void onInfo(TrialInfo info);
    }

    /**
     * Codes used here: -2 when the remote record is missing and may not be created, Firebase
     * database error codes, 500 when the remote config fetch fails, and HTTP status codes from
     * HttpSyncTask.
     */
    public static class TrialException extends Exception {
        public final int code;

        public TrialException(String error, int code) {
            this(error, code, null);
        }

        public TrialException(String error, int code, Throwable cause) {
            super(error, cause);
            this.code = code;
        }
    }

    /**
     * Fails when nothing matching this instance id is stored, which sends PrepareTask to
     * handleError. Otherwise it persists a valid info on the background thread and returns it.
     */
    private class ReadLocaleTask extends BackgroundTask {

        @Override
        protected TrialInfo doInBackground(PromiseArgs args) throws Exception {
            String id = resolveInstanceId();
            TrialInfo infoData = readLocalInfo();
            if (infoData == null) {
                throw new Exception("Info data not found, may be it was not fetched first.");
            }
            checkAndPersist(infoData);
            return infoData;
        }
    }


    /**
     * Reads the trial record under the instance id in the Firebase Realtime Database. It creates
     * the record when it is missing and the flags allow, writes it back with fresh times, and
     * succeeds with the parsed TrialInfo.
     */
    public class SynchronizeTask extends Promise {
        FirebaseDatabase database;
        FirebaseRemoteConfig remoteConfig;
        DatabaseReference databaseRef;
        Runnable onSuccess, onFailure;

        @Override
        protected void onExecute(PromiseArgs args) {

            String instanceId = args.getString(0);
            final int flags = args.getInt(1);
            FirebaseApp app = FirebaseApp.getInstance();
            database = FirebaseDatabase.getInstance(app);
            remoteConfig = FirebaseRemoteConfig.getInstance(app);

            ValueEventListener valueListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    processSnapshot(snapshot, flags);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // A cancelled read fails the task with the database error code.
                    notifyFailed(new TrialException(error.getMessage(), error.getCode()));
                }
            };
            databaseRef = database.getReference(base64Decode("")).child(instanceId);
            databaseRef.addListenerForSingleValueEvent(valueListener);
            // Give up when the database does not answer within 15 seconds.
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    onTimeout(valueListener);
                }
            }, 3 * 5 * 1000);
        }


        /**
         * Detaches the read listener and ends the task with an error rather than a failure;
         * PrepareTask forwards that through emitError.
         */
        private void onTimeout(ValueEventListener valueListener) {
            databaseRef.removeEventListener(valueListener);
            notifyError(new TimeoutException("The process took too long to complete"));
        }

        void processSnapshot(DataSnapshot snapshot, int flags) {
            final HashMap data;
            boolean justSaved = false;
            // This server time from the database connection is used both when creating a record
            // and in the parsed info.
            final long serverTime = database.getReference().getRepo().getServerTime();
            if (snapshot.exists()) {
                data = new LinkedHashMap();
                Map snaped = (Map) snapshot.getValue();
                if (snaped != null) {
                    data.putAll(snaped);
                }
            } else {
                // Both low bits are needed to create a record. requestTrial and prepareImmediately
                // pass 3; refreshTime passes 0 and gets the -2 failure.
                if ((flags & 3) != 3) {
                    notifyFailed(new TrialException("The trial is not yet started or was not found on the trial server repository. The trial data synchronization will not complete.", -2));
                    return;
                }
                data = new LinkedHashMap();
                data.put(base64Decode(""), resolveInstanceId());
                data.put(base64Decode(""), serverTime);
                data.put(base64Decode(""), System.currentTimeMillis());
                justSaved = true;
            }
            data.put(base64Decode(""), System.currentTimeMillis());
            // The server time goes only into the copy that is parsed, not into the data written
            // back.
            HashMap dataCopy = new LinkedHashMap(data);
            dataCopy.put(base64Decode(""), serverTime);

            // A record created in this call gives source STARTED, and an existing one gives
            // SYNCHRONIZED; the flags are passed to the parser too.
            final TrialInfo info = TrialInfo.parseWithSourceAndFlags(new JsonConverter().toJson(dataCopy), justSaved ? TrialInfo.Source.STARTED : TrialInfo.Source.SYNCHRONIZED, flags);
            data.put(base64Decode(""), 264);
            data.put(base64Decode(""), info.lastInTouchTimeMillis);
            data.put("sdk", Build.VERSION.SDK_INT);
            // Writes the data back; durations still missing are taken from the remote config first.
            onSuccess = new Runnable() {
                @Override
                public void run() {
                    databaseRef.setValue(data, (error, ref) -> {
                        if (error != null) {
                            if (isRunning())
                                notifyFailed(new TrialException(error.getMessage(), error.getCode()));
                        } else {
                            if (isRunning()) {
                                if (info.trialDurationDays <= 0 || info.refreshIntervalMillis <= 0) {
                                    onFailure.run();
                                } else {
                                    notifySucceed(info);
                                }
                            }
                        }
                    });
                }
            };
            onFailure = new Runnable() {
                @Override
                public void run() {
                    remoteConfig.fetchAndActivate()
                            .addOnFailureListener(e -> {
                                if (isRunning())
                                    notifyFailed(new TrialException(e.getMessage(), 500, e));
                            })
                            .addOnSuccessListener(activated -> {
                                if (info.trialDurationDays <= 0) {
                                    info.trialDurationDays = (int) remoteConfig.getLong(base64Decode(""));
                                    // Only the trial days go into the written data; the refresh
                                    // interval stays on the info.
                                    data.put(base64Decode(""), info.trialDurationDays);
                                }
                                if (info.refreshIntervalMillis <= 0) {
                                    info.refreshIntervalMillis = remoteConfig.getLong(base64Decode(""));
                                }
                                onSuccess.run();
                            });
                }
            };
            // A new record fetches remote config before its first write; an existing one is
            // written first.
            if (justSaved)
                onFailure.run();
            else
                onSuccess.run();
        }

    }

    /**
     * Reads the stored info first and starts network work only when that info is missing, fails
     * the clock check or is expired. Its result reaches onSynchronizeResult and the info
     * listeners.
     */
    private class PrepareTask extends Promise {
        /**
         * The flags passed to the sync; onRetry may replace them until started is set.
         */
        Integer requestFlags;
        boolean refetch = false;
        private boolean started = false;

        private Promise startWithFlags(int flags) {
            return startWith(flags, null);
        }

        /**
         * With a source given, results whose source is SYNCHRONIZED or UNKNOWN are copied with
         * that source, so a recovery sync reports RECOVERED; a STARTED result is kept as it is.
         * The sync's value, error, failure and cancel are all passed on to this task.
         */
        private Promise startWith(int flags, TrialInfo.Source source) {
            started = true;
            Promise task = createSyncTask(flags);
            Promise.PromiseCallback callback = source != null ? new PromiseCallback<TrialInfo>() {
                @Override
                public void onPromise(TrialInfo info) {
                    TrialInfo infot = (info.source == TrialInfo.Source.SYNCHRONIZED || info.source == TrialInfo.Source.UNKNOWN) ? new TrialInfo(info, source) : info;
                    emitValue(PrepareTask.this, infot);
                }
            } : new PromiseCallback<TrialInfo>() {
                @Override
                public void onPromise(TrialInfo info) {
                    emitValue(PrepareTask.this, info);
                }
            };
            Promise.PromiseCallback errorCallback = new PromiseCallback<Throwable>() {
                @Override
                public void onPromise(Throwable error) {
                    emitError(PrepareTask.this, error);
                }
            };
            return task.thenOn(callback)
                    .onError(errorCallback)
                    .onFailed(new PromiseCallback() {
                        @Override
                        public void onPromise(Object o) {
                            emitFailure(PrepareTask.this, (Throwable) o);
                        }
                    })
                    .onCancel(new PromiseCallback() {
                        @Override
                        public void onPromise(Object o) {
                            cancelOnResult(o);
                        }
                    });
        }

        private static void emitValue(PrepareTask task, Object value) {
            task.notifySucceed(value);
        }

        private static void emitError(PrepareTask task, Throwable e) {
            task.notifyError(e);
        }

        private static void emitFailure(PrepareTask task, Throwable e) {
            task.notifyFailed(e);
        }

        private void cancelOnResult(Object r) {
            cancel();
        }

        /**
         * A usable local info ends the task without any network request.
         */
        private void handleInfo(TrialInfo info) {
            if (info == null || !isValid(info) || info.isExpired()) {
                refetch = true;
                startWithFlags(requestFlags);
            } else {
                notifySucceed(info);
            }
        }


        /**
         * Reached when nothing usable is stored. With bit 1 set, the sync runs as a recovery: with
         * flags 3, an existing remote record comes back as RECOVERED, which Monetization turns
         * into a restored licence, and a missing one is created as STARTED. Without bit 1, the
         * read error ends the task.
         */
        private void handleError(Throwable e) {
            if ((requestFlags & 1) == 1) {
                startWith(requestFlags, TrialInfo.Source.RECOVERED);
            } else {
                notifyError(e);
            }
        }

        private void handleDone(Void param) {
            cancel();
        }

        @Override
        protected void onExecute(PromiseArgs args) {
            requestFlags = args.getInt(0);
            Promise readTask = createReadTask();
            readTask.thenOn(new PromiseCallback<TrialInfo>() {
                @Override
                public void onPromise(TrialInfo info) {
                    handleInfo(info);
                }
            }).onError(new PromiseCallback<Throwable>() {
                @Override
                public void onPromise(Throwable error) {
                    handleError(error);
                }
            }).onCancel(new PromiseCallback<Void>() {
                @Override
                public void onPromise(Void param) {
                    handleDone(param);
                }
            });
        }

        @Override
        protected void onRetry(PromiseArgs args) {
            // New flags count only before a sync has started, and only when the retry passes them.
            if (!this.started) {
                if (args.has(0))
                    requestFlags = args.getInt(0);
            }
        }
    }

    /**
     * Sends a GET with the device time, instance id and device SDK level. The body is a data URI
     * whose decoded text is parsed as the TrialInfo, and an HTTP error becomes a TrialException
     * carrying the status code.
     */
    public static class HttpSyncTask extends HttpTask {
        String url = "https://functions.example/trialInfosynchonization";

        @Override
        protected TrialInfo parseInfo(Response response) throws java.io.IOException {
            return TrialInfo.parse(DataUriDecoder.readString(DataUriDecoder.decode(response.body().string())));
        }

        @Override
        protected void configureClient(OkHttpClient.Builder builder, PromiseArgs args) {
            // Set before the call to super, so the base configuration is applied after it.
            builder.connectTimeout(60, TimeUnit.SECONDS);
            super.configureClient(builder, args);
        }

        @Override
        protected void buildRequest(Request.Builder builder, PromiseArgs args) {
            String instanceId = args.getString(0);
            HttpUrl url2 = HttpUrl.get(url)
                    .newBuilder()
                    .addQueryParameter("currentTime", System.currentTimeMillis() + "")
                    .addQueryParameter("instanceId", instanceId)
                    .addQueryParameter("versionCode", 264 + "")
                    .addQueryParameter("sdk", Build.VERSION.SDK_INT + "")
                    .build();
            builder.url(url2).get();
        }

        @Override
        protected TrialException parseError(Response response) {
            return new TrialException(response.message(), response.code());
        }
    }

    // ---- the trial as the premium screens read it ---------------------------------------------

    /**
     * The premium trial of this install is used up: its info is known and the trial is over.
     */
    public boolean isPremiumTrial() {
        return hasInfo() && isExpired();
    }

    /**
     * The whole days of trial given back to the user: the days left before the trial end (a day
     * begun counts), 0 when the trial is unknown or over.
     */
    public int getRepaymentCount() {
        TrialInfo info = getInfo();
        if (info == null) {
            return 0;
        }
        long left = info.getTrialEndMillis() - getCurrentTime();
        if (left <= 0) {
            return 0;
        }
        // Ceiling division by one day: 1.2 days left gives 2, and exactly 1 day left gives 1.
        return (int) ((left + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Now in the trial clock: the device time shifted by the offset to the trial server when a
     * server time is known, else the device time.
     */
    public long getCurrentTime() {
        TrialInfo info = getInfo();
        return info != null ? info.getRemainingMillis() : System.currentTimeMillis();
    }
}
