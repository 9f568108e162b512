package com.solrozo.qcm.monetizations.app.models;

import com.solrozo.qcm.monetizations.core.SkuProduct;

/**
 * A pack of activation codes sold in the store ("activation_code_pack_N" products): its content
 * length is the number of codes it holds.
 */
public class ActivationCodePack extends SkuProduct {

    public ActivationCodePack(SkuProduct product) {
        super(product.info, product.skuDetails);
    }
}
