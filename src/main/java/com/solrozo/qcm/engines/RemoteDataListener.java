/*
 * Receives a remote database snapshot of per-instance data and restores it locally on a background
 * thread. Encrypted logs and feedbacks are decrypted with the instance key, parsed as Bundle maps
 * and restored into the analytics logger and feedback manager. App configurations are merged over
 * the defaults, stored scrambled in two cache stores, applied and announced. The outcome reaches
 * the DeferredPromise through process.postResult. A missing snapshot defers to the fallback, and a
 * cancelled query cancels the promise.
 */
package com.solrozo.qcm.engines;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import json.JsonConverter;

import app.io2.DeferredPromise;

import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.utils.TextScrambler;

import com.google.firebase.database.DataSnapshot;

import app.feedback.FeedbackManager;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.Callable;

import crypto.StringCipher;

class RemoteDataListener implements ValueEventListener {
    final QcmMaker.SynchronizeInstanceDataProcess process;
    final StringCipher cipher;
    final String key;
    final JsonConverter json;
    final AnalyticsLogger analytics;
    final FeedbackManager feedback;
    final QcmMaker maker;
    final DeferredPromise promise;
    /**
     * Called when the snapshot does not exist. Its return value is ignored.
     */
    final Callable fallback;

    RemoteDataListener(
            QcmMaker.SynchronizeInstanceDataProcess process,
            StringCipher cipher,
            String key,
            JsonConverter json,
            AnalyticsLogger analytics,
            FeedbackManager feedback,
            QcmMaker maker,
            DeferredPromise promise,
            Callable fallback
    ) {
        this.process = process;
        this.cipher = cipher;
        this.key = key;
        this.json = json;
        this.analytics = analytics;
        this.feedback = feedback;
        this.maker = maker;
        this.promise = promise;
        this.fallback = fallback;
    }

    private static void reportError(DeferredPromise p, Exception e) {
        p.reject(e);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Decryption and parsing run off the database callback thread; the results are posted back
        // through process.
        new Thread(
                () -> processRemoteData(
                        dataSnapshot,
                        cipher,
                        key,
                        json,
                        analytics,
                        feedback,
                        maker,
                        promise,
                        fallback
                )
        ).start();
    }

    /**
     * If exists() is false, the fallback runs. A null map returns without settling the promise. Any
     * exception rejects it through the process.
     */
    private void processRemoteData(
            DataSnapshot dataSnapshot,
            StringCipher cipher,
            String key,
            JsonConverter json,
            AnalyticsLogger analyticsLogger,
            FeedbackManager feedbackManager,
            QcmMaker maker,
            DeferredPromise promise,
            Callable fallback
    ) {
        try {
            if (dataSnapshot.exists()) {
                Type bundleType;
                // Resolved once and shared by both decrypted payloads.
                bundleType = (new BundleTypeToken(this).getType());
                // RemoteDataParser carries the Map<String, Object> generic type that the snapshot
                // conversion needs.
                Map<String, Object> userData =
                        dataSnapshot.getValue(
                                new RemoteDataParser(this));

                if (userData != null) {
                    Object o;
                    o = userData.get("logs");
                    Object o1;
                    o1 = userData.get("feedbacks");
                    Object o2;
                    o2 = userData.get("appConfigurations");

                    // Logs and feedbacks are stored encrypted with the instance key
                    if (o != null) {
                        analyticsLogger.restoreStatistics(
                                (Map) json.fromJson(
                                        cipher.decrypt(o.toString(), key),
                                        bundleType
                                )
                        );
                    }

                    if (o1 != null) {
                        feedbackManager.restorePreferences(
                                (Map) json.fromJson(
                                        cipher.decrypt(o1.toString(), key),
                                        bundleType
                                )
                        );
                    }

                    if (o2 != null) {
                        RemoteConfiguration r;
                        // The raw value is re-serialized to JSON so that RemoteConfiguration can
                        // parse it.
                        r = RemoteConfiguration.fromJson(
                                json.toJson(o2));
                        // A banInfo entry forces accessDenied to TRUE in both the stored overrides
                        // and the merged configuration.
                        if (r.containsKey("banInfo")) {
                            r.put("accessDenied", Boolean.TRUE);
                        }
                        RemoteConfiguration current;
                        current = QcmMaker.createDefaultRemoteConfiguration();
                        // Remote keys override the defaults, and keys absent remotely keep their
                        // default values.
                        current.putAll(r);
                        // remote_config holds the full merged configuration; custom_remote_config
                        // holds only the remote overrides.
                        maker.getCacheStore("remote_config")
                                .put("app_configuration", TextScrambler.encodeScrambled(current.toString()));
                        maker.getCacheStore("custom_remote_config")
                                .put("app_configuration", TextScrambler.encodeScrambled(r.toString()));
                        maker.applyRemoteAndRegularize(current);
                        QcmMaker.SynchronizeInstanceDataProcess.notifyConfigApplied(this.process, maker);
                    } else {
                        // With no remote configuration, the stored overrides are cleared but
                        // remote_config is left as is.
                        maker.getCacheStore("custom_remote_config").clear();
                    }
                } else {
                    return;
                }
                // Reached after any of the branches above, so a snapshot with none of the three
                // keys still resolves the promise.
                process.postResult(promise::resolveEmpty);
            } else {
                fallback.call();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Errors from decryption, parsing, storage or the fallback are all rejected through
            // the posted path.
            process.postResult(() -> reportError(promise, e));
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A cancellation from the database cancels the promise instead of rejecting it.
        promise.cancel();
    }
}
