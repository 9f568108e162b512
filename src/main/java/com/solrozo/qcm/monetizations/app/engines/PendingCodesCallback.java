/*
 * Consumes a purchase and then publishes the activation codes generated for it. When it receives
 * the codes, it stores them as pending through LicenceStoreManager and asks BillingManager to
 * consume the purchase. On success, it resolves the deferred promise with the codes and uploads an
 * encrypted copy under activations/generations, keyed by an encoded purchase id. On failure, it
 * hands the error and a retry promise, which repeats the same steps, to the pending callback.
 */
package com.solrozo.qcm.monetizations.app.engines;

import promise.Promise;

import json.JsonConverter;

import app.io2.DeferredPromise;
import app.io2.ProcessPromise;
import app.io2.PromiseFactory;

import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.PurchaseInfo;
import com.solrozo.qcm.monetizations.core.SecureStore;
import com.solrozo.qcm.utils.TextScrambler;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;

import licensing.LicenceEncryptor;

/**
 * Consumes the purchase, then stores the codes generated for it.
 */
class PendingCodesCallback implements Promise.PromiseListener {
    final LicenceStoreManager outer;
    final PurchaseInfo purchaseInfo;
    final DeferredPromise deferred;
    final LicenceStoreManager.PendingCallback callback;

    PendingCodesCallback(LicenceStoreManager outer, PurchaseInfo purchaseInfo, DeferredPromise deferred, LicenceStoreManager.PendingCallback callback) {
        this.outer = outer;
        this.purchaseInfo = purchaseInfo;
        this.deferred = deferred;
        this.callback = callback;
    }

    private Object uploadActivation(PurchaseInfo purchaseInfo, List<String> generatedCodes) {
        final String id = SecureStore.encodeObfuscated(purchaseInfo.getId());
        // The encryption key is the purchase id with its characters sorted, so anyone holding the
        // id can rebuild it.
        final String secretKey = TextScrambler.sortChars(purchaseInfo.getId());
        final String encryptedCodes = new LicenceEncryptor().encrypt(new JsonConverter().toJson(generatedCodes), secretKey);
        FirebaseDatabase.getInstance().getReference("activations").child("generations").child(id)
                .setValue(new GenerationUploadHandler(this, encryptedCodes));

        return null;
    }

    private void completeAndUpload(DeferredPromise deferred, List<String> generatedCodes, PurchaseInfo purchaseInfo, Void aVoid) {
        // The deferred resolves before the upload begins, and the upload runs in the background
        // without affecting it.
        deferred.resolve(generatedCodes);

        ProcessPromise.fromCallable(() -> uploadActivation(purchaseInfo, generatedCodes));
    }

    private Promise retryTask(List<String> generatedCodes) {
        return new ProcessPromise(enqueueSync(generatedCodes));
    }

    private void onError(LicenceStoreManager.PendingCallback callback, List<String> generatedCodes, final Throwable throwable) {
        if (callback != null) {
             // Without a callback the error is dropped, and nothing here resolves or rejects the
             // deferred.
             callback.handle(throwable, PromiseFactory.fromCallable(() -> this.retryTask(generatedCodes)));
        }
    }

    BillingManager.ConsumeTask enqueueSync(final List<String> generatedCodes) {
        // The codes are stored as pending before consumption starts, so they are kept even if
        // consuming fails.
        outer.storePending("pending_generated_codes", generatedCodes);
        return (BillingManager.ConsumeTask) BillingManager.getInstance().consumePurchase(purchaseInfo)
                .thenOn(aVoid -> completeAndUpload(deferred, generatedCodes, purchaseInfo, aVoid))
                .onError(throwable1 -> PendingCodesCallback.this.onError(callback, generatedCodes, throwable1));
    }

    @Override
    public void onPromise(Object o) {
        // The promise value is expected to be the list of generated codes.
        start((List<String>) o);
    }

    public void start(List<String> codes) {
        enqueueSync(codes);
    }
}
