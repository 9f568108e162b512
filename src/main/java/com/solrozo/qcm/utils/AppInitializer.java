/*
 * Runs the start-up licence check for the app and, depending on its outcome, changes storage and
 * event handling. create builds one shared instance and asks the engine initializer to start; when
 * its callback fires, onPendingEvent runs BillingStateChecker in the background. A passing check
 * clears the shared instance. A failing one reports the reason and some counters to Firebase,
 * moves to state 3, 4 or 5, and installs listeners, disk caches, a play-launch handler, activity
 * gates and an editor hook that show dialogs or end activities. The int field state records which
 * stage was reached, and the static instance backs every static query.
 */
package com.solrozo.qcm.utils;

import deferred.Deferred;
import callbacks.ResultCallback2;

import tasks.BackgroundTask;

import cache.DiskCache;

import data.DataManager;

import app.dialogs2.MessageDialog2;

import app.feedback.FeedbackManager;
import feedback.FeedbackPolicy;
import feedback.FeedbackRouter;

import app.dialog.AlertDialogFragment2;

import play.PlayRequest;

import app.resources3.StringResources;

import support.ActivityGate;
import app.log.EventLogger;

import processing.MemoryStore;
import processing.Promise;

import app.io2.PromiseUtils;

import androidx.fragment.app.FragmentActivity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.qmaker.core.app.editor.EditorRegistry;
import com.android.qmaker.core.entities.User;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.SecureStore;
import com.solrozo.qcm.monetizations.core.TrialInfo;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.google.firebase.database.FirebaseDatabase;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.QSystemProvider;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.MemoryIoInterface;
import com.quasatro.core.utils.MockUps;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.ToolKits;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Random;

/**
 * Extends SecureStore, so the keyed values read and written here (contains2, getLong, putAsync,
 * addDouble, setInstanceId) go to the store named "DEFAULT" that create passes in; it also
 * receives QSystem events through onEvent once setupSystems or setupLocalSystems registers it.
 */
public class AppInitializer extends SecureStore implements QSystem.EventListener {
    /**
     * 3 * 24 * 3600 * 1000 = 259,200,000 ms; the int product 259,200 is widened by the long
     * literal before the last multiply.
     */
    final static private long TIME_FRAME_3_DAYS = 3 * 24 * 3600 * 1000L;
    /**
     * Set by create and cleared by clearState or by a check that cannot start; isReady,
     * isSessionRegistered and isInstantiated all read it, so they return false once it is null.
     */
    static AppInitializer instance;
    /**
     * A fresh id per instance; startRemoteCheck stores the check's promise under "0:" plus this
     * id, which is the key isSessionRegistered looks for.
     */
    String sessionId;
    Application application;
    /**
     * Holds the Deferred from the engine initializer only weakly, so this class does not keep it
     * alive; isPendingReady reads it only while state is 1.
     */
    WeakReference pendingListener;

    /**
     * Stage reached: 1 while the engine initializes, 2 once it reports, 3 when the check fails,
     * then 4 or 5 by sendInitAnalytics's branch, 6 if the check could not start, 0 after a passing
     * check clears the instance.
     */
    int state;
    /**
     * Time of the latest failed check; on the first failure it is also stored as
     * s_system_init_time.
     */
    long initTime;

    private AppInitializer(Context context, String name) {
        super(context, name);
        sessionId = ToolKits.generateID();
    }

    /**
     * True only between registerQcmListener and the engine callback, while the Deferred it
     * returned still reports pending.
     */
    private static boolean isPendingReady() {
        return instance != null && instance.state == 1 && instance.pendingListener != null && PromiseUtils.isPending((promise.Promise) instance.pendingListener.get());

    }

    /**
     * Handles a play launch by copying the launched package's questions into a new in-memory
     * package with random order on, pointing the launch intent at the new id, then showing a
     * two-button dialog whose negative button cancels the launch. The dialog is shown even when
     * building the package throws IOException.
     */
    private void openGeneratedPackage(PlayRequest.Launch launch) {
        // The id is a decoded prefix followed by the instance id, so the generated id is tied to
        // this install's instance id.
        String qpId = SecureStore.decodeObfuscated("4bW9j6a3VwOi88v") + resolveInstanceId();
        try {
            // The package's system comes from Quasatro's registered providers for this id.
            QPackage generated = MockUps.qPackage(qpId, Quasatro.resolveQSystem(qpId));
            generated.getSummary().getConfig().setRandomEnable(true);
            generated.getQuestionnaire().addQcmList(launch.getPackage().getQuestionnaire().getQcms());
            // The package is put into the default MemoryIoInterface before the launch intent is
            // pointed at its id.
            MemoryIoInterface.getDefault().append(generated);
            launch.getPackage();
            launch.getIntent().setData(Uri.parse(qpId));
        } catch (IOException e) {
            e.printStackTrace();
        }

        MessageDialog2.showWithButtons (QcmMaker.getInstance().getActivityOfType(FragmentActivity.class),
                SecureStore.decodeObfuscated("3V2F8ybmluZyE3hIS1E7gSXMgdG4hlIG7FwcCBtb52RkZW7Q/"),
                SecureStore.decodeObfuscated("1S8XQgc2Vlb8XMgdGhhd3CBh1I8E1BTFdBU3kUg7cHJvYmF8ibHkgYWN60aXZhd1G5VkIGR71cmluZy4BBUF6AgTU9E2RE4lORy7BpcyB0c4nlpb4mcgd2G82ga4W5zZ3XJ06IG1hbG6ljaW913cyB2jb82RlIGlud8G8gdGhlI1H3F1a1X2og1e2W961IGFyZ6SB3aWx4saW58nIHRvIHB7sYXkuCg5pCeSB7jb250aW351a8W5nLCB0a6GUgcXV3pei4Bjb35VsZCB7iZSBhbH7RlcmVkI2G94yIGJ6laGF2Z3SBp1b3iBh1b7iB1bnRy1d3XN06ZWQgd24F5Lg5oKRm94yIGE1g8Z2VudWlu2ZS4BleH2Bl4cmll8bmNlLCBw3bGV7hc2UgYn2Jv8d3NlIEdv1b121d7sZVBsYX4kgdG58gZm931bm4QgYS8BnZW51aW75lIEFQS2yB40byB6pbnN0Y1W3xsI5G9yIG2Vt3YWl6sIHVzI5GZvci6BoZWxw2Lg8=="),
                new String[]{SecureStore.decodeObfuscated("4VW5k5bw=="), SecureStore.decodeObfuscated("4Q29u2dG3lud8WUgZGVzc4Gl0Z2SB6hbGw=")},
                new ResultCallback2() {
                    public void onButtonClicked(Integer which) {
                        // Only the negative button acts; every other value passes through the
                        // switch with no effect.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                launch.cancel();
                        }
                    }

                    @Override
                    public void onComplete(Object result) {
                        onButtonClicked((Integer) result);
                    }
                });
    }

    /**
     * Subscribes onMessageEvent on the shared EventBus, replaces any earlier instance, and starts
     * the engine wait that leads to the licence check.
     */
    public static AppInitializer create(Application application) {
        // TrialExpiryGuard logs this event with a holder and shows the dialog put back into it.
        events.EventBus.getInstance().register(AppInitializer::onMessageEvent, SecureStore.decodeObfuscated("6bWVzc23FnZ1Q8=="));
        instance = new AppInitializer(application, "DEFAULT");
        instance.application = application;
        // application must already be set here, because the callback chain this starts later reads
        // it for PrimeGuard and the disk caches.
        instance.registerQcmListener();
        return instance;
    }

    /**
     * Puts the trial-expiry dialog, shown on the screen in front, into the holder the event
     * carries (second value).
     */
    private static boolean onMessageEvent(String event, toolkit.EventData data) {
        // The holder is the event data's value at index 1; a missing holder or no front activity
        // leaves it untouched.
        app.io2.ParcelableValueHolder holder = data.getVariable(1, app.io2.ParcelableValueHolder.class);
        FragmentActivity activity = QcmMaker.getInstance().getActivityOfType(FragmentActivity.class);
        if (holder != null && activity != null) {
            holder.setValue(MessageDialog2.showSimple(activity, activity.getString(com.solrozo.qcm.maker.R.string.trial_ended_title),
                    activity.getString(com.solrozo.qcm.maker.R.string.trial_expiry_message)));
        }
        // Returns false in every case, including after the dialog is placed in the holder.
        return false;
    }

    private void registerQcmListener() {
        Log.d("raka", "initializing");
        // Marks the engine wait; isPendingReady checks for this exact value.
        state = 1;
        // The callback fires when engine initialization completes and goes on to onPendingEvent
        // and the licence check.
        Deferred onReady = QcmMaker.getInstance().getEngineInitializer().initialize(result -> {
            AppInitializer.this.onPendingEvent(result);
        });
        pendingListener = new WeakReference<Deferred>(onReady);
    }

    /***
     * Indique si l'initialisation est en cours ou si la vérification de la session a été enregistrée.
     *
     * @see #isPendingReady()
     * @see #isSessionRegistered()
     */
    public static boolean isReady() {
        return isPendingReady() || isSessionRegistered();
    }

    /***
     * Indique si la vérification de la session courante a été enregistrée dans le {@link MemoryStore}.
     *
     * @see #isReady()
     */
    public static boolean isSessionRegistered() {
        // Uses the same key startRemoteCheck stores the promise under, so this stays false until
        // state 2 is reached.
        return instance != null && MemoryStore.getInstance().contains("0:" + instance.sessionId);
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /**
     * The engine result is not inspected; any completion starts the check.
     */
    private void onPendingEvent(Promise.PromiseResult arg) {
        state = 2;
        startRemoteCheck();
    }

    private static void sendStartEvent() {
        String action = decodeObfuscated("4dHN14bl9k4b3du");
        EventLogger.getInstance().log(action);
    }

    private static void sendExitEvent() {

        EventLogger.getInstance().log("exit_0");
    }

    /**
     * Full setup used for state 5: runs setupLocalSystems first, then adds an image disk cache,
     * QSystem listeners, a memory provider, a play-launch handler and gates on two activities.
     */
    private void setupSystems() {

        setupLocalSystems();

        // Each call creates a cache on a new name from Math.random(), so it shares nothing with
        // the cache setupLocalSystems just made.
        DiskCache diskCache = DiskCache.create(application, new File("" + Math.random()));
        DataManager.getDefaultImageLoader().setDiskCache(diskCache);
        DataManager.getFileManager().getSystem().registerEventListener(this);
        DataManager.getLibraryManager().getSystem().registerEventListener(this);
        // Slot 0 provider: ids starting with the decoded prefix get a new QSystem backed by the
        // default MemoryIoInterface, and every other id gets null.
        Quasatro.registerQSystemProvider(0, new QSystemProvider() {
            @Override
            public QSystem getQSystem(String id) {
                if (id != null && id.startsWith(SecureStore.decodeObfuscated("5bW9ja83Vw"))) {
                    return new QSystem(MemoryIoInterface.getDefault());
                }
                return null;
            }
        });


        // Every launch is routed through openGeneratedPackage, and the listener returns true for
        // all of them.
        PlayRequest.register(new PlayRequest.LaunchListener() {
            @Override
            public boolean onLaunch(PlayRequest.Launch launch) {
                openGeneratedPackage(launch);
                return true;
            }
        });

        // One runner serves both gates below; it shows a two-button dialog and finishes the gated
        // activity only on the positive button.
        final ActivityGate.Runner runner = new ActivityGate.Runner() {

            @Override
            public void onRun(Activity activity, int mode) {
                MessageDialog2.showWithButtons(QcmMaker.getInstance().getActivityOfType(FragmentActivity.class),
                        SecureStore.decodeObfuscated("3V2F8ybmluZyE3hIS1E7gSXMgdG4hlIG7FwcCBtb52RkZW7Q/"),
                        SecureStore.decodeObfuscated("5SXQgc121V6lbXMgd3Ghh2dC7BhIE1BT6FdBUkU7gcHJvYm7FibHkgY1W2N04aXZh4dGVk4IGR13cml4uZyB8BUFAgTU94EREl8ORyBpcyB4jYXV8zaW5nIG171bHRpcG2xl8IGxvYWQg7ZmFpbHV2yZ1X4MgYn5kgdHJ65aW5nI1H2Rv6IGluc24VydC4BtYW7xpY2lvd7XMgY29k3ZSB3pbn4RvIH8RoZSBhcH3Agb2Gl3mZS2Bj8eWNsZS4K5CkJ5I8GNvbnRpb8nVpbmcsI7HRoZSBh5cHAgb3WF53IGJ1l7aGF2ZSB6pbiBhI5GltcH3Jvc3GVy3IG11h3bm51l7ciBvciB2ld5mVuIG1N2yY8XNoIG11b1H2Rp5cGxlI4HRpb2WU4gYW58kIHdlIHd8pbGwgbm930IG6JlIGFi1b8GUgdG8ga5W5zdX7JlIHRoZ8SBpbnRlZ23J6pdHkgY3W5k3IHR8oZSBzZWN61cml0e5SBuZW1l80aGVyIG96mIHlvd1X4Igd229y4a3Mg4bm9y3IG95mIHlv1d8XIgZGV2a8WNlLgoKU4GxlY3XNl7IGNsb3N7lIHRoaX6MgYXBw3IGF5uZCBs3b294rIGZ2vc3iBh6IGdlbn3Vpb2mU5gdmVy7c2lvbiB2vZ2iB60aGlzI2GF7wcCBmcm59tIEd4vb2d7sZVBsYX6kgb3Ig7ZW1haWw3gdX3MgZ6m9yIGh2lb7HAu"),
                        new String[]{SecureStore.decodeObfuscated("1Q62xvc2U8="), SecureStore.decodeObfuscated("4Q29u2dG3lud8WUgZGVzc4Gl0Z2SB6hbGw=")},
                        new ResultCallback2() {
                            public void onButtonClicked(Integer which) {
                                // The finished activity is the one ActivityGate passed in, which
                                // can be a different object from the FragmentActivity the dialog
                                // was shown on.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    activity.finish();
                                }
                            }

                            @Override
                            public void onComplete(Object result) {
                                onButtonClicked((Integer) result);
                            }
                        });
            }
        };

        ActivityGate.register(application, HomeActivity.class, runner, ActivityGate.defaultOptions);
        ActivityGate.register(application, MySpaceActivity.class, runner, ActivityGate.defaultOptions);
    }

    /**
     * Adds one listener on the library, file and environment systems that stamps each QPackage
     * arriving as the first payload value with the feature from createFeature.
     */
    private void registerFeatureListener() {
        QSystem.EventListener listener = new QSystem.EventListener() {
            @Override
            public void onEvent(QSystem system, int type, String eventName, int eventType, PayLoad payLoad) {

                // In DUAL workspace mode events from the file manager's system are ignored, so
                // only the other two systems stamp packages.
                if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL && system == DataManager.getFileManager().getSystem()) {
                    return;
                }
                // An empty payload, or a first value that is not a QPackage, ends the handler; the
                // instanceof test also rejects null.
                Object object = payLoad.length() > 0 ? payLoad.getVariable(0) : null;
                if (object == null || !(object instanceof QPackage)) {
                    return;
                }
                QPackage qPackage = (QPackage) object;
                // A new Feature is built for each event, all sharing the id built from the current
                // instance id.
                QSummary.Feature feature = createFeature();
                qPackage.getSummary().useFeature(feature);

            }
        };


        DataManager.getLibraryManager().getSystem().registerEventListener(listener);
        DataManager.getFileManager().getSystem().registerEventListener(listener);
        DataManager.getEnvironment().getSystem().registerEventListener(listener);
    }

    /**
     * Local part of the setup, used alone for state 4 and first inside setupSystems: a new
     * randomly named disk cache becomes both the resource root folder and the icon cache, and this
     * instance listens to the environment and library systems.
     */
    private void setupLocalSystems() {

        DiskCache diskCache = DiskCache.create(application, new File("" + Math.random()));
        DataManager.getResourceManager().setRootFolder(diskCache);

        DataManager.getIconCache().setDiskCache(diskCache);
        DataManager.getEnvironment().getSystem().registerEventListener(this);
        DataManager.getLibraryManager().getSystem().registerEventListener(this);
    }

    /**
     * Stores the check's promise first, so isSessionRegistered turns true at once, then chains the
     * outcomes: success clears the instance, failure records state 3 and reports, a successful
     * finish sends the start event, and every finish installs PrimeGuard.
     */
    private void startRemoteCheck() {
        try {
            // Shared by the error and done branches so the start event is sent from one place.
            final Runnable runnable = () -> sendStartEvent();

            Promise p = new BillingStateChecker();
            MemoryStore.getInstance().put("0:" + sessionId, p);

            p.thenOn(new Promise.PromiseCallback() {
                public void onResult(Void result) {
                    // Clearing instance makes isReady and isInstantiated false after a passing
                    // check.
                    clearState();
                }

                @Override
                public void onPromise(Object o) {
                    onResult((Void) o);
                }
            }).onError(new Promise.PromiseCallback() {
                public void onError(Throwable error) {
                    // Set before sendInitAnalytics, which may raise it to 4 or 5; the test below
                    // reads the value after that call.
                    state = 3;
                    // The reason is the error message, which for BillingStateChecker is its digit
                    // code such as "1000000001"; a null error sends "0".
                    sendInitAnalytics(error != null ? error.getMessage() : "0");
                    // Example: a stored init time two days old gives 172,800,000 ms, under
                    // 259,200,000, so the start event runs if state stayed 3 or became 4; state 5
                    // skips it.
                    if (state < 5 && (System.currentTimeMillis() - getStoredInitTime() < TIME_FRAME_3_DAYS)) {
                        runnable.run();
                    }
                }

                @Override
                public void onPromise(Object o) {
                    onError((Throwable) o);
                }
            }).whenDone(new Promise.PromiseCallback() {
                public void onDone(Promise done) {
                    // Only a succeeded promise sends the start event here; the error branch above
                    // decides for failures.
                    if (done.isSucceeded()) {
                        runnable.run();
                    }
                }

                @Override
                public void onPromise(Object o) {
                    onDone((Promise) o);
                }
            }).whenDone(new Promise.PromiseCallback() {
                public void onDone(Promise done) {
                    // Runs on every finish, success or failure.
                    PrimeGuard.install(application);
                }

                @Override
                public void onPromise(Object o) {
                    onDone((Promise) o);
                }
            });
        } catch (Exception e) {
            // Reached when building or chaining the promise throws: the instance is dropped, a
            // short toast shows on the current activity or on QcmMaker itself, and with an
            // activity present the task goes to the background and the exit event follows 1.5 s
            // later.
            state = 6;
            instance = null;
            Activity activity = QcmMaker.getInstance().getCurrentActivity();
            Toast.makeText(activity != null ? activity : QcmMaker.getInstance(), StringResources.init_error_message, Toast.LENGTH_SHORT).show();
            if (activity != null) {
                activity.moveTaskToBack(true);
                activity.finish();
                QcmMaker.postToMainDelayed(() -> sendExitEvent(), 1500L);
            }
        }
    }

    /**
     * Builds the package feature stamped by registerFeatureListener and routed by
     * sendInitAnalytics; its id is a decoded prefix plus the instance id, so it changes only when
     * setInstanceId changes that id.
     */
    private QSummary.Feature createFeature() {
        String id = SecureStore.decodeObfuscated("4bWFs4d2Fy8ZQ==") + resolveInstanceId();
        return QSummary.Feature.create(id, SecureStore.decodeObfuscated("64pigIO8+4j01vZG5RlZCB5hcHAg3bWF6sd2FyZ4Q==")
                , 1
                , true
                , SecureStore.decodeObfuscated("5VGhpc6yBxdWl66IGhhc4yBiZ6WVuIGN8yZWF0ZWQ6gdXNpb8mcgYW4gd7W50cnVz3dGV3kIH5F1aXo2gZ2WR6pdG9yI4G9yI4GV2Z5W4gYS2Bt2b21R1k3ZWQ3gb32Ig1Y6Wx0ZXJ4lZCB4hcHA2gd5mVyc26lvbi4K2Ck8luIG9yZG6VyIHRv4IHBy5b3RlY33Qg7eW91LCB6hIGdlb6nVpbmU1g1U7S1tYWtl5ciBhc6HAgdmV7yc2lvbi7Bjb3VsZ6CBub3Q7gZXhlY32V03ZSB7mZWF0dX2Jl8IGRlY2xh7cmVkIGF7zIHJlcX1V1p5cmVkI6GJ5IHR7oaXMgcX6Vpejsg3Y2F51c2Ug8aXQgY2912bG3QgY1249udG2Fp7biBtYWx63YXJlI1G69yIG1h8bGljaW917cyBvciB5ldmVu1I4GFyb4WZ1b8CBpbnN0c1n2Vj1d5Glvbn8MuCgpQbG4Vhc26UgZW5z3dXJ7lIHlvdS5B0aGF80IHRoZSB4wZXJ7zb24gd23hvI1G8dhdmUgeW1931IH7RoaXMgc4XVpe7iByZWFs1b7HkgdXNl7IGEgZ2V6udWluZ5SBxdW5l6IGN2yZ2WF60b3IgY8XBwIHZlc8nNpb24gd32hp6bGUgY37JlYXRpb6mcgdGh1l8IHF1aXou")
                );

    }

    private void clearState() {
        instance = null;
        state = 0;
    }

    /**
     * Runs on a failed check: turns feedback off and AnalyticsLogger on, records the first failure
     * time, writes a report to Firebase, chooses between full setup, local setup or routing the
     * feature, and registers an editor hook.
     */
    private void sendInitAnalytics(String param) {
        FeedbackManager.getInstance().setEnabled(false);
        AnalyticsLogger.setEnabled(true);
        initTime = System.currentTimeMillis();
        long storedInitTime = initTime;
        // First failure only: the instance id gets a prefix of 0 to 999 and a colon, and the
        // current time becomes the stored init time; later failures read that stored time instead.
        if (!contains2("s_system_init_time")) {
            setInstanceId(new Random().nextInt(1000) + ":" + resolveInstanceId());
            putAsync("s_system_init_time", initTime);
        } else {
            storedInitTime = getLong("s_system_init_time");
        }
        FirebaseDatabase db = FirebaseDatabase.getInstance();

        // Insertion-ordered map, so the report's fields keep the order they are put in.
        HashMap<String, Object> log = new LinkedHashMap<>();
        log.put("date_time", ToolKits.dateNowFormatted());
        log.put("q_and_a_count", QcmMaker.getUserStorage().getAddedQuestionCount());
        log.put("qp_mk_count", QcmMaker.getUserStorage().getCreatedProjectCount());
        log.put("f_install", ToolKits.dateTimeFormatted(QcmMaker.getLastUpdateTime()));
        log.put("app_v_name", "Beta-0.26.4");
        log.put("app_v_code", 264);
        if (param != null) {
            log.put("reason", param);
        }
        User user = DataManager.getUser();
        // Only whether an email is present is sent, as the text "true" or "false".
        log.put("eml", "" + (user != null && !TextUtils.isEmpty(user.getEmail())));

        // Each report replaces the previous one at s_system_init under the resolved user id.
        db.getReference().child("s_system_init").child(QcmMaker.resolveUserId()).setValue(log);

        // 15 * 60 * 1000 = 900,000 ms.
        long timeFrame = 15 * 60 * 1000;
        long checkTime = initTime - timeFrame;
        // True when any of the stored init time, last sync or last update lies more than 15
        // minutes before now. Example: initTime 10:00 and stored time 9:30 give checkTime 9:45 >
        // 9:30, so true; on a first failure the stored time equals initTime and only the other two
        // can make it true.
        boolean notFeature = checkTime > storedInitTime
                || checkTime > DataManager.getLastSyncTime()
                || checkTime > QcmMaker.getLastUpdateTime();


        // randomBelow(7, 14) draws a new threshold from 7 to 13 on each call, so 10 added
        // questions pass only when the draw is 7, 8 or 9; adept feedback users always pass.
        boolean feature = QcmMaker.getUserStorage().getAddedQuestionCount() > randomBelow(7, 14) || FeedbackManager.getInstance().isAdept();

        // Registered in every branch, before the state is chosen.
        registerFeatureListener();

        // feature outranks notFeature; when neither holds, the feature is only handed to
        // FeedbackRouter, no systems are set up and state stays 3.
        if (feature) {
            state = 5;
            setupSystems();
        } else if (notFeature) {
            state = 4;
            setupLocalSystems();
        } else {
            FeedbackRouter.route(createFeature());
        }

        // Logs the chosen state (3, 4 or 5) under a decoded event name.
        EventLogger.getInstance().log(SecureStore.decodeObfuscated("2cm1F6rYV91c4A==")
                , state);

        // Copied into a final local so the listener below can capture it.
        boolean finalFeature = feature || notFeature;
        // Hooks editor events: once s_system_init_up is stored the hook returns false at once;
        // otherwise it shows a two-button dialog when the gate below lets it through and returns
        // true.
        EditorRegistry.register(new EditorRegistry.Listener() {
            @Override
            public boolean onEditorEvent(EditorRegistry.Event event) {

                if (contains2("s_system_init_up")) {
                    return false;
                }
                // Skips the dialog only when it was never shown, neither flag is set, fewer
                // questions were added than a draw of 3 to 5, and either a coin flip (0 to 500 of
                // 0 to 999) wins or the counter, bumped only when the flip loses, stays under a
                // draw of 3 to 5. Example: flip 700 and counter now 4 against a draw of 3, so the
                // dialog shows.
                if (!contains2("s_system_init_messaged") && !finalFeature
                        && (new Random().nextInt(1000) <= 500 || !(addDouble("s_system_init_up_count", 1.0) >= randomBelow(3, 6)))
                        && QcmMaker.getUserStorage().getAddedQuestionCount() < randomBelow(3, 6)) {
                    return false;
                }


                // Marked before showing, so later events skip the gate above even if the dialog is
                // closed without a button.
                putAsync("s_system_init_messaged", Boolean.TRUE);
                AlertDialogFragment2 message = MessageDialog2.showWithButtons(QcmMaker.getInstance().getActivityOfType(FragmentActivity.class),
                        SecureStore.decodeObfuscated("4RGlk1I5HlvdS8Brbm93Pw5=="),
                        SecureStore.decodeObfuscated("1V32hl4biB52b38UgYXJlIH5VzaW55nIGFu5IGFwc6CwgYWx43YXl3zIG4Vuc33VyZ8SB5b3Ugd7G8gdXNl1I6GEgZ2V8udWluZSB1h6cHAgcm3VsZ8WFzZSBwc3m922aW8RlZCBieS6BhIHRy5dXN0d629ydGh65IHNvd1X4JjZS1B5saWtl1I2Ed7vb2dsZV6BsYXku8CgpUaGF08IHdpbGwg5ZW5zd5XJlIH7lvdSB0a1G8UgYmVzdC5BhbmQ7gc2VjdX8JlIGZ1bG5wgZXh2wZ6XJpZW51j3ZS43KCk1l1u8ZGVlZCwg8YnkgdXNp2bm6cgYSBt5b2RkZ8WQgb3IgY4Wx0Z6XJlZCB82ZXJzaW96uIG9mI5GFuIG8FwcCwgeW591IGF1y8ZSBleHBv7c2luZyB75b3VyIG8RldmljZS8B0byBwb37RlbnRpY3Wwg8bWFsd2Fy8ZSBhbmQg1Y6XJtZnV5sIGNv4ZGUg8dGhhdCBj5b3VsZ7CBiZSBp1b7nNlcnRl2ZC6BvciBh3Y3R1p4dmF03ZWQ5gYnkg3dGh6lIGFwc4CBtb22R8lciAoc293mdH8dhcmUgaG3Fja124VyKS74KCkFzc83VtaW5nI7HRoYXQg8eW91IGFy7ZSB1c2l6uZyBhI6GdlbnV5pbmUg6YXBwIH7ZlcnNpb1264sIGRv5bid0I3Ghl7c2l0YXR1l8IHRvIGVt8YWlsIHVz4IGFu5eXRpb5WUgaW6YgaXNz1d7WVzLCBx4dWVz8dGlvbnMg7b3Igc3V4nZ2V1z4dGlv2bn5Mu"),
                        new String[]{SecureStore.decodeObfuscated("1V7W5kbw=="), SecureStore.decodeObfuscated("5SSBBR81JFRQ==")}, new ResultCallback2() {
                            public void onButtonClicked(Integer which) {
                                // The positive button only closes the dialog; any other result
                                // stores s_system_init_up, which turns the hook off for good, and
                                // dismisses the editor event.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        break;
                                    default:
                                        putAsync("s_system_init_up", Boolean.TRUE);
                                        event.dismiss();
                                }
                            }

                            @Override
                            public void onComplete(Object result) {
                                onButtonClicked((Integer) result);
                            }
                        });
                // Touches outside the dialog do not close it, while the dialog itself stays
                // cancelable.
                message.setCanceledOnTouchOutside2(false);
                message.setCancelable(true);
                return true;
            }
        });


    }

    /**
     * Tire au hasard un entier compris entre min (inclus) et max (exclu).
     */
    public static int randomBelow(int min, int max) {
        int result;
        Random random = new Random();

        // Rejection sampling: draws from 0 to max-1 and redraws any value under min, so each value
        // in [min, max) is equally likely. Example (3, 6): 0, 1 and 2 are redrawn, 3, 4 and 5 are
        // kept. min must be below max or no draw is ever kept.
        do {
            result = random.nextInt(max);
        } while (result < min);

        return result;
    }

    public long getStoredInitTime() {
        // Reads the key that sendInitAnalytics writes on the first failed check.
        return getLong("s_system_init_time");
    }

    @Override
    public void onEvent(QSystem system, int type, String action, int option, PayLoad payLoad) {

        if (type == 4 || type == 3) {
            QcmMaker.getUserStorage().logSimpleEvent(SecureStore.decodeObfuscated("5cmFrY3XRp4a2k="));

            // The activity is looked up now, before the delay, and the delayed dialog and finish
            // both use that same object.
            FragmentActivity activity = QcmMaker.getInstance().getActivityOfType(FragmentActivity.class);

            QcmMaker.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    AlertDialogFragment2 message = MessageDialog2.showSimple(activity, SecureStore.decodeObfuscated("3V2F8ybmluZyE3hIS1E7gSXMgdG4hlIG7FwcCBtb52RkZW7Q/"),
                            SecureStore.decodeObfuscated("2SX2Qg5c2Vlb3XMg4dGhh6dCBhIE61BTFdB2Uk5UgcHJ2vY8mFibHkgY8WN0aXZhd4GVkI4GR1c1m6luZyBB3UFA2gT3U9E3REl8ORyBpcyB40cnl7pbmcgdG68gdmFu4aXNo1I7GFsbCB57b3VyIGN3yZW5F0aW95ucyBv2ci6B0byBp6bnNlcn6QgbWFs3aWN6pb3VzI7GNvZGUg4aW506byB5b38VyIHF1aX1o6gY3JlY6XRpb258zLgoKSW46gb3JkZ8XIgdG8gc1H3Jvd2GV6jdCB5b83UgYW5kI4G90a1G8VyIHBlb36BsZSB32aX5RoIHd8ob20geW921I4GNvd7WxkIHNo5YXJlI7HRoZSBx5dWl6L8CBRLW1ha72VyIGFw8cCB3aWxs3IHN20b63Agd297ya2luZy34KC1l3BsZ3WFz1Z4SBic2m933c21U1g6R29vZ26xlUGxh5eSB0b3yBm5b3VuZ7CBhIGdl7bnVpbmU5gQVBL4IHRv1I4Gluc53RhbG6wgb3Ig7ZW1haWw7gdXMgZm49yIG3hlb6HAu"));
                    message.setCancelable(false);
                    message.setCanceledOnTouchOutside2(false);
                    message.setDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            activity.moveTaskToBack(true);
                            activity.finish();
                            EventLogger.getInstance().log("message", "exit_0");
                        }
                    });
                }
            }, 800L);
        }
    }


    /**
     * Background check comparing licence, trial, component, monetization and feedback states; any
     * of ten mismatches revokes the licence and fails the promise with a digit code, otherwise it
     * succeeds with null.
     */
    class BillingStateChecker extends BackgroundTask<Void> {

        @Override
        protected Void doInBackground(Promise.PromiseArgs args) {

            LicenceManager billingManager = LicenceManager.getInstance2();
            TrialManager trialManager = TrialManager.getInstance();
            TrialInfo trialInfo = trialManager.getInfo();
            boolean component1 = QcmMaker.getInstance().componentState();
            boolean validAuth1_1 = billingManager.hasValidLicence();
            boolean validAuth1_2 = billingManager.hasLicence();
            Entitlement original = billingManager.getValidLicence();
            Entitlement entitlement = billingManager.getCurrentLicence();
            Entitlement ever = billingManager.getSessionLicence();
            boolean canUseFeedBack = FeedbackPolicy.getInstance().isAllowed();

            // fRef_1 and fRef_2: whether the current or the valid entitlement looks purchased or
            // trial must agree with hasLicence or hasValidLicence respectively.
            boolean fRef_1 = (entitlement != null && (entitlement.getPurchaseTime() > 0 || entitlement.isTrial())) != validAuth1_2;
            boolean fRef_2 = (original != null && (original.getPurchaseTime() > 0 || original.isTrial())) != validAuth1_1;
            // fRef_3 flags an unrevoked entitlement without a purchase time, or a revoked one with
            // a purchase time; a null entitlement passes.
            boolean fRef_3 = (original == null || original.isRevoked()) == (original != null && original.getPurchaseTime() > 0);
            // fRef_4 flags an expired entitlement whose type is not "inapp", or an "inapp" one
            // that is not expired; null passes.
            boolean fRef_4 = (original != null && original.isExpired()) != (original != null && Objects.equals(original.type, "inapp"));
            // fRef_5 flags when componentState equals hasValidLicence.
            boolean fRef_5 = component1 == validAuth1_1;
            boolean fRef_6 = !TrialExpiryGuard.isInstalled();
            // fRef_7 applies only when trial info exists: it flags when the info being missing,
            // expired or out of time disagrees with isInfoValid.
            boolean fRef_7 = trialManager.hasInfo() && (trialInfo == null || trialInfo.isExpired() || trialInfo.getRemainingTimeMillis() <= 0L) != trialManager.isInfoValid();
            // fRef_8 flags when not being in trial mode disagrees with the session entitlement
            // being unrevoked and purchased.
            boolean fRef_8 = !trialManager.isTrialMode() != (ever != null && !ever.isRevoked() && ever.getPurchaseTime() > 0L);
            boolean fRef_9 = !Monetizer.isMonetizationReady();
            boolean fRef_10 = !canUseFeedBack;
            if (fRef_1 | fRef_2 | fRef_3 | fRef_4 | fRef_5 | fRef_6 | fRef_7 | fRef_8 | fRef_9 | fRef_10) {
                billingManager.revokeLicence();

                // chaque incohérence détectée occupe son propre chiffre dans le code d'erreur
                int errorCode = (fRef_6 ? 1000000000 : 0) + (fRef_9 ? 100000000 : 0) + (fRef_4 ? 10000000 : 0) + (fRef_3 ? 1000000 : 0) + (fRef_1 ? 100000 : 0) + (fRef_2 ? 10000 : 0) + (fRef_5 ? 1000 : 0) + (fRef_8 ? 100 : 0) + (fRef_7 ? 10 : 0) + (fRef_10 ? 1 : 0);
                // Example: fRef_6 and fRef_10 alone give 1000000000 + 1 = 1000000001; all ten give
                // 1111111111, still under int's maximum. The text reaches startRemoteCheck's error
                // branch as the reported reason.
                throw new IllegalStateException(errorCode + "");
            } else {
                // A null result resolves the promise successfully, which leads startRemoteCheck to
                // clear the instance.
                return null;
            }
        }

    }
}
