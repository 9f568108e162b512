package com.solrozo.qcm.engines;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.android.qmaker.core.app.editor.EditorLauncher;
import com.android.qmaker.core.app.editor.EditorManager;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.quasatro.quizzer.core.entities.Quiz;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.TrialManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.feedback.DatabaseInstaller;
import app.feedback.DemoDeployer;
import com.solrozo.qcm.monetizations.app.engines.EngineInitializer;
import com.solrozo.qcm.utils.AnalyticsLogger;
import app.io2.DeferredPromise;
import app.feedback.WorkspaceStorage;
import cache.CacheStore;
import data.DataManager;
import callbacks.ActivityLifecycleAdapter;
import device.DeviceIdSource;
import play.PlayRequest;
import promise.Promise;
import storage.PlaySettings;

/**
 * The application: it keeps the activities that are alive (the last resumed one on top), runs
 * work on the main thread, and holds the app-wide stores and the workspace.
 */
public class QcmMaker extends Application {
    static QcmMaker instance;
    final EditorManager editorManager = new EditorManager();
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    final List<WeakReference<Activity>> activities = new ArrayList<>();
    Class<? extends Activity> lastResumedActivityClass;
    CacheStore cacheStore;
    PasswordProvider ownerPasswordProvider, userPasswordProvider;

    /**
     * How the workspace shows the user's files: one folder (SINGLE) or two tabs (DUAL), chosen on
     * the workspace settings page ("single_tab" / "dual_tab").
     */
    public enum WorkspaceMode {
        SINGLE, DUAL
    }

    /**
     * What a package is opened for.
     */
    public enum OpenMode {
        EDITOR, IMPORT, READER
    }

    public static class DurationConstants {
        public static final String computeDurationKey = Quiz.EXTRA_TIME_PER_EXERCISE;
    }

    public static QcmMaker getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DatabaseInstaller.create(this);
        registerOnboardings();
        registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                moveToTop(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                moveToTop(activity);
                lastResumedActivityClass = activity.getClass();
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                remove(activity);
            }
        });
        engineFuture.resolve(this);
        app.editor.ScreenHost.install(this);
        ensureEngineStarted();
        // The monetization engines (licences, trial, store, ads) start with the app.
        // Past its end date, the trial-expiry gate blocks every screen of an unpaid user (it reads
        // the licences once the engines run); the start-up check then expects it installed.
        getEngineInitializer().initialize(result -> com.solrozo.qcm.utils.TrialExpiryGuard.install(this));
        com.solrozo.qcm.utils.AppInitializer.create(this);
        app.access.AccessRestrictionOrchestrator.initialize(this);
        app.access.RecoveryOrchestrator.start(this);
        app.access.ProUpgradeInviteManager.initialize(this);
        processing.MemoryStore.getDefault().execute(new app.licence.LicenceRefundTask());
        com.solrozo.qcm.utils.AppEventHandler.install(getUserStorage());
        processing.MemoryStore.getDefault().execute(new SynchronizeInstanceDataProcess(this));
        // The app's integrity is checked once the home screen shows.
        tasks.ActivityTasks.schedule(this, getDefaultActivityClass(), (activity, event) ->
                com.solrozo.qcm.utils.IntegrityChecker.checkIntegrity((androidx.fragment.app.FragmentActivity) activity), tasks.ActivityTasks.DEFAULT_MODE);
    }

    /**
     * The tours, by group and name, as the screens and prompts start them.
     */
    static void registerOnboardings() {
        OnboardingManager manager = OnboardingManager.getInstance();
        String p = "com.solrozo.qcm.onboardings.";
        manager.register("home", "welcome", p + "WelcomeV1Onboarding", com.solrozo.qcm.activities.MySpaceActivity.class);
        manager.register("home", "welcome", p + "WelcomeV2Onboarding", com.solrozo.qcm.activities.HomeActivity.class);
        manager.register("home", "welcome_v2", p + "WelcomeV2Onboarding");
        manager.register("home", "saf_overview", p + "HomeBottomSheetOptionMenuOverviewOnboarding");
        manager.register("home", "rate_us_later", p + "RateUsLaterOnboarding");
        manager.register("home", "editor_premium_points_presentation", p + "EditorPremiumPointsPresentationOnboarding");
        manager.register("editor", "editor_premium_points_presentation", p + "EditorPremiumPointsPresentationOnboarding");
        manager.register("preview", "overview", p + "PreviewOverviewOnboarding");
        manager.register("preview", "network_open", p + "PreviewNetworkOpenOnboarding");
        manager.register("project_viewer", "overview", p + "ProjectViewerOverviewOnboarding");
        manager.register("project_viewer", "remove_patch", p + "RemovePatchOnboarding");
        manager.register("project_viewer", "manage_compatibility", p + "ManageCompatibilityOnboarding");
        manager.register("profile", "overview", p + "ProfileOverviewOnboarding");
        manager.register("profile", "author_ready", p + "ProfileAuthorReadyOnboarding");
    }

    synchronized void remove(Activity activity) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a == null || a == activity)
                activities.remove(i);
        }
    }

    synchronized void moveToTop(Activity activity) {
        Activity previous = activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
        remove(activity);
        activities.add(new WeakReference<>(activity));
        if (previous != activity)
            for (ActivityChangeListener listener : activityChangeListeners)
                listener.onActivityChanged(previous, activity);
    }

    /**
     * The activity on top: the last one resumed (or created) that is not destroyed.
     */
    public synchronized Activity getCurrentActivity() {
        return getActivityOfType(Activity.class);
    }

    /**
     * The topmost live activity of that type, or null.
     */
    public synchronized <T> T getActivityOfType(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a != null && !a.isFinishing() && type.isInstance(a))
                return type.cast(a);
        }
        return null;
    }

    public Class<? extends Activity> getLastResumedActivityClass() {
        return lastResumedActivityClass;
    }

    public static void postToMain(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void postToMainDelayed(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    public static void removeFromMain(Runnable runnable) {
        MAIN.removeCallbacks(runnable);
    }

    /**
     * The language the app's screens are shown in.
     */
    public static Locale getLocale() {
        return instance.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * When this version of the app was installed (first install or last update).
     */
    public static long getLastUpdateTime() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * How long ago the app was first installed on this device.
     */
    public static long getInstallAge(TimeUnit unit) {
        return unit.convert(System.currentTimeMillis() - DataManager.getInstallTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * The url with ${app.language} replaced by the language the app is shown in.
     */
    public static String resolveUrl(String url) {
        return url.replace("${app.language}", getLocale().getLanguage());
    }

    /**
     * The id of this install on the device (ANDROID_ID), or, without one, an id made from the
     * device's build properties.
     */
    public static String getBaseIdentifier() {
        String id = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        return !TextUtils.isEmpty(id) ? id : DeviceIdSource.getId();
    }

    /**
     * A request to open a package in one of the app's screens, the exam player unless set to
     * another; a player it starts gets the retake and score handling (ExerciseStartTask).
     */
    public PlayRequest createExerciseBrowser() {
        return new PlayRequest().setActivityClass(com.android.qmaker.exercise.activities.ExerciseActivity.class).addLaunchListener(launch -> {
            if (com.android.qmaker.exercise.activities.ExerciseActivity.class.isAssignableFrom(launch.getTarget().getActivityClass()))
                new ExerciseStartTask(this, launch, app.dialogs2.BaseRetakeDialog.PlayMode.ADAPTIVELY).startAction.run();
            return false;
        });
    }

    /**
     * A launcher that opens a file in the question editor, or in the screen it is set to.
     */
    public EditorLauncher editor() {
        return new EditorLauncher();
    }

    public EditorLauncher newDefaultEditorRequest() {
        return editor();
    }

    public EditorManager getEditorManager() {
        return editorManager;
    }

    /**
     * Opens the uri with this app's own screens; false when none of them handles it.
     */
    public boolean handleUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(getPackageName())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(getPackageManager()) == null)
            return false;
        context.startActivity(intent);
        return true;
    }

    /**
     * Opens links (app links such as qcmmakerpro://activities/..., or web pages) through open.
     */
    public static QcmMaker getLinkHandler() {
        return instance;
    }

    /**
     * The url, with ${app.language} resolved, goes to this app's own screens first, then to any
     * app that views it; false when none does.
     */
    public boolean open(Context context, String url) {
        Uri uri = Uri.parse(resolveUrl(url));
        return handleUri(context, uri) || com.solrozo.qcm.utils.AppLinkUtils.tryOpenUri(context, uri);
    }

    /**
     * The app's own store.
     */
    public synchronized CacheStore getCacheStore() {
        if (cacheStore == null)
            cacheStore = new CacheStore(this).open("qcm_maker");
        return cacheStore;
    }

    /**
     * The store of that name.
     */
    public CacheStore getCacheStore(String name) {
        return new CacheStore(this).open(name);
    }

    /**
     * A store to open by name.
     */
    public static CacheStore preferences() {
        return new CacheStore(instance);
    }

    static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public static boolean isWorkspaceModeSet() {
        return settings().contains("single_tab") || settings().contains("dual_tab");
    }

    /**
     * DUAL only when the two-tabs mode is checked; SINGLE by default.
     */
    public static WorkspaceMode getWorkspaceMode() {
        return settings().getBoolean("dual_tab", false) && !settings().getBoolean("single_tab", false)
                ? WorkspaceMode.DUAL : WorkspaceMode.SINGLE;
    }

    public static WorkspaceStorage getWorkspace() {
        return WorkspaceStorage.getInstance(instance);
    }

    /**
     * The owner (permission) passwords of packages.
     */
    public synchronized PasswordProvider getOwnerPasswordProvider() {
        if (ownerPasswordProvider == null)
            ownerPasswordProvider = new PasswordProvider(this, "owner_passwords");
        return ownerPasswordProvider;
    }

    /**
     * The user (encryption) passwords of packages.
     */
    public synchronized PasswordProvider getUserPasswordProvider() {
        if (userPasswordProvider == null)
            userPasswordProvider = new PasswordProvider(this, "user_passwords");
        return userPasswordProvider;
    }

    /**
     * Records whether the user refused the storage permission the last time it was asked.
     */
    public void setPermissionDenied(boolean denied) {
        getCacheStore().putBoolean("storage_permission_denied", denied);
    }

    /**
     * The play modes chosen for packages from the screen of that name.
     */
    public static PlaySettings.Configurator getPlaySettings(String name) {
        return new PlaySettings.Configurator(getInstance(), name);
    }

    /**
     * The id the monetization stores and servers know this user by: the install's id.
     */
    public String getUserToken() {
        return getBaseIdentifier();
    }

    /**
     * The licences: purchases, activations and the trial's.
     */
    public LicenceManager getMonetizer() {
        return LicenceManager.getInstance2();
    }

    /**
     * The trial, null while it is not set up.
     */
    public TrialManager getMonetizationManager() {
        return Monetizer.getBillingState();
    }

    /**
     * The store, connected on first use.
     */
    public BillingManager getBillingManager() {
        return BillingManager.hasInstance() ? BillingManager.getInstance() : BillingManager.initializeWith(this, getUserToken());
    }

    public MonetizationConfiguration getMonetizationConfiguration() {
        return Monetizer.getMonetizationConfiguration();
    }

    /**
     * The package of the free edition of the app ("QCM Maker", see AppLinkUtils.getEditionName).
     */
    public static final String FREE_APP_PACKAGE = "com.quasatro.qcm.maker";

    /**
     * Whether the free edition of the app is installed on this device.
     */
    public static boolean isFreeAppInstalled() {
        try {
            instance.getPackageManager().getPackageInfo(FREE_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The home screens, by class name (the workspace mode picks one of them).
     */
    static final String[] HOME_ACTIVITY_CLASSES = {
            "com.solrozo.qcm.activities.HomeActivity",
            "com.solrozo.qcm.activities.HomeActivity2",
            "com.solrozo.qcm.activities.MySpaceActivity"
    };

    /**
     * A home screen is alive (not finishing) among the app's activities.
     */
    public synchronized boolean isHomeRunning() {
        for (WeakReference<Activity> reference : activities) {
            Activity activity = reference.get();
            if (activity == null || activity.isFinishing())
                continue;
            for (String name : HOME_ACTIVITY_CLASSES)
                if (name.equals(activity.getClass().getName()))
                    return true;
        }
        return false;
    }

    /**
     * True the first time the free plan is chosen on this install; that choice is recorded, so
     * later calls answer false.
     */
    public static boolean shouldRecordFreePlan() {
        SharedPreferences preferences = settings();
        if (preferences.getBoolean("free_plan_recorded", false))
            return false;
        preferences.edit().putBoolean("free_plan_recorded", true).apply();
        return true;
    }

    /**
     * The package of the standard edition of the app.
     */
    public static final String STANDARD_APP_PACKAGE = "com.solrozo.qcm.maker";

    /**
     * The standard edition is installed and signed with the same key as this app (true for the
     * standard edition itself).
     */
    public static boolean isStandardSignature() {
        try {
            return instance.getPackageManager().checkSignatures(instance.getPackageName(), STANDARD_APP_PACKAGE)
                    == PackageManager.SIGNATURE_MATCH;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Settled once the application has started (bundled database installed, tours registered).
     */
    final DeferredPromise engineFuture = new DeferredPromise();

    /**
     * A promise resolved with the application once it has started: screens that must wait for
     * the app's start (the splash dialog, the upgrade invites) wait on it.
     */
    public static Promise getEngineFuture() {
        return getInstance().engineFuture;
    }

    licence.PreferencesHub preferencesHub;

    /**
     * The app's record of compatibility choices waiting to be sent (store preferences_hub),
     * made once.
     */
    public static synchronized licence.PreferencesHub getPreferencesHub() {
        QcmMaker maker = getInstance();
        if (maker.preferencesHub == null)
            maker.preferencesHub = new licence.PreferencesHub(maker, maker.getCacheStore("preferences_hub"));
        return maker.preferencesHub;
    }

    /**
     * The home drawer's donate entry, on the screen in front: a rewarded ad when ads are suggested
     * to a user without a valid licence and interstitials are on (the entry then reads "Watch an
     * ad to support us"), otherwise the store screen. Nothing without a screen in front.
     */
    public void openDonation() {
        Activity activity = getCurrentActivity();
        if (activity == null)
            return;
        Monetizer.MonetizationState state = Monetizer.getMonetizationState();
        if (!state.hasLicence() && state.adsSuggested && state.interstitialEnabled)
            Monetizer.requestRewardedAd();
        else
            Monetizer.openBillingProducts(activity);
    }

    /**
     * Told when another activity comes on top (created or resumed): the one that was on top, or
     * null, and the new one.
     */
    public interface ActivityChangeListener {
        void onActivityChanged(Activity oldInstance, Activity currentInstance);
    }

    final List<ActivityChangeListener> activityChangeListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Registers the listener (once); a listener may remove itself while it is told.
     */
    public void addActivityChangeListener(ActivityChangeListener listener) {
        if (listener != null && !activityChangeListeners.contains(listener))
            activityChangeListeners.add(listener);
    }

    public void removeActivityChangeListener(ActivityChangeListener listener) {
        activityChangeListeners.remove(listener);
    }

    /**
     * A new launch of an activity from a prepared intent (navigation.ActivityLaunch), told when
     * the activity is resumed.
     */
    public navigation.ActivityLaunch getActivityLauncher() {
        return new navigation.ActivityLaunch(this);
    }

    /**
     * The text with its placeholders filled: ${app.language} as in {@link #resolveUrl(String)},
     * and $appname with the app's name (as the terms of service do).
     */
    public static String sanitizeText(String text) {
        if (text == null)
            return null;
        return resolveUrl(text).replace("$appname", instance.getApplicationInfo().loadLabel(instance.getPackageManager()));
    }

    /**
     * An action that names no address to open: the values of the intent's extras whose key
     * starts with prefix are copied to the clipboard, one per line, labelled with the intent's
     * "title" extra. True when something was copied.
     */
    public boolean handleActionIntent(Context context, Intent intent, String prefix) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null)
            return false;
        StringBuilder text = new StringBuilder();
        for (String key : new java.util.TreeSet<>(extras.keySet())) {
            Object value = key.startsWith(prefix) ? extras.get(key) : null;
            if (value != null) {
                if (text.length() > 0)
                    text.append('\n');
                text.append(value);
            }
        }
        if (text.length() == 0)
            return false;
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null)
            return false;
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText(extras.getString("title", ""), text));
        return true;
    }

    private static data.RecentFiles recentFiles;

    /**
     * The quiz files opened last (store "recent_files"), made once.
     */
    public static synchronized data.RecentFiles getRecentFiles() {
        if (recentFiles == null)
            recentFiles = new data.RecentFiles(instance);
        return recentFiles;
    }

    /**
     * Whether this install is the limited (free) edition of the app, package
     * "com.quasatro.qcm.maker", rather than the standard one.
     */
    public static boolean isLimitedEdition() {
        return "com.quasatro.qcm.maker".equals(instance.getPackageName());
    }

    private static com.solrozo.qcm.entities.RemoteConfiguration remoteConfiguration;

    /**
     * The remote configuration applied last; before any, the one the app ships with.
     */
    public static synchronized com.solrozo.qcm.entities.RemoteConfiguration getRemoteConfiguration() {
        if (remoteConfiguration == null) {
            remoteConfiguration = createDefaultRemoteConfiguration();
        }
        return remoteConfiguration;
    }

    /**
     * The remote configuration the app ships with (assets/remote_configuration.json); the instance
     * data's configuration is laid over it.
     */
    public static com.solrozo.qcm.entities.RemoteConfiguration createDefaultRemoteConfiguration() {
        try (java.io.InputStream in = instance.getAssets().open("remote_configuration.json")) {
            return com.solrozo.qcm.entities.RemoteConfiguration.fromJson(utils.DataUriDecoder.readString(in));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts the configuration in force, for the app and for the monetization (its
     * "monetizationConfiguration"), then regularizes the environment (ensureEngineStarted cleans
     * the caches when due).
     */
    public void applyRemoteAndRegularize(com.solrozo.qcm.entities.RemoteConfiguration configuration) {
        synchronized (QcmMaker.class) {
            remoteConfiguration = configuration;
        }
        MonetizationConfiguration monetization = configuration.get("monetizationConfiguration", MonetizationConfiguration.class);
        if (monetization != null)
            Monetizer.monetizationConfiguration = monetization;
        ensureEngineStarted();
    }

    /**
     * Reads the instance data of this install (its logs, feedbacks and app configuration, kept
     * encrypted with the install's id) from the realtime database and applies it; without any,
     * the configuration the app ships with is applied.
     */
    public static class SynchronizeInstanceDataProcess extends processing.Promise<Void> {
        final QcmMaker maker;

        SynchronizeInstanceDataProcess(QcmMaker maker) {
            this.maker = maker;
        }

        @Override
        protected void onExecute(PromiseArgs args) {
            DeferredPromise promise = new DeferredPromise();
            promise.onSuccess(result -> notifySucceed(null))
                    .onError(error -> notifyError(error))
                    .onCancel(result -> cancel());
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference("instance_data").child(getInstanceId())
                    .addListenerForSingleValueEvent(new RemoteDataListener(this, new crypto.StringCipher(maker.getPackageName()), getInstanceId(),
                            new json.JsonConverter(), getUserStorage(), app.feedback.FeedbackManager.getInstance(), maker, promise, () -> {
                        maker.applyRemoteAndRegularize(createDefaultRemoteConfiguration());
                        notifyConfigApplied(this, maker);
                        postResult(promise::resolveEmpty);
                        return null;
                    }));
        }

        /**
         * Runs the outcome on the main thread.
         */
        void postResult(Runnable result) {
            postToMain(result);
        }

        /**
         * A new configuration is in force: the access restrictions are evaluated again.
         */
        static void notifyConfigApplied(SynchronizeInstanceDataProcess process, QcmMaker maker) {
            if (app.access.AccessRestrictionOrchestrator.isInitialized())
                postToMain(() -> app.access.AccessRestrictionOrchestrator.getInstance().refresh());
        }
    }

    /**
     * The id of this install of the app, made once and kept.
     */
    public static String getInstanceId() {
        return DataManager.getIdSeed();
    }

    /**
     * The user properties last sent to analytics, from their local store.
     */
    public static properties.UserPropertyStore getUserProperties() {
        return new properties.UserPropertyStore(DataManager.getStore("user_properties"));
    }

    /**
     * The value the app holds under the key in its preferences, as a string; null when unset.
     */
    public static String lookupValue(String key) {
        Object value = DataManager.getPreferences().getAll().get(key);
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * The signed-in user's id; without one, the install's base identifier.
     */
    public static String resolveUserId() {
        com.android.qmaker.core.entities.User user = DataManager.getUser();
        if (user != null && !TextUtils.isEmpty(user.getId())) {
            return user.getId();
        }
        return getBaseIdentifier();
    }

    /**
     * Whether the app was installed from the Play Store.
     */
    public static boolean hasPlayStoreInstaller() {
        PackageManager pm = instance.getPackageManager();
        String installer;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(instance.getPackageName()).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(instance.getPackageName());
            }
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            return false;
        }
        return "com.android.vending".equals(installer);
    }

    /**
     * Whether the device's language is one the app offers.
     */
    public boolean isCurrentLocaleSupported() {
        String language = getLocale().getLanguage();
        for (Locale locale : DataManager.getLanguages()) {
            if (locale.getLanguage().equalsIgnoreCase(language)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The current licence (purchase, activation or trial), null when there is none.
     */
    public com.solrozo.qcm.monetizations.core.Entitlement getEntitlement() {
        return getMonetizer().getCurrentLicence();
    }

    /**
     * The uri with ${app.language} replaced by the language the app is shown in.
     */
    public static Uri parseUri(Uri uri) {
        return Uri.parse(resolveUrl(uri.toString()));
    }

    /**
     * A file (or folder) at the path inside the named folder of the app's cache.
     */
    public java.io.File getCacheFile(String dir, String path) {
        return new java.io.File(new java.io.File(getCacheDir(), dir), path);
    }

    /**
     * Keeps the package's subject and knowledge level in the app's stores: each is saved when no
     * stored item has its title yet, so they can be picked for other quizzes.
     */
    public void syncSubjectAndLevel(com.quasatro.core.io.QPackage qPackage) {
        if (qPackage == null || qPackage.getSummary() == null)
            return;
        DataManager data = DataManager.getInstance();
        com.quasatro.core.entities.Subject subject = qPackage.getSummary().getSubject();
        if (subject != null && subject.getTitle() != null && data.getItemRepository().findByTitle(subject.getTitle(), true) == null)
            data.getItemRepository().save(subject);
        com.quasatro.core.entities.KnowledgeLevel level = qPackage.getSummary().getLevel();
        if (level != null && level.getTitle() != null && data.getLevelRepository().findByTitle(level.getTitle(), true) == null)
            data.getLevelRepository().save(level);
    }

    /**
     * A launcher that opens a file in the question editor (or the screen it is set to).
     */
    public EditorLauncher newEditorRequest() {
        return editor();
    }

    /**
     * A launcher; with useDefaultEditor, set on the question editor whatever screen it is set to
     * before.
     */
    public EditorLauncher newEditorRequest(boolean useDefaultEditor) {
        EditorLauncher launcher = editor();
        return useDefaultEditor ? launcher.useDefaultEditor() : launcher;
    }

    com.android.qmaker.core.app.editor.DraftStore draftStore;

    /**
     * The question editor's drafts (recovered after a crash).
     */
    public synchronized com.android.qmaker.core.app.editor.DraftStore getDraftStore() {
        if (draftStore == null)
            draftStore = new com.android.qmaker.core.app.editor.DraftStore(this);
        return draftStore;
    }

    EnsureEngineStartedProcess engineProcess;

    /**
     * Gets the app's engine ready (once per run); the process ends with the app.
     */
    public synchronized processing.Promise ensureEngineStarted() {
        if (engineProcess == null)
            engineProcess = processing.MemoryStore.getDefault().execute(new EnsureEngineStartedProcess(this));
        return engineProcess;
    }

    /**
     * Gets the app's engine ready: the question editor's hooks (the package checks before a screen
     * opens a package, and the handling of a failed opening) are registered, and the cache files
     * are cleaned up when the last clean-up is three days old.
     */
    public static class EnsureEngineStartedProcess extends processing.Promise<QcmMaker> {
        static final long CLEANUP_PERIOD = 3 * 24L * 60 * 60000;
        public final QcmMaker maker;

        public EnsureEngineStartedProcess(QcmMaker maker) {
            this.maker = maker;
        }

        @Override
        protected void onExecute(PromiseArgs args) {
            com.android.qmaker.core.app.editor.EditorHooks.addListener(new PackageOpenListener(this));
            long now = System.currentTimeMillis();
            if (now - maker.getCacheStore().getLong("last_environment_regularization_time", 0) >= CLEANUP_PERIOD) {
                new CacheCleanupTask(this, now).run();
            }
            notifySucceed(maker);
        }
    }

    /**
     * The app offers that language (a language code, e.g. "fr"; case ignored).
     */
    public boolean isLocaleSupported(String language) {
        if (language == null)
            return false;
        for (java.util.Locale locale : data.DataManager.getLanguages()) {
            if (locale.getLanguage().equalsIgnoreCase(language))
                return true;
        }
        return false;
    }

    /**
     * Told when the app comes to the foreground (one of its screens started) and when it leaves
     * it (none started any more).
     */
    public interface StateListener {
        void onStateChanged(boolean isStarted);
    }

    final List<StateListener> stateListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    ActivityLifecycleAdapter startedCounter;
    int startedActivities;

    public synchronized void addStateListener(StateListener listener) {
        if (listener == null || stateListeners.contains(listener))
            return;
        stateListeners.add(listener);
        if (startedCounter == null) {
            startedCounter = new ActivityLifecycleAdapter() {
                @Override
                public void onActivityStarted(Activity activity) {
                    if (startedActivities++ == 0)
                        for (StateListener l : stateListeners)
                            l.onStateChanged(true);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    if (startedActivities > 0 && --startedActivities == 0)
                        for (StateListener l : stateListeners)
                            l.onStateChanged(false);
                }
            };
            registerActivityLifecycleCallbacks(startedCounter);
        }
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * The app's free component runs (the pro-upgrade invites): the user holds no valid licence,
     * neither a purchase nor a running trial.
     */
    public boolean componentState() {
        return !getMonetizer().hasValidLicence();
    }

    /**
     * The home screen for the workspace mode: HomeActivity (SINGLE) or MySpaceActivity (DUAL).
     */
    public static Class<? extends Activity> getDefaultActivityClass() {
        return getWorkspaceMode() == WorkspaceMode.DUAL
                ? com.solrozo.qcm.activities.MySpaceActivity.class : com.solrozo.qcm.activities.HomeActivity.class;
    }

    /**
     * An intent that opens the home screen.
     */
    public static Intent createHomeIntent(Context context) {
        Intent intent = new Intent(context, getDefaultActivityClass());
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Opens the home screen, reusing the one already open (CLEAR_TOP, SINGLE_TOP).
     */
    public static void openHomeScreen(Activity activity) {
        openHomeScreenWithFlags(activity, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * Opens the home screen with those intent flags.
     */
    public static void openHomeScreenWithFlags(Activity activity, int flags) {
        activity.startActivity(createHomeIntent(activity).addFlags(flags));
    }

    /**
     * Opens the home screen (the store screens' name for openHomeScreen).
     */
    public static void launchHome(Activity activity) {
        openHomeScreen(activity);
    }

    /**
     * Opens the home screen and plays the "home" tour of that name there
     * (HomeActivity2.onNewIntent reads action_play_onboarding and onboarding_name).
     */
    public static void startOnboardingWithDefaults(Activity activity, String name) {
        Intent intent = createHomeIntent(activity)
                .setAction("action_play_onboarding")
                .putExtra("onboarding_name", name)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    DemoDeployer demoDeployer;

    /**
     * The app-wide analytics logger: events, user properties and the usage counts it keeps.
     */
    public static AnalyticsLogger getUserStorage() {
        return AnalyticsLogger.getInstance(getInstance());
    }

    /**
     * Same logger as getUserStorage.
     */
    public static AnalyticsLogger getAnalytics() {
        return getUserStorage();
    }

    /**
     * Settled once the monetization engines are set up.
     */
    public EngineInitializer getEngineInitializer() {
        return EngineInitializer.getInstance(this);
    }

    /**
     * The app's demo deployer, made once and kept.
     */
    public synchronized DemoDeployer previousActivityClass() {
        if (demoDeployer == null)
            demoDeployer = DemoDeployer.create(this);
        return demoDeployer;
    }

    /**
     * The premium session of this app instance: the one opened last (the question editor opens
     * one while it sells features for points); closed when none is open.
     */
    public premium.Sessions.Session getInstanceSession() {
        return premium.Sessions.getLatest();
    }
}
