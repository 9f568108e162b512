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
import app.feedback.WorkspaceStorage;
import cache.CacheStore;
import data.DataManager;
import callbacks.ActivityLifecycleAdapter;
import device.DeviceIdSource;
import play.PlayRequest;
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
    }

    /**
     * The tours, by group and name, as the screens and prompts start them.
     */
    static void registerOnboardings() {
        OnboardingManager manager = OnboardingManager.getInstance();
        String p = "com.solrozo.qcm.onboardings.";
        manager.register("home", "welcome", p + "WelcomeV1Onboarding");
        manager.register("home", "welcome_v2", p + "WelcomeV2Onboarding");
        manager.register("home", "saf_overview", p + "HomeBottomSheetOptionMenuOverviewOnboarding");
        manager.register("home", "rate_us_later", p + "RateUsLaterOnboarding");
        manager.register("home", "editor_premium_points_presentation", p + "EditorPremiumPointsPresentationOnboarding");
        manager.register("editor", "editor_premium_points_presentation", p + "EditorPremiumPointsPresentationOnboarding");
        manager.register("preview", "overview", p + "PreviewOverviewOnboarding");
        manager.register("preview", "network_open", p + "PreviewNetworkOpenOnboarding");
        manager.register("project_viewer", "overview", p + "ProjectViewerOverviewOnboarding");
        manager.register("project_viewer", "remove_patch", p + "RemovePatchOnboarding");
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
        remove(activity);
        activities.add(new WeakReference<>(activity));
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
     * A request to open a package in one of the app's screens.
     */
    public PlayRequest createExerciseBrowser() {
        return new PlayRequest();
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

    public boolean isMonetizationActive() {
        return Monetizer.isMonetizationActive();
    }

    public MonetizationConfiguration getMonetizationConfiguration() {
        return Monetizer.getMonetizationConfiguration();
    }

    /**
     * The home screen for the workspace mode: HomeActivity (SINGLE) or MySpaceActivity (DUAL).
     * Named by class, as registerOnboardings names the tours.
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> getDefaultActivityClass() {
        String name = getWorkspaceMode() == WorkspaceMode.DUAL
                ? "com.solrozo.qcm.activities.MySpaceActivity" : "com.solrozo.qcm.activities.HomeActivity";
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No home screen " + name, e);
        }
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
}
