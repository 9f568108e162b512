/*
 * Works out which activation entitlement the app holds and keeps a single process-wide manager for
 * it. It draws on store purchases from BillingManager, a licence saved through SecureStore, and
 * trial data from TrialManager. initialize2 builds the instance, and setup then registers it for
 * billing results, seeds a last-known licence in a background task, and starts a fetch task. When
 * that fetch completes it fills the cached Entitlement fields and moves state to active or
 * inactive. Lookups such as getCurrentLicence reuse a live cached value before rebuilding one, and
 * persist what they find under the lst_knw_alc key. Revocation paths rewrite that key, clear the
 * shared fields and notify the two listener queues.
 */
package com.solrozo.qcm.monetizations.core;

import errors.LicenceException;

import promise.BasePromise;
import callbacks.ResultCallback2;

import app.io2.DeferredPromise;
import app.io2.ProcessPromise;
import app.io2.Triplet;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import uitools.PurchaseCallbacks;

import processing.MemoryStore;
import processing.ProcessExecutor;
import promise.Promise;

import tasks.BackgroundTask;
import tasks.Task;
import app.task.BaseTask;

import com.android.billingclient.api.BillingClientStateListener;

import functions.Predicate;

import device.DeviceChecks;

import com.solrozo.qcm.utils.AppLinkUtils;
import com.android.billingclient.api.BillingResult;

/**
 * Persistence goes through the inherited contains2, getValue, putAsync and putSafe calls; onResult
 * is the BillingManager.ResultListener2 side.
 */
public class LicenceManager extends SecureStore implements BillingManager.ResultListener2 {
    /**
     * Used as the SecureStore name, the log tag and the first segment of every key built by
     * buildStorageKey.
     */
    public static String managerName = "licence_manager";

    /**
     * Set only by initialize2, so it stays null until that has run.
     */
    static LicenceManager instance;
    /**
     * Listeners here receive either a licence or null; notifyLicenceListeners always ends by
     * sending them null.
     */
    final ConcurrentLinkedQueue changeListeners = new ConcurrentLinkedQueue();
    /**
     * Listeners here are called only with a non-null licence, after which the change listeners are
     * told too.
     */
    final ConcurrentLinkedQueue licenceListeners = new ConcurrentLinkedQueue();
    /**
     * In-memory copy of the value under lst_knw_alc, filled by getLastKnownLicence or by the
     * revocation paths.
     */
    Entitlement lastKnownLicence;
    /**
     * Licence built from a store purchase by findPurchaseLicence, or taken from a fetched subs or
     * inapp licence.
     */
    Entitlement purchaseLicence;
    /**
     * Licence read from the llc_ key, or taken from a fetched consumable or rewarded licence.
     */
    Entitlement storedLicence;
    /**
     * Trial-based licence returned by getSessionLicence.
     */
    Entitlement restoredLicence;
    /**
     * Result of getCurrentLicence; removeStoredLicence clears it only when it is the same object
     * as storedLicence.
     */
    Entitlement cachedLicence;
    /**
     * Left at the int default of 0; setup moves state to 1, and onLicencesFetched then sets 2 or
     * 3.
     */
    public static int STATE_UNINITIALIZED;
    public static int STATE_INITIALIZING = 1;
    public static int STATE_ACTIVE = 2;
    public static int STATE_INACTIVE = 3;
    int state;
    /**
     * Optional fallback that buildLicence asks for period text when no saved purchase JSON exists.
     */
    ProductInfoResolver licenceResolver;

    /**
     * Kept as a field so the same callback object is the one registered with PurchaseCallbacks.
     */
    private final PurchaseCallbacks.RestoreCallback restoreCallback = restored -> {
        LicenceManager.this.handleRestore(restored);
    };

    /**
     * Private, so initialize2 is the only way to create an instance.
     */
    private LicenceManager(Context context) {
        super(context, managerName);
        state = STATE_UNINITIALIZED;
    }

    /**
     * Reads llc_<target>. A stored null or a failed read clears the key asynchronously, so later
     * calls fall through to the contains2 check and return null.
     */
    synchronized private Entitlement loadStoredLicence(String target) {
        String storageKey = "llc_" + target;
        try {
            if (contains2(storageKey)) {
                Entitlement loaded = (Entitlement) getValue(storageKey, Entitlement.class);
                if (loaded == null) putAsync(storageKey, null);

                return loaded;
            }
        } catch (Exception ex) {
            putAsync(storageKey, null);
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reloads when nothing is cached or the cached licence is expired and out of grace. A freshly
     * loaded licence is kept only if it is not expired and its target is the activation type;
     * otherwise revokeLocally deletes it and notifies listeners, and null is returned.
     */
    synchronized private Entitlement getStoredLicence() {
        if (storedLicence == null || (storedLicence.isExpired() && !storedLicence.isInGrace())) {
            storedLicence = loadStoredLicence(Entitlement.TYPE_ACTIVATION);
            if (storedLicence != null) {
                if (!storedLicence.isExpired() && Objects.equals(storedLicence.target, Entitlement.TYPE_ACTIVATION)) {
                    return storedLicence;
                } else {
                    revokeLocally(Entitlement.TYPE_ACTIVATION);

                    return null;
                }
            } else {
                return null;
            }
        }

        return storedLicence;
    }

    /**
     * Compares by identity, so a purchase-derived cachedLicence survives. The boolean comes from
     * putSafe and gates revokeLocally's notifications.
     */
    private boolean removeStoredLicence(String target) {
        if (storedLicence == cachedLicence) {
            cachedLicence = null;
        }
        storedLicence = null;
        return putSafe("llc_" + target, null);
    }

    /**
     * For example, name fetch_licences gives licence_manager:fetch_licences:<instance id>, so each
     * instance id has its own slot in MemoryStore.
     */
    private String buildStorageKey(String name) {
        return managerName + ":" + name + ":" + resolveInstanceId();
    }

    /**
     * Turns a purchase into an Entitlement whose expiry is the purchase time plus a period parsed
     * from text. Any exception ends in null.
     */
    private Entitlement buildLicence(PurchaseInfo purchase, String target) {
        try {
            String storeType = purchase.getType();
            String sku = null;
            // first we check if we got the sku details
            BillingManager.PurchaseInfo purchase2 = BillingManager.PurchaseInfo.fromJsonString(getString2("p_sk_b_" + purchase.getSignature().hashCode()));
            if (null != purchase2) {
                sku = purchase2.getSkuTitle();
            }
            // else, we tries the given licence resolver
            GregorianCalendar calendar = null;
            if (null == sku) {
                if (null != licenceResolver) {
                    ProductInfo product = licenceResolver.resolveProduct(purchase.getType(), purchase.getSku());
                    if (null != product) {
                        sku = product.getDescription();
                    }
                }
            }
            // If parsing yields (1, 2, 0), the expiry is the purchase time plus one year and then
            // two months. Null or non-positive parts are skipped, and a null triple leaves the
            // expiry equal to the purchase time.
            if (null != sku) {
                calendar = new GregorianCalendar();
                calendar.setTime(new Date(purchase.getPurchaseTime()));

                Triplet<Integer, Integer, Integer> period = AppLinkUtils.parsePeriodOrDefault(sku, null);
                if (null != period) {
                    if (null != period.first && period.first > 0) {
                        calendar.add(Calendar.YEAR, period.first);
                    }
                    if (null != period.second && period.second > 0) {
                        calendar.add(Calendar.MONTH, period.second);
                    }
                    if (null != period.third && period.third > 0) {
                        calendar.add(Calendar.DAY_OF_YEAR, period.third);
                    }
                }
            } else {
                // With no period text, inapp purchases never expire (Long.MAX_VALUE expiry), while
                // any other type yields null.
                if ("inapp".equals(storeType)) {
                    return Entitlement.fromPurchaseWithType(purchase, target, Long.MAX_VALUE, "inapp");
                }
            }

            if (null != calendar) {
                long expiresAt = calendar.getTimeInMillis();
                // subs keeps the store's own type; every other type is recorded as consumable.
                if ("subs".equals(storeType)) {
                    return Entitlement.fromPurchase(purchase, target, expiresAt);
                } else {
                    Entitlement licence = Entitlement.fromPurchaseWithType(purchase, target, expiresAt, "consumable");
                    if (null != licence && licence.isExpired()) {
                        // consume this purchase
                        String consumptionKey = "pid_consumption_sku_" + purchase.getSku();
                        BillingManager pm = BillingManager.getInstance();
                        if (!pm.taskExecutor.getStore().contains(consumptionKey)) {
                            BillingManager.ConsumeTask task = pm.consumePurchaseWithCallback(new BillingManager.PurchaseDetails(purchase.purchase, purchase.type), null);
                            try {
                                pm.taskExecutor.getStore().put(consumptionKey, task);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        return null;
                    }

                    return licence;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps a store type and sku to product info whose description supplies the period text for
     * buildLicence.
     */
    public interface ProductInfoResolver {
        ProductInfo resolveProduct(String type, String sku);
    }

    /**
     * Null product gives null for both fields, so getDescription then returns null.
     */
    public static class ProductInfo {
        final SkuDetails productDetails;
        final String fallbackTitle;

        public ProductInfo(SkuProduct product) {
            productDetails = null == product ? null : product.skuDetails;
            fallbackTitle = null == product ? null : product.info.title;
        }

        /**
         * Prefers the SkuDetails subscription period and falls back to the title when that period
         * is null or empty.
         */
        public String getDescription() {
            if (null == productDetails) {
                return fallbackTitle;
            }

            String description = productDetails.getSubscriptionPeriod();
            if (null == description || description.length() <= 0) {
                description = fallbackTitle;
            }

            return description;
        }
    }

    /**
     * Looks for a subs purchase whose sku starts with activation_subscription first. Failing that,
     * it takes the inapp purchases with either one-time prefix. Exceptions yield null.
     */
    private PurchaseInfo findActivationPurchase() {
        try {
            PurchaseInfo purchase = BillingManager.getInstance().findPurchaseBy("subs", new Predicate() {
                @Override
                public boolean apply(Object sku) {
                    return isActivationSku((String) sku);
                }

                public boolean isActivationSku(String sku) {
                    if (sku.startsWith("activation_subscription")) {
                        return true;
                    }

                    return false;
                }
            });

            if (null != purchase) {
                return purchase;
            }

            List<PurchaseInfo> purchases = BillingManager.getInstance().getPurchasesFiltered("inapp", new Predicate() {
                @Override
                public boolean apply(Object sku) {
                    return isActivationSku((String) sku);
                }

                public boolean isActivationSku(String sku) {
                    if (sku.startsWith("one_time_activation_licence") ||
                            sku.startsWith("activation_single_purchase")) {
                        return true;
                    }

                    return false;
                }
            });

            if (!purchases.isEmpty()) {
                // With several matches, a comparator keyed on the one_time_activation_licence
                // prefix orders them before the first is taken.
                if (purchases.size() > 1) {
                    Collections.sort(purchases, new Comparator<PurchaseInfo>() {
                        @Override
                        public int compare(PurchaseInfo p1, PurchaseInfo p2) {
                            return compareSkus(p1, p2);
                        }

                        public int compareSkus(PurchaseInfo p1, PurchaseInfo p2) {
                            return p1.getSku().startsWith("one_time_activation_licence") ? -1 : 1;
                        }
                    });
                }

                return purchases.get(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null until initialize2 has been called.
     */
    public static LicenceManager getInstance2() {
        return instance;
    }

    /**
     * Throws LicenceException on a null context, and IllegalStateException if an instance has
     * already reached active or inactive. An instance still at state 0 or 1 is replaced. The
     * instance id is saved before setup so that buildStorageKey uses it.
     */
    public static LicenceManager initialize2(Context context, String instanceId) {
        if (null == context) {
            throw new LicenceException("given context can't be null");
        }
        if (null != instance) {
            if (isInitialized()) {
                throw new IllegalStateException("The LicenceManager is already initialized, you should call getInstance() first.");
            }
        }

        instance = new LicenceManager(context);
        if (!TextUtils.isEmpty(instanceId)) {
            instance.setInstanceIdAndSave(instanceId, false);
        }

        instance.setup();
        return instance;
    }

    /**
     * The result listener is added before any task runs, so onResult can already cache purchase
     * JSON during startup.
     */
    private void setup() {
        state = STATE_INITIALIZING;
        final BillingManager pm = BillingManager.getInstance();
        pm.addResultListener(this);

        // Returns the lst_knw_alc value when one exists; otherwise it may query purchase history.
        MemoryStore.getInstance().execute(new Task() {
            @Override
            protected void onExecute(Promise.PromiseArgs args) {
                if (LicenceManager.this.contains2("lst_knw_alc")) {
                    notifySucceed(LicenceManager.this.getLastKnownLicence());
                    return;
                }
                long last_processing = LicenceManager.this.getLong("last_purchase_record_query_time");
                // The history query runs at most once per 60 000 ms. If the last stamp is 30 s
                // old, the else branch runs instead and also stamps the time again, which pushes
                // the window forward.
                if (System.currentTimeMillis() - last_processing > 60_000L) {
                    pm.queryPurchaseHistory("subs", "inapp").thenOn(new Promise.PromiseCallback() {
                        @Override
                        public void onPromise(Object result) {
                            handlePurchases((List<PurchaseRecord>) result);
                        }

                        private void handlePurchases(List<PurchaseRecord> purchases) {
                            try {
                                Entitlement licence = null;
                                // Stops at the first record with an activation prefix, even when
                                // buildLicence returns null for it; the licence is saved only when
                                // it is non-null.
                                for (PurchaseRecord purchase : purchases) {
                                    if (null != purchase.getFirstSku() && (purchase.getFirstSku().startsWith("one_time_activation_licence")
                                            || purchase.getFirstSku().startsWith("activation_subscription")
                                            || purchase.getFirstSku().startsWith("activation_single_purchase"))) {
                                        licence = LicenceManager.this.buildLicence(purchase.toPurchaseInfo(), Entitlement.TYPE_ACTIVATION);
                                        if (null != licence) {
                                            LicenceManager.this.putAsync("lst_knw_alc", licence);
                                        }

                                        break;
                                    }
                                }
                                notifySucceed(licence);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                notifyError(ex);
                            } finally {
                                // Stamped in finally, so a failed pass still counts toward the 60
                                // s window.
                                LicenceManager.this.putAsync("last_purchase_record_query_time", System.currentTimeMillis());
                            }

                            Log.d(managerName, "getLastKnowActivationLicence process completed");
                        }
                    });
                } else {
                    LicenceManager.this.putAsync("last_purchase_record_query_time", System.currentTimeMillis());
                    notifySucceed(LicenceManager.this.getLastKnownLicence());
                }
            }
        });

        // The restore callback is registered once the fetch task completes, whatever its result.
        getLicenceTask().whenComplete(r -> registerRestoreCallback((Promise.PromiseResult) r));
    }

    /**
     * Stores a new fetch task under the instance key. If MemoryStore.put throws ExecutorException,
     * the task already under that key is reused instead. Every call adds another whenDone hook to
     * onLicencesFetched.
     */
    private LicenceFetchTask fetchLicences() {
        LicenceFetchTask task;
        String key = buildStorageKey("fetch_licences");
        try {
            task = new LicenceFetchTask();
            MemoryStore.getInstance().put(key, task);
        } catch (ProcessExecutor.ExecutorException e) {
            task = (LicenceFetchTask) MemoryStore.getInstance().get(key, LicenceFetchTask.class);
        }

        task.whenDone(p -> {
            onLicencesFetched((processing.Promise) p);
        });

        return task;
    }

    /**
     * True only for states 2 and 3; 0 and 1 both count as not initialized.
     */
    public static boolean isInitialized() {
        return null != instance
                && (instance.state == STATE_ACTIVE
                || instance.state == STATE_INACTIVE)
                ;
    }

    public static boolean hasInstance() {
        return null != instance;
    }

    /**
     * The promise result is not used; only the context and restoreCallback matter.
     */
    private void registerRestoreCallback(Promise.PromiseResult r) {
        PurchaseCallbacks.register(context, restoreCallback);
    }

    /**
     * Sorts the fetched licences by type. subs and inapp become purchaseLicence, consumable and
     * rewarded become storedLicence, and any other type stays only in cachedLicence. state is set
     * even when the result is null.
     */
    private void onLicencesFetched(processing.Promise p) {
        HashMap<String, Entitlement> licences = (null != p.getResult()) ? (HashMap<String, Entitlement>) p.getResult() : null;
        if (null != licences) {
            cachedLicence = licences.get(Entitlement.TYPE_ACTIVATION);
            restoredLicence = licences.get(Entitlement.TYPE_TRIAL);
            if (null != cachedLicence) {
                if ("subs".equals(cachedLicence.type)
                        || "inapp".equals(cachedLicence.type)) {
                    purchaseLicence = cachedLicence;
                } else if ("consumable".equals(cachedLicence.type)
                || "rewarded".equals(cachedLicence.type)) {
                    storedLicence = cachedLicence;
                }
            }
        }

        state = p.isSucceeded() ? STATE_ACTIVE : STATE_INACTIVE;
    }

    /**
     * Acts only when the valid licence is the same object as storedLicence and bit 0x400 (1024) of
     * its bundle flags is set.
     */
    private void handleRestore(boolean restored) {
        Entitlement licence = getValidLicence();
        if (null != licence) {
            if (licence == storedLicence) {
                int flags = licence.getBundle().getInt("flags");
                if ((flags & 0x400) == 0x400) {
                    // Restored: the stored licence's extras are marked in place and change
                    // listeners get that licence. Not restored: cachedLicence is dropped and
                    // licence listeners get a revoked copy, while storedLicence and storage stay
                    // unchanged.
                    if (restored) {
                        Map<String, Object> storedExtras = storedLicence.extras;
                        if (null != storedExtras) {
                            storedExtras.put("state", "restored");
                            storedLicence.extras.put("reason", "online");
                        }
                        notifyChangeListeners(storedLicence);
                    } else {
                        HashMap<String, Object> extras;
                        cachedLicence = null;
                        if (null == storedLicence.extras) {
                            extras = new HashMap<>();
                        } else {
                            extras = new HashMap<>(storedLicence.extras);
                        }
                        extras.put("state", "revoked");
                        extras.put("reason", "offline");
                        extras.put("lastModifiedAt", System.currentTimeMillis());
                        Entitlement licence2 = new Entitlement(storedLicence.target, storedLicence.type, storedLicence.sku, storedLicence.signature, storedLicence.autoRenewal, storedLicence.createdAt, storedLicence.expiresAt, storedLicence.inGrace, extras);
                        notifyLicenceListeners(licence2);
                    }
                }
            }
        }
    }

    /**
     * The refreshed map is not used; listeners receive only the licence that was saved.
     */
    private void onLicencesRefreshed(Entitlement licence, HashMap licences) {
        notifyChangeListeners(licence);
    }

    /**
     * forwardTo lets the caller's promise settle with the outcome of the refresh chain, not with
     * the save.
     */
    private void onLicenceSaved(DeferredPromise promise, Entitlement licence, Void unused) {
        // reload the licences, then tell the change listeners about the saved one
        promise.forwardTo(getClearAndRevoke(true).thenOn(result -> onLicencesRefreshed(licence, (HashMap) result)));
    }

    /**
     * Clears all four licence fields before notifying, so listeners that query the manager trigger
     * a fresh lookup.
     */
    private void onLicenceRevoked(DeferredPromise promise, Entitlement licence) {
        storedLicence = null;
        purchaseLicence = null;
        restoredLicence = null;
        cachedLicence = null;
        notifyLicenceListeners(licence);
        promise.resolveEmpty();
    }

    /**
     * The result of the put is not inspected, so the callback receives the revoked licence either
     * way.
     */
    private static void deliverRevokedLicence(ResultCallback2 callback, Entitlement licence, Promise.PromiseResult result) {
        callback.onComplete(licence);
    }

    /**
     * Caller extras are merged last and can overwrite state, reason or lastModifiedAt. For
     * example, extras {state: "x"} leaves state as "x". A null licence skips persistence and sends
     * null through onLicenceRevoked.
     */
    private void revokeCachedLicence(DeferredPromise promise, Entitlement licence, String reason, HashMap extras) {
        ResultCallback2 callback = revoked -> onLicenceRevoked(promise, (Entitlement) revoked);
        if (null != licence) {
            HashMap<String, Object> extras2;
            if (null == licence.extras) {
                extras2 = new HashMap<>();
            } else {
                extras2 = new HashMap<>(licence.extras);
            }
            extras2.put("state", "revoked");
            if (null != reason) {
                extras2.put("reason", reason);
            }
            extras2.put("lastModifiedAt", System.currentTimeMillis());
            if (null != extras) {
                extras2.putAll(extras);
            }
            Entitlement revoked = new Entitlement(licence.target, licence.type, licence.sku, licence.signature,
                    licence.autoRenewal, licence.createdAt, licence.expiresAt, licence.inGrace, extras2);
            // set as last known licence for offline cases
            lastKnownLicence = revoked;
            putAsync("lst_knw_alc", revoked).whenComplete(result -> deliverRevokedLicence(callback, revoked, (Promise.PromiseResult) result));
        } else {
            callback.onComplete(null);
        }
    }

    /**
     * Same merge order as revokeCachedLicence. The save is not awaited, and purchaseLicence is
     * cleared and change listeners receive null even when there was no purchase licence.
     */
    private void applyPurchaseRevocation(String reason, HashMap extras, DeferredPromise promise) {
        Entitlement licence = purchaseLicence;
        if (null != licence) {
            HashMap<String, Object> extras2;
            if (null == licence.extras) {
                extras2 = new HashMap<>();
            } else {
                extras2 = new HashMap<>(purchaseLicence.extras);
            }
            extras2.put("state", "revoked");
            if (null != reason) {
                extras2.put("reason", reason);
            }
            extras2.put("lastModifiedAt", System.currentTimeMillis());
            if (null != extras) {
                extras2.putAll(extras);
            }
            Entitlement current = purchaseLicence;
            lastKnownLicence = new Entitlement(current.target, current.type, current.sku, current.signature,
                    current.autoRenewal, current.createdAt, current.expiresAt, current.inGrace, extras2);
            putAsync("lst_knw_alc", lastKnownLicence);
        }
        purchaseLicence = null;
        notifyChangeListeners(null);
        promise.resolveEmpty();
    }

    /**
     * Drops the trial and cached licences first, so the fetch task rebuilds them. With refresh
     * false, an existing fetch task from MemoryStore may be returned instead of a new one.
     */
    private ProcessPromise getClearAndRevoke(boolean refresh) {
        restoredLicence = null;
        cachedLicence = null;
        if (refresh) {
            return new ProcessPromise(fetchLicences());
        }
        return getLicenceTask();
    }

    /**
     * Rejects null licences and ones that are expired and out of grace. The licence is saved under
     * the llc_ activation key, then the licences are refetched and change listeners notified. A
     * failed save rejects the returned promise.
     */
    public synchronized BasePromise setLicence(Entitlement licence) {
        DeferredPromise promise = new DeferredPromise();
        if (null == licence) {
            promise.reject(new LicenceException("The submitted licence can't be Null."));
            return promise;
        }
        if (licence.isExpired() && !licence.isInGrace()) {
            promise.reject(new LicenceException("The submitted licence is already expired.", licence, null));
            return promise;
        }
        BasePromise saving = putAsync("llc_" + Entitlement.TYPE_ACTIVATION, licence).thenOn(result -> onLicenceSaved(promise, licence, (Void) result));
        saving.onError(error -> promise.reject((Throwable) error));
        return promise;
    }

    /**
     * The signature is target + ":" + instance id; for target t and id abc it is t:abc. createdAt
     * is now, and autoRenewal and inGrace are false.
     */
    public synchronized BasePromise setLicence(String target, String type, String sku, long expiresAt, HashMap extras) {
        return setLicence(new Entitlement(target, type, sku, target + ":" + resolveInstanceId(), false, System.currentTimeMillis(), expiresAt, false, extras));
    }

    /**
     * expiresAt must be non-null because getTime is called on it directly.
     */
    public synchronized BasePromise setLicence(String target, String type, String sku, Date expiresAt, HashMap extras) {
        return setLicence(target, type, sku, expiresAt.getTime(), extras);
    }

    /**
     * Null and duplicate listeners are refused and reported with false.
     */
    public boolean addLicenceListener(LicenceListener listener) {
        if (null != listener && !licenceListeners.contains(listener)) {
            licenceListeners.add(listener);
            return true;
        }
        return false;
    }

    public BasePromise revokeLicence() {
        return revokeLicence(null);
    }

    public BasePromise revokeLicence(String reason) {
        return revokeLicence(reason, null);
    }

    /**
     * Clears the trial manager and the stored licence, but captures cachedLicence first because
     * removeStoredLicence may null it. For reasons refunded, fraud or system with a purchase
     * licence, revocation waits for the sku to be consumed. A failed consume rejects the promise,
     * and a cancelled one cancels it.
     */
    public BasePromise revokeLicence(String reason, HashMap extras) {
        DeferredPromise promise = new DeferredPromise();
        try {
            TrialManager.getInstance().clear();
            Entitlement licence = cachedLicence;
            removeStoredLicence(Entitlement.TYPE_ACTIVATION);
            Runnable revocation = () -> revokeCachedLicence(promise, licence, reason, extras);
            if (null != purchaseLicence && ("refunded".equals(reason) || "fraud".equals(reason) || "system".equals(reason))) {
                BillingManager.getInstance().consumeBySku(purchaseLicence.sku, null).thenOn(new Promise.PromiseCallback() {
                    @Override
                    public void onPromise(Object result) {
                        revocation.run();
                    }
                }).onError(new Promise.PromiseCallback() {
                    @Override
                    public void onPromise(Object error) {
                        promise.reject((Throwable) error);
                    }
                }).onCancel(new Promise.PromiseCallback() {
                    @Override
                    public void onPromise(Object result) {
                        promise.cancel();
                    }
                });
            } else {
                revocation.run();
            }
        } catch (Exception ex) {
            promise.reject(ex);
        }
        return promise;
    }

    /**
     * Consumes the purchase sku for reasons refunded, fraud or system, and only after a successful
     * consume does applyPurchaseRevocation run and resolve the promise.
     */
    public BasePromise revokePurchaseLicence(String reason, HashMap extras) {
        DeferredPromise promise = new DeferredPromise();
        try {
            Runnable revocation = () -> applyPurchaseRevocation(reason, extras, promise);
            if (null != purchaseLicence && ("refunded".equals(reason) || "fraud".equals(reason) || "system".equals(reason))) {
                Promise consumption = BillingManager.getInstance().consumeBySku(purchaseLicence.sku, null).thenOn(new Promise.PromiseCallback() {
                    @Override
                    public void onPromise(Object result) {
                        revocation.run();
                    }
                });
                consumption.onError(error -> promise.reject((Throwable) error)).onCancel(new Promise.PromiseCallback() {
                    @Override
                    public void onPromise(Object result) {
                        promise.cancel();
                    }
                });
            }
        } catch (Exception ex) {
            promise.reject(ex);
        }
        return promise;
    }

    public boolean revokeLocally(String target) {
        return revokeLocally(target, null, null);
    }

    public boolean revokeLocally(String target, String reason) {
        return revokeLocally(target, reason, null);
    }

    /**
     * storedLicence is captured before removal. Nothing is rebuilt or notified unless putSafe
     * reports the removal succeeded. If nothing was stored, only change listeners hear about it,
     * with null.
     */
    public boolean revokeLocally(String target, String reason, HashMap extras) {
        Entitlement licence = storedLicence;
        boolean removed = removeStoredLicence(target);
        if (removed) {
            if (null != licence) {
                HashMap<String, Object> extras2;
                if (null == licence.extras) {
                    extras2 = new HashMap<>();
                } else {
                    extras2 = new HashMap<>(licence.extras);
                }
                extras2.put("state", "revoked");
                if (null != reason) {
                    extras2.put("reason", reason);
                }
                extras2.put("lastModifiedAt", System.currentTimeMillis());
                if (null != extras) {
                    extras2.putAll(extras);
                }
                licence = new Entitlement(licence.target, licence.type, licence.sku, licence.signature,
                        licence.autoRenewal, licence.createdAt, licence.expiresAt, licence.inGrace, extras2);
                lastKnownLicence = licence;
                putAsync("lst_knw_alc", licence);
            }
            notifyLicenceListeners(licence);
        }
        return removed;
    }

    /**
     * Read at call time by buildLicence, so it can be set before or after initialize2.
     */
    public void setLicenceResolver(ProductInfoResolver resolver) {
        licenceResolver = resolver;
    }

    public boolean removeChangeListener(LicenceListener listener) {
        if (null != listener && changeListeners.contains(listener)) {
            changeListeners.remove(listener);
            return true;
        }
        return false;
    }

    public boolean removeLicenceListener(LicenceListener listener) {
        if (null != listener && licenceListeners.contains(listener)) {
            licenceListeners.remove(listener);
            return true;
        }
        return false;
    }

    /**
     * Waits up to 7 s for billing setup when the client is disconnected or connecting, then
     * proceeds whether or not the latch opened. The map holds only the licences that resolved to
     * non-null.
     */
    private class LicenceFetchTask extends BackgroundTask {
        @Override
        protected HashMap doInBackground(Promise.PromiseArgs args) throws InterruptedException {
            final BillingManager pm = BillingManager.getInstance();
            if (pm.getConnectionState() == BillingManager.STATE_DISCONNECTED
                    || pm.getConnectionState() == BillingManager.STATE_CONNECTING) {
                final CountDownLatch latch = new CountDownLatch(1);

                pm.addBillingStateListener(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        latch.countDown();
                        // The listener removes itself only once setup finishes; a disconnect
                        // leaves it registered.
                        pm.removeBillingStateListener(this);
                    }
                });

                latch.await(7, TimeUnit.SECONDS);
            }

            HashMap<String, Entitlement> licences = new HashMap<>();
            Entitlement pid = LicenceManager.this.getCurrentLicence();
            Entitlement trial = LicenceManager.this.getSessionLicence();

            if (null != pid) licences.put(Entitlement.TYPE_ACTIVATION, pid);
            if (null != trial) licences.put(Entitlement.TYPE_TRIAL, trial);

            return licences;
        }
    }

    public ProcessPromise refreshLicences() {
        return getClearAndRevoke(true);
    }

    /**
     * Licence listeners are skipped for null. Change listeners are then told null, not the
     * licence.
     */
    void notifyLicenceListeners(Entitlement licence) {
        if (null != licence && !licenceListeners.isEmpty()) {
            for (LicenceListener listener : (ConcurrentLinkedQueue<LicenceListener>) licenceListeners) {
                listener.onLicenceChanged(licence);
            }
        }
        notifyChangeListeners(null);
    }

    void notifyChangeListeners(Entitlement licence) {
        if (!changeListeners.isEmpty()) {
            // ConcurrentLinkedQueue iteration tolerates listeners being added or removed during
            // callbacks.
            for (LicenceListener listener : (ConcurrentLinkedQueue<LicenceListener>) changeListeners) {
                listener.onLicenceChanged(licence);
            }
        }
    }

    /**
     * Reuses any task already stored under the key without adding a whenDone hook. Only when none
     * exists does fetchLicences create one and hook onLicencesFetched.
     */
    public ProcessPromise getLicenceTask() {
        String key = buildStorageKey("fetch_licences");
        if (MemoryStore.getInstance().contains(key)) {
            return new ProcessPromise(MemoryStore.getInstance().get(key, LicenceFetchTask.class));
        }
        return new ProcessPromise(fetchLicences());
    }

    public static interface LicenceListener {
        void onLicenceChanged(Entitlement licence);
    }

    /**
     * A cached licence is reused while it is unexpired or in grace. Otherwise a purchase-based
     * licence is tried first, then the stored one. Any licence found is rewritten under
     * lst_knw_alc.
     */
    public synchronized Entitlement getCurrentLicence() {
        if (null != cachedLicence) {
            if (!cachedLicence.isExpired() || cachedLicence.isInGrace()) {
                return cachedLicence;
            }
        }

        cachedLicence = findPurchaseLicence();
        if (null == cachedLicence) cachedLicence = getBillingLicence();

        if (null != cachedLicence) putAsync("lst_knw_alc", cachedLicence);

        return cachedLicence;
    }

    public String getCurrentSku() {
        Entitlement licence = getCurrentLicence();

        return null == licence ? null : licence.sku;
    }

    public String getCurrentType() {
        Entitlement licence = getCurrentLicence();
        return null == licence ? null : licence.type;
    }

    /**
     * Falls back to the trial licence only when no current licence exists, and only while that
     * trial is unexpired or in grace.
     */
    synchronized public Entitlement getValidLicence() {
        Entitlement ent = getCurrentLicence();
        if (null != ent) {
            return ent;
        } else {
            ent = getSessionLicence();
            if (null != ent && (!ent.isExpired() || ent.isInGrace())) {
                return ent;
            }

            return null;
        }
    }

    /**
     * Prefers cachedLicence, then the in-memory copy, then storage. A failed read returns null and
     * leaves the stored value as it is.
     */
    synchronized public Entitlement getLastKnownLicence() {
        if (null != cachedLicence) {
            return cachedLicence;
        }
        if (null != lastKnownLicence) {
            return lastKnownLicence;
        }
        try {
            if (contains2("lst_knw_alc")) {
                lastKnownLicence = (Entitlement) getValue("lst_knw_alc", Entitlement.class);
                return lastKnownLicence;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Rebuilds when absent or expired out of grace. buildLicence may return null, and that null is
     * stored and returned.
     */
    synchronized public Entitlement findPurchaseLicence() {
        if (null == purchaseLicence || (purchaseLicence.isExpired() && !purchaseLicence.isInGrace())) {
            PurchaseInfo purchase = findActivationPurchase();
            if (null != purchase) {
                purchaseLicence = buildLicence(purchase, Entitlement.TYPE_ACTIVATION);

                return purchaseLicence;
            }

            return null;
        }

        return purchaseLicence;
    }

    /**
     * Licences without the 0x400 flag are returned as loaded.
     */
    synchronized public Entitlement getBillingLicence() {
        Entitlement licence = getStoredLicence();
        // licences flagged with 0x400 also need the device check to pass
        if (null != licence && (licence.getBundle().getInt("flags") & 0x400) == 0x400) {
            if (!DeviceChecks.isAllowed(context)) {
                licence = null;
            }
        }

        return licence;
    }

    public int getState() {
        return state;
    }

    /**
     * A cached trial licence is reused only while unexpired, with grace not considered. Otherwise
     * it is rebuilt from TrialManager info that exists and is not stale.
     */
    synchronized public Entitlement getSessionLicence() {
        if (null != restoredLicence && !restoredLicence.isExpired()) {
            return restoredLicence;
        }
        TrialManager trialManager = TrialManager.getInstance();
        if (null != trialManager && trialManager.hasInfo() && !trialManager.isInfoStale()) {
            restoredLicence = Entitlement.fromTrialInfo(trialManager.getInfo());
            return restoredLicence;
        }

        return null;
    }

    /**
     * Counts only purchase or stored licences; trials are ignored, unlike hasValidLicence.
     */
    synchronized public boolean hasLicence() {
        Entitlement ent = getCurrentLicence();
        if (null != ent) {
            return true;
        }
        return false;
    }

    synchronized public boolean hasValidLicence() {
        Entitlement ent = getValidLicence();
        if (null != ent) {
            return true;
        }
        return false;
    }

    /**
     * Clears only these four fields. lastKnownLicence and all stored keys are kept.
     */
    public void reset() {
        storedLicence = null;
        purchaseLicence = null;
        restoredLicence = null;
        cachedLicence = null;
    }

    /**
     * Saves the purchase JSON under p_sk_b_ plus the signature hashCode; for hashCode 12345 the
     * key is p_sk_b_12345, which is what buildLicence reads. getValidLicence may refresh
     * cachedLicence before the sku comparison. Change listeners are told only when the cached sku
     * equals the purchase's sku id.
     */
    @Override
    public void onResult(BillingManager.PurchaseInfo purchase){
        if (null!=purchase) {
            try {
                String json = purchase.toJson().toString();
                putSafe("p_sk_b_" + purchase.getSignature().hashCode(), json);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            Entitlement licence = getValidLicence();
            if (null != cachedLicence && Objects.equals(cachedLicence.sku, purchase.getSkuId())) {
                notifyChangeListeners(licence);
            }
        }
    }

    /**
     * Null and duplicate listeners are refused and reported with false.
     */
    public boolean addChangeListener(LicenceListener processor) {
        if (null == processor || changeListeners.contains(processor)) {
            return false;
        }
        changeListeners.add(processor);

        return true;
    }
}
