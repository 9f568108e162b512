/*
 * Turns app actions (tests played, packages edited, shared or imported, billing, trials,
 * migrations, screen focus) into Firebase Analytics events and user properties, and keeps running
 * counters in the "log" cache store and a few related stores. One instance is created lazily by
 * getInstance and shared, while the static enabled flag gates most public log methods and is
 * forwarded to Firebase collection by setEnabled and getInstance. Most events are built by filling
 * a Bundle through helpers such as addStateParams, addPackageParams, addSummaryParams and
 * addItemParams, then calling logEvent. Some counter work runs off the main thread, and
 * screen-focus and disposition events are delayed on a main-looper Handler so that a newer call
 * replaces a pending one.
 */
package com.solrozo.qcm.utils;

import connection.NetworkStatus;

import data.DataManager;
import data.SubjectCatalog;

import common.Countable;
import app.callback.ExerciseHost;
import promise.Promise;
import common.Activeable;

import cache.CacheStore;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.android.qmaker.core.entities.User;
import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.android.quasatro.creator.entities.ImportResult;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.app.uis.pages.BasePageFragment;
import com.solrozo.qcm.monetizations.app.uis.pages.MonetizationFragment;
import com.solrozo.qcm.monetizations.app.uis.pages.PassCodeProductPage;
import com.solrozo.qcm.monetizations.app.uis.pages.PriceSwitchPage;
import com.solrozo.qcm.monetizations.app.uis.pages.ProductListPage;
import com.solrozo.qcm.monetizations.app.uis.pages.SinglePricePage;
import com.solrozo.qcm.monetizations.app.uis.pages.TermsInfoPage;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.PremiumAccessManager;
import com.solrozo.qcm.monetizations.core.SkuItem;
import com.solrozo.qcm.monetizations.core.TrialInfo;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.interfaces.IconItem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.QFileUtils;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.io2.ImportCallbacks;
import helpers.SizeUtils;
import core.Page;
import filters.Filterable;
import device.DeviceChecks;
import utils.ResourceUtils;
import utils.StringUtils;
import app.feedback.WorkspaceStorage;
import androidx.lifecycle.LifecycleOwner;

public class AnalyticsLogger {

    /**
     * Shared instance; only getInstance assigns it, and only while it is still null, so the first
     * created instance stays for the process.
     */
    static AnalyticsLogger instance;
    /**
     * Static so it can be set before the instance exists; getInstance applies its value to
     * Firebase when it creates the instance, and most log methods return early while it is false.
     */
    static boolean enabled;
    /**
     * Handler on the main looper; the delayed disposition and screen-focus runnables therefore run
     * on the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending delayed disposition task, kept so that a newer call to logDispositionDelayed can
     * remove it before it fires.
     */
    Runnable eventTask;
    /**
     * Pending delayed screen-focus task, removed and replaced by each newer call to
     * logScreenFocusWithParams.
     */
    Runnable screenTask;
    private final FirebaseAnalytics analytics;
    /**
     * The context exactly as passed to getInstance; addStateParams uses it to check network
     * availability, and when it is null the state parameter gets no online/offline part.
     */
    Context context;

    private AnalyticsLogger(Context context) {
        // Firebase is bound to the application context, while the raw context is kept separately
        // in the field below.
        this.analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        this.context = context;
    }

    /**
     * Appends "_focus" to the name, so "editor" is sent as "editor_focus"; a null or empty name
     * sends nothing. It does not test enabled itself: the public overload tests it, and the
     * delayed screen task is only scheduled after the flag was checked.
     */
    private void logFocusEvent(String name, Bundle bundle) {

        if (StringUtils.isEmpty(name))
            return;

        this.analytics.logEvent(name + "_focus", bundle);
    }

    /**
     * The explicit licence type wins: ADS "AD", PER_FEATURE the purchase count plus "FT" (3
     * purchases give "3FT"), then "PL", "SL", "LTL". Without a matching type, a trial gives "TL",
     * an owned licence "OL", and an available licence of type pass_code or rewarded gives "PCL" or
     * "RL". Anything else returns null, and addStateParams then adds no licence suffix.
     */
    public static String getLicenceCode() {

        Monetizer.LicenceType licenceType = Monetizer.getLicenceType();
        if (licenceType != null) {
            switch (licenceType) {
                case ADS:
                    return "AD";
                case PER_FEATURE:
                    return Monetizer.getInAppPurchaseCount() + "FT";
                case PERIOD_LICENCE:
                    return "PL";
                case SUBSCRIPTION_LICENCE:
                    return "SL";
                case LIMITLESS_LICENCE:
                    return "LTL";
            }
        }

        if (Monetizer.isTrialLicence()) {
            return "TL";
        }

        Monetizer.MonetizationState monetizationState = Monetizer.getMonetizationState();
        if (monetizationState != null) {

            if (monetizationState.isOwnedLicence()) {
                return "OL";
            } else if (monetizationState.licenceAvailable) {

                // Objects.equals lets a null licence type fall through both branches instead of
                // throwing, ending at the null return.
                if (Objects.equals(monetizationState.licence.type, "pass_code"))
                    return "PCL";
                else if (Objects.equals(monetizationState.licence.type, "rewarded"))
                    return "RL";
            }
        }

        return null;
    }

    /**
     * Stores the flag statically and, when the instance already exists, forwards it to Firebase
     * right away; otherwise getInstance forwards it at creation time.
     */
    public static void setEnabled(boolean enable) {

        enabled = enable;
        if (instance != null)
            instance.analytics.setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * True only when the flag is on and Firebase is bound; it reads the shared instance, so
     * getInstance must have run before this is called.
     */
    public static boolean isReady() {
        return enabled && instance.analytics != null;
    }

    /**
     * Work is handed to the store's executor. A single addition above 1000 questions sets the
     * has_q_a_over_thousand property, and a running total above 1000 replaces the stored maximum
     * only when larger: totals 1200 then 1100 leave 1200 stored.
     */
    private void scheduleAddedQuestionsStats(CacheStore statistics, int quantity, int total, QPackage qpackage) {

        statistics.execute(new Runnable() {
            @Override
            public void run() {

                if (quantity > 1000) {
                    setUserProperty("has_q_a_over_thousand", true);
                }

                if (total > 1000) {

                    final CacheStore cacheStore = getLogStore();
                    if (total > cacheStore.getInt("max_added_qna_from_one_qproject_count", 0)) {

                        cacheStore.putInt("max_added_qna_from_one_qproject_count", total);
                    }
                }
            }
        });
    }

    /**
     * Runs on the thread started by logLeaveExerciser. The bundle gets test, summary and state
     * parameters; a test in state 6 also gets its score and possibly a graded event, and
     * "leave_exerciser" follows when isReady holds. Any exception, such as a missing test or copy
     * sheet, is printed and drops the rest of the report.
     */
    private void logExerciserResult(TestManager tm) {

        try {
            final Test test = tm.getCurrentTest();
            final CopySheet copySheet = tm.getTestCopySheet();
            final Bundle bundle = new Bundle();
            addTestInfo(bundle, test);
            addStateParams(bundle);

            // Each use of a named reader bumps its own counter, "player_use_count_" plus the
            // reader name.
            String readerName = test.getStringExtra("quasatro_reader_name");
            if (!StringUtils.isEmpty(readerName))
                getLogStore().increment("player_use_count_" + readerName);

            // Only a test in state 6 has its copy sheet rated and the end-of-quiz bookkeeping
            // below.
            if (test.state == 6) {

                double score = copySheet.getRating().eval();
                bundle.putDouble(FirebaseAnalytics.Param.SCORE, score);
                String eventName = "leave_exerciser_eval";
                String name = test.getStringExtra("quasatro_reader_name");

                if (name != null) {

                    // Suffix "_0" when the reader name contains ExerciseActivity's canonical class
                    // name, "_1" for any other reader, and no suffix when the extra is absent.
                    if (name.contains(ExerciseActivity.class.getCanonicalName())) {
                        eventName += "_0";
                    } else {
                        eventName += "_1";
                    }
                }

                // Only scores of 0.75 or more send the graded event: 1.0 gives e.g.
                // "leave_exerciser_eval_0_ok", 0.8 gives "leave_exerciser_eval_0_good", and 0.6
                // sends nothing here.
                if (score >= 0.75) {

                    if (score >= 1.0)
                        eventName += "_ok";
                    else
                        eventName += "_good";

                    analytics.logEvent(eventName, bundle);
                }

                // Deferred to the log store's executor: records the quiz end time and mirrors a
                // positive total_play_time into a user property; zero or absent leaves the
                // property untouched.
                getLogStore().execute(new Runnable() {
                    @Override
                    public void run() {

                        getLogStore().putLong("last_quiz_end", System.currentTimeMillis());

                        int totalPlayTime = getLogStore().getInt("total_play_time", 0);
                        if (totalPlayTime > 0)
                            setUserProperty("total_play_time", totalPlayTime);
                    }
                });
            }

            // Sent for every test state with the same bundle, so for a state-6 test it also
            // carries the score.
            if (isReady()) {
                analytics.logEvent("leave_exerciser", bundle);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Target of the runnable built by logDispositionDelayed: disposition 3 and name "rate" send
     * "rate_dispo" with disposition "3" as a string.
     */
    private void logDelayedDisposition(int disposition, String name) {

        Bundle bundle = new Bundle();
        bundle.putString("disposition", "" + disposition);
        analytics.logEvent(name + "_dispo", bundle);
    }

    /**
     * Forwards with a null origin, so the change is never marked enforced and the bundle gets no
     * origin.
     */
    private void logAdsPlanChange(boolean optin, int changeState) {
        logAdsPlanChangeWithOrigin(optin, changeState, null);
    }

    private void logAdsPlanChangeWithOrigin(boolean optin, int changeState, String origin) {
        logAdsPlanEvent(optin, changeState, origin);
    }

    /**
     * Sends a billing_event named after the change, then a dedicated opt-in or opt-out event when
     * ready, and stamps the first opt-in time. For example an opt-in with state 2 from origin
     * "MainActivity" is named "opt_in_ads_plan_2_ef", while state 0 from the billing screen stays
     * "opt_in_ads_plan".
     */
    private void logAdsPlanEvent(boolean optIn, int state, String origin) {

        String eventName;
        if (optIn) {
            // Locale.US keeps the formatted name independent of the device language; a state of 0
            // or less adds no numeric suffix.
            eventName = String.format(Locale.US, "opt_in_ads_plan%s", (state > 0 ? "_" + state : ""));
        } else {
            eventName = "opt_out_ads_plan";
        }

        // an opt-in requested from outside the billing screen is considered enforced
        boolean enforced = false;
        if (origin != null && optIn && !origin.equals(BillingProductActivity.class.getSimpleName())) {
            eventName += "_ef";
            enforced = true;
        }

        // The billing_event goes out first and applies its own isReady check inside
        // logBillingEvent.
        logBillingWithOrigin(eventName, origin);

        Bundle bundle = new Bundle();
        if (!StringUtils.isEmpty(origin)) {
            bundle.putString("origin", origin);
        }

        if (optIn) {

            if (isReady()) {
                if (state > 0)
                    bundle.putInt("change", state);

                bundle.putString("cause", enforced ? "enforced" : "requested");
                analytics.logEvent("opt_in_ads_plan", bundle);
            }

            // Written only the first time and then kept, regardless of the enabled flag;
            // getFirstAdsOptInTime reads it back, -1 when never set.
            CacheStore cacheStore = getLogStore();
            if (!cacheStore.contains("first_time_opt_in_ads_based_plan")) {
                cacheStore.putLong("first_time_opt_in_ads_based_plan", System.currentTimeMillis());
            }

        } else if (isReady()) {

            // On opt-out, quantity is the points earned beyond the welcome grant and change is the
            // points spent as computed by getSpentPoints.
            bundle.putDouble("quantity", getExtraEarnedPoints());
            bundle.putDouble("change", getSpentPoints());
            analytics.logEvent("opt_out_ads_plan", bundle);
        }
    }

    /**
     * Every billing action is funnelled into one "billing_event" whose name parameter tells them
     * apart; nothing is sent unless isReady holds.
     */
    private void logBillingEvent(String eventName, String origin) {

        if (!isReady())
            return;

        Bundle bundle = new Bundle();
        bundle.putString("name", eventName);
        if (!StringUtils.isEmpty(origin))
            bundle.putString("origin", origin);

        analytics.logEvent("billing_event", bundle);

    }

    /**
     * Checks only the enabled flag, not isReady; a null or empty origin leaves the bundle empty.
     */
    private void logInterpreterUpdate(String origin) {

        if (!enabled)
            return;

        Bundle bundle = new Bundle();
        if (!StringUtils.isEmpty(origin))
            bundle.putString("origin", origin);

        analytics.logEvent("interpreter_app_update", bundle);
    }

    /**
     * A null name sends nothing; an empty origin is simply left out of the bundle.
     */
    private void logSettingsChanged(String name, String origin) {

        if (!isReady() || name == null)
            return;

        Bundle bundle = new Bundle();
        if (!StringUtils.isEmpty(origin))
            bundle.putString("origin", origin);
        bundle.putString("name", name);
        analytics.logEvent("settings_changed", bundle);
    }

    /**
     * Labels the request as a period: 7 days gives "P7D", or "P7D+ads" when ads are on. A null
     * adsState derives it from the current state: ads count as on when the app is not ads-free and
     * an ads plan is available. quantity holds the day count.
     */
    private void logTrialRequest(int duration, String origin, Boolean adsState) {

        if (!isReady())
            return;

        Bundle bundle = new Bundle();
        if (!StringUtils.isEmpty(origin)) {

            bundle.putString("origin", origin);
        }

        boolean adsOptIn;
        if (adsState != null)
            adsOptIn = adsState;
        else
            adsOptIn = !Monetizer.isAdsFree() && Monetizer.isAdsPlanAvailable();

        String eventName = "P" + duration + "D";
        bundle.putString("item_name", adsOptIn ? eventName + "+ads" : eventName);

        bundle.putDouble("quantity", duration);
        addStateParams(bundle);

        analytics.logEvent("trial_request_init", bundle);
        // The same event name is also mirrored as a generic system_event.
        logSystemEvent("trial_request_init");
    }

    /**
     * Trial details are added only when TrialManager is initialized and a trial is given; change
     * holds its elapsed time in days, quantity its length in days.
     */
    private void logTrialRevoked(TrialInfo lastTrialFound, String origin) {

        if (!isReady()) {
            return;
        }

        Bundle b = new Bundle();
        if (!StringUtils.isEmpty(origin)) {
            b.putString("origin", origin);
        }

        if (TrialManager.isInitialized() && (lastTrialFound != null)) {
            b.putString("item_name", "P" + lastTrialFound.getTrialDurationDays() + "D");
            b.putDouble("quantity", lastTrialFound.getTrialDurationDays());
            b.putDouble("change", lastTrialFound.getElapsedTime(TimeUnit.DAYS));
        }

        analytics.logEvent("trial_revoked", b);
        logSystemEvent("trial_revoked");
    }

    /**
     * Builds the "state" parameter from connectivity and licence code, e.g. "online+SL". Without a
     * context the connectivity part is empty, so an ADS licence alone gives "+AD"; with neither
     * part nothing is put. A null bundle is ignored.
     */
    private void addStateParams(Bundle bundle) {

        if (bundle != null) {

            // Empty when no context is held, otherwise "online" or "offline" from the device's
            // network check.
            String state = context != null ? DeviceChecks.isNetworkAvailable(context) ? "online" : "offline" : "";
            String b = getLicenceCode();
            if (!StringUtils.isEmpty(b)) {
                state += "+" + b;
            }

            if (!StringUtils.isEmpty(state))
                bundle.putString("state", state);
        }
    }

    private void addTestParams(Bundle b, TestManager test) {

        addTestInfo(b, test.getCurrentTest());
    }

    /**
     * Adds the reader name, a bounded duration and the summary parameters, and as a side effect
     * stamps "player_last_use_" plus the reader name with the current time.
     */
    private void addTestInfo(Bundle b, Test test) {

        String readerName = test.getStringExtra("quasatro_reader_name");
        if (!StringUtils.isEmpty(readerName)) {

            b.putString("reader_name", readerName);

            getLogStore().putLong("player_last_use_" + readerName, System.currentTimeMillis());
        }

        Questionnaire questionnaire = test.getQuestionnaire();
        if (questionnaire.getConfig() != null) {
            long duration = questionnaire.getConfig().getDuration();
            // Durations are in milliseconds; only values above zero and below 18000000 are
            // reported, converted to whole seconds, so 90000 ms becomes 90.
            if (duration > 0 && duration < 18000000L) {

                b.putLong("duration", TimeUnit.SECONDS.convert(duration, TimeUnit.MILLISECONDS));
            }
        }

        addSummaryParams(b, questionnaire.getSummary());

    }

    /**
     * Id and title fall back to "unknown_<Class>_id" and "unknown_<Class>_title" when empty, and
     * the title is lower-cased. The item is cast to IDHolder; any exception is printed and leaves
     * the bundle partly filled.
     */
    private void addItemParams(Bundle bundle, IconItem item) {

        try {

            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item != null ? (StringUtils.isEmpty(((IDHolder) item).getId()) ? "unknown_" + item.getClass().getSimpleName() + "_id" : ((IDHolder) item).getId()) : "unknown_" + item.getClass().getSimpleName() + "_id");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item != null ? (StringUtils.isEmpty(item.getTitle()) ? "unknown_" + item.getClass().getSimpleName() + "_title" : item.getTitle().toLowerCase()) : "unknown_" + item.getClass().getSimpleName() + "_title");

            bundle.putBoolean("has_description", item != null && !StringUtils.isEmpty(StringUtils.trim(item.getDescription())));
            // has_picture is stored as the string "true" or "false", while has_description is a
            // boolean.
            bundle.putString("has_picture", item != null && !StringUtils.isEmpty(item.getIconUri()) ? "true" : "false");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null package or a package without summary adds nothing to the bundle.
     */
    private void addPackageParams(Bundle b, QPackage qPackage) {

        if (qPackage == null) {
            return;
        }

        QSummary summary = qPackage.getSummary();
        if (summary != null) {
            addSummaryParams(b, summary);
        }
    }

    /**
     * An empty or null list is "empty" with count 0; results together with a non-empty ErrorReport
     * are "invalid"; every other case, including other exception types, is "success" with the
     * result count.
     */
    private void logImportResultList(List results, Throwable exception, String sourceType, int totalAIcost) {

        if (results == null || results.isEmpty()) {
            logImportQa(sourceType, "empty", 0, totalAIcost);
        } else if (exception != null) {

            final ImportCallbacks.ErrorReport e = exception instanceof ImportCallbacks.ErrorReport ? (ImportCallbacks.ErrorReport) exception : null;
            if (e != null && !e.isEmpty()) {
                logImportQa(sourceType, "invalid", results.size(), totalAIcost);
            } else {
                logImportQa(sourceType, "success", results.size(), totalAIcost);
            }
        } else
            logImportQa(sourceType, "success", results.size(), totalAIcost);
    }

    /**
     * Adds item params, subject and level titles with "_undefined" fallbacks, config flags,
     * language, question and contributor counts. Any exception is printed, and the parameters
     * added before it stay in the bundle.
     */
    private void addSummaryParams(Bundle b, QSummary summary) {

        try {

            addItemParams(b, summary);
            b.putString("subject", summary.hasSubject() ? summary.getSubject().getTitle() : "subject_undefined");
            b.putString("knowledgeLevel", summary.getLevel() != null ? summary.getLevel().getTitle() : "level_undefined");
            b.putBoolean("config_randomise", summary.isRandomEnable());
            b.putBoolean("config_smart_choice", summary.getConfig() != null && summary.getConfig().isSmartChoiceEnable());
            b.putString("config_language", summary.getConfig() != null && !StringUtils.isEmpty(summary.getConfig().getLanguage()) ? summary.getConfig().getLanguage() : "unknown");

            b.putInt("question_count", summary.getConfig() != null ? summary.getConfig().getTotalQuestionCount() : 0);
            b.putInt("contributor_count", summary.getContributors() != null ? summary.getContributors().size() : 0);
            String characteristics = "";
            // A duration below zero or at least 18000000 is tagged "limitless"; other durations
            // write no characteristics key.
            long playTime = summary.getConfig().getDuration();
            if (playTime < 0 || playTime >= 18000000L) {
                characteristics = "limitless";
            }

            if (!TextUtils.isEmpty(characteristics)) {
                b.putString("characteristics", characteristics);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A QcmFile whose system is the environment's own is "qp_project", any other QcmFile is
     * "qcm_file", and every other package type is "unknown".
     */
    private String getPackageType(QPackage qPackage) {

        String packageType;
        if (qPackage instanceof QcmFile) {
            if (qPackage.getSystem() == DataManager.getEnvironment().getSystem())
                packageType = "qp_project";
            else
                packageType = "qcm_file";
        } else {
            packageType = "unknown";
        }

        return packageType;
    }

    /**
     * Event name joins source and state, e.g. "import_q_a_qxt_success". question_count is kept
     * even when 0, cost only when positive, and state params are always added.
     */
    private void logImportQa(String source, String state, int count, int aiCost) {

        if (!enabled) {
            return;
        }

        Bundle bundle = new Bundle();

        if (count >= 0)
            bundle.putInt("question_count", count);

        if (aiCost > 0)
            bundle.putInt("cost", aiCost);

        addStateParams(bundle);
        this.analytics.logEvent("import_q_a_" + source + "_" + state, bundle);
    }

    /**
     * Later calls ignore their context and return the first instance. The static flag is applied
     * to Firebase right after creation, so an earlier setEnabled takes effect here.
     */
    public static AnalyticsLogger getInstance(Context context) {

        if (instance != null)
            return instance;

        instance = new AnalyticsLogger(context);
        instance.analytics.setAnalyticsCollectionEnabled(enabled);

        return instance;
    }

    /**
     * Receives canceled, timeout or completed as state from logTestFinishedFrom; state params are
     * added last, after the test info.
     */
    private void logTestFinished(String origin, String state, TestManager testManager) {

        Bundle bundle = new Bundle();
        bundle.putString("origin", origin);
        addTestParams(bundle, testManager);
        bundle.putString("cause", state);

        addStateParams(bundle);
        analytics.logEvent("test_finished", bundle);
    }

    /**
     * Highest question count that any edited project reached, kept up to date by onFileSystemEvent
     * in mode 3.
     */
    public int getMaxProjectQuestionCount() {
        return DataManager.getStore("log").getInt("log_max_qproject_question_edition_count", 0);
    }

    /**
     * With a positive quantity, logs the addition, raises qna_added_count at once and mirrors it
     * as a user property, then hands the threshold checks to a new thread: 5 added to a stored 20
     * writes 25. The leave_editor event is sent for any non-null package.
     */
    public void logQuestionsAdded(QPackage qPackage, int quantity, Integer total) {

        if (qPackage == null) {
            return;
        }

        final Bundle bundle = new Bundle();
        addStateParams(bundle);
        if (quantity > 0) {

            bundle.putInt("quantity", quantity);
            // The total argument is reported under cost, not as a question count.
            if (total != null)
                bundle.putDouble("cost", total);
            analytics.logEvent("editor_q_and_a_added", bundle);

            final int producedQuantity = quantity;
            final CacheStore statistics = getLogStore();
            final int addedTotal = statistics.getInt("qna_added_count", 0) + quantity;
            statistics.putInt("qna_added_count", addedTotal);
            setUserProperty("qna_added_count", addedTotal);
            // The new thread only submits work to the log store's executor through
            // scheduleAddedQuestionsStats.
            new Thread(() -> scheduleAddedQuestionsStats(statistics, producedQuantity, addedTotal, qPackage)).start();
        }

        final Bundle statBundle = new Bundle();
        addPackageParams(statBundle, qPackage);

        if (isReady()) {
            analytics.logEvent("leave_editor", statBundle);
        }
    }

    /**
     * Origin is the simple class name of the context, or null when none is given.
     */
    public void onTrialRevoked(TrialInfo lastTrialFound, Context context) {
        logTrialRevoked(lastTrialFound, context != null ? context.getClass().getSimpleName() : null);
    }

    public void logEmailForImprovement(String source, Integer quantity) {
        logEmailForImprovementFrom(source, null, quantity);
    }

    /**
     * Dispatches on which storage system changed: the library gives install or update events, the
     * file manager a detection event only for new unknown files, the environment tracks created
     * projects and per-project question counts, and any other system logs builds in mode 1. Any
     * error, such as an unreadable file, is printed and swallowed.
     */
    public void onFileSystemEvent(QSystem system, int mode, String uri) {

        try {

            final Bundle b = new Bundle();
            String eventName = null;

            // modes: 1 built, 3 edited, 4 created
            if (mode == 1 || mode == 4 || mode == 3) {

                // The file is read and its package params added for every handled mode, before the
                // event name is chosen.
                final QcmFile qcmFile = system.read(uri);
                addPackageParams(b, qcmFile);

                // Systems are compared by identity, so only the exact instance held by each
                // manager matches.
                if (system == DataManager.getLibraryManager().getSystem()) {
                    if (mode == 4) {

                        eventName = "qpm_install";
                    } else {

                        eventName = "qpm_update";
                    }
                } else if (system == DataManager.getFileManager().getSystem() && mode == 4 && !DataManager.getFileManager().contains(uri)) {

                    eventName = "qcm_file_detected";

                } else if (system == DataManager.getEnvironment().getSystem()) {

                    if (mode == 4) {
                        eventName = "qproject_created";
                        Uri parsedUri = Uri.parse(uri);

                        WorkspaceStorage workspaceStorage = QcmMaker.getWorkspace();
                        String logTarget;
                        // The target parameter is only added on API level 29 and above.
                        if (Build.VERSION.SDK_INT >= 29) {

                            if (workspaceStorage.isMainDirectory(parsedUri)) {
                                logTarget = "main_working_directory";
                            } else if (workspaceStorage.isInsideWorkspace(parsedUri)) {
                                logTarget = "inside_working_directory";
                            } else {
                                logTarget = "outside_working_directories";
                            }
                            b.putString("target", logTarget);
                        }
                    } else if (mode == 3) {

                        // Question counts are kept per project title, so projects sharing a title
                        // share one entry. getCreatedProjectCount counts these keys,
                        // getEditedQuestionCount sums them, and a new maximum also records the
                        // project id and updates the user property.
                        CacheStore logQProjectQa = DataManager.getStore("log_qproject_question_edition_count");
                        CacheStore statistics = DataManager.getStore("log");
                        int questionCount = qcmFile.getSummary().getConfig().getTotalQuestionCount();
                        logQProjectQa.putInt(qcmFile.getSummary().getTitle(), questionCount);
                        if (questionCount > statistics.getInt("log_max_qproject_question_edition_count", 0)) {

                            statistics.putInt("log_max_qproject_question_edition_count", questionCount);
                            statistics.putString("log_qp_id_with_maxqproject_question_edition_count", qcmFile.getSummary().getId());
                            setStringUserProperty("qp_max_qna_count", "" + getMaxProjectQuestionCount());
                        }
                    } else {
                        // Other modes on the environment system send no event.
                        return;
                    }

                } else if (mode == 1) {

                    // Build question counts are kept per title and summed by
                    // getBuildQuestionCount.
                    CacheStore buildQa = DataManager.getStore("log_build_qa_count");
                    int questionCount = qcmFile.getSummary().getConfig().getTotalQuestionCount();
                    buildQa.putInt(qcmFile.getSummary().getTitle(), questionCount);
                    eventName = "qcm_file_built";
                    // File length is converted to Kb with two decimals.
                    b.putDouble("content_length", SizeUtils.convert("Kb", qcmFile.length(), 2).getValue());

                } else
                    return;

                // The flag is only checked here, so the stores above are updated even while
                // analytics is off.
                if (enabled && !StringUtils.isEmpty(eventName))
                    analytics.logEvent(eventName, b);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTrialStarted(Context context) {
        logTrialStarted(context != null ? context.getClass().getSimpleName() : null);
    }

    /**
     * Per-package play counters keyed by summary id, filled by logTestPlay.
     */
    public CacheStore getPlayCountStore() {
        return DataManager.getStore("log_quiz_play_count");
    }

    /**
     * Event name joins source and the absolute value: source "menu" and value -2 give
     * "email_us_for_improve_menu2"; type goes to origin. value must be non-null because Math.abs
     * unboxes it.
     */
    public void logEmailForImprovementFrom(String type, String source, Integer value) {

        if (!enabled)
            return;

        Bundle bundle = new Bundle();
        bundle.putString("origin", type);
        analytics.logEvent("email_us_for_improve_" + (StringUtils.isEmpty(source) ? "" : source) + Math.abs(value), bundle);

    }

    public void logProjectImport(String origin, QPackage qPackage, boolean renamed) {

        if (!enabled)
            return;

        final Bundle b = new Bundle();
        addPackageParams(b, qPackage);
        b.putBoolean("was_renamed", renamed);
        b.putString("origin", origin);

        addStateParams(b);
        analytics.logEvent("editor_qp_import", b);
    }

    public void logRankState() {
        logSystemWarning("ts.rk_state_31");
    }

    /**
     * Total earned points minus the welcome grant from the configuration; negative when fewer
     * points were earned than granted.
     */
    public double getExtraEarnedPoints() {
        return getTotalEarnedPoints() - getWelcomePoints();
    }

    /**
     * Goes out both as a billing_event and as a system_event through logBillingAction, named e.g.
     * "request_exchange_<id>_1".
     */
    public void logExchangeRequest(String participationId, int resultCode) {
        logBillingAction("request_exchange_" + participationId + "_" + resultCode);
    }

    /**
     * content_length is the filter's count for that subject; page, subject and filter must all be
     * non-null.
     */
    public void logPageContentFiltered(Filterable page, Subject subject, SubjectCatalog.Listing filter) {

        if (!enabled)
            return;

        if (page == null || subject == null || filter == null)
            return;

        final Bundle b = new Bundle();
        b.putString("page_title", page.getClass().getSimpleName());
        addItemParams(b, subject);
        b.putInt("content_length", filter.countFor(subject));
        analytics.logEvent("page_content_filtered", b);
    }

    public void logTsunUp() {
        logSystemWarning("tsun_up");
    }

    /**
     * Drops the install usage time and last synchronization time from the returned map;
     * restoreStatistics writes such a map back.
     */
    public Map getStatistics() {

        Map info = getLogStore().getAll();
        info.remove("install_usage_time");
        info.remove("last_synchronization_time");
        return info;
    }

    public void logExerciseSpeaking() {
        if (!enabled)
            return;

        analytics.logEvent("exercise_speaking", null);
    }

    public void logSaveCopy(String source, QPackage qPackage, String time) {

        if (!enabled)
            return;

        final Bundle b = new Bundle();
        addPackageParams(b, qPackage);
        b.putString("origin", source);

        analytics.logEvent("qpackage_save_copy", b);
    }

    public void logUnknownLanguage(String lang) {

        if (!enabled)
            return;

        analytics.logEvent("ukwn_lang_" + lang, null);

    }

    public int getAddedQuestionCount() {

        return getLogStore().getInt("qna_added_count", 0);

    }

    /**
     * With a test manager, the detailed report runs on a new thread and this returns; otherwise a
     * bare "leave_exerciser" with no parameters is sent.
     */
    public void logLeaveExerciser(final ExerciseHost exercise) {

        if (exercise != null) {
            final TestManager tm = exercise.getTestManager();
            if (tm != null) {

                new Thread(() -> logExerciserResult(tm)).start();
                return;
            }
        }

        analytics.logEvent("leave_exerciser", null);
    }

    public void logDownloadWebPreview(QPackage qPackage) {

        if (!enabled)
            return;

        if (qPackage == null)
            return;

        try {

            Bundle bundle = new Bundle();
            addPackageParams(bundle, qPackage);
            analytics.logEvent("download_web_preview", bundle);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * disposition is made non-negative and used as suffix and as user property "on_<eventKey>":
     * "rate" with -2 gives event "rate_2" and property value "2". connected is the user's
     * connection state, or "unknown" without a user.
     */
    public void logConnectedEvent(String cause, String eventKey, int disposition) {

        if (!enabled)
            return;

        disposition = Math.abs(disposition);
        Bundle bundle = new Bundle();
        bundle.putString("origin", cause);
        bundle.putString("connected", DataManager.getUser() != null ? "" + NetworkStatus.getConnectionState(DataManager.getUser()) : "unknown");

        addStateParams(bundle);
        analytics.logEvent(eventKey + "_" + disposition, bundle);
        analytics.setUserProperty("on_" + eventKey, "" + disposition);

    }

    /**
     * Earned points minus the reward amount, floored at 0: 50 earned with a reward of 20 gives 30,
     * while 10 earned gives 0.
     */
    public double getSpentPoints() {

        int d = getTotalEarnedPoints();
        double result = d <= 0 ? 0 : d - PremiumAccessManager.getInstance().getRewardAmount();
        return result > 0 ? result : 0;
    }

    public void logFeatureNotFound(String itemViewUri, QPackage qPackage, QcmMaker.OpenMode openMode) {

        if (!enabled)
            return;

        if (qPackage == null)
            return;

        final Bundle bundle = new Bundle();
        addPackageParams(bundle, qPackage);
        if (openMode != null)
            bundle.putString("origin", openMode.name().toLowerCase());

        analytics.logEvent("feature_nfd_" + itemViewUri, bundle);
    }

    /**
     * The system_event is attempted either way; the dedicated event goes out only for installs, so
     * "reader" and true sends "reader_installed" on both.
     */
    public void logInstallState(String itemName, boolean installed) {

        String eventName = itemName + "_" + (installed ? "installed" : "uninstalled");
        logSystemEvent(eventName);
        if (installed)
            analytics.logEvent(eventName, null);
    }

    public void logUserRegistered(User user) {
        if (!enabled)
            return;

        analytics.logEvent("user_registered", null);
        updateUserProperties(user);
    }

    public int getTotalEarnedPoints() {
        return getLogStore().getInt("total_earned_premium_pts", 0);
    }

    /**
     * Same shape as logConnectedEvent, with type as the event name prefix and the "on_" property
     * key.
     */
    public void logDispositionEvent(String cause, String type, int disposition) {

        if (!enabled)
            return;

        disposition = Math.abs(disposition);
        Bundle bundle = new Bundle();
        bundle.putString("origin", cause);
        bundle.putString("connected", DataManager.getUser() != null ? "" + NetworkStatus.getConnectionState(DataManager.getUser()) : "unknown");

        addStateParams(bundle);
        analytics.logEvent(type + "_" + disposition, bundle);
        analytics.setUserProperty("on_" + type, "" + disposition);
    }

    public void logOpenQuizPreview(QPackage qPackage) {

        if (!isReady())
            return;

        Bundle bundle = new Bundle();
        if (qPackage != null)
            addPackageParams(bundle, qPackage);

        analytics.logEvent("open_quiz_preview", bundle);
    }

    /**
     * Apart from id and gender, profile fields are reported as presence flags ("true"/"false")
     * rather than values. Ends with a state-change event and a resync of the usage counters.
     */
    public void updateUserProperties(User user) {

        if (!enabled)
            return;

        if (user == null)
            return;

        analytics.setUserId(!StringUtils.isEmpty(user.getId()) ? user.getId() : "unknown");
        analytics.setUserProperty("gender", !StringUtils.isEmpty(user.getGender()) ? user.getGender() : "unknown");
        analytics.setUserProperty("email", "" + !StringUtils.isEmpty(user.getEmail()));
        analytics.setUserProperty("hasPhoto", "" + !StringUtils.isEmpty(user.getPictureUri()));
        analytics.setUserProperty("hasFirstName", "" + !StringUtils.isEmpty(user.getFirstName()));
        analytics.setUserProperty("hasBibliography", "" + !StringUtils.isEmpty(user.getBibliography()));
        analytics.setUserProperty("webSite", "" + !StringUtils.isEmpty(user.getWebSite()));
        // qpm_disposition comes from the preferences, 0 when unset.
        analytics.setUserProperty("qpm_disposition", "" + DataManager.getPreferences().getInt("disposition", 0));
        analytics.setUserProperty("exposed", "" + user.isExposed());

        analytics.logEvent("user_state_changed", null);
        syncUserProperties();
    }

    /**
     * Sums every per-package play count; any failure reading or converting a value yields 0 for
     * the whole sum.
     */
    public int getPlaySessionCount() {

        try {

            int total = 0;
            Map<?, ?> logs = getPlayCountStore().getAll();
            for (Map.Entry<?, ?> log : logs.entrySet()) {
                total += ResourceUtils.toInt(log.getValue());
            }

            return total;

        } catch (Exception e) {
            return 0;
        }
    }

    public void logShown(String action, String item) {

        if (!enabled)
            return;

        Bundle bundle = new Bundle();
        bundle.putString("origin", action);
        addStateParams(bundle);
        analytics.logEvent("shown_" + item, bundle);

    }

    public void logQuestionEdition(String origin, QPackage qPackage) {

        if (!enabled)
            return;

        QSummary summary = qPackage.getSummary();
        Bundle b = new Bundle();
        addItemParams(b, summary);
        b.putString("origin", origin);

        analytics.logEvent("qproject_question_edition", b);
    }

    public void logNoSdcardForDemo() {

        if (!enabled)
            return;

        analytics.logEvent("no_sdcard_for_demo", null);

    }

    public int getBuildQuestionCount() {

        try {

            int total = 0;
            Map<?, ?> logs = DataManager.getStore("log_build_qa_count").getAll();
            for (Map.Entry<?, ?> log : logs.entrySet()) {
                total += ResourceUtils.toInt(log.getValue());
            }

            return total;

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * reason 2 selects "interpreter_obsolete"; every other reason sends "interpreter_unsafe", both
     * with the same fixed version value.
     */
    public void logInterpreterState(int reason) {

        if (!enabled)
            return;

        final Bundle bundle = new Bundle();
        final float version = 9.3f;
        bundle.putFloat("version", version);

        final String eventName = reason == 2 ? "interpreter_obsolete" : "interpreter_unsafe";
        analytics.logEvent(eventName, bundle);
    }

    /**
     * Adds no state parameters; logCustomEvent with addState true adds them.
     */
    public void logSimpleEvent(String name) {

        logEventWithParams(name, null);
    }

    public void logWorkspaceModeChanged(QcmMaker.WorkspaceMode workspaceMode) {

        if (!isReady())
            return;

        final Bundle bundle = new Bundle();
        if (workspaceMode != null)
            bundle.putString("name", workspaceMode.toString());

        analytics.logEvent("workspace_mode_changed", bundle);
    }

    /**
     * Number of distinct project titles recorded by onFileSystemEvent in mode 3.
     */
    public int getCreatedProjectCount() {

        return DataManager.getStore("log_qproject_question_edition_count").size();
    }

    public void logKnowledgeLevelEdited(final String cause, KnowledgeLevel level) {

        if (!enabled)
            return;

        if (level == null)
            return;

        final Bundle b = new Bundle();
        addItemParams(b, level);
        b.putString("origin", cause);

        analytics.logEvent("knowledge_level_edited", b);
    }

    public void logEventWithParams(String name, Bundle bundle) {

        logCustomEvent(name, bundle, false);
    }

    /**
     * Stamps the current time, which hasSynchronized and getLastSynchronizationTime read back.
     */
    public void markSynchronized() {
        getLogStore().putLong("last_synchronization_time", System.currentTimeMillis());
    }

    /**
     * Number of distinct packages played, whereas getPlaySessionCount sums all plays.
     */
    public int getPlayedQuizCount() {

        return getPlayCountStore().size();
    }

    /**
     * Sends the selection first; an edit event for the same cause may follow, so a level updated
     * 500 ms ago yields both events and one updated 2000 ms ago only the selection.
     */
    public void logKnowledgeLevelSelected(final String cause, KnowledgeLevel level) {

        if (!enabled)
            return;

        if (level == null)
            return;

        final Bundle b = new Bundle();
        addItemParams(b, level);
        b.putString("origin", cause);

        analytics.logEvent("knowledge_level_selected", b);

        // a level updated within the last second is treated as just edited
        final long recentActivity = 1000;
        if (System.currentTimeMillis() - level.getUpdatedAtTimeStamp() <= recentActivity)
            logKnowledgeLevelEdited(cause, level);
    }

    /**
     * Empty names are dropped. With addState, a missing bundle is created so the state parameter
     * is always attached; a given bundle is modified in place.
     */
    public void logCustomEvent(String name, Bundle bundle, boolean addState) {

        if (!enabled)
            return;

        if (TextUtils.isEmpty(name))
            return;

        if (addState) {

            if (bundle == null)
                bundle = new Bundle();

            addStateParams(bundle);
        }

        analytics.logEvent(name, bundle);
    }

    public void logScreen(Activity activity, String screenName) {

        logScreenWithClass(activity, screenName, null);

    }

    public int getEditedQuestionCount() {
        try {

            int total = 0;
            Map<?, ?> logs = DataManager.getStore("log_qproject_question_edition_count").getAll();
            for (Map.Entry<?, ?> log : logs.entrySet()) {
                total += ResourceUtils.toInt(log.getValue());
            }

            return total;

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Logged as a settings change named like "language=fr", with no origin.
     */
    public void logLanguageChanged(Locale base) {
        logSettingChanged("language=" + base.getLanguage());
    }

    public void onLicenceRegistered(Promise.PromiseResult e) {

        onLicenceRegisteredFrom(e, QcmMaker.getInstance().getCurrentActivity());
    }

    /**
     * Nothing happens while disabled or without an activity; className may be null.
     */
    public void logScreenWithClass(Activity activity, String screenName, String className) {

        if (!enabled || activity == null)
            return;

        this.analytics.setCurrentScreen(activity, screenName, className);
    }

    /**
     * Converts the stored milliseconds, e.g. 7200000 read in TimeUnit.HOURS gives 2.
     */
    public long getUsageTime(TimeUnit timeUnit) {
        return timeUnit.convert(getUsageMillis(), TimeUnit.MILLISECONDS);
    }

    public void logManagePropShortcut() {
        if (!enabled)
            return;

        analytics.logEvent("manage_prop_shortcut", null);
    }

    public void onLicenceRegisteredFrom(Promise.PromiseResult e, Activity activity) {

        logLicenceRegister(e, activity != null ? activity.getClass().getSimpleName() : null);
    }

    public long getUsageMillis() {

        return getLogStore().getLong("total_usage_time", 0L);
    }

    public void logMigrationCanceled() {
        if (!enabled)
            return;

        analytics.logEvent("migration_canceled", null);
    }

    /**
     * A reason extra, when present, becomes a suffix of "revoked_licence"; without it the bare
     * name is sent.
     */
    public void logLicenceRevoked(Entitlement entitlement) {

        if (!enabled || entitlement == null)
            return;

        Object revokedReason = entitlement.getExtra("reason");
        logSystemEvent("revoked_licence" + (revokedReason != null ? "_" + revokedReason : ""));
    }

    /**
     * Empty ids are ignored; the id is also kept in the user_properties store.
     */
    public void setUserId(String id) {

        if (StringUtils.isEmpty(id))
            return;

        analytics.setUserId(id);
        getUserPropertiesStore().putString("id", id);
    }

    CacheStore getUserPropertiesStore() {
        return DataManager.getStore("user_properties");
    }

    public void logMigrationCompleted() {
        if (!enabled)
            return;

        analytics.logEvent("migration_completed", null);
    }

    /**
     * Lifecycle owners and fragments are named by their simple class name, any other object by
     * toString, and null stays null.
     */
    public void onInterpreterUpdate(Object from) {

        String cause = from != null ? (from instanceof LifecycleOwner || from instanceof Fragment) ? from.getClass().getSimpleName() : from.toString() : null;
        logInterpreterUpdate(cause);
    }

    /**
     * A null value becomes an empty string; Firebase receives the string form while the store
     * keeps the value itself.
     */
    public void setUserProperty(String keyword, Object value) {

        if (value == null)
            value = "";

        this.analytics.setUserProperty(keyword, "" + value);
        getUserPropertiesStore().put(keyword, value);

    }

    /**
     * Returns the premium points granted by the welcome page, read from the configuration.
     */
    public double getWelcomePoints() {

        return QcmMaker.getInstance().getCacheStore().getDouble("e_p_welcome", 0.0);
    }

    public void logMigrationError(List failedContents) {

        if (!enabled)
            return;

        Bundle bundle = new Bundle();
        bundle.putInt(FirebaseAnalytics.Param.QUANTITY, failedContents != null ? failedContents.size() : 0);

        analytics.logEvent("migration_error", bundle);
    }

    public void logContentProviderView(Uri uri) {
        if (!enabled)
            return;

        if (uri == null)
            return;

        Bundle b = new Bundle();
        b.putString("provider_uri", uri.getHost() != null ? uri.getHost() : uri.toString());
        analytics.logEvent("request_content_provider_view", b);

    }

    /**
     * Unlike setUserProperty, the value is passed unchanged, null included; only an empty keyword
     * is rejected.
     */
    public void setStringUserProperty(String keyword, String value) {

        if (StringUtils.isEmpty(keyword))
            return;

        this.analytics.setUserProperty(keyword, value);
        getUserPropertiesStore().putString(keyword, value);
    }

    /**
     * True once logTestPlay has recorded both state 1 and state 0.
     */
    public boolean hasPlayedBothModes() {

        return hasPlayedMode(1) && hasPlayedMode(0);
    }

    public void logMigrationErrAbandoned() {
        if (!enabled)
            return;

        analytics.logEvent("migration_err_abandoned", null);
    }

    /**
     * host, scheme and authority are each added only when non-empty; provider_uri falls back to
     * the whole URI when there is no host.
     */
    public void logWebLinkView(Uri uri) {
        if (!enabled)
            return;

        if (uri == null)
            return;

        Bundle b = new Bundle();
        b.putString("provider_uri", uri.getHost() != null ? uri.getHost() : uri.toString());
        if (!StringUtils.isEmpty(uri.getHost()))
            b.putString("host", uri.getHost());

        if (!StringUtils.isEmpty(uri.getScheme()))
            b.putString("scheme", uri.getScheme());

        if (!StringUtils.isEmpty(uri.getAuthority()))
            b.putString("authority", uri.getAuthority());


        analytics.logEvent("request_web_link_view", b);
    }

    public void syncUserProperties() {

        analytics.setUserProperty("qp_played_count", "" + getPlayedQuizCount());
        analytics.setUserProperty("qp_play_session_count", "" + getPlaySessionCount());
        analytics.setUserProperty("qp_play_build_count", "" + getBuildQuestionCount());
        analytics.setUserProperty("qp_created_count", "" + getCreatedProjectCount());
        analytics.setUserProperty("qp_qna_edit_count", "" + getEditedQuestionCount());
        analytics.setUserProperty("qp_max_qna_count", "" + getMaxProjectQuestionCount());
    }

    /**
     * Checks the timestamp key that logTestPlay writes for each state,
     * "last_time_played_mode_mode" plus the mode.
     */
    public boolean hasPlayedMode(int mode) {

        CacheStore cacheStore = getLogStore();
        return cacheStore != null && cacheStore.contains("last_time_played_mode_mode" + mode);
    }

    public void logMigrationErrorNoChoice() {
        if (!enabled)
            return;

        analytics.logEvent("migration_error_no_choice", null);
    }

    /**
     * item_category holds the package type from getPackageType.
     */
    public void logShare(String origin, QPackage qPackage) {

        if (!enabled)
            return;

        if (qPackage == null) {
            return;
        }

        final Bundle b = new Bundle();
        addPackageParams(b, qPackage);

        b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, getPackageType(qPackage));
        b.putString("origin", origin);

        analytics.logEvent("qpackage_share", b);
    }

    /**
     * The sync time is stamped before the entries are copied, so an incoming
     * last_synchronization_time entry replaces the fresh stamp.
     */
    public void restoreStatistics(Map info) {

        CacheStore statistics = getLogStore();
        statistics.putLong("last_synchronization_time", System.currentTimeMillis());
        Set<Map.Entry<String, Object>> set = info.entrySet();
        for (Map.Entry<String, Object> e : set) {
            statistics.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Adds to a long counter and returns the new total: 5 on a stored 10 stores and returns 15.
     */
    long addToCounter(String name, long value) {

        CacheStore cacheStore = getLogStore();
        value += cacheStore.getLong(name, 0L);
        cacheStore.putLong(name, value);
        return value;
    }

    public void logMigrationErrRetry() {
        if (!enabled)
            return;

        analytics.logEvent("migration_err_retry", null);
    }

    public void logShareFailed(String origin) {
        if (!enabled)
            return;

        Bundle b = new Bundle();
        b.putString("origin", origin);
        analytics.logEvent("failed_qpackage_share", b);
    }

    /**
     * On the first init with analytics enabled, a signed-in user is reported as registered.
     * first_init is only cleared when enabled, so a run with analytics off leaves it true for a
     * later run.
     */
    public void init() {

        if (!enabled) {
            return;
        }

        if (DataManager.getPreferences().getBoolean("first_init", true)) {

            if (DataManager.isUserSignedIn()) {
                logUserRegistered(DataManager.getUser());
            }
        }

        DataManager.getPreferences().putBoolean("first_init", false);
    }

    public void logMigrationFailed(Throwable e) {
        if (!enabled)
            return;

        analytics.logEvent("migration_failed", null);
    }

    /**
     * The correction mode stays 0 when any link of the chain fails, so the event is still sent as
     * "test_correction_0".
     */
    public void logTestCorrection(String source, TestManager tm) {

        if (!enabled)
            return;

        int reviewMode = 0;

        try {
            reviewMode = tm.getCurrentTest().getQuestionnaire().getSummary().getConfig().getShowCorrectionMode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Bundle b = new Bundle();
        b.putString("origin", source);
        addTestParams(b, tm);

        addStateParams(b);
        analytics.logEvent("test_correction_" + reviewMode, b);
    }

    public void logMigrationFailedAbandoned() {
        if (!enabled)
            return;

        analytics.logEvent("migration_failed_abandoned", null);
    }

    public void logReviewTestChoice(String origin, TestManager testManager) {
        if (!enabled)
            return;

        final Bundle b = new Bundle();
        b.putString("origin", origin);
        addTestParams(b, testManager);

        addStateParams(b);
        analytics.logEvent("review_test_choice", b);
    }

    public boolean hasSynchronized() {

        return getLogStore().contains("last_synchronization_time");
    }

    public void logMigrationFailedNoChoice() {
        if (!enabled)
            return;

        analytics.logEvent("migration_failed_no_choice", null);
    }

    public void logViewCodeStore() {
        logViewCodeStoreFrom("shop");
    }

    public void logMigrationFailedRetry() {
        if (!enabled)
            return;

        analytics.logEvent("migration_failed_retry", null);
    }

    /**
     * origin is sent under the key cause, and an empty origin is left out.
     */
    public void logViewCodeStoreFrom(String origin) {
        if (!isReady())
            return;

        final Bundle b = new Bundle();
        if (!StringUtils.isEmpty(origin))
            b.putString("cause", origin);
        analytics.logEvent("request_view_code_store", b);
    }

    public void logMigrationPaused() {
        if (!enabled)
            return;

        analytics.logEvent("migration_paused", null);
    }

    public void logWebLinkCrop(String origin) {
        if (!enabled)
            return;

        Bundle b = new Bundle();
        if (origin != null) {
            b.putString("origin", origin);
        }

        analytics.logEvent("request_web_link_crop", b);
    }

    public void logMigrationResumed() {
        if (!enabled)
            return;

        analytics.logEvent("migration_resumed", null);
    }

    public void logSafEvent(String source) {
        logSafEventNamed(source, null);
    }

    /**
     * Uses change state 0 and no origin, so no change parameter and never the enforced suffix.
     */
    public void onAdsPlanChanged(boolean optIn) {
        logAdsPlanChange(optIn, 0);
    }

    public void logMigrationStarted() {
        if (!enabled)
            return;

        analytics.logEvent("migration_started", null);
    }

    /**
     * name is "role:eventName", or just the role when eventName is empty; a null role sends
     * nothing.
     */
    public void logSafEventNamed(String role, String eventName) {

        if (!isReady() || role == null)
            return;

        Bundle b = new Bundle();
        b.putString("name", !StringUtils.isEmpty(eventName) ? role + ":" + eventName : role);

        analytics.logEvent("saf_event", b);
    }

    /**
     * prefix forms the event name, e.g. "start" gives "start_monetization_profile"; the profile
     * name is added only when non-empty.
     */
    public void logMonetizationProfile(String prefix, com.quasatro.core.utils.Bundle entitlement) {

        if (!isReady())
            return;

        String subscriptionName = entitlement.getString("monetizationProfileName");

        final Bundle bundle = new Bundle();
        if (!StringUtils.isEmpty(subscriptionName))
            bundle.putString("name", subscriptionName);

        analytics.logEvent(prefix + "_monetization_profile", bundle);
    }

    /**
     * screen is sent as origin and cause as destination, each only when non-empty.
     */
    public void logOpenSettings(String cause, String screen) {
        if (!enabled)
            return;

        Bundle b = new Bundle();
        if (!StringUtils.isEmpty(screen))
            b.putString("origin", screen);
        if (!StringUtils.isEmpty(cause))
            b.putString("destination", cause);


        analytics.logEvent("open_settings", b);
    }

    public void logOnboarding(Onboarding item, int state) {

        logOnboardingWithCause(item, state, 0);
    }

    public void logSettingChanged(String name) {

        logSettingsChanged(name, null);
    }

    /**
     * Opt-in is derived from the current state: not ads-free and an ads plan available.
     */
    public void logAdsPlanState(int stateId, Activity activity) {

        logAdsPlanEvent(!Monetizer.isAdsFree() && Monetizer.isAdsPlanAvailable(), stateId, activity != null ? activity.getClass().getSimpleName() : null);
    }

    public void logOnboardingWithCause(Onboarding item, int state, int cause) {

        logOnboardingEvent(item.getGroup(), item.getName(), state, cause);
    }

    /**
     * Name and value are joined as "name=value", e.g. "theme=dark".
     */
    public void logSettingValueChanged(String name, Object value, String origin) {

        logSettingsChanged(name + "=" + value, origin);
    }

    public void logShareApk(String origin) {
        if (!enabled)
            return;

        Bundle b = new Bundle();
        if (origin != null) {
            b.putString("origin", origin);
        }

        analytics.logEvent("share_apk", b);
    }

    /**
     * Event name joins group and item name, e.g. "obdg_home_search"; state and cause are sent as
     * strings.
     */
    public void logOnboardingEvent(String pageName, String itemName, int state, int cause) {

        if (!enabled) {
            return;
        }

        Bundle b = new Bundle();
        b.putString("state", "" + state);
        b.putString("cause", "" + cause);

        analytics.logEvent("obdg_" + pageName + "_" + itemName, b);
    }

    /**
     * mainQp appears literally in the name: "qp_desk_shcut_add_true" or "qp_desk_shcut_add_false".
     */
    public void logDesktopShortcutAdded(String origin, QPackage qPackage, boolean mainQp) {

        if (!enabled)
            return;

        if (qPackage == null)
            return;

        final String eventName = "qp_desk_shcut_add_" + mainQp;
        final Bundle bundle = new Bundle();
        addPackageParams(bundle, qPackage);

        if (!StringUtils.isEmpty(origin))
            bundle.putString("origin", origin);

        analytics.logEvent(eventName, bundle);
    }

    /**
     * Runs its checks only once per log store: the detection time is stored before the readiness
     * check, so a call while analytics is off still uses up that single pass.
     */
    public void checkExpiredTrial() {
        CacheStore statistics = getLogStore();

        if (statistics.contains("first_time_expired_trial_detected"))
            return;

        statistics.putLong("first_time_expired_trial_detected", System.currentTimeMillis());
        if (!isReady()) {
            return;
        }


        TrialManager manager = TrialManager.isInitialized() ? TrialManager.getInstance() : null;
        if (manager == null) {
            return;
        }

        boolean removedAndFinished = manager.isExpired() && manager.isCompleted();
        // The property is set to true or false on that single pass; the event follows only for a
        // trial both expired and completed.
        setUserProperty("trial_expired", removedAndFinished);

        if (removedAndFinished) {

            Bundle bundle = new Bundle();
            TrialInfo t = TrialManager.getInstance().getInfo();
            if (t != null) {
                bundle.putString("item_name", "P" + t.getTrialDurationDays() + "D");
            }

            analytics.logEvent("trial_expired", bundle);
        }
    }

    /**
     * Schedules logDelayedDisposition on the main thread 8000 ms after the latest call, removing
     * any pending earlier task first.
     */
    public void logDispositionDelayed(final String recipient, final int disposition) {
        if (!enabled)
            return;

        // only the last disposition within the delay is logged
        if (eventTask != null) {
            mainHandler.removeCallbacks(eventTask);
        }

        eventTask = new Runnable() {
            @Override
            public void run() {

                logDelayedDisposition(disposition, recipient);
            }
        };

        mainHandler.postDelayed(eventTask, 8000);
    }

    public void logShortcutOpened(String origin) {

        if (!enabled)
            return;

        analytics.logEvent("shortcut_opened_" + origin, null);
    }

    public void logShareAppLink(String origin) {

        if (!enabled)
            return;

        Bundle bundle = new Bundle();
        if (origin != null)
            bundle.putString("origin", origin);

        analytics.logEvent("share_app_link", bundle);
    }

    /**
     * Focus without extra parameters; the actual logging is delayed inside
     * logScreenFocusWithParams.
     */
    public void logScreenFocus(final Activity activity, final Activeable screen, final String context) {
        if (!enabled)
            return;

        logScreenFocusWithParams(activity, screen, context, null);
    }

    public void logShowAuthorInfo(String cause, QPackage qPackage) {
        if (!enabled)
            return;

        if (qPackage == null)
            return;

        final Bundle bundle = new Bundle();
        addPackageParams(bundle, qPackage);

        if (!StringUtils.isEmpty(cause))
            bundle.putString("origin", cause);

        analytics.logEvent("show_author_info", bundle);
    }

    /**
     * The promise state is logged as a system event and as a parameter; the result is cast to
     * Entitlement and its duration in days becomes quantity.
     */
    public void logLicenceRegister(Promise.PromiseResult e, String origin) {

        if (!enabled)
            return;

        if (!isReady())
            return;

        final Bundle b = new Bundle();

        if (e != null) {
            logSystemEvent("register_licence_" + e.getState());
            b.putString("state", "" + e.getState());
            Entitlement license = (Entitlement) e.getResult();
            if (license != null) {

                b.putLong("quantity", license.getDuration(TimeUnit.DAYS));
            }
        }

        if (!StringUtils.isEmpty(origin))
            b.putString("origin", origin);

        analytics.logEvent("register_licence", b);
    }

    public void logApplyPropShortcut() {
        if (!enabled)
            return;

        analytics.logEvent("apply_prop_shortcut", null);
    }

    /**
     * A negative disposition sends no extra bundle; 0 and above are put as an int.
     */
    public void logScreenFocusWithDisposition(final Activity activity, final Activeable screen, final String context, int disposition) {
        if (!enabled)
            return;

        Bundle b = null;
        if (disposition >= 0) {
            b = new Bundle();
            b.putInt("disposition", disposition);
        }

        logScreenFocusWithParams(activity, screen, context, b);
    }

    public void logShowContributors(QPackage qPackage) {

        if (!enabled)
            return;

        if (qPackage == null)
            return;

        final Bundle bundle = new Bundle();
        addPackageParams(bundle, qPackage);

        analytics.logEvent("show_contrib_info", bundle);
    }

    /**
     * Sends both a billing_event and a system_event under the same name.
     */
    public void logBillingAction(String actionId) {

        logBilling(actionId);
        logSystemEvent(actionId);
    }

    /**
     * Waits 2000 ms, then reports only if the activity is not finishing and the screen is active.
     * The caller's bundle is copied, and the screen name is the given context or else the screen's
     * class name.
     */
    public void logScreenFocusWithParams(final Activity activity, final Activeable screen, final String context, final Bundle bundle) {

        if (!enabled)
            return;

        // only the last screen shown within the delay is logged
        if (screenTask != null) {

            mainHandler.removeCallbacks(screenTask);
        }

        screenTask = new Runnable() {
            @Override
            public void run() {

                if (activity == null || activity.isFinishing())
                    return;

                try {
                    if (screen == null || !screen.isActive()) {
                        return;
                    }

                    String id = context == null ? screen.getClass().getSimpleName() : context;
                    analytics.setCurrentScreen(activity, id, null);

                    Bundle b;
                    if (bundle != null) {
                        b = new Bundle(bundle);
                    } else {
                        b = new Bundle();
                    }

                    // The screen must also be a Countable. Otherwise the cast throws, and the
                    // catch below skips the focus event after the current screen was already set.
                    b.putInt("content_length", ((Countable) screen).getCount());
                    // Sent as the screen name plus "_focus" through the private overload.
                    logFocusEvent(id, b);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        mainHandler.postDelayed(screenTask, 2000);
    }

    public void logShowEditLock(QPackage qPackage) {
        if (!enabled)
            return;

        if (qPackage == null)
            return;

        final Bundle bundle = new Bundle();
        addPackageParams(bundle, qPackage);

        analytics.logEvent("show_edit_lock_qp", bundle);
    }

    /**
     * item indexes the list and must be in range; the entry's SKU becomes item_name and the last
     * resumed activity class the origin.
     */
    public void logOpenBillingPage(List list, int item) {
        if (!isReady())
            return;

        if (list == null || list.isEmpty())
            return;

        final Bundle bundle = new Bundle();

        final Class<?> from = QcmMaker.getInstance().getLastResumedActivityClass();
        if (from != null)
            bundle.putString("origin", from.getSimpleName());

        BillingProductActivity.ProductItem productItem = (BillingProductActivity.ProductItem) list.get(item);
        if (productItem != null) {

            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, productItem.getSku());
        }

        analytics.logEvent("open_billing_page", bundle);
    }

    /**
     * The suffix is the absolute state, and schemes starting with "http" are added to the name:
     * "https" with state 1 gives "test_play_https_1". The play counters below are updated even
     * while analytics is off.
     */
    public void logTestPlay(String origin, QPackage qPackage, int state) {

        if (qPackage == null)
            return;

        final String uri = qPackage.getUriString();

        final URI u = QFileUtils.createURI(uri);

        final Bundle b = new Bundle();
        b.putString("origin", origin);
        addPackageParams(b, qPackage);

        String eventName = "test_play";
        if (u != null && !StringUtils.isEmpty(u.getScheme())) {

            b.putString("scheme", u.getScheme());

            if (u.getScheme().startsWith("http")) {
                eventName += "_" + u.getScheme();
            }
        }

        addStateParams(b);

        if (enabled)
            analytics.logEvent(eventName + "_" + Math.abs(state), b);

        final CacheStore counters = getPlayCountStore();
        final CacheStore cacheStore = getLogStore();

        if (counters != null) {

            String key = qPackage.getSummary().getId();
            int n = counters.getInt(key, 0);
            // The package's play count, keyed by summary id, grows by one per call, alongside the
            // last time this state was played.
            counters.putInt(key, n + 1);

            cacheStore.putLong("last_time_played_mode_mode" + state, System.currentTimeMillis());
        }
    }

    public void logShowEditLocked(QPackage qPackage) {

        if (!enabled)
            return;

        if (qPackage == null)
            return;

        final Bundle bundle = new Bundle();
        addPackageParams(bundle, qPackage);
        analytics.logEvent("show_edit_qp_locked", bundle);

    }

    public void logBilling(String bi) {

        logBillingFrom(bi, QcmMaker.getInstance().getCurrentActivity());
    }

    public void logShowEncrypted(QPackage qPackage, int disposition) {

        if (!enabled)
            return;

        if (qPackage == null)
            return;

        final Bundle bundle = new Bundle();
        addPackageParams(bundle, qPackage);
        // A non-zero disposition adds its absolute value: -3 gives "show_play_qp_encrypted_3"; 0
        // adds no suffix.
        analytics.logEvent("show_play_qp_encrypted" + (disposition != 0 ? "_" + Math.abs(disposition) : ""), bundle);

    }

    /**
     * Empty ids and targets become "none"; the project id is part of the event name itself.
     */
    public void logConfigDetails(String projectId, String target) {
        if (!enabled)
            return;

        if (StringUtils.isEmpty(projectId))
            projectId = "none";

        if (StringUtils.isEmpty(target)) {
            target = "none";
        }

        final Bundle bundle = new Bundle();
        bundle.putString("target", target);
        analytics.logEvent("qp_conf_details_" + projectId, bundle);

    }

    public void logBillingFrom(String bi, Activity activity) {

        logBillingEvent(bi, activity == null ? null : activity.getClass().getSimpleName());
    }

    public void logPremiumEvent(String name) {

        if (!enabled)
            return;

        if (TextUtils.isEmpty(name))
            return;

        Bundle bundle = new Bundle();
        bundle.putString("name", name);

        addStateParams(bundle);

        analytics.logEvent("premium_event", bundle);
    }

    public void logSystemError(String errorName) {

        logSystemErrorWithCause(errorName, null);
    }

    /**
     * Adds a period label like "P14D" when TrialManager is initialized and has trial info; also
     * mirrored as a system_event.
     */
    public void logTrialStarted(String origin) {

        if (!isReady()) {
            return;
        }

        Bundle b = new Bundle();
        if (!StringUtils.isEmpty(origin)) {
            b.putString("origin", origin);
        }

        if (TrialManager.isInitialized()) {

            TrialInfo t = TrialManager.getInstance().getInfo();
            if (t != null) {
                b.putString("item_name", "P" + t.getTrialDurationDays() + "D");
            }
        }

        analytics.logEvent("trial_started", b);
        logSystemEvent("trial_started");

    }

    public void logBillingWithOrigin(String bi, String origin) {

        logBillingEvent(bi, origin);
    }

    /**
     * The running total is stored as int even while disabled; points are added before truncation,
     * so 10 stored plus 2.5 gives 12. The event carries the total, the change, the reward amount
     * when initialized and non-negative, and the screen where the points were earned.
     */
    public void addEarnedPoints(final double points) {

        final CacheStore statistics = getLogStore();
        int total = (int) (statistics.getInt("total_earned_premium_pts", 0) + points);
        statistics.putInt("total_earned_premium_pts", total);

        if (!enabled)
            return;

        QcmMaker.getAnalytics().setUserProperty("total_earned_premium_pts", total);
        final Bundle b = new Bundle();
        b.putDouble("quantity", total);
        b.putDouble("change", points);

        if (PremiumAccessManager.isInitialized()) {
            double value = PremiumAccessManager.getInstance().getRewardAmount();
            if (value >= 0)
                b.putDouble(FirebaseAnalytics.Param.VALUE, value);
        }

        Activity actualTarget = QcmMaker.getInstance().getCurrentActivity();

        if (actualTarget != null) {
            Class<?> cls = actualTarget.getClass();
            // When the current activity is not trackable, the last resumed activity class is
            // reported instead, and nothing when that is null.
            if (!NotificationHelper.isTrackable(actualTarget)) {

                cls = QcmMaker.getInstance().getLastResumedActivityClass();
            }

            if (cls != null)
                b.putString("origin", cls.getSimpleName());
        }

        analytics.logEvent("premium_point_earned_changed", b);
    }

    /**
     * A Throwable contributes its message, any other cause its string form.
     */
    public void logSystemErrorWithCause(String name, Object cause) {

        if (!enabled)
            return;

        if (TextUtils.isEmpty(name))
            return;

        Bundle bundle = new Bundle();
        bundle.putString("name", name);

        if (cause != null) {
            bundle.putString("cause", "" + (cause instanceof Throwable ? ((Throwable) cause).getMessage() : cause));
        }

        analytics.logEvent("system_error", bundle);
    }

    public void logFreeAppEvent() {

        if (!isReady())
            return;

        Bundle bundle = new Bundle();
        bundle.putString("name", QcmMaker.isFreeAppInstalled() ? "open_free_app" : "opt_in_free_app");
        analytics.logEvent("billing_event", bundle);
    }

    /**
     * Same accumulation as addEarnedPoints for consumed points; the event is origin plus
     * "_p_session_commit", "unknown" for a null origin, and value equals the change.
     */
    public void addConsumedPoints(String origin, final double points) {

        final CacheStore statistics = getLogStore();
        int total = (int) (statistics.getInt("total_consumed_premium_pts", 0) + points);
        statistics.putInt("total_consumed_premium_pts", total);

        if (!enabled)
            return;

        QcmMaker.getAnalytics().setUserProperty("total_consumed_premium_pts", total);
        final Bundle b = new Bundle();
        b.putDouble("quantity", total);
        b.putDouble("change", points);
        b.putDouble(FirebaseAnalytics.Param.VALUE, points);

        addStateParams(b);
        analytics.logEvent((origin == null ? "unknown" : origin) + "_p_session_commit", b);
    }

    public void logSystemWarning(String errorName) {

        logSystemWarningWithCause(errorName, null);
    }

    /**
     * The page name defaults to the fragment's class name and is refined by type, the two price
     * pages using their selected offer's SKU. The instanceof checks run in order and the first
     * match wins; an exception while reading an offer leaves the class name.
     */
    public void logBillingPage(BillingProductActivity entry, Fragment page) {

        if (!isReady())
            return;

        String pageName = null;

        try {

            if (page != null)
                pageName = page.getClass().getSimpleName();

            if (page instanceof SinglePricePage) {

                pageName = ((SinglePricePage) page).getSelectedOffer().getSku();

            } else if (page instanceof PriceSwitchPage) {

                pageName = ((PriceSwitchPage) page).getSelectedOffer().getSku();

            } else if (page instanceof ProductListPage) {

                pageName = "feature_product";

            } else if (page instanceof TermsInfoPage) {

                pageName = "free_product";

            } else if (page instanceof MonetizationFragment) {

                pageName = "reward_product";
            } else if (page instanceof PassCodeProductPage) {

                pageName = "activation_code";

            } else if (page instanceof BasePageFragment) {

                pageName = "special_offers";
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (pageName != null) {

            // Reported as "<name>_page" with the billing activity's class name; nothing is set
            // when no page was given.
            this.analytics.setCurrentScreen(entry, pageName + "_page", entry.getClass().getSimpleName());
        }
    }

    public void logOpenProjectEditor(QPackage qPackage) {

        if (!isReady())
            return;

        final Bundle bundle = new Bundle();
        if (qPackage != null) {
            addPackageParams(bundle, qPackage);
        }

        analytics.logEvent("open_project_editor", bundle);
    }

    public void logSystemWarningWithCause(String errorName, Object cause) {

        if (!enabled)
            return;

        if (TextUtils.isEmpty(errorName))
            return;

        Bundle bundle = new Bundle();
        bundle.putString("name", errorName);

        if (cause != null) {
            bundle.putString("cause", "" + (cause instanceof Throwable ? ((Throwable) cause).getMessage() : cause));
        }

        analytics.logEvent("system_warning", bundle);
    }

    /**
     * A leading "feature_" is removed once: "feature_export" gives "view_info_feature_export"; a
     * null SKU gives "view_info_feature_null".
     */
    public void logFeatureInfo(SkuItem sku) {
        if (!isReady())
            return;

        if (sku == null)
            return;

        final Bundle bundle = new Bundle();
        String name = sku.getSku();
        name = "view_info_feature_" + (name != null && name.startsWith("feature_") ? name.replaceFirst("feature_", "") : name);

        bundle.putString("name", name);
        analytics.logEvent("billing_event", bundle);

    }

    public void logQuestionsCleared() {

        if (!enabled)
            return;

        final Bundle bundle = new Bundle();
        addStateParams(bundle);

        analytics.logEvent("q_a_cleared", bundle);

    }

    public void logShowImport(String importMode) {

        if (!enabled)
            return;

        analytics.logEvent("show_qa_import_" + importMode, null);
    }

    /**
     * Also logs "proceed_billing_<quantity>" as a billing event before the completion event.
     */
    public void logBillingCompleted(String origin, String subscriptionName, final int quantity) {

        if (!isReady())
            return;

        logBilling("proceed_billing_" + quantity);

        final Bundle bundle = new Bundle();
        bundle.putString("item_name", subscriptionName);
        bundle.putString("content_type", origin);
        bundle.putString("state", "" + quantity);

        analytics.logEvent("billing_completed", bundle);
    }

    /**
     * Input and output token counts from the result's extras are summed as the cost passed to the
     * import log; a null result sends nothing.
     */
    public void logImportResult(ImportResult e) {

        if (e == null)
            return;

        int inputTokens = e.extras.getInt("ai_input_tokens");
        int outputTokens = e.extras.getInt("ai_output_tokens");

        Throwable aiError = e.extras.get("ai_exception", Throwable.class);

        logImportResultList(e.qcmList, e.exception, e.sourceType, inputTokens + outputTokens);
    }

    public void logSubjectEdited(final String cause, Subject subject) {
        if (!enabled)
            return;

        if (subject == null)
            return;

        final Bundle b = new Bundle();
        addItemParams(b, subject);
        b.putString("origin", cause);

        analytics.logEvent("subject_edited", b);

    }

    /**
     * The event name ends with the size of list, 0 when it is null.
     */
    public void logOwnedFeatures(List productIds, List list) {

        if (!isReady())
            return;

        final Bundle bundle = new Bundle();
        bundle.putString("name", "view_owned_features_" + (list != null ? list.size() : 0));

        analytics.logEvent("billing_event", bundle);
    }

    public void logSubjectIconEditMenu(Subject subject) {

        if (!enabled)
            return;

        if (subject == null)
            return;

        final Bundle b = new Bundle();
        addItemParams(b, subject);
        analytics.logEvent("subject_icon_edit_menu", b);

    }

    /**
     * Two events share one bundle: first "set_play_mod_<cause>_<disposition>" with package params
     * only, then "set_play_mod" after origin and name are added. disposition 0 is named "exam",
     * any other "challenge".
     */
    public void logPlayModeSet(QPackage qPackage, String cause, int disposition) {
        if (!enabled)
            return;

        if (qPackage == null)
            return;

        final Bundle bundle = new Bundle();
        addPackageParams(bundle, qPackage);

        analytics.logEvent("set_play_mod_" + cause + "_" + disposition, bundle);

        bundle.putString("origin", cause);
        bundle.putString("name", disposition == 0 ? "exam" : "challenge");
        analytics.logEvent("set_play_mod", bundle);
    }

    public void logImportError(Throwable e, String source) {

        logImportAction(source, "error");
    }

    public void logSubjectSelected(String cause, Subject subject) {

        if (!enabled)
            return;

        if (subject == null)
            return;

        final Bundle b = new Bundle();
        addItemParams(b, subject);
        b.putString("origin", cause);

        analytics.logEvent("subject_selected", b);

        // a subject updated within the last second is treated as just edited
        final long recentActivity = 1000;
        if (System.currentTimeMillis() - subject.getUpdatedAtTimeStamp() <= recentActivity)
            logSubjectEdited(cause, subject);
    }

    public void logCommunication(String message) {

        logCommunicationItem(message, null);
    }

    public void logIgnoreInvalidImport() {

        logImportAction("qxt", "ignore_invalid_qa");
    }

    /**
     * Generic "system_event" carrying the name as parameter; many methods mirror their events
     * here.
     */
    public void logSystemEvent(String eventName) {
        if (!enabled)
            return;

        if (TextUtils.isEmpty(eventName))
            return;

        Bundle bundle = new Bundle();
        bundle.putString("name", eventName);

        analytics.logEvent("system_event", bundle);
    }

    public long getFirstAdsOptInTime() {

        return getLogStore().getLong("first_time_opt_in_ads_based_plan", -1L);
    }

    /**
     * Stores both a per-type and an overall communication time, which the two getters read back
     * with -1 when absent; a null type is stored under "communication_time_null".
     */
    public void logCommunicationItem(String from, String type) {

        if (!enabled)
            return;

        getLogStore().putLong("communication_time_" + type, System.currentTimeMillis());
        getLogStore().putLong("communication_time", System.currentTimeMillis());

        final Bundle b = new Bundle();

        if (from != null)
            b.putString("origin", from);

        if (type != null)
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, type);

        analytics.logEvent("communication", b);
    }

    public void logImportExplain() {

        if (!enabled)
            return;

        analytics.logEvent("q_a_qxt_explain", null);
    }

    public void logOnboardingStep(Onboarding item, int state) {

        logOnboardingWithCause(item, state, 0);
    }

    /**
     * Main statistics store; most counters and timestamps of this class live here.
     */
    public CacheStore getLogStore() {
        return DataManager.getStore("log");
    }

    /**
     * Lifecycle owners are named by class, any other origin by String.valueOf; the package URI is
     * reduced to its host when it has one.
     */
    public void logDeleteFileError(QPackage qPackage, Throwable e, Object origin, String trace) {
        if (!enabled)
            return;

        if (qPackage == null)
            return;

        final Bundle b = new Bundle();

        if (origin != null)
            b.putString("origin", String.valueOf(origin instanceof LifecycleOwner ? origin.getClass().getSimpleName() : origin));

        if (trace != null)
            b.putString("cause", trace);

        String uriString = qPackage.getUriString();
        if (uriString != null) {
            Uri uri = Uri.parse(uriString);
            b.putString("provider_uri", uri.getHost() != null ? uri.getHost() : uri.toString());
        }

        analytics.logEvent("delete_file_error", b);
    }

    /**
     * An aborted test is reported as canceled even if it also timed out; otherwise timeout, then
     * completed.
     */
    public void logTestFinishedFrom(String origin, TestManager testManager) {
        if (!enabled)
            return;

        logTestFinished(origin, testManager.isTestAborted() ? "canceled" : testManager.isTestTimeOut() ? "timeout" : "completed", testManager);
    }

    public void logDiskScan() {
        if (!enabled)
            return;

        analytics.logEvent("disk_scan_global", null);
    }

    public void logImportDoc(String method) {

        if (!enabled)
            return;

        analytics.logEvent("q_a_qxt_doc_" + method, null);
    }

    public long getLastCommunicationTime() {

        return getLogStore().getLong("communication_time", -1L);
    }

    public void logObsoleteOs(int action) {

        if (!enabled)
            return;

        analytics.logEvent("os_obsolete_" + Math.abs(action), null);
    }

    public void logImportAction(String source, String action) {

        if (!enabled)
            return;

        Bundle b = new Bundle();
        addStateParams(b);

        analytics.logEvent("import_q_a_" + source + "_" + action, b);
    }

    /**
     * Cause joins the retake mode with the previous play mode: retake "failed" with reset mode 0
     * gives "failed,exam". A retake mode other than "default" or "all" also sends
     * test_partial_retake and a premium event "test_retake_<key>". Without extras the cause is
     * "default".
     */
    public void logTestReset(String origin, Test test) {
        if (!enabled)
            return;

        final Bundle b = new Bundle();
        addStateParams(b);

        if (!StringUtils.isEmpty(origin))
            b.putString("origin", origin);

        boolean partialRetakeExecution = false;
        int resetMode;

        String origin_;
        String key = null;
        com.quasatro.core.utils.Bundle bundle = test.getExtras();
        if (bundle != null) {

            key = bundle.getString("retake_mode", "default");
            partialRetakeExecution = !Objects.equals(key, "default") && !Objects.equals(key, "all");
            resetMode = bundle.getInt("reset_play_mode_change_previous_execution_mode", -1);

            switch (resetMode) {
                case 0:
                    origin_ = key + ",exam";
                    break;
                case 1:
                    origin_ = key + ",quiz";
                    break;
                default:
                    origin_ = key;
            }

            if (resetMode != -1) {

                // The copy is taken before cause is added, so this event carries only the state
                // and origin parameters plus its name.
                Bundle param = new Bundle(b);
                param.putString("name", resetMode == 0 ? "challenge" : "exam");
                analytics.logEvent("set_play_mod", param);
            }

        } else {
            origin_ = "default";
        }

        b.putString("cause", origin_);

        analytics.logEvent("test_reset", b);

        if (partialRetakeExecution) {

            analytics.logEvent("test_partial_retake", b);

            if (key != null)
                logPremiumEvent("test_retake_" + key);
        }
    }

    public long getLastCommunicationTimeFor(String eventName) {

        return getLogStore().getLong("communication_time_" + eventName, -1L);
    }

    public void logEditPropShortcut() {
        if (!enabled)
            return;

        analytics.logEvent("edit_prop_shortcut", null);
    }

    public void logImportSelected(String method) {

        logImportAction(method, "selected");
    }

    /**
     * The very first test started records first_play_time and a "first_play_on_<source>" system
     * event, falling back to the reader name when no source was given; with neither, only the time
     * is stored.
     */
    public void logTestStarted(String source, Test test) {
        if (!enabled)
            return;

        Bundle b = new Bundle();
        if (!StringUtils.isEmpty(source))
            b.putString("origin", source);
        addStateParams(b);
        addTestInfo(b, test);

        analytics.logEvent("test_started", b);

        CacheStore statistics = getLogStore();

        if (!statistics.contains("first_play_time")) {
            statistics.putLong("first_play_time", System.currentTimeMillis());

            String eventId;

            if (StringUtils.isEmpty(source)) {
                source = test.getStringExtra("quasatro_reader_name");
            }

            if (!StringUtils.isEmpty(source)) {
                eventId = "first_play_on_" + source;
                logSystemEvent(eventId);
            }
        }
    }

    /**
     * Returns the last synchronization time in the given unit, or null if no synchronization was recorded.
     */
    public Long getLastSynchronizationTime(TimeUnit timeUnit) {

        // A null unit means milliseconds; a stored 120000 read in TimeUnit.MINUTES gives 2.
        if (timeUnit == null) {
            timeUnit = TimeUnit.MILLISECONDS;
        }

        CacheStore statistics = getLogStore();
        if (!statistics.contains("last_synchronization_time"))
            return null;

        return timeUnit.convert(statistics.getLong("last_synchronization_time", 0L), TimeUnit.MILLISECONDS);
    }

    public void logEditSupports(String supports) {

        if (!enabled)
            return;

        Bundle b = new Bundle();
        if (!StringUtils.isEmpty(supports))
            b.putString("supports", supports);

        analytics.logEvent("edit_qp_supports", b);

    }

    /**
     * The package's URI string is parsed here, so it must be non-null; provider_uri is its host,
     * or the full URI when there is none.
     */
    public void logPackageAction(QPackage qPackage, String item, String cause) {
        if (!isReady())
            return;

        if (qPackage == null)
            return;

        final Uri uri = Uri.parse(qPackage.getUriString());
        final Bundle b = new Bundle();
        addPackageParams(b, qPackage);

        if (!StringUtils.isEmpty(cause))
            b.putString("origin", cause);

        if (!StringUtils.isEmpty(item))
            b.putString("name", item);

        b.putString("provider_uri", uri.getHost() != null ? uri.getHost() : uri.toString());

        analytics.logEvent("qpackage_action", b);
    }

    public void onTrialRequested(int duration, Context context, Boolean adsState) {
        logTrialRequest(duration, context != null ? context.getClass().getSimpleName() : null, adsState);
    }

    /**
     * Reports the activity as the screen shown, named after its class.
     */
    public void trackScreen(Activity activity) {
        if (activity != null)
            logScreen(activity, activity.getClass().getSimpleName());
    }

    /**
     * Forgets a value kept in the log store (a recorded choice or counter).
     */
    public void resetKey(String key) {
        getLogStore().remove(key);
    }

    /**
     * Logs the activity as the current screen, named after its class.
     */
    public void logScreenObject(Activity activity) {
        if (activity != null)
            logScreen(activity, activity.getClass().getSimpleName());
    }

    /**
     * A focus event without parameters: "add_to_workspace_0" goes out as "add_to_workspace_0_focus".
     */
    public void logFocusEvent(String name) {
        if (!enabled)
            return;

        logFocusEvent(name, null);
    }

    /**
     * Where a package opened on the previewer came from ("file", "http" ...).
     */
    public void logOpenSource(String source) {
        if (!enabled)
            return;

        Bundle b = new Bundle();
        b.putString("source", source);
        analytics.logEvent("open_source", b);
    }

    /**
     * A property row of a package was clicked on a screen (origin), with the row's extra value.
     */
    public void logPropertyClick(String origin, String property) {
        if (!enabled)
            return;

        Bundle b = new Bundle();
        b.putString("origin", origin);
        if (!StringUtils.isEmpty(property))
            b.putString("item_name", property);
        analytics.logEvent("property_click", b);
    }

    /**
     * The trial information dialog was shown on that screen, offering that many days (0 or less
     * when unknown); adsTestPhase when starting the trial needs the terms checkbox.
     */
    public void logTrialInfoShown(int trialDays, Activity activity, boolean adsTestPhase) {
        if (!enabled)
            return;

        Bundle b = new Bundle();
        b.putInt("trial_days", trialDays);
        b.putBoolean("ads_test_phase", adsTestPhase);
        if (activity != null)
            b.putString("screen", activity.getClass().getSimpleName());
        analytics.logEvent("trial_info_shown", b);
    }

    /**
     * A purchase flow of that product (its type and SKU) ended in that state (see
     * processing.Promise's states).
     */
    public void logPurchaseFlow(String skuType, String sku, int state) {
        if (!enabled)
            return;

        Bundle b = new Bundle();
        b.putString("item_category", skuType);
        b.putString("item_id", sku);
        b.putInt("state", state);
        analytics.logEvent("purchase_flow", b);
    }
}
