package com.solrozo.qcm.monetizations.app.engines;

import app.io2.DeferredPromise;
import app.io2.PromiseFactory2;
import deferred.Deferred;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.Monetization;
import com.solrozo.qcm.monetizations.core.MonetizationManager;

/**
 * Sets up the monetization engines of the app once (licences, trial, store, ads, premium points
 * and activation codes, see Monetization.initialize) and tells when they run: this promise
 * succeeds once they are set up and the store's products were asked for, or fails when they could
 * not be.
 */
public class EngineInitializer extends DeferredPromise {
    static EngineInitializer instance;

    final QcmMaker application;
    boolean started;

    EngineInitializer(QcmMaker application) {
        this.application = application;
    }

    /**
     * The app's one initializer.
     */
    public static synchronized EngineInitializer getInstance(QcmMaker application) {
        if (instance == null)
            instance = new EngineInitializer(application);
        return instance;
    }

    /**
     * Starts the engines the first time it is called; the listener gets the outcome once they
     * run (at once when they already do). Returns this initializer.
     */
    public Deferred initialize(PromiseListener<PromiseResult> listener) {
        if (listener != null)
            onFinally(listener);
        start();
        return this;
    }

    synchronized void start() {
        if (started)
            return;
        started = true;
        try {
            // The premium points listen to the store: it is set up first.
            application.getBillingManager();
            // The ads consent is asked on the screen shown when the ads engine starts.
            Monetization.initialize(application, application.getUserToken(), null,
                    () -> PromiseFactory2.resolve(application.getCurrentActivity()));
            // The monetization modules: the editor-launch gate and the test runner's.
            MonetizationManager.getInstance().attachModule(new EditorLaunchMonetization());
            MonetizationManager.getInstance().attachModule(new QcmRunnerListener());
            // A store purchase's licence lasts the period of its product (LicenceManager
            // buildLicence asks the product manager): they run once the store's products are known.
            processing.Promise products = BillingProductManager.getInstance().queryProducts("subs", "inapp");
            products.whenDone(done -> resolve(null));
            // as the store's own queries, the wait lasts 4.1 s at most
            products.runDelayed(() -> resolve(null), 4100);
        } catch (Exception e) {
            reject(e);
        }
    }
}
