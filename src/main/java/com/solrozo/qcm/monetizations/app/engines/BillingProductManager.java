/*
 * Keeps the app's catalogue of billing products (subscriptions, one-time activations, code packs
 * and per-feature unlocks) and caches it in its own named secure store. initialize creates the
 * single instance and starts a background read of the saved feature lists; when that read
 * finishes, a second task reloads the subscription and in-app lists into memory. Product details
 * are fetched through BillingManager queries built from locally composed ProductInfo lists, and
 * each result is written back to the store under "list_products_<type>" or
 * "AOP_products_triplet_*" keys. Getters read the in-memory lists first and fall back to the
 * stored JSON when a list is still empty.
 */
package com.solrozo.qcm.monetizations.app.engines;

import service.NamedService;

import promise.Promise;

import json.JsonConverter;

import app.io2.DecodingPromise;
import app.io2.ProcessPromise;
import toolkit.TextStyler;
import app.io2.Triplet;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import app.resources3.LayoutIds;
import app.resources3.StringResources;

import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.Monetization;
import com.solrozo.qcm.monetizations.core.PurchaseInfo;
import com.solrozo.qcm.monetizations.core.SecureStore;
import com.solrozo.qcm.monetizations.core.SkuProduct;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.google.gson.reflect.TypeToken;
import com.quasatro.core.interfaces.Decoder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import utils.ResourceUtils;

import tasks.BackgroundTask;

import process.AsyncProcess;

import decoding.DecodingException;

public class BillingProductManager extends SecureStore {

    /**
     * Singleton set only by initialize; getInstance throws until that has run, and each later
     * initialize call replaces it.
     */
    static BillingProductManager INSTANCE;
    /**
     * Store name handed to SecureStore, so every key written here lives in the store of this name.
     */
    public static String NAME = "billing_product_manager";
    /**
     * In-memory subscription details, refilled by SkuQueryTask.deliver or lazily from the
     * "list_products_subs" cache by loadCachedProducts.
     */
    final List<SkuProduct> subscriptionProducts = new ArrayList<>();
    /**
     * In-memory in-app details, refilled by SkuQueryTask.deliver or lazily from the
     * "list_products_inapp" cache.
     */
    final List<SkuProduct> inAppProducts = new ArrayList<>();
    /**
     * Code-pack details from the latest successful queryInAppProducts, replaced as a whole on each
     * success.
     */
    final List<SkuProduct> products = new ArrayList<>();
    /**
     * Feature products as (all, available, purchased); null until the stored lists are read back
     * or toFeatureTriplet builds a fresh one.
     */
    Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>>
            featureTriplet = null;

    /**
     * Private so that initialize is the only way to create an instance and INSTANCE stays the
     * single one.
     */
    private BillingProductManager(Context context) {
        super(context, NAME);
    }

    /**
     * Runs a SkuQueryTask on the store's executor; the callable supplies the ProductInfo list and
     * is called again for each SKU type queried.
     */
    private AsyncProcess buildQuery(Callable listCallable, String... skuTypes) {
        return Monetization.getStore()
                .getExecutor()
                .execute(new SkuQueryTask(listCallable, skuTypes));
    }

    /**
     * Any skuType other than "subs", including null, is looked up in the in-app list. Both getters
     * may load the list from the cache, so this can read the store on first use.
     */
    private SkuProduct findProduct(String skuType, final String sku) {
        List<SkuProduct> list;
        if (Objects.equals(skuType, "subs"))
            list = getSubscriptionProducts();
        else list = getInAppProducts();


        if (list != null && !list.isEmpty()) {
            for (SkuProduct skuProduct : list) {

                if (Objects.equals(skuProduct.getSku(), sku))
                    return skuProduct;
            }
        }

        return null;
    }

    /**
     * Composes display text for an activation or code-pack SKU from string resources. The trial
     * flag picks both the trial description and the suffix wording. Returns null for a null SKU or
     * one matching no known prefix.
     */
    private SkuProduct.ProductInfo buildActivationProduct(String sku) {

        if (sku == null)
            return null;

        // Read on every call, so the built text follows the current trial state rather than a
        // cached one.
        boolean inTrial = Monetizer.isTrialPlanActive();
        String trialDes = inTrial ? getContext()
                .getString(StringResources.trial_description_format,
                        getContext().getString(Monetizer.isEditorAccessRestricted() ? StringResources.trial_scope_restricted : StringResources.trial_scope_full))
                : getContext().getString(StringResources.no_trial_description);

        // The exact match and the two prefixes all lead to the yearly product, so later numbered
        // variants of "activation_subscription_yearly" or "activation_subscription_annual" share
        // this text.
        if ("activation_subscription_yearly_1".equals(sku)
                || sku.startsWith("activation_subscription_yearly") || sku.startsWith("activation_subscription_annual")) {

            return new SkuProduct.ProductInfo(sku, "acknowledge",
                    getContext().getString(StringResources.title_subscription_yearly),
                    getContext().getString(StringResources.tag_subscription_yearly),
                    getContext().getString(inTrial ? StringResources.description_subscription_yearly_trial : StringResources.description_subscription_yearly),
                    ResourceUtils.fill(
                            getContext().getString(StringResources.yearly_price_details_format),
                            " " + getContext().getString(inTrial ? StringResources.trial_included_suffix : StringResources.no_trial_suffix)
                                    .toLowerCase()), trialDes, getContext().getString(StringResources.purchase_terms) + "."
            );

        } else if ("activation_subscription_monthly_1".equals(sku) || sku.startsWith("activation_subscription_monthly")) {
            return new SkuProduct.ProductInfo(sku, "acknowledge",
                    getContext().getString(StringResources.title_subscription_monthly),
                    getContext().getString(StringResources.tag_subscription_monthly),
                    getContext().getString(inTrial ? StringResources.description_subscription_monthly_trial : StringResources.description_subscription_monthly),
                    ResourceUtils.fill(
                            getContext().getString(StringResources.price_details_format),
                            ", " + getContext().getString(inTrial ? StringResources.trial_included_suffix : StringResources.no_trial_suffix).toLowerCase()
                    ), trialDes, getContext().getString(StringResources.purchase_terms) + "."
            );
        } else if (sku.startsWith("activation_single_purchase_")) {
            // The token after the prefix is the period. For example,
            // "activation_single_purchase_p1y_1" becomes "p1y_1", splits to "p1y" and is
            // upper-cased to "P1Y" before parsing.
            String cycle = sku.replaceFirst("activation_single_purchase_", "").split("_")[0].toUpperCase();
            // An unparsable cycle falls back to (0, 0, 0), so its first component is 0 and the
            // short title is chosen below.
            Triplet<Integer, Integer, Integer> parsed = AppLinkUtils.parsePeriodOrDefault(cycle, new Triplet<>(0, 0, 0));
            // A first component of 1 or more selects the long title; anything lower selects the
            // short one.
            String title = getContext().getString(parsed.first >= 1 ? StringResources.title_single_purchase_long : StringResources.title_single_purchase_short);

            // Unlike the subscription branches, the tag here is wrapped in an HTML font colour,
            // and the parsed cycle string is passed as the last argument.
            return new SkuProduct.ProductInfo(
                    sku, "acknowledge",
                    title, title,
                    "<font color ='#ffa726'>" + getContext().getString(StringResources.tag_single_purchase) + "</font>",
                    getContext().getString(StringResources.description_single_purchase) + "<br/><br/>"
                            + ResourceUtils.fill(
                                    getContext().getString(StringResources.price_details_format),
                                    ", " + getContext().getString(inTrial ? StringResources.trial_included_suffix : StringResources.no_trial_suffix).toLowerCase()
                            ), trialDes, getContext().getString(StringResources.purchase_terms) + ".", null, cycle);
        } else if (sku.startsWith("activation_code_pack")) {
            // Example: "activation_code_pack_10" splits on "_" into four parts, and the last part,
            // "10", becomes the count.
            String[] split = sku.replaceFirst("activation_single_purchase_", "").split("_");


            // A SKU that yields a single part has no count and falls through to return null.
            if (split.length > 1) {
                int count = ResourceUtils.toInt(split[split.length - 1]);

                // A count of zero or below gives null. Any positive count other than 5, 10 or 20
                // still builds a product, but with empty title and description and a null icon.
                if (count > 0) {
                    String title = "";
                    String prop = "";
                    Integer iconRes = null;
                    switch (count) {
                        case 5:
                            title = getContext().getString(StringResources.title_code_pack_5);
                            prop = getContext().getString(StringResources.description_code_pack_5);
                            iconRes = LayoutIds.ic_code_pack_5;
                            break;
                        case 10:
                            title = getContext().getString(StringResources.title_code_pack_10);
                            prop = getContext().getString(StringResources.description_code_pack_10);
                            iconRes = LayoutIds.ic_code_pack_10;
                            break;
                        case 20:
                            title = getContext().getString(StringResources.title_code_pack_20);
                            prop = getContext().getString(StringResources.description_code_pack_20);
                            iconRes = LayoutIds.ic_code_pack_20;
                            break;
                    }

                    // The count goes in the final argument, and the icon resource is chosen by the
                    // switch above.
                    return new SkuProduct.ProductInfo(sku, "acknowledge", title, "productTag", prop, "bidDescription", "subDescription", getContext().getString(StringResources.purchase_terms) + ".", iconRes, null, count);
                }
            }
        }

        return null;
    }

    /**
     * If the in-memory list already has items, that list object itself is returned. Otherwise the
     * JSON stored under "list_products_" + skuType is parsed, and a non-empty result is copied
     * into the in-memory list, so later calls skip the store.
     */
    private List<SkuProduct> loadCachedProducts(String skuType, List<SkuProduct> defaultProducts) {
        if (!defaultProducts.isEmpty()) {
            return defaultProducts;
        }

        List<SkuProduct> loaded = new ArrayList<>();

        try {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // SkuProduct objects rather than plain maps.
            Type tp = new TypeToken<ArrayList<SkuProduct>>() {
            }.getType();
            String serialized = getString2("list_products_" + skuType);
            loaded = (List<SkuProduct>) new JsonConverter().fromJson(serialized, tp);

            if (loaded != null && !loaded.isEmpty()) {
                defaultProducts.clear();
                defaultProducts.addAll(loaded);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }


        // Returns the parsed list rather than the field, so an empty parse result is handed back
        // without touching the in-memory list.
        return loaded;
    }

    public static BillingProductManager getInstance() {
        if (INSTANCE == null)
            throw new IllegalStateException("There is not yet any instance of the BillingProductManager running. Please call initialize first.");

        return INSTANCE;
    }

    /**
     * The four SKUs treated as activation products; deliver and getActivationProducts keep only
     * products whose SKU is in this list.
     */
    private List<String> defaultActivationSkus() {

        return Arrays.asList("activation_subscription_yearly_1",
                "activation_subscription_monthly_1",
                "activation_single_purchase_p1y_1",
                "activation_single_purchase_p1m_1"
        );
    }

    /**
     * Supplies the ProductInfo list for queryProducts. A null from buildActivationProduct is added
     * as is, since nothing here filters it.
     */
    private List<SkuProduct.ProductInfo> buildAllActivationProducts() {
        List<SkuProduct.ProductInfo> all = new ArrayList<>();
        all.add(buildActivationProduct("activation_subscription_yearly_1"));
        all.add(buildActivationProduct("activation_subscription_monthly_1"));
        all.add(buildActivationProduct("activation_single_purchase_p1y_1"));
        all.add(buildActivationProduct("activation_single_purchase_p1m_1"));

        // This SKU starts with "activation_subscription_monthly", so it gets the monthly text, but
        // it is not among defaultActivationSkus.
        all.add(buildActivationProduct("activation_subscription_monthly1"));
        return all;
    }

    /**
     * The three code-pack infos queried by queryInAppProducts; each count (5, 10, 20) picks its
     * own title, description and icon.
     */
    private List<SkuProduct.ProductInfo> buildCodePackProducts() {
        List<SkuProduct.ProductInfo> all = new ArrayList<>();
        all.add(buildActivationProduct("activation_code_pack_5"));
        all.add(buildActivationProduct("activation_code_pack_10"));
        all.add(buildActivationProduct("activation_code_pack_20"));
        return all;
    }

    /**
     * The Application context is required because the store lives as long as the process. An empty
     * or null instanceId leaves the stored id untouched.
     */
    public static BillingProductManager initialize(Application context, String instanceId) {
        if (context == null)
            throw new IllegalArgumentException("given context can't be null");

        INSTANCE = new BillingProductManager(context);

        if (!TextUtils.isEmpty(instanceId)) {
            INSTANCE.setInstanceIdAndSave(instanceId, false);
        }

        // Started last so that INSTANCE is already assigned when the background read and the
        // follow-up reload call back into it.
        INSTANCE.loadFeatureTriplet();

        return INSTANCE;
    }

    /**
     * Reads the three saved feature lists off the main thread. The result is applied through
     * setFeatureTriplet, and only after that does reloadAllProducts warm the subscription and
     * in-app caches.
     */
    private void loadFeatureTriplet() {
        ProcessPromise.executeDefault(new BackgroundTask<Triplet>() {

            @Override
            protected Triplet doInBackground(AsyncProcess.PromiseArgs args) {
                Type t = new TypeToken<List<PremiumFeatureProduct>>() {
                }.getType();
                // Each key matches one that toFeatureTriplet writes; first holds all features,
                // second the available ones, third the purchased ones.
                List<PremiumFeatureProduct> first = (List<PremiumFeatureProduct>) getValueByType("AOP_products_triplet_first", t);
                List<PremiumFeatureProduct> second = (List<PremiumFeatureProduct>) getValueByType("AOP_products_triplet_second", t);
                List<PremiumFeatureProduct> third = (List<PremiumFeatureProduct>) getValueByType("AOP_products_triplet_third", t);

                return Triplet.of(first, second, third);
            }
        })
                .thenOn(result -> BillingProductManager.this.setFeatureTriplet((Triplet) result))
                .whenComplete(result -> reloadAllProducts((Promise.PromiseResult) result));

    }

    public static boolean isInitialized() {
        return INSTANCE != null;
    }

    /**
     * Replaces the code-pack list and saves it under "list_products_inapp", the same key deliver
     * and loadCachedProducts use for the in-app cache.
     */
    private void onProductsLoaded(List<SkuProduct> list) {
        products.clear();
        products.addAll(list);
        putAsync("list_products_inapp", list);
    }

    /**
     * Wraps every queried product as a PremiumFeatureProduct and sorts it into three lists. Each
     * product goes into "all"; it goes into "available" when the sync-store flag for its SKU
     * without "feature_access_" is true (absent counts as true); it goes into "purchased" when an
     * in-app purchase has the same full SKU.
     */
    private Triplet toFeatureTriplet(List<SkuProduct> skuProductList) {
        List<String> ownedFeatures = new ArrayList<>();
        // Ownership is matched on the full SKU, including the "feature_access_" prefix, while the
        // availability flag below uses the stripped name.
        List<PurchaseInfo> inAppPurchases = BillingManager.getInstance().getPurchases("inapp");

        for (PurchaseInfo purchaseInfo : inAppPurchases) {
            ownedFeatures.add(purchaseInfo.getSku());
        }

        List<PremiumFeatureProduct>
                all = new ArrayList<>(),
                available = new ArrayList<>(),
                purchased = new ArrayList<>();

        for (SkuProduct p : skuProductList) {
            String sku = p.getSku() != null ? p.getSku().replaceFirst("feature_access_", "") : null;
            PremiumFeatureProduct premiumFeatureProduct = new PremiumFeatureProduct(p);
            all.add(premiumFeatureProduct);

            if (Monetizer.getSyncStore().getBoolean(sku, true))
                available.add(premiumFeatureProduct);

            if (ownedFeatures.contains(p.getSku()))
                purchased.add(premiumFeatureProduct);
        }

        // Saved under the keys loadFeatureTriplet reads, so the next launch starts with these
        // lists before any network query.
        putAsync("AOP_products_triplet_first", all);
        putAsync("AOP_products_triplet_second", available);
        putAsync("AOP_products_triplet_third", purchased);

        // Assigns the field as well as returning it, so getPremiumProduct sees the new lists at
        // once.
        return featureTriplet = new Triplet<>(all, available, purchased);
    }

    /**
     * Runs the pair's decoder over the pair's list as a DecodeTask on the billing client's
     * executor, wrapped as a promise.
     */
    private Promise createDecodeSource(Pair<List, Decoder<Triplet, List>> pair) {
        return new ProcessPromise(getBillingClient()
                .execute(new DecodeTask(pair))
        );
    }

    /**
     * A null result leaves the current triplet as it is rather than clearing it.
     */
    private void setFeatureTriplet(Triplet featureTriplet) {
        if (featureTriplet != null)
            this.featureTriplet = featureTriplet;
    }

    /**
     * The promise result is not used; it only marks that the triplet load has ended before the
     * reload starts.
     */
    private void reloadAllProducts(Promise.PromiseResult result) {
        ProcessPromise.executeDefault(new AllProductsTask());
    }

    /**
     * Takes the first element only; an empty list makes List.get throw IndexOutOfBoundsException.
     */
    private static SkuProduct firstProduct(List<SkuProduct> list) {
        return list.get(0);
    }

    /**
     * Queries the code packs as in-app products; on success they replace the products list and the
     * in-app cache, and errors are only printed.
     */
    public BillingManager.QueryDetailsTask queryInAppProducts() {
        return (BillingManager.QueryDetailsTask) BillingManager.getInstance()
                .queryProductDetails("inapp", buildCodePackProducts())
                .thenOn(value -> onProductsLoaded((List<SkuProduct>) value))
                .onError(value -> ((Throwable) value).printStackTrace());
    }

    /**
     * Queries details for every purchase option, then turns the resulting SkuProduct list into the
     * feature triplet through toFeatureTriplet, with createDecodeSource supplying the task that
     * runs the decoding.
     */
    public Promise createProductSource() {

        return new DecodingPromise(
                new ProcessPromise(queryPurchaseOptions()),
                list -> toFeatureTriplet((List<SkuProduct>)list), pair -> createDecodeSource((Pair) pair));
    }

    /**
     * Each SKU type named triggers one detail query over the activation ProductInfo list. For
     * example, ("subs", "inapp") sends two queries and merges their results in SkuQueryTask.
     */
    public AsyncProcess queryProducts(String... skuTypes) {
        return buildQuery(() -> BillingProductManager.this.buildAllActivationProducts(), skuTypes);
    }

    /**
     * Rebuilds the whole options list on each call, so "request_no_ads" and
     * "feature_access_qcm_change" are found only while their Monetizer conditions hold; an unknown
     * SKU gives null.
     */
    public final SkuProduct.ProductInfo findPurchaseOption(final String sku) {
        List<SkuProduct.ProductInfo> purchaseOptions = buildPurchaseOptions();

        for (SkuProduct.ProductInfo option : purchaseOptions) {
            if (Objects.equals(option.productId, sku)) {
                return option;
            }
        }

        return null;

    }

    /**
     * Subscriptions come first, then in-app products, in a new list, so changing the result leaves
     * the fields untouched. Each half comes from memory when filled and otherwise from the store
     * cache.
     */
    public List<SkuProduct> getAllProducts() {
        List<SkuProduct> all = new ArrayList<>();

        if (!subscriptionProducts.isEmpty())
            all.addAll(subscriptionProducts);
        else {
            List<SkuProduct> subscriptionProducts = getSubscriptionProducts();

            if (subscriptionProducts != null && !subscriptionProducts.isEmpty()) {
                all.addAll(subscriptionProducts);
            }
        }

        if (!inAppProducts.isEmpty())
            all.addAll(inAppProducts);
        else {
            List<SkuProduct> inAppProducts = getInAppProducts();

            if (inAppProducts != null && !inAppProducts.isEmpty()) {
                all.addAll(inAppProducts);
            }
        }

        return all;
    }

    /**
     * Lists the consumable feature unlocks offered for sale, reading the Monetizer flags and
     * string resources on each call. Nineteen options are always present; "request_no_ads" and
     * "feature_access_qcm_change" are added only under their conditions, giving 19 to 21 entries.
     */
    public final List<SkuProduct.ProductInfo> buildPurchaseOptions() {
        List<SkuProduct.ProductInfo> options = new ArrayList<>();

        boolean pendingRewarded = Monetizer.isRewardedAdsSuggestionPending();
        boolean pp = Monetizer.isPremiumPointsEnabled();
        boolean pendingN = Monetizer.isInterstitialSuggestionEnabled();
        // True only when premium points are off, ads are off and editor access is restricted; it
        // gates the qcm-change option.
        boolean nFullActivation = !pp && !Monetizer.isAdsEnabled() && Monetizer.isEditorAccessRestricted();

        // && binds tighter than ||, so this is (interstitial suggestion on and no rewarded
        // suggestion pending) or no-ads requested. For example, with no-ads requested the option
        // appears even while a rewarded suggestion is pending.
        if (pendingN && !pendingRewarded || Monetizer.isNoAdsRequested()) {
            options.add(new SkuProduct.ProductInfo(
                    "request_no_ads",
                    "consume",
                    getContext().getString(StringResources.title_request_no_ads),
                    "request_no_ads",
                    getContext().getString(StringResources.description_request_no_ads),
                    null,
                    null,
                    null
            ));
        }

        // In every option the product id and the fourth argument are the same SKU string, which is
        // what findPurchaseOption and the detail query match on.
        options.add(new SkuProduct.ProductInfo(
                "feature_access_search_q_and_a",
                "consume",
                getContext().getString(StringResources.title_feature_search),
                "feature_access_search_q_and_a",
                TextStyler.style(getContext().getString(StringResources.description_feature_search) + " (" + getContext().getString(StringResources.feature_note) + ")"),
                null,
                null,
                getContext().getString(StringResources.feature_note)
        ));

        if (nFullActivation) {
            options.add(new SkuProduct.ProductInfo(
                    "feature_access_qcm_change", "consume",
                    getContext().getString(StringResources.title_feature_qcm_change),
                    "feature_access_qcm_change",
                    getContext().getString(StringResources.description_feature_qcm_change),
                    null,
                    null,
                    null
            ));
        }

        // The five question-type options share one format: a description built from the type's
        // title, a blank line, then the usage label and the type's hint in lower case.
        options.add(new SkuProduct.ProductInfo(
                "feature_access_qcm_type_open", "consume",
                getContext().getString(StringResources.title_qcm_type_open),
                "feature_access_qcm_type_open",
                getContext().getString(StringResources.description_qcm_type_format,
                        getContext().getString(StringResources.title_qcm_type_open)) + "\n\n"
                        + getContext().getString(StringResources.qcm_type_usage_label) + " ; "
                        + getContext().getString(StringResources.hint_qcm_type_open).toLowerCase(),
                null,
                null,
                null
        ));

        options.add(new SkuProduct.ProductInfo(
                "feature_access_qcm_type_enumerate_each", "consume",
                getContext().getString(StringResources.title_qcm_type_enumerate_each),
                "feature_access_qcm_type_enumerate_each",
                getContext().getString(StringResources.description_qcm_type_format,
                        getContext().getString(StringResources.title_qcm_type_enumerate_each)) + "\n\n"
                        + getContext().getString(StringResources.qcm_type_usage_label) + " ; "
                        + getContext().getString(StringResources.hint_qcm_type_enumerate_each).toLowerCase(),
                null,
                null,
                null
        ));

        options.add(new SkuProduct.ProductInfo(
                "feature_access_qcm_type_fill_in_each_blank", "consume",
                getContext().getString(StringResources.title_qcm_type_fill_in_each_blank),
                "feature_access_qcm_type_fill_in_each_blank",
                getContext().getString(StringResources.description_qcm_type_format,
                        getContext().getString(StringResources.title_qcm_type_fill_in_each_blank)) + "\n\n"
                        + getContext().getString(StringResources.qcm_type_usage_label) + " ; "
                        + getContext().getString(StringResources.hint_qcm_type_fill_in_each_blank).toLowerCase(),
                null,
                null,
                null
        ));

        options.add(new SkuProduct.ProductInfo(
                "feature_access_qcm_type_match_each_column", "consume",
                getContext().getString(StringResources.title_qcm_type_match_each_column),
                "feature_access_qcm_type_match_each_column",
                getContext().getString(StringResources.description_qcm_type_format,
                        getContext().getString(StringResources.title_qcm_type_match_each_column)) + "\n\n"
                        + getContext().getString(StringResources.qcm_type_usage_label) + " ; "
                        + getContext().getString(StringResources.hint_qcm_type_match_each_column).toLowerCase(),
                null,
                null,
                null
        ));

        options.add(new SkuProduct.ProductInfo(
                "feature_access_qcm_type_put_in_order", "consume",
                getContext().getString(StringResources.title_qcm_type_put_in_order),
                "feature_access_qcm_type_put_in_order",
                getContext().getString(StringResources.description_qcm_type_format,
                        getContext().getString(StringResources.title_qcm_type_put_in_order)) + "\n\n"
                        + getContext().getString(StringResources.qcm_type_usage_label) + " ; "
                        + getContext().getString(StringResources.hint_qcm_type_put_in_order).toLowerCase(),
                null,
                null,
                null
        ));

        options.add(new SkuProduct.ProductInfo(
                "feature_access_qcm_proposal_media_images", "consume",
                getContext().getString(StringResources.title_feature_proposal_images),
                "feature_access_qcm_proposal_media_images",
                getContext().getString(StringResources.description_feature_proposal_images),
                null,
                null,
                null
        ));

        options.add(new SkuProduct.ProductInfo(
                "feature_access_qcm_proposal_media_sounds", "consume",
                getContext().getString(StringResources.title_feature_proposal_sounds),
                "feature_access_qcm_proposal_media_sounds",
                getContext().getString(StringResources.description_feature_proposal_sounds),
                null,
                null,
                null
        ));

        options.add(new SkuProduct.ProductInfo(
                "feature_access_proposals_randomization", "consume",
                getContext().getString(StringResources.title_feature_proposals_randomization),
                "feature_access_proposals_randomization",
                getContext().getString(StringResources.description_feature_proposals_randomization),
                null,
                null,
                null
        ));

        options.add(new SkuProduct.ProductInfo(
                "feature_access_proposal_input_help",
                "consume",
                getContext().getString(StringResources.title_feature_input_help),
                "feature_access_proposal_input_help",
                getContext().getString(StringResources.description_feature_input_help) + "\n\n" + getContext().getString(StringResources.details_feature_input_help),
                null,
                null,
                null
        ));

        options.add(new SkuProduct.ProductInfo(
                "feature_access_edit_ambiance_soundtrack",
                "consume",
                getContext().getString(StringResources.title_feature_ambiance_soundtrack),
                "feature_access_edit_ambiance_soundtrack",
                getContext().getString(StringResources.description_feature_ambiance_soundtrack),
                null,
                null,
                null
        ));

        options.add(new SkuProduct.ProductInfo(
                "feature_access_answer_clue",
                "consume",
                getContext().getString(StringResources.title_feature_answer_clue),
                "feature_access_answer_clue",
                getContext().getString(StringResources.description_feature_answer_clue),
                null,
                null,
                null
        ));

        options.add(new SkuProduct.ProductInfo(
                "feature_access_reorder_q_and_a",
                "consume",
                getContext().getString(StringResources.title_feature_reorder),
                "feature_access_reorder_q_and_a",
                getContext().getString(StringResources.description_feature_reorder),
                null,
                null,
                null
        ));


        options.add(new SkuProduct.ProductInfo(
                "feature_access_edit_q_entity_picture_layout", "consume",
                getContext().getString(StringResources.title_feature_picture_layout),
                "feature_access_edit_q_entity_picture_layout",
                getContext().getString(StringResources.description_feature_picture_layout) + " " + getContext().getString(StringResources.details_feature_picture_layout) + " ("
                        + TextStyler.style(getContext().getString(StringResources.feature_note)) + ")",
                null, null, null)
        );

        // The only option whose description is a fixed English string rather than a string
        // resource, so it is not localised.
        options.add(new SkuProduct.ProductInfo(
                "feature_access_answer_eval_type", "consume",
                getContext().getString(StringResources.title_feature_answer_eval_type),
                "feature_access_answer_eval_type",
                "For question that requires the user to manually type an answer, this feature apply advanced evaluation strategies to your answer proposals" +
                        " so that you can further customize the conditions for a typed answer to be considered as correct. You have choice either for the" +
                        " typed text equality or the pattern match or the text similarity.",
                null,
                null,
                null
        ));

        options.add(new SkuProduct.ProductInfo(
                "feature_access_proposal_case_sensitiveness", "consume",
                getContext().getString(StringResources.title_feature_case_sensitiveness),
                "feature_access_proposal_case_sensitiveness",
                getContext().getString(StringResources.description_feature_case_sensitiveness),
                null, null, null)
        );

        options.add(new SkuProduct.ProductInfo(
                "feature_access_scoring_policy_editor", "consume",
                getContext().getString(StringResources.title_feature_scoring_policy),
                "feature_access_scoring_policy_editor",
                getContext().getString(StringResources.description_feature_scoring_policy),
                null, null, null)
        );

        options.add(new SkuProduct.ProductInfo(
                "feature_access_player_settings", "consume",
                getContext().getString(StringResources.title_feature_player_settings),
                "feature_access_player_settings",
                getContext().getString(StringResources.description_feature_player_settings),
                null, null, null)
        );

        options.add(new SkuProduct.ProductInfo(
                "feature_access_smart_test_retake_handler",
                "consume",
                getContext().getString(StringResources.title_feature_retake_handler),
                "feature_access_smart_test_retake_handler",
                getContext().getString(StringResources.description_feature_retake_handler),
                null, null, null
        ));

        return options;
    }

    /**
     * May return null until the stored triplet has loaded or a product source has decoded one.
     */
    public Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>> getFeatureTriplet() {
        return featureTriplet;
    }

    /**
     * When no cached product matches, a single-purchase SKU still gets a product built from local
     * text with a null second argument. Other SKUs give null.
     */
    public SkuProduct getProduct(String skuType, String sku) {
        SkuProduct skuProduct = findProduct(skuType, sku);

        if (skuProduct == null)  {
            if (sku.startsWith("activation_single_purchase_")) {
                SkuProduct.ProductInfo product = buildActivationProduct(sku);
                skuProduct = new SkuProduct(product, null);
            }
        }

        return skuProduct;
    }

    /**
     * Searches only the "all" list, so a product is found whether or not it is available or
     * purchased. The result is null while the triplet is not loaded.
     */
    public PremiumFeatureProduct getPremiumProduct(String sku) {
        if (featureTriplet != null && featureTriplet.first != null && !featureTriplet.first.isEmpty()) {
            for (PremiumFeatureProduct product : featureTriplet.first) {
                if (Objects.equals(product.getSku(), sku))
                    return product;
            }
        }

        return null;
    }

    public List<SkuProduct> getInAppProducts() {
        return loadCachedProducts("inapp", inAppProducts);
    }

    /**
     * Filters the combined subscription and in-app products down to the four SKUs in
     * defaultActivationSkus, keeping their order.
     */
    public List<SkuProduct> getActivationProducts() {
        List<String> activationSkus = defaultActivationSkus();
        List<SkuProduct> activationProducts = new ArrayList<>();

        for (SkuProduct product : getAllProducts()) {
            if (activationSkus.contains(product.getSku()))
                activationProducts.add(product);
        }

        return activationProducts;
    }

    public List<SkuProduct> getSubscriptionProducts() {
        return loadCachedProducts("subs", subscriptionProducts);
    }

    /**
     * Null when BillingManager.getInstance returns null; otherwise its executor, which
     * createDecodeSource runs DecodeTask on.
     */
    public NamedService getBillingClient() {
        BillingManager billingManager = BillingManager.getInstance();

        if (billingManager == null)
            return null;

        return billingManager.getExecutor();
    }

    public boolean hasProducts() {
        List<SkuProduct> products = getAllProducts();
        return products != null && !products.isEmpty();
    }

    /**
     * Unlike queryInAppProducts, no success handler is attached here; callers such as
     * createProductSource consume the result.
     */
    public BillingManager.QueryDetailsTask queryPurchaseOptions() {
        return (BillingManager.QueryDetailsTask) BillingManager.getInstance()
                .queryProductDetails("inapp", buildPurchaseOptions())
                .onError(error -> ((Throwable) error).printStackTrace());
    }

    /**
     * Queries details for one purchase option, found by SKU, and resolves to the first product the
     * query returns.
     */
    public final Promise createSingleOptionSource(String sku) {
        SkuProduct.ProductInfo info = findPurchaseOption(sku);
        BillingManager.QueryDetailsTask task = BillingManager.getInstance()
                .queryProductDetails("inapp", new ArrayList<SkuProduct.ProductInfo>() {{
                    add(info);
                }});

        return new DecodingPromise(
                new ProcessPromise(task),
                list -> firstProduct((List<SkuProduct>) list));

    }

    /**
     * Queries product details one SKU type at a time, appending each page of results to collected,
     * then stores the merged lists in the manager and reports only the activation products. Each
     * type's query starts only after the previous one returns a result, so queries never overlap.
     */
    private class SkuQueryTask extends AsyncProcess {

        final Callable queryCallable;
        final String[] skuTypes;
        /**
         * Accumulates results from every SKU type queried so far; read by deliver once the
         * sequence ends.
         */
        List collected = new ArrayList();
        /**
         * Index of the next SKU type to request; it advances after the request has been sent.
         */
        int index = 0;

        private SkuQueryTask(Callable listCallable, String[] skuTypes) {
            this.queryCallable = listCallable;
            this.skuTypes = skuTypes;
        }

        /**
         * Each successful page moves on to the next type, so the chain keeps going until index
         * reaches skuTypes.length.
         */
        private void onPageResult(List result) {
            this.collected.addAll(result);
            queryNext();
        }

        private void onError(Throwable th) {
            notifyError(th);
        }

        // 204 means the query finished; any other code is a failure
        private void onResponse(BillingManager.BillingException exception) {
            if (exception.getResponseCode() != 204)
                notifyFailed(exception);
            else
                deliver(collected);
        }

        /**
         * Clears only the in-memory lists for the types that were queried, then sorts each result
         * by its own SKU type. A type queried but returning nothing ends with an empty list, and
         * that list is not written to the store.
         */
        private void deliver(List result) {
            List activationSkus = BillingProductManager.this.defaultActivationSkus();
            List activationSkuProducts = new ArrayList();

            for (String skuType : skuTypes) {
                if ("subs".equals(skuType)) {
                    BillingProductManager.this.subscriptionProducts.clear();
                } else if ("inapp".equals(skuType)) {
                    BillingProductManager.this.inAppProducts.clear();
                }
            }

            for (Object object : result) {
                SkuProduct p = (SkuProduct) object;

                if ("subs".equals(p.getSkuType()))
                    BillingProductManager.this.subscriptionProducts.add(p);
                else if ("inapp".equals(p.getSkuType())) {
                    BillingProductManager.this.inAppProducts.add(p);
                }

                if (activationSkus.contains(p.getSku())) {
                    activationSkuProducts.add(p);
                }
            }

            // Empty lists are not saved, so the previous cache survives a query that returned
            // nothing.
            if (!BillingProductManager.this.inAppProducts.isEmpty())
                putAsync("list_products_inapp", inAppProducts);
            if (!BillingProductManager.this.subscriptionProducts.isEmpty())
                putAsync("list_products_subs", subscriptionProducts);

            // Success carries only the activation products; the full lists are reached through the
            // manager's getters.
            notifySucceed(activationSkuProducts);
        }

        /**
         * Requests the current type or, once every type has been requested, delivers what was
         * collected. An exception thrown while sending a request is reported as an error and stops
         * the chain.
         */
        void queryNext() {
            if (index < skuTypes.length) {
                try {
                    requestSkuType(skuTypes[index]);
                    index++;
                } catch (Exception exception) {
                    notifyError(exception);
                }
            } else {
                deliver(collected);
            }
        }

        @Override
        protected void onExecute(AsyncProcess.PromiseArgs args) {
            // Thrown inside onExecute, so an empty or null type list fails the process before any
            // query is sent.
            if (skuTypes == null || skuTypes.length == 0)
                throw new IllegalArgumentException("The given sku types to query can not be NULL or empty");

            queryNext();
        }

        BillingManager.QueryDetailsTask requestSkuType(String skuType) throws Exception {
            // The callable is invoked again for every type, so each query receives a freshly built
            // ProductInfo list.
            List detailToQuery = (List) queryCallable.call();

            // The three handlers drive the sequence: a result continues to the next type, an error
            // aborts, and a failure either ends the sequence (code 204) or fails it.
            return (BillingManager.QueryDetailsTask) BillingManager.getInstance()
                    .queryProductDetails(skuType, detailToQuery)
                    .thenOn(result -> onPageResult((List<SkuProduct>) result))
                    .onError(e -> onError((Throwable) e))
                    .onFailed(result -> onResponse((BillingManager.BillingException) result));
        }
    }

    /**
     * Applies the pair's decoder to the pair's list in the background; with createProductSource
     * this decoder is toFeatureTriplet, so its store writes happen off the main thread.
     */
    private class DecodeTask extends BackgroundTask<Triplet> {

        final Pair<List, Decoder<Triplet, List>> pair;

        private DecodeTask(Pair<List, Decoder<Triplet, List>> pair) {
            this.pair = pair;
        }

        @Override
        protected Triplet doInBackground(AsyncProcess.PromiseArgs args) throws Exception {
            return pair.second.decode(pair.first);
        }
    }

    /**
     * Calls getAllProducts in the background only to load both cached lists into memory; the
     * returned list is not used by reloadAllProducts.
     */
    private class AllProductsTask extends BackgroundTask<List> {

        @Override
        protected List doInBackground(AsyncProcess.PromiseArgs args) {
            return getAllProducts();
        }
    }
}
