package billing;

import app.io2.ParcelableValueHolder;

/**
 * Names the store product that unlocks a premium feature: "feature_access_" and the feature id,
 * followed by the variant the holder may carry (a quiz type, for instance "qcm_type" and "open"
 * give "feature_access_qcm_type_open").
 */
public final class SkuResolver {

    static final String PREFIX = "feature_access_";

    private SkuResolver() {
    }

    public static String resolve(String featureId, ParcelableValueHolder variant) {
        String sku = featureId.startsWith(PREFIX) ? featureId : PREFIX + featureId;
        if (!ParcelableValueHolder.isNullOrEmpty(variant) && variant.getValue() instanceof String)
            sku = sku + "_" + variant.getValue();
        return sku;
    }
}
