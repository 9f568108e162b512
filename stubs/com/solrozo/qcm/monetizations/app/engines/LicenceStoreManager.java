// Stand-in for the licence store, the licence server that turns a paid activation-code pack into
// licences (no client library or server is served): it always refuses, as a server that cannot
// be reached would.
package com.solrozo.qcm.monetizations.app.engines;

import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.SkuItem;

import java.net.ConnectException;

import app.io2.PromiseFactory;
import app.io2.PromiseFactory2;
import promise.Promise;

public class LicenceStoreManager {
    static LicenceStoreManager instance;

    /**
     * Hears a purchase whose licences are still pending on the server; retry gives them again.
     */
    public interface PendingCallback {
        void handle(Throwable error, PromiseFactory retry);
    }

    public static LicenceStoreManager getInstance() {
        if (instance == null)
            instance = new LicenceStoreManager();
        return instance;
    }

    /**
     * The licences of the purchased pack; refused.
     */
    public Promise purchaseLicence(SkuItem item, BillingManager.PurchaseInfo purchase, PendingCallback pendingCallback) {
        return PromiseFactory2.reject(new ConnectException("The licence store is not reachable"));
    }
}
