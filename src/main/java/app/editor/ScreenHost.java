package app.editor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.PremiumAccessManager;
import com.solrozo.qcm.monetizations.core.RewardManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.dialog.AlertDialogFragment2;
import app.io2.ParcelableValueHolder;
import app.io2.PromiseFactory2;
import cache.CacheStore;
import events.EventBus;
import promise.Promise;

/**
 * The host of the premium-points pages: it follows the app's screens (activities) while they are
 * alive and attaches to each one the pages registered for its class (by name, so a page can be
 * registered before its screen is loaded): the scoring menu on the project viewer, the retake menu
 * on the player, the player settings menu on the settings screen, the points session on the
 * question editor. It also keeps the settings of the gated features the pages read: whether a
 * feature's gate is on and its price in premium points (the monetization configuration first, then
 * the values stored on this device).
 */
public class ScreenHost implements Application.ActivityLifecycleCallbacks {

    /**
     * The price of a gated feature when neither the configuration nor the device sets one: the
     * price the screens quote for importing questions.
     */
    public static final double DEFAULT_FEATURE_POINTS = 15;

    static ScreenHost instance;

    final Application application;
    final CacheStore store;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Page class names by screen class name.
     */
    final Map<String, List<String>> registry = new LinkedHashMap<>();
    final List<WeakReference<Activity>> screens = new ArrayList<>();
    final List<Page> pages = new ArrayList<>();
    final List<SessionWaiter> waiters = new ArrayList<>();

    /**
     * Told once a page of the awaited class is attached to its screen.
     */
    public interface SessionListener<T extends Page> {
        void onSessionReady(T page);
    }

    static class SessionWaiter {
        final SessionListener listener;
        final Class<? extends Page> type;

        SessionWaiter(SessionListener listener, Class<? extends Page> type) {
            this.listener = listener;
            this.type = type;
        }
    }

    protected ScreenHost(Application application) {
        this.application = application;
        this.store = new CacheStore(application).open("screen_host");
    }

    /**
     * The app's host, installed on the application at the first call; null before the application
     * is created.
     */
    public static synchronized ScreenHost getInstance() {
        if (instance == null && QcmMaker.getInstance() != null)
            install(QcmMaker.getInstance());
        return instance;
    }

    /**
     * Installs the host on the application (once) with the app's pages registered.
     */
    public static synchronized ScreenHost install(Application application) {
        if (instance == null) {
            instance = new ScreenHost(application);
            instance.registerDefaults();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    void registerDefaults() {
        String p = "app.editor.";
        register("com.solrozo.qcm.activities.ProjectViewerActivity", ScoringMenuController.class.getName());
        register("com.android.qmaker.exercise.activities.ExerciseActivity", RetakeMenu.class.getName());
        register("com.android.qmaker.creator.activities.EditorActivity", p + "PremiumSessionControl");
    }

    /**
     * Attaches a page of that class to every screen of that class (or of a subclass) created from
     * now on. The page class needs a constructor taking the host.
     */
    public synchronized void register(String screenClassName, String pageClassName) {
        List<String> list = registry.get(screenClassName);
        if (list == null)
            registry.put(screenClassName, list = new ArrayList<>());
        if (!list.contains(pageClassName))
            list.add(pageClassName);
    }

    synchronized List<String> pageClassesFor(Class<?> screenClass) {
        List<String> names = new ArrayList<>();
        for (Class<?> c = screenClass; c != null && c != Activity.class; c = c.getSuperclass()) {
            List<String> list = registry.get(c.getName());
            if (list != null)
                names.addAll(list);
        }
        return names;
    }

    Page createPage(String className) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(ScreenHost.class);
            constructor.setAccessible(true);
            return (Page) constructor.newInstance(this);
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- screens -------------------------------------------------------------------------------

    /**
     * The topmost live screen of that class (or of a subclass), or null.
     */
    public synchronized ActivityRef findActivity(Class<? extends Activity> screenClass) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (activity != null && screenClass.isInstance(activity) && !activity.isFinishing())
                return new ActivityRef(activity);
        }
        return null;
    }

    /**
     * The pages attached to live screens.
     */
    public synchronized List<Page> getPages() {
        return new ArrayList<>(pages);
    }

    /**
     * The page of that class attached to that screen, or null.
     */
    public synchronized <T> T findComponent(Activity screen, Class<T> pageClass) {
        for (Page page : pages) {
            if (page.getScreen() == screen && pageClass.isInstance(page))
                return pageClass.cast(page);
        }
        return null;
    }

    synchronized List<Page> pagesOf(Activity screen) {
        List<Page> list = new ArrayList<>();
        for (Page page : pages) {
            if (page.getScreen() == screen)
                list.add(page);
        }
        return list;
    }

    /**
     * Calls the listener, on the main thread, with the first page of that class attached to a live
     * screen: at once when there is one, else when one gets attached.
     */
    public <T extends Page> void whenSessionReady(SessionListener<T> listener, Class<T> pageClass) {
        Page ready = null;
        synchronized (this) {
            for (int i = pages.size() - 1; i >= 0 && ready == null; i--) {
                Page page = pages.get(i);
                if (pageClass.isInstance(page) && page.isAttached())
                    ready = page;
            }
            if (ready == null) {
                waiters.add(new SessionWaiter(listener, pageClass));
                return;
            }
        }
        final T page = pageClass.cast(ready);
        handler.post(() -> listener.onSessionReady(page));
    }

    void notifyWaiters(Page page) {
        List<SessionWaiter> ready = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < waiters.size(); i++) {
                SessionWaiter waiter = waiters.get(i);
                if (waiter.type.isInstance(page)) {
                    ready.add(waiter);
                    waiters.remove(i--);
                }
            }
        }
        for (SessionWaiter waiter : ready)
            waiter.listener.onSessionReady(page);
    }

    // ---- gated features ------------------------------------------------------------------------

    /**
     * A setting of this host: the monetization configuration's value first, then the one stored on
     * this device.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        MonetizationConfiguration configuration = Monetizer.getMonetizationConfiguration();
        if (configuration != null && configuration.containsKey(key))
            return configuration.getBoolean(key, defaultValue);
        return store.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        store.putBoolean(key, value);
    }

    /**
     * Whether the premium gate of that feature is on (it is unless turned off).
     */
    public boolean isEnabled(String feature) {
        return getBoolean("gate_" + feature, true);
    }

    /**
     * Whether the gate of one of those features is on.
     */
    public boolean isAnyEnabled(String... features) {
        for (String feature : features) {
            if (isEnabled(feature))
                return true;
        }
        return false;
    }

    /**
     * The price of that feature in premium points.
     */
    public double getNumber(String feature) {
        String key = "points_" + feature;
        MonetizationConfiguration configuration = Monetizer.getMonetizationConfiguration();
        if (configuration != null && configuration.containsKey(key))
            return configuration.getDouble(key, DEFAULT_FEATURE_POINTS);
        return store.getDouble(key, DEFAULT_FEATURE_POINTS);
    }

    /**
     * Whether that setting was unlocked on this device by spending its points.
     */
    public boolean isUnlocked(String setting) {
        return store.getBoolean("unlocked_" + setting, false);
    }

    /**
     * The user's premium-points balance; 0 while the points are not set up.
     */
    public double getPointsBalance() {
        if (!PremiumAccessManager.isInitialized())
            return 0;
        double amount = PremiumAccessManager.getInstance().getRewardAmount();
        return amount > 0 ? amount : 0;
    }

    /**
     * Takes the points of a feature from the balance; the promise gives the new balance. Fails when
     * the points are not set up or the balance is short.
     */
    public Promise spendPoints(double points, String feature) {
        if (!RewardManager.isInstanceCreated())
            return PromiseFactory2.reject(new IllegalStateException("Premium points are not available"));
        if (points > getPointsBalance())
            return PromiseFactory2.reject(new IllegalStateException("Not enough premium points for " + feature));
        return RewardManager.getInstance().addRewardValue(PremiumAccessManager.PREMIUM_REWARD_KEY, points);
    }

    /**
     * Adds points to the balance, from that source; the promise gives the new balance.
     */
    public Promise creditPoints(double points, String source) {
        if (!RewardManager.isInstanceCreated())
            return PromiseFactory2.reject(new IllegalStateException("Premium points are not available"));
        return RewardManager.getInstance().addRewardForUnit(PremiumAccessManager.PREMIUM_REWARD_KEY, points, source);
    }

    /**
     * Records that the user leaves the premium-points plan for that reason, with the points given
     * in return credited when grant is set; the promise gives the balance.
     */
    public Promise optOutPremiumPoints(double points, boolean grant, String reason) {
        store.putLong("opt_out_" + reason, System.currentTimeMillis());
        if (grant && points > 0)
            return creditPoints(points, reason);
        return PromiseFactory2.resolve(getPointsBalance());
    }

    // ---- lifecycle -----------------------------------------------------------------------------

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        synchronized (this) {
            screens.add(new WeakReference<>(activity));
        }
        if (!(activity instanceof FragmentActivity))
            return;
        for (String className : pageClassesFor(activity.getClass())) {
            Page page = createPage(className);
            if (page == null)
                continue;
            page.screen = new WeakReference<>((FragmentActivity) activity);
            synchronized (this) {
                pages.add(page);
            }
            if (savedInstanceState == null)
                page.onCreateHost(activity, null);
            else page.onRestoreState(savedInstanceState);
        }
    }

    /**
     * Pages are attached once their screen is built (its first start).
     */
    @Override
    public void onActivityStarted(Activity activity) {
        for (Page page : pagesOf(activity)) {
            if (!page.attached) {
                page.attach(activity);
                notifyWaiters(page);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (Page page : pagesOf(activity))
            page.onSaveState(outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        List<Page> detached = pagesOf(activity);
        for (Page page : detached)
            page.detach(activity);
        synchronized (this) {
            pages.removeAll(detached);
            for (int i = screens.size() - 1; i >= 0; i--) {
                Activity a = screens.get(i).get();
                if (a == null || a == activity)
                    screens.remove(i);
            }
        }
    }

    /**
     * A weak handle on a screen, found by findActivity.
     */
    public static class ActivityRef {
        final WeakReference<Activity> ref;

        ActivityRef(Activity activity) {
            this.ref = new WeakReference<>(activity);
        }

        public Activity get() {
            return ref.get();
        }

        /**
         * The screen is still there and neither finishing nor destroyed.
         */
        public boolean isAlive() {
            Activity activity = ref.get();
            return activity != null && !activity.isFinishing() && !activity.isDestroyed();
        }
    }

    /**
     * The points a page moved during its screen's session: valid while the page is attached.
     */
    public static class PageVariable {
        double points;
        boolean valid = true;

        public double getPoints() {
            return points;
        }

        public boolean isValid() {
            return valid;
        }

        synchronized void add(double value) {
            points += value;
        }
    }

    /**
     * A page attached to a screen. Its primary variable counts the points it spent, its secondary
     * one the points it gave back.
     */
    public static abstract class Page {
        final ScreenHost host;
        WeakReference<FragmentActivity> screen;
        boolean attached;
        final PageVariable primaryVariable = new PageVariable();
        final PageVariable secondaryVariable = new PageVariable();

        protected Page(ScreenHost host) {
            this.host = host;
        }

        public ScreenHost getScreenHost() {
            return host;
        }

        /**
         * The screen the page belongs to, null once it is gone.
         */
        public FragmentActivity getScreen() {
            return screen == null ? null : screen.get();
        }

        public boolean isAttached() {
            return attached;
        }

        public PageVariable getPrimaryVariable() {
            return primaryVariable;
        }

        public PageVariable getSecondaryVariable() {
            return secondaryVariable;
        }

        String stateKey() {
            return "screen_host:" + getClass().getName();
        }

        /**
         * The screen is created without a saved state.
         */
        protected void onCreateHost(Activity activity, Bundle savedInstance) {
        }

        /**
         * The screen is created again from its saved state: the page gets back its variables.
         */
        public void onRestoreState(Bundle bundle) {
            if (bundle == null)
                return;
            primaryVariable.points = bundle.getDouble(stateKey() + ":primary", 0);
            secondaryVariable.points = bundle.getDouble(stateKey() + ":secondary", 0);
        }

        void onSaveState(Bundle outState) {
            outState.putDouble(stateKey() + ":primary", primaryVariable.points);
            outState.putDouble(stateKey() + ":secondary", secondaryVariable.points);
        }

        void attach(Activity activity) {
            attached = true;
            onAttachHost(activity);
            onHostAttached(activity);
        }

        void detach(Activity activity) {
            if (attached) {
                onHostDetached(activity);
                onDetachHost(activity);
            }
            attached = false;
            primaryVariable.valid = false;
            secondaryVariable.valid = false;
        }

        /**
         * The page is attached to its built screen: it registers its listeners there.
         */
        void onAttachHost(Activity host) {
        }

        /**
         * After onAttachHost: the page's own subscriptions start.
         */
        void onHostAttached(Activity activity) {
        }

        /**
         * The screen is destroyed: the page's subscriptions end, before onDetachHost.
         */
        void onHostDetached(Activity activity) {
        }

        void onDetachHost(Activity host) {
        }
    }

    /**
     * A page that sells the gated features of its screen for premium points: it reads the
     * features' gates and prices from the host, the user's licence and balance, and is told when
     * they change.
     */
    public static abstract class HostedPage extends Page implements LicenceManager.LicenceListener, PremiumAccessManager.PriceListener {
        AlertDialogFragment2 parentDialog;
        final ScoreTracker scoreTracker = new ScoreTracker(this);

        protected HostedPage(ScreenHost host) {
            super(host);
        }

        /**
         * The screen the page is attached to.
         */
        public FragmentActivity getHost() {
            return getScreen();
        }

        /**
         * The page sells its features: their gates apply, as the user holds no premium access.
         */
        public boolean isActive() {
            return getScreen() != null && isLocked();
        }

        /**
         * The user holds no premium access (no licence nor running trial).
         */
        public boolean isLocked() {
            return !Monetizer.isPremium() && !Monetizer.isTrialActive();
        }

        /**
         * The feature is not for sale on this page: its gate is off or the user unlocked it.
         */
        public boolean isLocked(String feature) {
            return !host.isEnabled(feature) || host.isUnlocked(feature);
        }

        /**
         * One of the two features is not for sale.
         */
        public boolean isBlocked(String feature, String otherFeature) {
            return isLocked(feature) || isLocked(otherFeature);
        }

        /**
         * That setting was unlocked with points on this device.
         */
        public boolean isUnlockedSetting(String setting) {
            return host.isUnlocked(setting);
        }

        /**
         * The feature's price in points; the holder, when given, receives it.
         */
        public double readDouble(String feature, ParcelableValueHolder holder) {
            double points = host.getNumber(feature);
            if (holder != null)
                holder.setValue(points);
            return points;
        }

        /**
         * The price shown after a feature's label, e.g. "(15 pts)".
         */
        public String getSuffix(String feature) {
            return "(" + ((int) host.getNumber(feature)) + " pts)";
        }

        public double getPointsBalance() {
            return host.getPointsBalance();
        }

        /**
         * The balance the page shows as its score.
         */
        public double getScore() {
            return getPointsBalance();
        }

        public boolean canAfford(double points) {
            return getPointsBalance() >= points;
        }

        public boolean canAfford(int points) {
            return canAfford((double) points);
        }

        /**
         * The user is asked before a charge: there is something to pay and the balance covers it.
         */
        public boolean shouldPrompt(double points) {
            return points > 0 && canAfford(points);
        }

        /**
         * The user's premium points.
         */
        public PremiumAccessManager getMonetization() {
            return PremiumAccessManager.getInstance();
        }

        public ScoreTracker getScoreTracker() {
            return scoreTracker;
        }

        /**
         * The app's settings store.
         */
        public CacheStore getCacheStore() {
            return QcmMaker.getInstance().getCacheStore();
        }

        /**
         * The dialog the page is currently working in, or null.
         */
        public AlertDialogFragment2 getParentDialog() {
            return parentDialog;
        }

        public void setParentDialog(AlertDialogFragment2 dialog) {
            this.parentDialog = dialog;
        }

        public void postDelayed(Runnable runnable, int delayMillis) {
            host.handler.postDelayed(() -> {
                if (isAttached())
                    runnable.run();
            }, delayMillis);
        }

        @Override
        void attach(Activity activity) {
            LicenceManager licences = LicenceManager.getInstance2();
            if (licences != null)
                licences.addLicenceListener(this);
            if (PremiumAccessManager.isInitialized())
                PremiumAccessManager.getInstance().addListener(this);
            super.attach(activity);
        }

        @Override
        void detach(Activity activity) {
            LicenceManager licences = LicenceManager.getInstance2();
            if (licences != null)
                licences.removeLicenceListener(this);
            if (PremiumAccessManager.isInitialized())
                PremiumAccessManager.getInstance().removeListener(this);
            super.detach(activity);
        }

        @Override
        public void onLicenceChanged(Entitlement licence) {
            host.handler.post(() -> {
                if (isAttached())
                    onSubscriptionChanged(licence);
            });
        }

        @Override
        public void onPriceChanged(double priceBefore, double price, int source) {
            if (isAttached())
                onScoreChanged(priceBefore, price, source);
        }

        /**
         * The user's licence changed.
         */
        protected void onSubscriptionChanged(Entitlement licence) {
        }

        /**
         * The points balance moved from before to after.
         */
        public void onScoreChanged(double before, double after, int source) {
        }

        /**
         * A timed session of the screen moved on.
         */
        public void onProgressChanged(double totalSeconds, double remainingSeconds, int questionRemaining) {
        }

        /**
         * The screen prepares its options menu.
         */
        public void onPrepareMenu(Menu menu) {
        }

        /**
         * The screen shows that fragment.
         */
        public void onFragmentAttached(Fragment fragment) {
        }
    }

    /**
     * Charges (or gives back) the points of a page's features, counting them on the page's
     * variables and telling the bus ("premium_feature_used", feature, variable).
     */
    public static class ScoreTracker {
        final HostedPage page;

        ScoreTracker(HostedPage page) {
            this.page = page;
        }

        /**
         * Charges the points for that feature, or gives them back when refund is set; the promise
         * gives the new balance.
         */
        public Promise recordScore(double points, boolean refund, String feature) {
            ScreenHost host = page.host;
            Promise promise = refund ? host.creditPoints(points, feature) : host.spendPoints(points, feature);
            return promise.onSuccess(balance -> {
                PageVariable variable = refund ? page.secondaryVariable : page.primaryVariable;
                variable.add(points);
                EventBus.getInstance().dispatch("premium_feature_used", feature, variable);
            });
        }
    }
}
