/*
 * Wraps the Play Billing client in a process-wide singleton that connects, queries purchases and
 * SKU details, runs purchase flows, and acknowledges or consumes purchases. initializeWith creates
 * the instance and calls connect. The setup callback of connect informs billing state listeners,
 * then offers each unacknowledged subscription or in-app purchase to the static purchase listeners
 * and acknowledges any that none of them claims. A purchase flow runs as a LaunchFlowTask that
 * fetches SKU details, launches the store UI and registers itself for the update that
 * onPurchasesUpdated fans out. Purchase queries block the calling thread on a latch until the
 * billing callback stores its result.
 */
package com.solrozo.qcm.monetizations.core;

import service.NamedService;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;

import errors.LicenceException;
import exceptions.ManagerException;

import promise.Promise;

import app.io2.DecodingPromise;
import app.io2.DeferredPromise;
import app.io2.ParcelableValueHolder;
import app.io2.PromiseFactory2;
import app.io2.ProcessPromise;

import tasks.BackgroundTask;

import drawer.ObjectPredicate;

import functions.Predicate;

import listeners.TaskListener;

import tasks.Task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.solrozo.qcm.monetizations.core.SkuProduct.ProductInfo;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SecureStore, whose constructor receives the context and TAG as its name; the instance id
 * saved through setInstanceIdAndSave goes to that store. The manager itself is the
 * PurchasesUpdatedListener handed to every BillingClient that connect builds.
 */
public class BillingManager extends SecureStore implements PurchasesUpdatedListener {

    public static final String TAG = "billingManager";
    /**
     * Values held in connectionState. STATE_ERROR means setup answered with a non-zero response
     * code; isConnectedInstance counts it as connected while isConnected does not.
     */
    public static int STATE_DISCONNECTED = 0;
    public static int STATE_CONNECTING = 1;
    public static int STATE_CONNECTED = 2;
    public static int STATE_ERROR = 3;
    /**
     * Static, so listeners can be registered before any instance exists. During setup each
     * listener is offered every unacknowledged purchase, and returning true claims that purchase,
     * which stops its automatic acknowledgement.
     */
    static final ConcurrentLinkedQueue<ObjectPredicate> purchaseListeners = new ConcurrentLinkedQueue<>();
    /**
     * Set by initializeWith, again by notifySetupFinished, and by the ensureInitialized state
     * listener when it is still null.
     */
    static BillingManager instance;
    /**
     * Replaced by each connect call that gets past the early returns, so tasks read this field
     * rather than holding a client of their own.
     */
    BillingClient billingClient;
    Context appContext;
    /**
     * Runs every task created here, including those that block on latches while waiting for
     * billing callbacks.
     */
    NamedService taskExecutor;
    /**
     * Written from the billing connection callbacks and read without locking by connect and the
     * static state checks.
     */
    int connectionState = BillingManager.STATE_DISCONNECTED;
    /**
     * Wall-clock milliseconds of the last successful setup; null until the first one.
     */
    Long connectedTimestamp;
    /**
     * Instance-level fan-out queues: result listeners get each finished launch flow's
     * PurchaseInfo, purchase update listeners get every onPurchasesUpdated call, and billing state
     * listeners mirror the connection callbacks.
     */
    final ConcurrentLinkedQueue<ResultListener2> resultListeners = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue<PurchaseUpdateListener> purchaseUpdateListeners = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue<BillingClientStateListener> billingStateListeners = new ConcurrentLinkedQueue<>();
    /**
     * Returned again to callers of connect while the state is STATE_CONNECTING, so repeated calls
     * during setup share one promise instead of building another client.
     */
    private Promise connectionFuture;

    /**
     * Private, so instances come from initializeWith; the application context is kept so the
     * manager does not hold the activity that created it.
     */
    private BillingManager(Context context) {
        super(context, TAG);
        appContext = context.getApplicationContext();
        taskExecutor = new NamedService(TAG);
    }

    /**
     * Returns true only when a non-null listener was not already queued and has now been added.
     */
    public static boolean addPurchaseListener(ObjectPredicate listener) {
        if (listener != null)
            if (!purchaseListeners.contains(listener)) {
                purchaseListeners.add(listener);
                return true;
            }
        return false;
    }

    /**
     * Used by LaunchFlowTask to hear the outcome of the flow it launched; null and duplicate
     * listeners are refused.
     */
    private boolean addPurchaseUpdateListener(PurchaseUpdateListener listener) {
        if (listener != null && !purchaseUpdateListeners.contains(listener)) {

            purchaseUpdateListeners.add(listener);
            return true;
        }
        return false;
    }

    /**
     * Checks the store signature over the purchase's original JSON; the checked exceptions come
     * from key and signature setup in verifyPurchaseSignature.
     */
    public static boolean verifyPurchase(Purchase purchase) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        return verifyPurchaseSignature(purchase.getOriginalJson(), purchase.getSignature());
    }

    private boolean removePurchaseUpdateListener(PurchaseUpdateListener listener) {
        if (listener != null && purchaseUpdateListeners.contains(listener)) {

            purchaseUpdateListeners.remove(listener);
            return true;
        }
        return false;
    }

    /**
     * Returns false for a null payload or signature instead of throwing; otherwise it decodes the
     * embedded X.509 public key, verifies the payload bytes with SHA1withRSA and returns the
     * verification outcome.
     */
    public static boolean verifyPurchaseSignature(String signedData, String signature) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        if (signedData == null || signature == null)
            return false;

        // X509EncodedKeySpec expects this Base64 text to decode to a DER SubjectPublicKeyInfo
        // structure.
        String base64 = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(base64, 0));
        Signature sig = Signature.getInstance("SHA1withRSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        sig.initVerify(publicKey);
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        sig.update(signedData.getBytes());
        return sig.verify(Base64.decode(signature, Base64.DEFAULT));

    }

    /**
     * The token comes from the callable when the task executes, not when this method is called, so
     * lookups such as findInappPurchaseId are deferred to the executor. The callback, possibly
     * null, is set before execution is requested.
     */
    private ConsumeTask executeAsync(Callable<String> fetchTokenFunction, TaskCallback callback) {
        ConsumeTask task = new ConsumeTask();
        task.setCallback(callback);
        taskExecutor.execute(task, fetchTokenFunction);
        return task;
    }

    /**
     * Keeps acknowledged purchases of the given type whose first SKU passes the filter (no filter
     * keeps every acknowledged one), wraps each with the type and sorts in place when a comparator
     * is given. Example: three purchases, one unacknowledged and one rejected by the filter, yield
     * a one-element list.
     */
    private List<PurchaseDetails> collectPurchases(String productType, Predicate<String> productFilter, Comparator<PurchaseDetails> sortBy) {

        List<PurchaseDetails> list = new ArrayList<>();
        boolean filtered = productFilter != null;

        Pair<BillingResult, List<Purchase>> couple = queryPurchasesSync(productType);
        List<Purchase> purchases = couple.second;

        boolean empty = purchases == null || purchases.isEmpty();
        if (!empty) {
            for (Purchase purchase : purchases) {

                // Unacknowledged purchases never reach the list, whatever the filter says.
                boolean suitable = purchase.isAcknowledged();
                if (suitable && filtered) {

                    suitable = productFilter.apply(PurchaseDetails.productIdOf(purchase));
                }

                if (suitable) {

                    PurchaseDetails details = new PurchaseDetails(purchase, productType);
                    list.add(details);
                }
            }
        }

        empty = list.isEmpty();
        if (!empty && sortBy != null)
            Collections.sort(list, sortBy);

        return list;
    }

    /**
     * Same selection as collectPurchases, but returns the first match in the order the billing
     * client reported, or null when nothing qualifies.
     */
    private PurchaseDetails findPurchase(String productType, Predicate<String> productFilter) {

        boolean filtered = productFilter != null;

        Pair<BillingResult, List<Purchase>> couple = queryPurchasesSync(productType);
        List<Purchase> purchases = couple.second;


        boolean empty = purchases == null || purchases.isEmpty();
        if (!empty) {

            for (Purchase purchase : purchases) {
                boolean suitable = purchase.isAcknowledged();

                if (suitable && filtered) {

                    suitable = productFilter.apply(PurchaseDetails.productIdOf(purchase));
                }

                if (suitable) {

                    PurchaseDetails details = new PurchaseDetails(purchase, productType);
                    return details;
                }

            }
        }
        return null;
    }

    /**
     * Turns the asynchronous query into a blocking call: the callback stores the result pair in
     * the holder and counts the latch down while this thread waits. On interruption it returns a
     * null result with an empty list.
     */
    private Pair<BillingResult, List<Purchase>> queryPurchasesSync(String productType) {
        try {

            ParcelableValueHolder holder = new ParcelableValueHolder();
            final CountDownLatch latch = new CountDownLatch(1);
            billingClient.queryPurchasesAsync(productType, (result, purchases) -> setQueryResult(holder, latch, result, purchases));
            // The await outcome is not checked, so after the 4100 ms wait runs out the method
            // returns whatever the holder contains at that moment.
            latch.await(4100, TimeUnit.MILLISECONDS);
            return (Pair<BillingResult, List<Purchase>>) holder.getValue();

        } catch (InterruptedException e) {
            e.printStackTrace();
            return Pair.create(null, new ArrayList<>());
        }
    }

    /**
     * Only the purchase token is passed; AcknowledgeTask reads it as argument 0.
     */
    private AcknowledgeTask acknowledge(Purchase purchase, TaskCallback callback) {
        AcknowledgeTask task = new AcknowledgeTask();
        task.setCallback(callback);
        taskExecutor.execute(task, purchase.getPurchaseToken());
        return task;
    }

    /**
     * Arguments are positional: LaunchFlowTask.onExecute reads activity, SKU and type as 0 to 2,
     * and processPurchases reads the consume flag as 3. Result listeners are attached through
     * thenOn and receive the PurchaseInfo the task succeeds with.
     */
    private Task launchBillingFlow(Activity activity, String sku, String billingType, PurchaseCallback callback, boolean consume) {
        LaunchFlowTask task = new LaunchFlowTask();
        if (callback != null)
            task.setCallback(callback);

        taskExecutor.execute(task, activity, sku, billingType, consume);
        task.thenOn(result -> notifyResultListeners((PurchaseInfo) result));
        return task;
    }

    /*
     * Acknowledges or consumes the given purchase, depending on its acknowledgement mode.
     * */
    private ResponseTask handlePurchase(Purchase purchase) {
        ResponseTask task;
        // check the acknowledgement mode
        int mode = acknowledgeMode(purchase);
        // Both branches pass a null callback; callers such as processPurchases chain on the
        // returned task instead.
        if (mode == ResponseTask.ACKNOWLEDGE) {
            Log.d(TAG, "confirmation_acknowledge");
            task = acknowledge(purchase, null);
        } else {
            Log.d(TAG, "confirmation_consume");
            task = consume(purchase, null);
        }
        return task;

    }

    /**
     * The method reference defers reading the token until ConsumeTask executes.
     */
    private ConsumeTask consume(Purchase purchase, TaskCallback callback) {
        return executeAsync(purchase::getPurchaseToken, callback);
    }

    private void notifyResultListeners(PurchaseInfo purchase) {
        if (!resultListeners.isEmpty())
            for (ResultListener2 listener : resultListeners) listener.onResult(purchase);
    }

    /**
     * Resolves with the singleton once it is usable. It creates the singleton first when a context
     * is given, waits for setup while connecting, resolves at once when the client is ready and
     * otherwise reconnects. With a null context and no instance it rejects immediately.
     */
    public static synchronized Promise ensureInitialized(Context context) {
        DeferredPromise deferred = new DeferredPromise();
        BillingManager manager = instance;

        if (manager == null) {

            if (context == null) {
                deferred.reject(new ManagerException("There is no running instance of BillingManager. You should call Billingmanager.initialize first"));
                return deferred;
            }
            try {
                manager = initialize4(context);
                Log.d(TAG, "ensureInitialized: initialize BillingManager");
            } catch (Exception e) {
                deferred.reject(e);
                return deferred;
            }
        }

        // A manager just created by initialize4 is already in STATE_CONNECTING, because
        // initializeWith calls connect, which sets that state before starting the connection.
        if (manager.getConnectionState() == STATE_CONNECTING) {

            BillingManager managerCopy = manager;

            // One-shot listener that removes itself on either callback: response code 0 resolves
            // with the manager, another code rejects, and a disconnect cancels the promise.
            manager.addBillingStateListener(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    // Restores the singleton reference when it is still null, so the removal below
                    // has an instance to act on.
                    if (instance == null)
                        instance = managerCopy;
                    instance.removeBillingStateListener(this);
                    deferred.cancel();
                }

                @Override
                public void onBillingSetupFinished(BillingResult e2) {
                    if (instance == null)
                        instance = managerCopy;
                    managerCopy.removeBillingStateListener(this);
                    if (e2.getResponseCode() == 0) {
                        deferred.resolve(managerCopy);
                    } else {
                        deferred.reject(new ManagerException("Unable to initialize the billing manager, response-code=" + e2.getResponseCode()));
                    }
                }
            });

        } else if (manager.billingClient.isReady()) {
            // The client reports ready, so there is no setup to wait for.
            deferred.resolve(manager);
        } else {
            // Disconnected or failed state: connect builds a new client, and the decoding promise
            // maps the connection outcome to the manager before it is forwarded.
            BillingManager managerRef = manager;
            deferred.forwardTo(new DecodingPromise(manager.connect(), v -> managerRef));
        }


        return deferred;
    }

    /*
     * Every purchase is currently acknowledged.
     * */
    private int acknowledgeMode(Purchase purchase) {
        purchase.isAutoRenewing();
        return ResponseTask.ACKNOWLEDGE;
    }

    /**
     * Throws rather than returning null, so callers such as LaunchFlowTask.launchFlow depend on
     * initialization having happened first.
     */
    public static BillingManager getInstance() {
        if (instance == null)
            throw new ManagerException("BillingManager not yet initialized, you should call initialize(cotext) method first");

        return instance;
    }

    public static synchronized BillingManager initialize4(Context context) {
        return initializeWith(context, null);
    }

    /**
     * Throws on a null context or when an instance already exists, so it succeeds only while no
     * singleton is set. A non-empty id is saved through the store before connect starts.
     */
    public static synchronized BillingManager initializeWith(Context context, String instanceId) {
        if (context == null)
            throw new LicenceException("given context can't be null");

        if (instance != null)
            throw new ManagerException("There is already a running instance of this singleton (BLM)");

        instance = new BillingManager(context);

        if (!(TextUtils.isEmpty(instanceId)))
            instance.setInstanceIdAndSave(instanceId, false);

        instance.connect();
        return instance;
    }

    /**
     * Counts STATE_ERROR as connected, so true means setup has answered, not that billing requests
     * will succeed.
     */
    public static boolean isConnectedInstance() {
        if (hasInstance()) {
            int state = instance.connectionState;
            return state == STATE_CONNECTED || state == STATE_ERROR;
        }
        return false;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Storing before countDown guarantees the waiting thread sees the pair once its await returns,
     * through the latch's happens-before ordering.
     */
    private static void setQueryResult(ParcelableValueHolder holder, CountDownLatch latch, BillingResult result1, List<Purchase> purchases1) {
        holder.setValue(Pair.create(result1, purchases1));
        latch.countDown();
    }

    /**
     * Returns what getId gives for the first acknowledged in-app purchase whose SKU equals the
     * argument; consumeBySku passes that value on as the consume token. A null SKU throws at once.
     */
    private String findInappPurchaseId(String sku) {
        Objects.requireNonNull(sku);
        Predicate<String> predicate = productId -> sku.equals(productId);
        PurchaseDetails purchase = findPurchaseBy("inapp", predicate);
        return purchase.getId();
    }

    /**
     * Runs the blocking query on the calling thread; queryPurchaseTaskSorted runs the same work
     * inside a background task.
     */
    public List getPurchasesSorted(String productType, Predicate<String> productFilter, Comparator<PurchaseDetails> sortBy) {
        return collectPurchases(productType, productFilter, sortBy);
    }

    public PurchaseDetails findPurchaseBy(String productType, Predicate<String> productFilter) {
        return findPurchase(productType, productFilter);
    }

    /**
     * Returns immediately; the task later succeeds with SkuProduct pairs or fails with a
     * BillingException.
     */
    public QueryDetailsTask queryProductDetails(String productType, List<ProductInfo> productInfos) {
        QueryDetailsTask task = new QueryDetailsTask();
        taskExecutor.execute(task, productType, productInfos);
        return task;
    }

    /**
     * Queries the types one after another and waits for each callback, so records accumulate in
     * argument order. Response code 1 cancels the task, any other non-zero code fails it, and the
     * loop stops after either. Example: ("inapp", "subs") with both OK gives the in-app records
     * followed by the subscription records.
     */
    public Task queryPurchaseHistory(String... productTypes) {
        Task task = new Task() {
            CountDownLatch latch;

            @Override
            protected void onExecute(PromiseArgs args) throws InterruptedException {
                List<PurchaseRecord> list = new ArrayList<>();

                for (String type : productTypes) {
                    // A new latch for each type, since a latch counts down only once.
                    latch = new CountDownLatch(1);
                    billingClient.queryPurchaseHistoryAsync(type, (result1, records) -> addHistoryRecords(list, type, result1, records));

                    latch.await();

                    // check if the task was cancelled or decided
                    if (isCancelled() || isFailed() || isDone())
                        return;
                }

                // Reached once every type was queried without the task being cancelled, failed or
                // done.
                notifySucceed(list);
            }

            // Runs in the billing callback and counts the latch down in every branch so that
            // onExecute can continue or return.
            private void addHistoryRecords(List<PurchaseRecord> list, String finalType, BillingResult result, List<PurchaseHistoryRecord> records) {
                if (result.getResponseCode() == 0) {
                    for (PurchaseHistoryRecord record : records)
                        list.add(new PurchaseRecord(record, finalType));
                } else if (result.getResponseCode() == 1) {
                    cancel();
                } else {
                    notifyFailed(new BillingException(result.getDebugMessage(), result.getResponseCode()));
                }
                latch.countDown();
            }
        };
        taskExecutor.execute(task);
        return task;
    }

    /**
     * The add and remove methods for both instance queues return true only when they changed the
     * queue; null is refused.
     */
    public boolean addBillingStateListener(BillingClientStateListener listener) {
        if (listener != null && !billingStateListeners.contains(listener)) {
            billingStateListeners.add(listener);
            return true;
        }
        return false;
    }

    public boolean addResultListener(ResultListener2 listener) {
        if (listener != null && !resultListeners.contains(listener)) {
            resultListeners.add(listener);
            return true;
        }
        return false;
    }

    public boolean removeBillingStateListener(BillingClientStateListener listener) {
        if (listener != null && billingStateListeners.contains(listener)) {
            billingStateListeners.remove(listener);
            return true;
        }
        return false;
    }

    public boolean removeResultListener(ResultListener2 listener) {
        if (listener != null && resultListeners.contains(listener)) {
            resultListeners.remove(listener);
            return true;
        }
        return false;
    }

    /**
     * Subscriptions pass consume=true, so processPurchases settles them through handlePurchase,
     * which acknowledges them.
     */
    public Task launchSubscriptionFlow(Activity activity, String skuId, String productType, PurchaseCallback callback) {
        return launchBillingFlow(activity, skuId, productType, callback, true);
    }

    /**
     * The caller decides: true settles the purchase before the task succeeds, false hands back the
     * PurchaseInfo without settling.
     */
    public Task launchInappFlow(Activity activity, String skuId, PurchaseCallback callback, boolean consume) {
        return launchBillingFlow(activity, skuId, BillingClient.SkuType.INAPP, callback, consume);
    }

    /**
     * Returns the pending promise while connecting and a resolved one when connected. In the
     * disconnected or error state it builds a new client with this manager as purchases listener
     * and pending purchases enabled, then starts the connection.
     */
    public Promise connect() {
        if (connectionState == STATE_CONNECTING && connectionFuture != null) {
            return connectionFuture;
        } else if (connectionState == STATE_CONNECTED) {
            return PromiseFactory2.resolve(null);
        }

        // State and promise are set before startConnection, so a call made during setup gets this
        // same promise back.
        connectionState = STATE_CONNECTING;
        DeferredPromise deferred = new DeferredPromise();
        connectionFuture = deferred;

        billingClient = BillingClient.newBuilder(appContext)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                connectionState = STATE_DISCONNECTED;
                notifyDisconnected();
            }

            @Override
            public void onBillingSetupFinished(BillingResult e2) {
                // Code 0 is BillingResponseCode.OK; any other code leaves STATE_ERROR, from which
                // the next connect call starts over.
                connectionState = e2.getResponseCode() == 0 ? STATE_CONNECTED : STATE_ERROR;

                // Listeners and the pending-purchase sweep run before the promise settles, so
                // anyone waiting on it sees leftover purchases already dispatched.
                notifySetupFinished(e2);

                if (connectionState == STATE_CONNECTED) {
                    connectedTimestamp = System.currentTimeMillis();
                    deferred.resolveEmpty();
                } else
                    deferred.reject(new ManagerException("Unable to connect to the billing service: code=" + e2.getResponseCode() + ", message=" + e2.getDebugMessage()));

            }
        });
        return deferred;
    }

    public ConsumeTask consumePurchase(PurchaseDetails purchaseDetails) {
        return consumePurchaseWithCallback(purchaseDetails, null);
    }

    public ConsumeTask consumePurchaseWithCallback(PurchaseDetails purchaseDetails, TaskCallback callback) {
        return consume(purchaseDetails.purchase, callback);
    }

    /**
     * The purchase is looked up when the task runs, so it must exist and be acknowledged at that
     * time.
     */
    public ConsumeTask consumeBySku(String sku, TaskCallback callback) {
        return executeAsync(() -> findInappPurchaseId(sku), callback);
    }

    /**
     * Notifies the billing state listeners that the setup finished, then handles the pending purchases.
     */
    private void notifySetupFinished(BillingResult notice) {


        // State listeners, including the one-shot listeners from ensureInitialized, hear the setup
        // result before the sweep.
        for (BillingClientStateListener listener : billingStateListeners)
            listener.onBillingSetupFinished(notice);

        // Points the singleton at this manager before purchases are handled.
        instance = this;

        // Both product types are queried so that every leftover purchase is seen; each call can
        // block for up to the query wait.
        Pair<BillingResult, List<Purchase>> couple = queryPurchasesSync(BillingClient.SkuType.SUBS);
        Pair<BillingResult, List<Purchase>> couple2 = queryPurchasesSync(BillingClient.SkuType.INAPP);

        List<Purchase> purchases = new ArrayList<>();
        purchases.addAll(couple.second);
        purchases.addAll(couple2.second);
         /*
        * each time the instance is initialized we check all the pending purchases
        * to ensure there any purchase waiting for any listener, otherwise we acknowledge or consume it
        * */
        if (!purchases.isEmpty()) {
            purchases:
            for (Purchase purchase : purchases) {
                // if the purchase has already been acknowledged
                // we skip it
                if (purchase.isAcknowledged())
                    continue purchases;

                // search for someone who can handle this purchase
                for (ObjectPredicate listener : purchaseListeners) {
                    try {
                        // The type comes from membership in the in-app result list; anything else
                        // came from the subscription query.
                        String type = couple2.second.contains(purchase) ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
                        // A listener returning true takes ownership of the purchase and later
                        // listeners are not asked; an exception just moves on to the next
                        // listener.
                        if (listener.test(new PurchaseDetails(purchase, type)))
                            continue purchases;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //nobody can handle this purchase so we ack or consume it automatically
                handlePurchase(purchase);

            }
        }
    }

    private void notifyDisconnected() {
        for (BillingClientStateListener listener : billingStateListeners)
            listener.onBillingServiceDisconnected();

        Log.d(TAG, "session disconnected");
    }

    @Override
    public void onPurchasesUpdated(BillingResult e2, List list) {
        // Every purchase update goes to the instance listeners, including the update a launched
        // flow is waiting for.
        for (PurchaseUpdateListener listener : purchaseUpdateListeners)
            listener.onPurchasesUpdated(e2, list);
    }

    /**
     * Passes a null context, so it rejects instead of creating a manager when no singleton exists;
     * it works on the static singleton, which may differ from this object.
     */
    public Promise ensureConnected() {
        return ensureInitialized(null);
    }

    public NamedService getExecutor() {
        return taskExecutor;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean hasInappPurchase(String sku) {
        return hasPurchase(BillingClient.SkuType.INAPP, sku);
    }

    /**
     * Blocks on the purchase query and returns true on the first acknowledged purchase whose first
     * SKU equals the argument.
     */
    public boolean hasPurchase(String productType, String sku) {

        Pair<BillingResult, List<Purchase>> couple = queryPurchasesSync(productType);

        List<Purchase> purchases = couple.second;

        boolean empty = purchases == null || purchases.isEmpty();
        if (!empty) {
            for (Purchase purchase : purchases) {

                if (Objects.equals(sku, PurchaseDetails.productIdOf(purchase)) && purchase.isAcknowledged())
                    return true;
            }
        }
        return false;
    }

    public boolean isConnected() {
        return connectionState == STATE_CONNECTED;
    }

    /**
     * Opens the store's subscription management page for this package and SKU. The new-task flag
     * is required because the intent is started from the application context, not from an
     * activity.
     */
    public void openSubscriptionManagement(String skuId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url = "https://play.google.com/store/account/subscriptions?package=" + appContext.getPackageName() + "&sku=" + skuId;
        intent.setData(Uri.parse(url));
        appContext.startActivity(intent);
    }

    public Task queryPurchaseTask(String productType, Predicate<String> filter) {
        return queryPurchaseTaskSorted(productType, filter, null);
    }

    /**
     * Runs collectPurchases on the executor, and the task completes with the filtered and
     * optionally sorted list.
     */
    public Task queryPurchaseTaskSorted(String productType, Predicate<String> filter, Comparator<PurchaseDetails> sortBy) {
        BackgroundTask currentTask = new BackgroundTask<List<PurchaseDetails>>() {
            @Override
            protected List<PurchaseDetails> doInBackground(PromiseArgs args) {
                return collectPurchases(productType, filter, sortBy);
            }
        };
        taskExecutor.execute(currentTask);
        return currentTask;
    }

    public List getPurchases(String productType) {
        return getPurchasesFiltered(productType, null);
    }

    public List getPurchasesFiltered(String productType, Predicate<String> filter) {
        return getPurchasesSorted(productType, filter, null);
    }

    /**
     * Shared outcome mapping for acknowledge and consume: code 0 succeeds with null, code 1
     * cancels, and any other code fails with a BillingException carrying that code.
     */
    abstract static class ResponseTask extends Task {
        /**
         * The value acknowledgeMode returns for every purchase.
         */
        static final int ACKNOWLEDGE = 0;

        void onAcknowledgeResult(BillingResult result) {
            if (result.getResponseCode() == 0)
                notifySucceed(null);
            else if (result.getResponseCode() == 1)
                cancel();
            else
                notifyFailed(new BillingException(result.getDebugMessage(), result.getResponseCode()));
        }
    }

    /**
     * A purchase of the store with its product type ("inapp" or "subs").
     */
    public static class PurchaseDetails extends com.solrozo.qcm.monetizations.core.PurchaseInfo {

        public PurchaseDetails(Purchase purchase, String type) {
            super(purchase, type);
        }

        public static String productIdOf(Purchase purchase) {
            return firstSku(purchase);
        }
    }

    /**
     * Pairs a purchase with the SKU details it was bought from; toJson writes and fromJson reads
     * the keys "skuDetails" and "purchase".
     */
    public static class PurchaseInfo {
        final Purchase purchase;
        final SkuDetails skuDetails;

        public PurchaseInfo(Purchase purchase, SkuDetails skuDetails) {
            this.purchase = purchase;
            this.skuDetails = skuDetails;
        }

        /**
         * Rebuilds both objects from the nested JSON and returns null on any parse failure or when
         * the details' SKU differs from the purchase's first SKU. Example: details for "a" with a
         * purchase for "b" give null.
         */
        public static PurchaseInfo fromJson(JSONObject json) {
            PurchaseInfo instance = null;
            try {
                JSONObject skuDetails = json.getJSONObject("skuDetails");
                JSONObject purchase = json.getJSONObject("purchase");
                Purchase purchase1 = null;
                SkuDetails skuDetails1 = null;

                if (purchase != null) {
                    String token = purchase.getString("purchaseToken");
                    purchase1 = new Purchase(token, purchase.toString());
                }

                if (skuDetails != null) {
                    skuDetails1 = new SkuDetails(skuDetails.toString());
                }
                if (skuDetails1 != null && purchase1 != null) {
                    boolean valid = Objects.equals(skuDetails1.getSku(), PurchaseDetails.productIdOf(purchase1));

                    if (valid)
                        instance = new PurchaseInfo(purchase1, skuDetails1);
                }
            } catch (Exception ex) {
            }
            return instance;
        }

        /**
         * Same as fromJson, and also yields null for text that does not parse as a JSON object.
         */
        public static PurchaseInfo fromJsonString(String json) {
            PurchaseInfo instance = null;
            try {
                JSONObject object = new JSONObject(json);
                instance = fromJson(object);
            } catch (Exception ex) {
            }
            return instance;
        }

        /**
         * The product type is taken from the SKU details, so skuDetails must be non-null here.
         */
        public PurchaseDetails toPurchaseDetails() {
            return new PurchaseDetails(purchase, skuDetails.getType());
        }

        /**
         * The signed data is the purchase's original JSON, the payload verifyPurchaseSignature
         * checks.
         */
        public String getSignedData() {
            return purchase != null ? purchase.getOriginalJson() : null;
        }

        public String getSignature() {
            return purchase != null ? purchase.getSignature() : null;
        }

        public String getSkuId() {
            return skuDetails != null ? skuDetails.getSku() : null;
        }

        public String getSkuDetailsJson() {
            return purchase != null ? skuDetails.getOriginalJson() : null;
        }

        public String getSkuTitle() {
            return skuDetails != null ? skuDetails.getSubscriptionPeriod() : null;
        }

        public String getSkuType() {
            return skuDetails != null ? skuDetails.getType() : null;
        }

        /**
         * Writes the shape fromJson reads, plus account and profile identifiers when the purchase
         * carries them; fromJson does not read those extra keys.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject ret = new JSONObject();
            ret.put("skuDetails", new JSONObject(getSkuDetailsJson()));
            ret.put("purchase", new JSONObject(getSignedData()));

            AccountIdentifiers aid = purchase.getAccountIdentifiers();
            if (aid != null) {

                ret.put("accountId", aid.getObfuscatedAccountId());
                ret.put("profileId", aid.getObfuscatedProfileId());
            }
            return ret;
        }
    }

    /**
     * Every callback has an empty default except onError, which casts the error to
     * BillingException before calling onBillingError.
     */
    public interface PurchaseCallback extends TaskListener {

        @Override
        default void onStart() {
        }

        @Override
        default void onProgress(int i) {
        }

        default void onBillingError(BillingException exception) {
        }

        @Override
        default void onException(Throwable error) {
        }

        @Override
        default void onFinish() {
        }

        @Override
        default void onError(Throwable error) {
            onBillingError((BillingException) error);
        }
    }

    /**
     * Carries a response code. SIGNATURE_ERROR_CODE and the 204 used for empty SKU answers are
     * assigned by this class and do not come from the billing client.
     */
    public static class BillingException extends Exception {
        public static int UNKNOWN_ERROR = -1;
        public static int DEFAULT_ERROR_CODE = 3;
        public static int SIGNATURE_ERROR_CODE = 403;
        final int responseCode;

        public BillingException(String s, int responseCode) {
            super(s);
            this.responseCode = responseCode;
        }

        public int getResponseCode() {
            return responseCode;
        }
    }

    public interface TaskCallback extends TaskListener {
    }

    public interface PurchaseUpdateListener extends PurchasesUpdatedListener {
    }

    /**
     * Receives the PurchaseInfo of each launch flow that succeeds.
     */
    public interface ResultListener2 {
        void onResult(PurchaseInfo purchaseResult);
    }

    /**
     * Argument 0 is the purchase token, and the acknowledgement outcome goes through
     * onAcknowledgeResult.
     */
    public class AcknowledgeTask extends ResponseTask {

        @Override
        protected void onExecute(PromiseArgs args) {
            String token = args.getString(0);
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
            billingClient.acknowledgePurchase(params, this::onAcknowledgeResult);
        }
    }

    /**
     * Succeeds with SkuProduct pairs in the order of the requested ProductInfo list, dropping
     * infos without matching details; an OK answer with no details fails with code 204.
     */
    public class QueryDetailsTask extends Task {


        private void onProductDetailsResult(List<ProductInfo> productInfos, BillingResult e2, List<SkuDetails> list) {
            if (e2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (list == null || list.isEmpty()) {
                    notifyFailed(new BillingException("no sku available", 204));
                } else {
                    List<SkuProduct> products = matchProductDetails(productInfos, list);
                    notifySucceed(products);
                }
            } else {
                notifyFailed(new BillingException(e2.getDebugMessage(), e2.getResponseCode()));
            }
        }

        /**
         * Pairs each info with the first details of equal product id. Example: infos "a", "b", "c"
         * and details "c", "a" give pairs for a and c, in that order.
         */
        private List<SkuProduct> matchProductDetails(List<ProductInfo> productInfos, List<SkuDetails> list) {
            List<SkuProduct> couples = new ArrayList<>();

            productInfosLoop:
            for (ProductInfo info : productInfos) {
                // try to find a match

                for (SkuDetails details : list) {

                    if (Objects.equals(info.productId, details.getSku())) {

                        couples.add(new SkuProduct(info, details));
                        continue productInfosLoop;
                    }
                }
            }

            return couples;
        }

        @Override
        protected void onExecute(PromiseArgs args) {
            // Argument 0 is the optional SKU type and argument 1 the product infos; a null or
            // empty list throws before any query is sent.
            List<String> skuIds = new ArrayList<>();
            String skuType = args.get(0);

            List<ProductInfo> productInfos = args.get(1);

            // check if the provided productInfos are valid
            if (productInfos == null || productInfos.isEmpty())
                throw new LicenceException("The given productInfos list can't be Null or empty");


            // Null entries are skipped when building the list of SKU ids.
            for (ProductInfo info : productInfos)
                if (info != null)
                    skuIds.add(info.productId);

            SkuDetailsParams.Builder first = SkuDetailsParams.newBuilder().setSkusList(skuIds);

            // Without a type the builder keeps its own default.
            if (skuType != null) {
                first.setType(skuType);
            }

            SkuDetailsParams params = first.build();
            billingClient.querySkuDetailsAsync(params, (result, skuDetailsList) -> onProductDetailsResult(productInfos, result, skuDetailsList));
        }
    }

    /**
     * Argument 0 is a Callable that yields the token when the task runs; a null callable or a null
     * or empty token throws before any consume request.
     */
    public class ConsumeTask extends ResponseTask {

        private void onConsumeResult(BillingResult result, String purchaseToken) {
            // Consume outcomes use the same code mapping as acknowledgements; the returned token
            // is not needed.
            onAcknowledgeResult(result);
        }

        @Override
        protected void onExecute(PromiseArgs args) throws Exception {
            Callable<String> fetchTokenFunction = args.get(0);
            String token = null;
            if (fetchTokenFunction != null)
                token = fetchTokenFunction.call();

            if (token == null || token.isEmpty())
                throw new LicenceException("The submitted token can't be null or empty");

            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
            ConsumeTask finalTask = this;
            billingClient.consumeAsync(params, (result, purchaseToken) -> finalTask.onConsumeResult(result, purchaseToken));
        }
    }

    /**
     * One purchase flow: onExecute fetches SKU details, onSkuDetailsResult launches the store UI
     * with the first details, launchFlow subscribes the task to purchase updates, and
     * onPurchasesUpdated unsubscribes before processing the update on the executor.
     */
    public class LaunchFlowTask extends Task implements PurchaseUpdateListener {
        /**
         * Kept so that processPurchases can build the PurchaseInfo when the update arrives.
         */
        SkuDetails skuDetails;

        private static void handleError(LaunchFlowTask task, Throwable throwable) {
            task.notifyFailed(throwable);
        }

        private static void handleFailure(LaunchFlowTask task, Throwable throwable) {
            task.notifyFailed(throwable);
        }

        /**
         * Called from the finally stage of the handlePurchase chain and cancels this task.
         */
        private void onSuccess(Void notice) {
            cancel();
        }

        /**
         * Code 1 (user cancelled) cancels, other non-zero codes fail, and an empty list fails.
         * Otherwise it takes the first PURCHASED entry, fails on a bad signature, and either
         * settles it before succeeding or succeeds at once, depending on argument 3. Each earlier
         * entry in another state reports a failure.
         */
        private Object processPurchases(BillingResult e2, List<Purchase> list) {

            if (e2.getResponseCode() == 1) {
                // user canceled the purchase automatically cancel the task
                cancel();
                return null;
            } else if (e2.getResponseCode() != 0) {
                notifyFailed(new BillingException(e2.getDebugMessage(), e2.getResponseCode()));
                return null;
            } else if (list == null || list.isEmpty()) {
                notifyFailed(new IllegalAccessException("can't access any purchase from this side"));
                return null;
            }
            try {

                // Argument 3 is the consume flag given to launchBillingFlow.
                boolean confirm = (boolean) getArguments().get(3);
                for (Purchase purchase : list) {

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {


                        if (!verifyPurchase(purchase)) {
                            notifyFailed(new BillingException("signature miss match", BillingException.SIGNATURE_ERROR_CODE));
                            break;
                        }

                        PurchaseInfo purchaseInfo = new PurchaseInfo(purchase, skuDetails);
                        if (confirm) {
                            // Success is reported only after the acknowledge or consume task
                            // succeeds; its errors and failures fail this task.
                            handlePurchase(purchase)
                                    .thenOn(result -> onPurchaseFinished(purchaseInfo, (Void) result))
                                    .onError(result -> handleError(this, (Throwable) result))
                                    .onFailure(result -> handleFailure(this, (Throwable) result))
                                    .onFinally(result -> onSuccess((Void) result));
                        } else {
                            notifySucceed(purchaseInfo);
                        }
                        // Only the first purchased entry is handled.
                        break;

                    } else {
                        notifyFailed(new BillingException(e2.getDebugMessage(), e2.getResponseCode()));
                    }
                }
            } catch (Exception e) {
                notifyFailed(e);
            }

            return null;
        }

        private void onPurchaseFinished(PurchaseInfo purchaseInfo, Void notice) {
            notifySucceed(purchaseInfo);
        }

        /**
         * Uses the first details returned; status 200 is set just before the flow starts.
         */
        private void onSkuDetailsResult(Activity activity, BillingResult e2, List<SkuDetails> list) {
            if (e2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (list == null || list.isEmpty()) {
                    notifyFailed(new BillingException("no sku available", 204));
                } else {
                    SkuDetails skuDetails = list.get(0);
                    setStatus(200);
                    launchFlow(activity, skuDetails);
                }
            } else {
                notifyFailed(new BillingException(e2.getDebugMessage(), e2.getResponseCode()));
            }
        }

        /**
         * The update listener is added only after the store accepted the launch request, and
         * onPurchasesUpdated removes it again, so the task reacts to the first update after its
         * launch.
         */
        protected void launchFlow(Activity activity, SkuDetails skuDetails) {
            if (billingClient == null)
                notifyFailed(new LicenceException("given billing_client can't be null."));

            this.skuDetails = skuDetails;

            BillingFlowParams flowParams = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
            if (result.getResponseCode() == 0) {
                // Registers on the singleton, which may differ from the manager that created this
                // task.
                getInstance().addPurchaseUpdateListener(this);
            } else {
                notifyFailed(new BillingException(result.getDebugMessage(), result.getResponseCode()));
            }
        }

        @Override
        protected void onExecute(PromiseArgs args) {
            List<String> skuIds = new ArrayList<>();

            // Arguments 0 to 2 are activity, SKU and type; an empty SKU or type throws before any
            // query.
            Activity activity = args.get(0);
            String skuId = args.getString(1);
            String skuType = args.getString(2);

            // check if the provided skuIds and skuType are valid
            if (utils.StringUtils.isEmpty(skuId))
                throw new LicenceException("The given sku can't be Null or empty");
            if (utils.StringUtils.isEmpty(skuType))
                throw new LicenceException("The given confirmationType can't be Null or empty");

            skuIds.add(skuId);

            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuIds).setType(skuType).build();

            billingClient.querySkuDetailsAsync(params, (result, skuDetailsList) -> onSkuDetailsResult(activity, result, skuDetailsList));


        }

        @Override
        public void onPurchasesUpdated(BillingResult e2, List list) {
            // Removing itself first keeps later updates from reaching this task; the processing is
            // then handed to the manager's executor.
            getInstance().removePurchaseUpdateListener(this);
            ProcessPromise.fromCallableOn(() -> processPurchases(e2, list), taskExecutor.getExecutor());
        }
    }
}
