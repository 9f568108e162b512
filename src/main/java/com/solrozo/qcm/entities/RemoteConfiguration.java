/*
 * Wraps a remotely fetched configuration bundle and derives app decisions from it: version gating
 * (minimum allowed, disallowed, latest release, build tool expiry), access bans, ping requests,
 * and shop, website and communication settings. Lazy getters read a flattened per-app key first,
 * or else the entry under a fixed package key inside a nested bundle, then put that value back
 * flat and cache it in fields. reset clears the field caches and prepare warms them again.
 * Targeted entries go through isRemoteRequestInfoMatch, which compares each non-empty criterion
 * with the running instance.
 */
package com.solrozo.qcm.entities;

import data.DataManager;

import json.JsonConverter;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.android.qmaker.core.entities.User;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.google.gson.reflect.TypeToken;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.ToolKits;

import crypto.Hasher;
import utils.ResourceChecker;
import utils.ResourceUtils;
import utils.StringUtils;
import properties.UserPropertyStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Extends Bundle, so every key constant below names a top-level entry of this same map; getters
 * both read and write entries through get and put.
 */
public class RemoteConfiguration extends Bundle{
    /**
     * Nested bundles that map a package name to a value; getters read the entry under the fixed
     * package key and copy it to the matching flattened key below.
     */
    public static final String KEY_DISALLOWED_VERSIONS_BUNDLE="disallowedVersionsBundle";
    public static final String KEY_PING_REQUEST_BUNDLE="pingRequests";
    public static final String KEY_LAST_VERSION_BUNDLE="lastVersionsBundle";
    public static final String KEY_ACCESS_DENIED_BUNDLE="deniedAccesses";
    public static final String KEY_APK_DOWNLOAD_URI_BUNDLE="apkDownloadUrisBundle";
    public static final String KEY_PROMOTED_APP_ON_SHARE_ACTION_BUNDLE="promotedAppOnShareActionBundle";
    public static final String KEY_MIN_ALLOWED_VERSION_BUNDLE="minAllowedVersionsBundle";
    public static final String KEY_DEFAULT_SETTINGS_BUNDLE="defaultSettingsBundle";
    public static final String KEY_BUILD_TOOL_EXPIRATION_TIMES ="buildToolExpirationTimes";

    /**
     * Flattened per-app keys written back by the getters, so a second lookup reads them directly
     * and skips the nested bundle.
     */
    public static final String KEY_DIST_APK_DOWNLOAD_URI="apkDownloadUri";
    public static final String KEY_DIST_PROMOTED_APP_ON_SHARE_ACTION="promotedAppOnShareAction";
    public static final String KEY_MIN_ALLOWED_VERSION="minAllowedVersion";
    public static final String KEY_LAST_VERSION="lastVersion";
    public static final String KEY_DIST_DEFAULT_SETTINGS="defaultSettings";
    public static final String KEY_DIST_DISALLOWED_VERSIONS="disallowedVersions";

    /**
     * Flags that may be absent, true or false: absent means no search yet, and getters read it
     * with a default of true so that the search runs; a stored value is the result of the last
     * search.
     */
    public static final String KEY_HAS_PING_REQUEST="hasPingRequest";
    public static final String KEY_PING_REQUEST="pingRequest";

    public static final String KEY_ACCESS_DENIED="accessDenied";
    public static final String KEY_BAN_INFO="banInfo";

    public static final String KEY_QCM_FILES_SHOP_INFO="qcmFileShopInfo";
    public static final String KEY_ALTERNATIVE_ACTIVATION_CODE_SHOP_INFO="alternativeActivationCodeShopInfo";
    public static final String KEY_COMMUNICATION="communication";
    public static final String KEY_WEBSITE_INFO ="websiteInfo";
    public static final String KEY_QCM_KEY_STORE_PROMOTIONAL_URL ="qcmKeystorePromotionalUri";
    public static final String KEY_FORCE_DEFAULT_LOCALE_FOR_UNCOMPLETE_LOCALIZATION="forceDefaultLocaleForUncompleteLocalization";
    /**
     * Stored boolean results of version checks; once present they short-circuit the computation,
     * and reset does not remove them.
     */
    public static final String KEY_IS_EXPIRED_VERSION ="isExpiredVersion";
    public static final String KEY_IS_DISALLOWED_VERSION ="isDisallowedVersion";
    public static final String KEY_INSTANCE_DATA_SYNCHRONIZATION_MILLISEC ="instanceDataSynchronizationIntervalMillisec";
    public static final String KEY_OVERRIDE_HOME_MENU_DRAWER_ITEM_VISIBILITY ="overrideHomeMenuDrawerItemVisibility";
    public static final String KEY_INSTANCE_DATA_SYNCHRONIZATION_ENABLED ="instanceDataSynchronizationEnabled";

    /**
     * Pattern shared by every date string parsed here: publishedAt, issueResolutionDueAt and
     * string build tool expirations; it has no time zone field.
     */
    static final String DATE_TIME_FORMAT="yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Chosen by Communication.getReviewInvitationType from a remote string.
     */
    public enum ReviewInvitationType{
        rateApp,supportUs;
    }
    /**
     * Ban entry: the targeting criteria inherited from RemoteRequest plus a message map keyed by
     * language code, where a "default" entry serves as fallback.
     */
    public static class BanInfo extends PingRequestInfo {
        Map<String,String> message=new HashMap<>();
        @Override
        public String getBaseInstanceId() {
            return super.getBaseInstanceId();
        }
        /**
         * Falls back to the "default" entry when the locale's language has no non-empty message;
         * VersionInfo's getMessage has no such fallback.
         */
        public String getMessage(Locale locale){
            return getMessage(locale,message.get("default"));
        }
        public String getMessage(){
            return getMessage(Locale.getDefault());
        }
        /**
         * Keeps only the text before the first underscore, so "pt_BR" looks up "pt"; a missing or
         * empty message yields defaultValue, which may be null.
         */
        public String getMessage(Locale locale,String defaultValue){
            String language=locale.getLanguage();
            String[] tks=language.split("_");
            if(tks.length>1)
                language=tks[0];
            String msg=message.get(language);
            return StringUtils.isEmpty(msg)?defaultValue:msg;
        }
    }
    /**
     * Release descriptor read from the configuration; -1 in allowedRemindCount and
     * reminderInterval marks a value that was not set.
     */
    public static class VersionInfo{

        int versionCode,allowedRemindCount;
        Float quasatroBuildToolsVersion;
        /**
         * Filled lazily by getSignature; volatile so that the cached value is visible across
         * threads.
         */
        volatile Integer signature;
        Map<String,String> message;
        String versionName;
        int[] reminderTargetVersionCodes;
        Integer sdkVersion;
        long reminderInterval;

        String publishedAt,issueResolutionDueAt;

        /**
         * These defaults give a VersionInfo whose reminder is disabled: count -1 and interval -1,
         * with an empty target list.
         */
        public VersionInfo() {
            allowedRemindCount=-1;
            reminderInterval =-1;
            message=new HashMap<>();
            reminderTargetVersionCodes=new int[]{};
        }

        public String getMessage(){
            return getMessage(Locale.getDefault());
        }

        public Float getQuasatroBuildToolsVersion() {
            return quasatroBuildToolsVersion;
        }

        public String getMessage(Locale locale){
            return getMessage(locale,null);
        }

        public float getQuasatroBuildToolsVersion(float defaultValue) {
            return null==quasatroBuildToolsVersion?defaultValue:quasatroBuildToolsVersion;
        }

        public String getMessage(Locale locale,String defaultValue){
            String language=locale.getLanguage();
            String[] tks=language.split("_");
            if(tks.length>1)
                language=tks[0];
            String msgS=message.get(language);
            return StringUtils.isEmpty(msgS)?defaultValue:msgS;
        }
        /**
         * A zero count with target codes is raised to 1, so a targeted reminder fires at least
         * once; for example, count 0 with targets [250] gives 1, while count 0 with no targets
         * stays 0.
         */
        public int getAllowedRemindCount() {
            return allowedRemindCount==0 && reminderTargetVersionCodes.length>0?1:allowedRemindCount;
        }

        public String getIssueResolutionDueAt() {
            return issueResolutionDueAt;
        }

        /**
         * Null when the string is absent or does not parse with DATE_TIME_FORMAT; the *Time
         * variants turn that null into -1.
         */
        public Date getIssueResolutionDueDate(){
            return ToolKits.parseDate(issueResolutionDueAt,DATE_TIME_FORMAT);
        }
        public long getIssueResolutionDueTime(){
            Date due=getIssueResolutionDueDate();
            return null==due?-1:due.getTime();
        }
        public String getPublishedAt() {
            return publishedAt;
        }

        public Date getPublishedDate() {
            return ToolKits.parseDate(publishedAt,DATE_TIME_FORMAT);
        }

        public long getPublishedTime() {
            Date pub=getPublishedDate();
            return null==pub?-1:pub.getTime();
        }

        /**
         * A negative interval with target codes becomes 0; for example, -1 with targets [250]
         * gives 0, which lets isReminderEnabled return true.
         */
        public long getReminderInterval() {
            return reminderInterval<0 && reminderTargetVersionCodes.length>0?0:reminderInterval;
        }

        /**
         * With the constructor defaults the count is -1, which is non-zero, but the interval is -1
         * with no targets, so the result is false; setting targets or an interval of at least 0
         * enables it.
         */
        public boolean isReminderEnabled() {
            return getAllowedRemindCount()!=0 && getReminderInterval()>=0;
        }
        public int[] getReminderTargetVersionCodes() {
            return reminderTargetVersionCodes;
        }

        /**
         * A null or empty list targets every version; otherwise the assignment inside the loop
         * sets found for each code, and the break stops at the first hit so it stays true.
         */
        public boolean isReminderTargetVersion(int versionCode){
            if(null==reminderTargetVersionCodes || reminderTargetVersionCodes.length==0) return true;
            boolean found=false;
            for (int c:reminderTargetVersionCodes)
                if(found=c==versionCode) break;
            return found;
        }

        /**
         * False when there is no parsable due date; true only once that instant has passed.
         */
        public boolean isDueDateReached() {
            Date due=getIssueResolutionDueDate();
            return null!=due && due.getTime()<System.currentTimeMillis();
        }

        public Integer getSdkVersion() {
            return sdkVersion;
        }

        /**
         * Computed once from the hash of the JSON text that toString produces, then cached; later
         * field changes do not alter it.
         */
        public Integer getSignature() {
            return null==signature?signature=toString().hashCode():signature;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        /**
         * JSON form produced by JsonConverter, which is also the input that getSignature hashes.
         */
        @Override
        public String toString() {
            return new JsonConverter().toJson(this);
        }
    }

    /**
     * Request for the app to report back; it adds a period in milliseconds and the names of
     * environment variables to collect, neither of which this class reads.
     */
    public static class PingRequestInfo extends RemoteRequest{
        long periodicityTimeIntervalMillis;
        List<String> requestedEnvironmentVariables=new ArrayList<>();

        public long getPeriodicityTimeIntervalMillis() {
            return periodicityTimeIntervalMillis;
        }

        public List<String> getRequestedEnvironmentVariables() {
            return requestedEnvironmentVariables;
        }

    }
    /**
     * Targeting criteria checked by isRemoteRequestInfoMatch: empty string fields and empty
     * bundles act as wildcards, and maxAllowedVersionCode only applies when it is above zero.
     */
    public static abstract class RemoteRequest{

        int maxAllowedVersionCode;

        String language,emailHash,id,packageName,baseInstanceId,instanceId;
        Bundle userProperties;
        Bundle environmentVariables;

        /**
         * Starts with empty bundles, so a freshly built instance has no null property or variable
         * bundles.
         */
        RemoteRequest() {
            userProperties=new Bundle();
            environmentVariables =new Bundle();
        }

        public String getEmailHash() {
            return emailHash;
        }

        public Bundle getEnvironmentVariables() {
            return environmentVariables;
        }

        public String getId() {
            return id;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public String getLanguage() {
            return language;
        }

        public String getBaseInstanceId() {
            return baseInstanceId;
        }

        public int getMaxAllowedVersionCode() {
            return maxAllowedVersionCode;
        }

        public String getPackageName() {
            return packageName;
        }

        public Bundle getUserProperties() {
            return userProperties;
        }
    }
    /**
     * View over the qcmFileShopInfo sub-bundle; a null bundle becomes an empty one, so every
     * getter falls back to its default.
     */
    public static class QcmFileShop{
        Bundle bundle;
        QcmFileShop(Bundle bundle) {
            this.bundle = null==bundle?new Bundle():bundle;
        }
        /**
         * Prefers "defaultUri", then "uri", and otherwise returns null.
         */
        public String getUriString() {
            return bundle.getString("defaultUri",bundle.getString("uri"));
        }
        /**
         * An explicit "enabled" flag wins; without one, the shop counts as enabled only when a URI
         * is set.
         */
        public boolean isEnabled(){
            return bundle.getBoolean("enabled",!StringUtils.isEmpty(getUriString()));
        }

        public Uri getUri() {
            String uriString=getUriString();
            return null==uriString?null:Uri.parse(uriString);
        }

        /**
         * Per-language URI from the "uris" sub-bundle; a missing sub-bundle or an empty entry
         * yields default_.
         */
        public String getUriString(Locale lang,String default_){
            Bundle uris=bundle.getBundle("uris");
            if(null==uris)
                return default_;
            String l=lang.getLanguage();
            String[] tks=l.split("_");
            if(tks.length>1)
                l=tks[0];
            String uri=uris.getString(l);
            return StringUtils.isEmpty(uri)?default_:uri;
        }

        public String getInvitationMessage(Locale lang,String default_){
            Bundle invitationMessages=bundle.getBundle("invitationMessages");
            if(null==invitationMessages)
                return default_;
            String l=lang.getLanguage();
            String[] tks=l.split("_");
            if(tks.length>1)
                l=tks[0];
            String msg=invitationMessages.getString(l);
            return StringUtils.isEmpty(msg)?default_:msg;
        }
        public String getInvitationMessage(Locale locale){
            return getInvitationMessage(locale,null);
        }
        public String getInvitationTitle(Locale lang,String default_){
            Bundle invitationTitles=bundle.getBundle("invitationTitles");
            if(null==invitationTitles)
                return default_;
            String l=lang.getLanguage();
            String[] tks=l.split("_");
            if(tks.length>1)
                l=tks[0];
            String msg=invitationTitles.getString(l);
            return StringUtils.isEmpty(msg)?default_:msg;
        }
        public String getInvitationTitle(Locale locale){
            return getInvitationTitle(locale,null);
        }

        /**
         * Falls back to the locale-independent URI from getUriString().
         */
        public String getUriString(Locale locale){
            return getUriString(locale,getUriString());
        }
        /**
         * Per-language override read from "localShopEnabled"; languages not listed there use
         * isEnabled(). For example, {"fr": false} disables only French locales.
         */
        public boolean isEnabled(Locale locale) {
            Bundle locals=bundle.getBundle("localShopEnabled");
            if(null==locals)
                return isEnabled();
            String l=locale.getLanguage();
            String[] tks=l.split("_");
            if(tks.length>1)
                l=tks[0];
            return locals.containsKey(l)?locals.getBoolean(l,isEnabled()):isEnabled();
        }
    }
    /**
     * View over the communication sub-bundle; each getter reads one remote key and falls back to
     * the static default beside it. Time values are milliseconds except those named *_MINUTES.
     */
    public static class Communication{
        static final long TIME_KEEPING_APP_TO_BE_CONVERTED =5184000000L; //60 days
        static final long TIME_USAGE_DISCOVERY_MINUTES=15; //15 minutes
        static final long TIME_USAGE_EXPERIMENTATION_MINUTES =7; //7 minutes

        static final long TIME_KEEPING_APP_TO_FORCE_FEEDBACK =604800000L; // 7 days
        static final long TIME_KEEPING_APP_TO_BE_LOYAL =1209600000L; //14 days
        static final long TIME_KEEPING_APP_TO_BE_VETERAN =2592000000L; //30 days
        static final long TIME_KEEPING_APP_TO_BE_ADEPT =1814400000L; //21 days
        static final long TIME_KEEPING_APP_TO_BE_ADOPTER =7776000000L; //90 days
        static final long TIME_INTERVAL_AFTER_NOT_NOW_FEEDBACK =86400000L; //1 day
        static final long TIME_FOR_SHOWING_THE_USEFULNESS_FEEDBACK =259200000L; //3 days
        static final long TIME_INTERVAL_FEEDBACK =172800000L; //2 days

        /**
         * The non-final statics here are shared by every instance, so changing one changes the
         * default for all Communication views.
         */
        static final int COUNT_QUESTION_CREATED_TO_BE_INTRODUCED_AS_QUASATRO=10;
        static final int COUNT_QP_PLAYED_TO_BE_A_PLAYER =3;
        static final int COUNT_QUESTION_CREATED_TO_BE_A_CREATOR =7;
        static boolean DEFAULT_FEEDBACK_ALLOW_STATE=true;
        static boolean REQUIRED_FULL_PLAY_MODE_DISCOVERY_FOR_RATE_APP_INVITATION =false;
        static int  DEFAULT_REQUIRED_IMPORT_Q_AND_A_COUNT_FOR_RATE_APP_INVITATION =7;
        static  int DEFAULT_REQUIRED_TEST_EXERCISE_COUNT_FOR_RATE_APP_INVITATION =7;
        static  double DEFAULT_REQUIRED_SCORE_FOR_RATE_APP_INVITATION =0.8;

        final Bundle bundle;
        Communication(Bundle bundle) {
            this.bundle=null==bundle?new Bundle():bundle;
        }

        /**
         * When there is no feedbackEnabled bundle, every context is allowed; otherwise a context
         * with no entry uses DEFAULT_FEEDBACK_ALLOW_STATE.
         */
        public boolean isFeedbackAllowed(String context){
            Bundle allowedFeedbacks=bundle.getBundle("feedbackEnabled");
            return null==allowedFeedbacks || allowedFeedbacks.getBoolean(context,DEFAULT_FEEDBACK_ALLOW_STATE);
        }

        /**
         * Returns null rather than zero when the key is absent, so callers can tell an unset value
         * from 0.
         */
        public Long getActiveLicenceLifeTimeDaysToAllowAppRatingRecall(){
            return !bundle.containsKey("activeLicenceLifeTimeDaysToAllowAppRatingRecall")?null:bundle.getLong("activeLicenceLifeTimeDaysToAllowAppRatingRecall");
        }
        public int getCountQpPlayedToBeAPlayer(){
            return bundle.getInt("countQpPlayedToBeAPlayer", COUNT_QP_PLAYED_TO_BE_A_PLAYER);
        }
        public int getCountQuestionCreatedToBeACreator(){
            return bundle.getInt("countQuestionCreatedToBeACreator", COUNT_QUESTION_CREATED_TO_BE_A_CREATOR);
        }
        public int getCountQuestionCreatedToBeIntroducedAsQuasatro(){
            return bundle.getInt("countQuestionCreatedToBeIntroducedAsQuasatro", COUNT_QUESTION_CREATED_TO_BE_INTRODUCED_AS_QUASATRO);
        }
        public boolean isFullPlayModeDiscoveryRequiredForRateAppInvitation(){
            return bundle.getBoolean("requireFullPlayModeDiscoveryForRateAppInvitation", REQUIRED_FULL_PLAY_MODE_DISCOVERY_FOR_RATE_APP_INVITATION);
        }
        public int getRequiredImportQAndACountForRateAppInvitation(){
            return bundle.getInt("requiredImportQAndACountForRateAppInvitation", DEFAULT_REQUIRED_IMPORT_Q_AND_A_COUNT_FOR_RATE_APP_INVITATION);
        }
        public int getRequiredTestExerciseCountForRateAppInvitation(){
            return bundle.getInt("requiredTestExerciseCountForRateAppInvitation", DEFAULT_REQUIRED_TEST_EXERCISE_COUNT_FOR_RATE_APP_INVITATION);
        }
        public int getMaxAllowedRateAppRecallAttempt(){
            return bundle.getInt("maxAllowedRateAppRecallAttempt",1);
        }
        /**
         * Default ratio is 0.8; the remote key read here is spelled
         * "requireScoreRatioForRateAppInvitation".
         */
        public double getRequiredScoreRatioForRateAppInvitation(){
            return bundle.getDouble("requireScoreRatioForRateAppInvitation", DEFAULT_REQUIRED_SCORE_FOR_RATE_APP_INVITATION);
        }
        /**
         * Reads a sub-bundle keyed by language under key. When that sub-bundle is missing, texts
         * is null and the lookup throws inside the try; that exception, like any other conversion
         * failure, is turned into defaultText.
         */
        private String getText(String key,Locale locale,String defaultText){
            String msg;
            try{
                Bundle texts=bundle.get(key,Bundle.class);
                String language=locale.getLanguage();
                String[] tks=language.split("_");
                if(tks.length>1)
                    language=tks[0];

                msg=texts.getString(language);
            }catch (Exception e){
                e.printStackTrace();
                return defaultText;
            }
            return StringUtils.isEmpty(msg)?defaultText:msg;
        }
        public String getRateAppInvitationActionLabel(String mode,Locale locale){
            return getRateAppInvitationActionLabel(mode,locale,null);
        }
        public String getRateAppInvitationMessage(String mode,Locale locale){
            return getRateAppInvitationMessage(mode,locale,null);
        }
        public String getRateAppInvitationTitle(String mode,Locale locale){
            return getRateAppInvitationTitle(mode,locale,null);
        }
        /**
         * mode prefixes the key with an underscore, so mode "pro" reads
         * "pro_rate_app_invitation_action_label"; a null or empty mode reads the plain key.
         */
        public String getRateAppInvitationActionLabel(String mode,Locale locale,String defaultValue){
            return getText((StringUtils.isEmpty(mode)?"":mode+"_")+"rate_app_invitation_action_label", locale, defaultValue);
        }
        public String getRateAppInvitationMessage(String mode,Locale locale,String defaultValue){
            return getText((StringUtils.isEmpty(mode)?"":mode+"_")+"rate_app_invitation_message", locale, defaultValue);
        }
        public String getRateAppInvitationTitle(String mode,Locale locale,String defaultValue){
            return getText((StringUtils.isEmpty(mode)?"":mode+"_")+"rate_app_invitation_title", locale, defaultValue);
        }
        public long getTimeUsageDiscoveryMinutes() {
            return bundle.getLong("timeUsageDiscoveryMinutes", TIME_USAGE_DISCOVERY_MINUTES);
        }
        public long getTimeUsageExperimentationMinutes() {
            return bundle.getLong("timeUsageExperimentationMinutes", TIME_USAGE_EXPERIMENTATION_MINUTES);
        }
        public long getTimeKeepingAppToBeConverted() {
            return bundle.getLong("timeKeepingAppToBeConverted", TIME_KEEPING_APP_TO_BE_CONVERTED);
        }
        public long getTimeKeepingAppToForceFeedback() {
            return bundle.getLong("timeKeepingAppToForceFeedback", TIME_KEEPING_APP_TO_FORCE_FEEDBACK);
        }
        public long getTimeKeepingAppToBeLoyal() {
            return bundle.getLong("timeKeepingAppToBeLoyal", TIME_KEEPING_APP_TO_BE_LOYAL);
        }
        public long getTimeKeepingAppToBeVeteran() {
            return bundle.getLong("timeKeepingAppToBeVeteran", TIME_KEEPING_APP_TO_BE_VETERAN);
        }
        public long getTimeKeepingAppToBeAdept() {
            return bundle.getLong("timeKeepingAppToBeAdept", TIME_KEEPING_APP_TO_BE_ADEPT);
        }
        public long getTimeKeepingAppToBeAdopter() {
            return bundle.getLong("timeKeepingAppToBeAdopter", TIME_KEEPING_APP_TO_BE_ADOPTER);
        }
        public long getTimeIntervalAfterNotNowFeedback() {
            return bundle.getLong("timeIntervalAfterNotNowFeedback", TIME_INTERVAL_AFTER_NOT_NOW_FEEDBACK);
        }
        public long getTimeForShowingTheUsefulnessFeedback() {
            return bundle.getLong("timeForShowingTheUsefulnessFeedback", TIME_FOR_SHOWING_THE_USEFULNESS_FEEDBACK);
        }
        public long getTimeIntervalFeedback() {
            return bundle.getLong("timeIntervalFeedback", TIME_INTERVAL_FEEDBACK);
        }
        public boolean shouldForceAppRatingFromGooglePlayApp(){
            return bundle.getBoolean("forceAppRatingFromGooglePlayApp",false);
        }

        /**
         * Only the exact string "supportUs" selects supportUs; null or any other value, including
         * "rateApp", yields rateApp.
         */
        public ReviewInvitationType getReviewInvitationType(){
            String type=bundle.getString("reviewInvitationType");
            ReviewInvitationType reviewInvitationType=ReviewInvitationType.supportUs;
            return Objects.equals(type,reviewInvitationType.name())?reviewInvitationType:ReviewInvitationType.rateApp;

        }
    }
    /**
     * View over the alternative activation code shop sub-bundle: URIs, localized texts, and
     * bit-mask conditions that decide when the shop is used or promoted.
     */
    public static class AlternativeActivationCodeShop{

        /**
         * Conditions are bit masks tested as (mask & c) == c. NEVER is 0, so it counts as included
         * in any mask. ALWAYS is 5, bits 4 and 1, so it does not cover
         * INSTALLED_FROM_UNKNOWN_SOURCE (2).
         */
        public static final int CONDITION_ALWAYS =5;
        public static final int CONDITION_PLAY_BILLING_UNAVAILABLE =1;
        public static final int CONDITION_INSTALLED_FROM_UNKNOWN_SOURCE =2;

        public static final int CONDITION_NEVER =0;

        Bundle bundle;

        AlternativeActivationCodeShop(Bundle bundle) {
            this.bundle = null==bundle?new Bundle():bundle;
        }

        /**
         * With an empty bundle this is true, because emailing defaults to allowed.
         */
        public boolean isEnabled() {
            return !StringUtils.isEmpty(getUriString()) || isEmailingAllowedAsAlternativeShop();
        }

        /**
         * Unlike isEnabled(), this needs a non-empty per-language URI; neither the emailing flag
         * nor the default URI is consulted.
         */
        public boolean isEnabled(Locale locale){
            String uri=getUriString(locale,null);
            return !StringUtils.isEmpty(uri);
        }
        public String getUriString() {
            return bundle.getString("defaultUri",bundle.getString("uri"));
        }
        public Uri getUri() {
            String uriString=getUriString();
            return null==uriString?null:Uri.parse(uriString);
        }
        public String getUriString(Locale lang,String default_){
            Bundle uris=bundle.getBundle("uris");
            if(null==uris)
                return default_;
            String l=lang.getLanguage();
            String[] tks=l.split("_");
            if(tks.length>1)
                l=tks[0];
            String uri=uris.getString(l);
            return StringUtils.isEmpty(uri)?default_:uri;
        }
        /**
         * default_ is passed on as a string fallback and parsed back; a null result gives a null
         * Uri.
         */
        public Uri getUri(Locale lang,Uri default_){
            String uri=getUriString(lang,null==default_?null:default_.toString());
            return null==uri?null:Uri.parse(uri);
        }
        public Uri getUri(Locale locale){
            return getUri(locale,getUri());
        }

        public String getInvitationMessage(Locale lang,String default_){
            Bundle invitationMessages=bundle.getBundle("invitationMessages");
            if(null==invitationMessages)
                return default_;
            String l=lang.getLanguage();
            String[] tks=l.split("_");
            if(tks.length>1)
                l=tks[0];
            String msg=invitationMessages.getString(l);
            return StringUtils.isEmpty(msg)?default_:msg;
        }
        public String getInvitationMessage(Locale locale){
            return getInvitationMessage(locale,null);
        }

        /**
         * Compares the string forms exactly against the locale's URI, which itself falls back to
         * the default URI.
         */
        public boolean isUri(Uri uri,Locale locale){
            return null!=uri && isUriString(uri.toString(),locale);
        }
        public boolean isUriString(String uri,Locale locale){
            return null!=uri && uri.equals(getUriString(locale));
        }

        public boolean isUri(Uri uri){
            return isUri(uri,null);
        }

        public String getInvitationActionLabel(Locale lang,String default_){
            Bundle invitationActionLabels=bundle.getBundle("invitationActionLabels");
            if(null==invitationActionLabels)
                return default_;
            String l=lang.getLanguage();
            String[] tks=l.split("_");
            if(tks.length>1)
                l=tks[0];
            String msg=invitationActionLabels.getString(l);
            return StringUtils.isEmpty(msg)?default_:msg;
        }
        public String getInvitationActionLabel(Locale locale){
            return getInvitationActionLabel(locale,null);
        }
        public boolean isUriString(String uri){
            return isUriString(uri,null);
        }
        public String getUriString(Locale locale){
            return getUriString(locale,getUriString());
        }
        public String getEmailRequestDefaultTitle(Locale lang, String default_){
            Bundle titles=bundle.getBundle("emailDefaultTitles");
            if(null==titles)
                return default_;
            String l=lang.getLanguage();
            String[] tks=l.split("_");
            if(tks.length>1)
                l=tks[0];
            String msg=titles.getString(l);
            return StringUtils.isEmpty(msg)?default_:msg;
        }
        public String getEmailRequestDefaultTitle(Locale locale){
            return getEmailRequestDefaultTitle(locale,null);
        }
        public String getEmailRequestDefaultMessage(Locale lang, String default_){
            Bundle messages=bundle.getBundle("emailDefaultMessages");
            if(null==messages)
                return default_;
            String l=lang.getLanguage();
            String[] tks=l.split("_");
            if(tks.length>1)
                l=tks[0];
            String msg=messages.getString(l);
            return StringUtils.isEmpty(msg)?default_:msg;
        }
        public String getEmailRequestDefaultMessage(Locale locale){
            return getEmailRequestDefaultMessage(locale,null);
        }

        /**
         * Defaults to true when "allowEmailingAsAlternativeShop" is absent.
         */
        public boolean isEmailingAllowedAsAlternativeShop(){
            return bundle.getBoolean("allowEmailingAsAlternativeShop",true);
        }
        /**
         * The default use mask is PLAY_BILLING_UNAVAILABLE, which is 1.
         */
        public int getUseConditions(){
            return bundle.getInt("useConditions",AlternativeActivationCodeShop.CONDITION_PLAY_BILLING_UNAVAILABLE);
        }
        /**
         * The default promote mask is 1|2, which is 3.
         */
        public int getPromoteConditions(){
            return bundle.getInt("promoteConditions",AlternativeActivationCodeShop.CONDITION_PLAY_BILLING_UNAVAILABLE|AlternativeActivationCodeShop.CONDITION_INSTALLED_FROM_UNKNOWN_SOURCE);
        }
        /**
         * True when every bit of condition is set in the mask. With mask 3, condition 2 gives
         * 3&2=2, which is true, while condition 5 gives 3&5=1, which is false.
         */
        public boolean isUseConditionIncluded(int condition){
            return (getUseConditions() & condition)==condition;
        }
        public boolean isPromoteConditionIncluded(int condition){
            return (getPromoteConditions() & condition)==condition;
        }
        /**
         * Returns false for empty varargs; the first included condition ends the scan.
         */
        public boolean isAtLeastOneUseConditionIncluded(int... conditions){
            for (int c:conditions)
                if(isUseConditionIncluded(c))
                    return true;
            return false;
        }
        public boolean isAtLeastOnePromoteConditionIncluded(int... conditions){
            for (int c:conditions)
                if(isPromoteConditionIncluded(c))
                    return true;
            return false;
        }
        /**
         * Returns true for empty varargs; the first missing condition ends the scan.
         */
        public boolean isAllUseConditionIncluded(int... conditions){
            for (int c:conditions)
                if(!isUseConditionIncluded(c))
                    return false;
            return true;
        }
        public boolean isAllPromoteConditionIncluded(int... conditions){
            for (int c:conditions)
                if(!isPromoteConditionIncluded(c))
                    return false;
            return true;
        }
    }
    /**
     * View over the websiteInfo sub-bundle; unlike the shops, its URI has a built-in fallback
     * address, so isEnabled() defaults to true.
     */
    public static class Website{
        Bundle bundle;
        Website(Bundle bundle) {
            this.bundle = null==bundle?new Bundle():bundle;
        }
        public String getUriString() {
            return bundle.getString("defaultUri",bundle.getString("uri", "https://homepage.example"));
        }
        public boolean isEnabled(){
            return bundle.getBoolean("enabled",!StringUtils.isEmpty(getUriString()));
        }

        public Uri getUri() {
            String uriString=getUriString();
            return null==uriString?null:Uri.parse(uriString);
        }

        public String getUriString(Locale lang,String default_){
            Bundle uris=bundle.getBundle("uris");
            if(null==uris)
                return default_;
            String l=lang.getLanguage();
            String[] tks=l.split("_");
            if(tks.length>1)
                l=tks[0];
            String uri=uris.getString(l);
            return StringUtils.isEmpty(uri)?default_:uri;
        }

        public String getInvitationMessage(Locale lang,String default_){
            Bundle invitationMessages=bundle.getBundle("invitationMessages");
            if(null==invitationMessages)
                return default_;
            String l=lang.getLanguage();
            String[] tks=l.split("_");
            if(tks.length>1)
                l=tks[0];
            String msg=invitationMessages.getString(l);
            return StringUtils.isEmpty(msg)?default_:msg;
        }
        public String getInvitationMessage(Locale locale){
            return getInvitationMessage(locale,null);
        }
        public String getInvitationTitle(Locale lang,String default_){
            Bundle invitationTitles=bundle.getBundle("invitationTitles");
            if(null==invitationTitles)
                return default_;
            String l=lang.getLanguage();
            String[] tks=l.split("_");
            if(tks.length>1)
                l=tks[0];
            String msg=invitationTitles.getString(l);
            return StringUtils.isEmpty(msg)?default_:msg;
        }
        /**
         * Defaults to true when "teasingMessageEnable" is absent.
         */
        public boolean shouldShowTeasingMessage(){
            return bundle.getBoolean("teasingMessageEnable",true);
        }
        public String getInvitationTitle(Locale locale){
            return getInvitationTitle(locale,null);
        }

        public String getUriString(Locale locale){
            return getUriString(locale,getUriString());
        }
        /**
         * Same per-language override as in QcmFileShop, also read from "localShopEnabled".
         */
        public boolean isEnabled(Locale locale) {
            Bundle locals=bundle.getBundle("localShopEnabled");
            if(null==locals)
                return isEnabled();
            String l=locale.getLanguage();
            String[] tks=l.split("_");
            if(tks.length>1)
                l=tks[0];
            return locals.containsKey(l)?locals.getBoolean(l,isEnabled()):isEnabled();
        }
    }


    /**
     * Hashes the JSON serialization of the stored value, so equal content gives equal codes; an
     * absent key gives 0.
     */
    public int getHashCode(String key){
        Object o=get(key);
        if(null==o)
            return 0;
        return  new JsonConverter().toJson(o).hashCode();
    }
    /**
     * Reads the flattened key first; otherwise it takes the entry under the fixed package key from
     * the nested bundle and, when that is non-empty, stores it flat for later calls.
     */
    public String getApkDownloadUriString() {
        String uri=getString(KEY_DIST_APK_DOWNLOAD_URI);
        if(!StringUtils.isEmpty(uri))
            return uri;

        Bundle uriBundle=getApkDownloadUriBundle();
        uri=null==uriBundle?null:uriBundle.getString("com.quasatro.qcm.maker.plus");
        if(!StringUtils.isEmpty(uri))
            put(KEY_DIST_APK_DOWNLOAD_URI,uri);
        return uri;
    }
    /**
     * Looks up the expiration under the version written as text: 9.0F becomes "9" and 9.3F becomes
     * "9.3". A non-numeric string is parsed as a date. A numeric string or a number is used as
     * epoch milliseconds when positive. Anything else, or a date that does not parse, yields
     * default_.
     */
    private Long _getBuildToolVersionExpirationTime(Float buildToolVersion,Long default_){
        Bundle uriBundle=get(KEY_BUILD_TOOL_EXPIRATION_TIMES,Bundle.class);
        if(null==uriBundle)
            return default_;
        if(null==buildToolVersion)
            return default_;
        String key="";
        if(buildToolVersion.floatValue()-buildToolVersion.intValue()==0)
            key+=buildToolVersion.intValue();
        else key+=buildToolVersion;
        Object object=uriBundle.get(key);
        // An absent entry returns null even when default_ is set; the long overload later maps
        // that null to its own default.
        if(null==object) return null;
        if(object instanceof String){
            if(!ResourceChecker.isNumeric(object)){
                Date ex=ToolKits.parseDate(object+"",DATE_TIME_FORMAT);
                return null==ex?default_:ex.getTime();
            }else object=ResourceUtils.toLong(object);
        }
        if(object instanceof Number){
            long exp_at=ResourceUtils.toLong(object);
            return exp_at>0?exp_at:default_;
        }
        return default_;
    }

    /**
     * Uses the fixed build tool version 9.3; null means no expiration entry applies.
     */
    public Long getAppBuildToolVersionExpirationTime() {
        return getBuildToolVersionExpirationTime(9.3F);
    }

    public Long getBuildToolVersionExpirationTime(Float buildToolVersion){
        return _getBuildToolVersionExpirationTime(buildToolVersion,null);
    }
    public Long getInstanceDataSynchronizationMillisec(){
        return getInstanceDataSynchronizationMillisec(null);
    }
    public String getQcmKeystorePromotionalUri(){
        return getQcmKeystorePromotionalUri(null);
    }
    public Uri getRawApkDownloadUri() {
        return getRawApkDownloadUri(null);
    }
    public String getSharePromotedDistributionPackageName() {
        return getSharePromotedDistributionPackageName("com.quasatro.qcm.maker.plus");
    }

    public long getAppBuildToolVersionExpirationTime(long default_){
        return getBuildToolVersionExpirationTime(9.3F,default_);
    }

    /**
     * Maps both the null from an absent entry and any fallback to default_.
     */
    public long getBuildToolVersionExpirationTime(Float buildToolVersion,long default_){
        Long exp=_getBuildToolVersionExpirationTime(buildToolVersion,default_);
        return null==exp?default_:exp;
    }
    /**
     * An absent key returns default_ unchanged, possibly null; a present key is read with 0 as
     * fallback when default_ is null.
     */
    public Long getInstanceDataSynchronizationMillisec(Long default_){
        if(!containsKey(KEY_INSTANCE_DATA_SYNCHRONIZATION_MILLISEC)) return default_;
        return getLong(KEY_INSTANCE_DATA_SYNCHRONIZATION_MILLISEC, null==default_?0L:default_);
    }
    /**
     * Synchronization stays on unless the key says otherwise.
     */
    public boolean isInstanceDataSynchronizationEnabled(){
        return getBoolean(KEY_INSTANCE_DATA_SYNCHRONIZATION_ENABLED, true);
    }
    public String getQcmKeystorePromotionalUri(String default_){
        return getString(KEY_QCM_KEY_STORE_PROMOTIONAL_URL, default_);
    }

    /**
     * A missing or empty URI, or any parse failure, yields null instead of an exception.
     */
    public Uri getRawApkDownloadUri(String default_) {
        try{
            String uri=getApkDownloadUriString(default_);
            return StringUtils.isEmpty(uri)?null:Uri.parse(uri);

        }catch (Exception ignored){}
        return null;
    }
    public String getSharePromotedDistributionPackageName(String default_) {
        String uri=getString(KEY_DIST_PROMOTED_APP_ON_SHARE_ACTION);
        if(StringUtils.isEmpty(uri)){
            Bundle uriBundle=get(KEY_PROMOTED_APP_ON_SHARE_ACTION_BUNDLE,Bundle.class);
            // A configuration that names no promoted app (none fetched yet) gives default_.
            uri=uriBundle!=null?uriBundle.getString("com.quasatro.qcm.maker.plus"):null;
            if(!StringUtils.isEmpty(uri))
                put(KEY_DIST_PROMOTED_APP_ON_SHARE_ACTION,uri);
        }
        return StringUtils.isEmpty(uri)?default_:uri;
    }

    /**
     * Delegates to the no-argument form, which may store the flattened key as a side effect.
     */
    public String getApkDownloadUriString(String default_) {
        String uri=getApkDownloadUriString();
        return StringUtils.isEmpty(uri)?default_:uri;
    }

    /**
     * A stored answer wins. Otherwise, when min-allowed info exists, the version is expired if
     * that info's code exceeds 264 (for example, 270 gives true), and the result is stored.
     * Without that info, default_ is returned and nothing is stored.
     */
    private boolean _isVersionExpired(boolean default_) {
        if(containsKey(KEY_IS_EXPIRED_VERSION))
            return getBoolean(KEY_IS_EXPIRED_VERSION,default_);
        boolean res=default_;
        VersionInfo info=getMinAllowedVersionInfo();
        if(null!=info){
            res=264<info.getVersionCode();
            put(KEY_IS_EXPIRED_VERSION, res);
        }
        return res;
    }

    /**
     * Deserializes the whole configuration with JsonConverter and casts it; prepare is not run
     * here.
     */
    public static RemoteConfiguration fromJson(String json) {
        Object o=new JsonConverter().fromJson(json,RemoteConfiguration.class);
        return (RemoteConfiguration) o;
    }

    private Bundle getApkDownloadUriBundle(){
        return get(KEY_APK_DOWNLOAD_URI_BUNDLE,Bundle.class);
    }

    /**
     * Every non-empty criterion must equal the running instance's value, and empty ones are
     * skipped, so a request with no criteria matches every instance. If there is no user or email,
     * or hashing throws, emailHash stays null and any request carrying an email hash fails.
     */
    public static boolean isRemoteRequestInfoMatch(RemoteRequest requestInfo) {
        QcmMaker QcmMaker = com.solrozo.qcm.engines.QcmMaker.getInstance();
        User user = DataManager.getUser();
        String emailHash = null;
        if(null!=user && null!=user.getEmail()){
            try {
                emailHash=Hasher.hash(user.getEmail().getBytes());
            }catch (Exception ignored){}
        }
        boolean match=true;
        if (!StringUtils.isEmpty(requestInfo.getInstanceId()))
            match &= Objects.equals(requestInfo.getInstanceId(), QcmMaker.getInstanceId());
        if (!StringUtils.isEmpty(requestInfo.getBaseInstanceId()))
            match &= Objects.equals(requestInfo.getBaseInstanceId(), QcmMaker.getBaseIdentifier());
        if (!StringUtils.isEmpty(requestInfo.getEmailHash()))
            match &= Objects.equals(requestInfo.getEmailHash(), emailHash);
        // Compares only the language part, ignoring case, so "FR" matches a fr_CA locale.
        if (!StringUtils.isEmpty(requestInfo.getLanguage()))
            match &= Objects.equals(requestInfo.getLanguage().toLowerCase(), QcmMaker.getLocale().getLanguage().toLowerCase());

        // Every listed user property must equal the stored one as a string; the first mismatch
        // stops the scan.
        Bundle userProperties = requestInfo.getUserProperties();
        if (null != userProperties && userProperties.isNotEmpty()) {
            UserPropertyStore remoteUserPropertyStore = com.solrozo.qcm.engines.QcmMaker.getUserProperties();
            boolean mt = true;
            Iterator<String> iterator = requestInfo.getUserProperties().keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!Objects.equals(remoteUserPropertyStore.getProperty(key), requestInfo.getUserProperties().getString(key))) {
                    mt = false;
                    break;
                }
            }
            match &= mt;
        }

        // Applies the same all-must-match rule to environment variables resolved through
        // lookupValue.
        Bundle environmentVariables = requestInfo.getEnvironmentVariables();
        if (null != environmentVariables && environmentVariables.isNotEmpty()) {
            boolean mt = true;
            Iterator<String> iterator = requestInfo.getEnvironmentVariables().keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!Objects.equals(QcmMaker.lookupValue(key), requestInfo.getEnvironmentVariables().getString(key))) {
                    mt = false;
                    break;
                }
            }
            match &= mt;
        }
        // A positive limit matches only when 264 is below it: 300 matches, 264 does not.
        if (requestInfo.getMaxAllowedVersionCode() > 0)
            match &= 264 < requestInfo.getMaxAllowedVersionCode();

        return match;

    }

    /**
     * Builds a new view on each call; nothing is cached.
     */
    public AlternativeActivationCodeShop getAlternativeActivationCodeShop() {
        return new AlternativeActivationCodeShop(getBundle(KEY_ALTERNATIVE_ACTIVATION_CODE_SHOP_INFO));
    }

    /**
     * The cached ban is returned first. A stored accessDenied of false skips the search, while an
     * absent flag defaults to true and lets it run. The single banInfo entry is tried before the
     * list.
     */
    public BanInfo getBanInfo() {
        if (null != banInfo)
            return banInfo;
        if (!getBoolean(KEY_ACCESS_DENIED, true))
            return null; // saves time to verify across all ban info entries

        banInfo = get(KEY_BAN_INFO, BanInfo.class);
        if (null != banInfo) {
            if (isRemoteRequestInfoMatch(banInfo))
                put(KEY_ACCESS_DENIED, true);
            else banInfo = null;
        }

        if (null != banInfo)
            return banInfo;

        List<BanInfo> list = (List<BanInfo>) get(KEY_ACCESS_DENIED_BUNDLE, new TypeToken<List<BanInfo>>() {
        }.getType());
        if (null == list || list.isEmpty())
            return null;

        // List entries are checked in order; the first match wins and later entries are ignored.
        BanInfo matched = null;
        for (BanInfo i : list)
            if (isRemoteRequestInfoMatch(i)) {
                matched = i;
                break;
            }
        // Records the search result so later calls and isAccessDenied skip the search: false makes
        // getBanInfo return null at once.
        put(KEY_ACCESS_DENIED, null != (matched));
        if (null == matched)
            return null;
        banInfo = matched;
        put(KEY_BAN_INFO, matched);
        return banInfo;
    }

    public Communication getCommunication() {
        return new Communication(getBundle(KEY_COMMUNICATION));
    }

    /**
     * Reads the flattened key, then the nested entry under the fixed package key, and stores that
     * entry flat even when it is null.
     */
    public Bundle getDefaultSettings() {
        if (null != defaultSettings)
            return defaultSettings;

        defaultSettings = get(KEY_DIST_DEFAULT_SETTINGS, Bundle.class);
        if(null!=defaultSettings)
            return defaultSettings;

        Bundle sg = get(KEY_DEFAULT_SETTINGS_BUNDLE, Bundle.class);
        if (null == sg) return null;
        defaultSettings = sg.get("com.quasatro.qcm.maker.plus", Bundle.class);
        put(KEY_DIST_DEFAULT_SETTINGS, defaultSettings);

        return defaultSettings;
    }
    /**
     * When the nested bundle is absent, returns a new empty list that is neither cached nor
     * stored. Otherwise each Bundle is converted to a VersionInfo, and the list is cached and
     * stored flat.
     */
    public List<VersionInfo> getDisallowedVersionInfos() {
        if(null!=disallowedVersionInfos)
            return disallowedVersionInfos;

        disallowedVersionInfos = (List<VersionInfo>) get(KEY_DIST_DISALLOWED_VERSIONS, new TypeToken<List<VersionInfo>>(){}.getType());
        if(null!=disallowedVersionInfos)
            return disallowedVersionInfos;

        TypeToken<List<Bundle>> type=new TypeToken<List<Bundle>>(){};
        Bundle allBundle = get(KEY_DISALLOWED_VERSIONS_BUNDLE, Bundle.class);
        List<VersionInfo> list=new ArrayList<>();
        if (null == allBundle)
            return list;

        Object o = allBundle.get("com.quasatro.qcm.maker.plus", type.getType());
        if(null!=o) {
            List<Bundle> bundleList=(List<Bundle>) o;

            for (Bundle b:bundleList)
                list.add(b.as(VersionInfo.class));
        }
        disallowedVersionInfos =list;
        put(KEY_DIST_DISALLOWED_VERSIONS, disallowedVersionInfos);
        return list;
    }

    /**
     * Same flatten-and-cache steps as getMinAllowedVersionInfo; a null result is also put under
     * KEY_LAST_VERSION.
     */
    public VersionInfo getLastReleaseVersionInfo() {
        if (null != lastVersionInfo)
            return lastVersionInfo;
        lastVersionInfo = get(KEY_LAST_VERSION, VersionInfo.class);
        if(null!=lastVersionInfo)
            return lastVersionInfo;
        Bundle allApk = get(KEY_LAST_VERSION_BUNDLE, Bundle.class);
        if(null!=allApk)
            lastVersionInfo = allApk.get("com.quasatro.qcm.maker.plus", VersionInfo.class);
        put(KEY_LAST_VERSION, lastVersionInfo);
        return lastVersionInfo;
    }

    /**
     * Reads the flattened key first, then the nested entry under the fixed package key; the
     * result, null or not, is put under KEY_MIN_ALLOWED_VERSION and cached.
     */
    public VersionInfo getMinAllowedVersionInfo() {
        if (null != minAllowedAppVersionInfo)
            return minAllowedAppVersionInfo;
        minAllowedAppVersionInfo = get(KEY_MIN_ALLOWED_VERSION, VersionInfo.class);
        if(null!=minAllowedAppVersionInfo)
            return minAllowedAppVersionInfo;
        Bundle allMinApk = get(KEY_MIN_ALLOWED_VERSION_BUNDLE, Bundle.class);
        if(null!=allMinApk)
            minAllowedAppVersionInfo = allMinApk.get("com.quasatro.qcm.maker.plus", VersionInfo.class);
        put(KEY_MIN_ALLOWED_VERSION, minAllowedAppVersionInfo);
        return minAllowedAppVersionInfo;
    }

    public String getOnboardingChoiceDefaultPlayModeStrategy() {
        return getString("onboardingChoiceDefaultPlayModeStrategy");
    }

    /**
     * Maps view id names to visibility. Each key is resolved as "R.id." plus the name through
     * AppLinkUtils, so "nav_shop" looks up "R.id.nav_shop", and names that resolve to -1 are
     * dropped. An absent key gives an empty map.
     */
    public HashMap<Integer,Boolean> getOverrideHomeMenuDrawerItemIdVisibilityMap(Context context) {
        HashMap<Integer,Boolean> visibilityMap=new HashMap<>();
        TypeToken<HashMap<String,Boolean>> typeToken=new TypeToken<HashMap<String,Boolean>>(){};
        Object h=get(KEY_OVERRIDE_HOME_MENU_DRAWER_ITEM_VISIBILITY, typeToken.getType());
        if(null==h)
            return visibilityMap;
        HashMap<String,Boolean> map=(HashMap<String,Boolean>) h;

        if (!map.isEmpty()){
             Iterator<Map.Entry<String,Boolean>> iterator=map.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String,Boolean> entry=iterator.next();
                int resId= AppLinkUtils.getResourceId(context,"R.id."+entry.getKey());
                if(resId!=-1)
                    visibilityMap.put(resId,entry.getValue());
            }
        }
        return visibilityMap;
    }

    public QcmFileShop getQcmFileShop(){
        return new QcmFileShop(getBundle(KEY_QCM_FILES_SHOP_INFO));
    }

    /**
     * Runs the same search as getBanInfo, with hasPingRequest as the skip flag; a matching single
     * pingRequest returns at once with the flag set to true.
     */
    public PingRequestInfo getRequestedPingInfo(){
        if(null!=pingRequestInfo)
            return pingRequestInfo;

        if(!getBoolean(KEY_HAS_PING_REQUEST,true))
            return null; // saves time to verify across all ping info entries

        pingRequestInfo=get(KEY_PING_REQUEST,PingRequestInfo.class);

        if(null!=pingRequestInfo){
            if(isRemoteRequestInfoMatch(pingRequestInfo)) {
                put(KEY_HAS_PING_REQUEST, true);
                return pingRequestInfo;
            }
            else pingRequestInfo=null;
        }
        List<PingRequestInfo> list=(List<PingRequestInfo>) get(KEY_PING_REQUEST_BUNDLE, new TypeToken<List<PingRequestInfo>>(){}.getType());
        if (null == list || list.isEmpty())
            return null;

        PingRequestInfo matched = null;
        for (PingRequestInfo i : list)
            if (isRemoteRequestInfoMatch(i)) {
                matched = i;
                break;
            }
        put(KEY_HAS_PING_REQUEST, null != matched);
        if (null == matched)
            return null;

        pingRequestInfo= matched;
        put(KEY_PING_REQUEST,pingRequestInfo);
        return pingRequestInfo;
    }

    public Website getWebsite() {
        return new Website(getBundle(KEY_WEBSITE_INFO));
    }

    /**
     * Uses the stored flag when present; otherwise it runs getBanInfo, which stores the flag.
     */
    public boolean isAccessDenied() {
        return containsKey(KEY_ACCESS_DENIED)?getBoolean(KEY_ACCESS_DENIED,false):getBanInfo()!=null;
    }

    /**
     * The answer is stored as a boolean: true when any disallowed entry has version code 264.
     */
    public boolean isOnDisallowedVersion(){
        if(containsKey(KEY_IS_DISALLOWED_VERSION))
            return getBoolean(KEY_IS_DISALLOWED_VERSION);
        List<VersionInfo> disallowedVersions=getDisallowedVersionInfos();
        boolean onDisallowed=false;
        for (VersionInfo v:disallowedVersions)
            if(onDisallowed=264==v.getVersionCode()) break;
        put(KEY_IS_DISALLOWED_VERSION,onDisallowed);
        return onDisallowed;
    }

    /**
     * Becomes true only at the end of prepare and false again on reset.
     */
    public boolean isPrepared() {
        return isPrepared;
    }

    /**
     * Builds a fallback that is used only when there is no stored or min-version answer. days is
     * the absolute gap to a fixed reference instant, truncated to whole days. Before that instant,
     * 2 or more days counts as expired; after it, 365 or more does. For example, 400 days after
     * gives true and 1 day before gives false.
     */
    public boolean isProbablyExpiredVersion(){
        long today=System.currentTimeMillis();
        long ref= 1754179993695L;
        long days=TimeUnit.DAYS.convert(Math.abs(today-ref), TimeUnit.MILLISECONDS);

        boolean expired;
        if(today-ref<0) // current time is before the reference time
            expired=days>=2;
        else expired=days>=365;
        return _isVersionExpired(expired);
    }

    /**
     * Up to date when there is no release info or its code is at most 264. For a higher code, a
     * missing sdkVersion means not up to date; otherwise, for example, device SDK 28 against
     * sdkVersion 30 gives true.
     */
    public boolean isUpToDate(){
        VersionInfo versionInfo=getLastReleaseVersionInfo();
        if(null==versionInfo) return true;
        else if( versionInfo.getVersionCode()<=264) return true;

        Integer sdkVersion=versionInfo.getSdkVersion();
        if(null==sdkVersion) return false;
        // a newer release the device's SDK can't run counts as up to date
        return Build.VERSION.SDK_INT<sdkVersion;
    }
    /**
     * Same check as isProbablyExpiredVersion, but returns false when no answer can be derived.
     */
    public boolean isVersionExpired() {
        return _isVersionExpired(false);
    }

    /**
     * Returns the first disallowed entry with version code 264, or null.
     */
    public VersionInfo lookUpCurrentReleaseDisallowingInfo(){
        List<VersionInfo> disallowedVersions=getDisallowedVersionInfos();
        for (VersionInfo v:disallowedVersions)
            if( 264==v.getVersionCode()) return v;
        return null;
    }

    /**
     * Clears the caches, then warms them in turn: the disallowed list, min and last version info,
     * and ban info. It marks the object prepared only after all of these return. Flags stored in
     * the bundle by earlier runs are kept and reused.
     */
    public void prepare() {
        reset();
        isOnDisallowedVersion();
        getMinAllowedVersionInfo();
        getLastReleaseVersionInfo();
        getBanInfo();
        isPrepared=true;
    }

    /**
     * Clears only the in-memory caches; values already put into the bundle, such as accessDenied
     * or isExpiredVersion, stay and still short-circuit the getters.
     */
    public void reset() {
        isPrepared = false;
        banInfo = null;
        defaultSettings = null;
        minAllowedAppVersionInfo = null;
        lastVersionInfo = null;
        pingRequestInfo = null;
        disallowedVersionInfos =null;
    }

    /**
     * Overrides the stored flag: when it is false, getBanInfo returns null at once, and
     * isAccessDenied reads the flag directly.
     */
    public void setAccessDenied(boolean accessDenied) {
        put(KEY_ACCESS_DENIED,accessDenied);
    }

    /**
     * Updates the cache and the flattened key together; null removes the key.
     */
    public void setDefaultSettings(Bundle defaultSettings) {
        this.defaultSettings = defaultSettings;
        if(null!=this.defaultSettings)
            put(KEY_DIST_DEFAULT_SETTINGS,defaultSettings.toString());
        else remove(KEY_DIST_DEFAULT_SETTINGS);
    }

    public boolean shouldForceDefaultLocaleForUncompleteLocalization() {
        return getBoolean(KEY_FORCE_DEFAULT_LOCALE_FOR_UNCOMPLETE_LOCALIZATION, false);
    }

    /**
     * Parses the text of toString into a JSONObject; a parse failure returns null.
     */
    @Override
    public JSONObject toJson() {
        JSONObject obj = null;
        try {
            obj = new JSONObject(toString());
        } catch (Exception ignored) {
        }
        return obj;
    }
    /**
     * In-memory caches for the lazy getters, cleared by reset; every one except banInfo is
     * volatile.
     */
    volatile boolean isPrepared=false;
    BanInfo banInfo;
    volatile Bundle defaultSettings;
    volatile VersionInfo minAllowedAppVersionInfo,lastVersionInfo;
    volatile PingRequestInfo pingRequestInfo;
    volatile List<VersionInfo> disallowedVersionInfos;

}
