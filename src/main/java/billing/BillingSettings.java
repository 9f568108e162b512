package billing;

import com.solrozo.qcm.monetizations.app.engines.Monetizer;

/**
 * The store's payment defaults: a failed payment's retry is offered for a day.
 */
public class BillingSettings {
    static final long RETRY_VALIDITY = 24 * 60 * 60 * 1000L;
    static BillingSettings instance;

    public static BillingSettings getInstance() {
        if (instance == null)
            instance = new BillingSettings();
        return instance;
    }

    public Monetizer.PaymentOptions.Builder newPaymentOptionsBuilder() {
        return new Monetizer.PaymentOptions.Builder().setValidity(RETRY_VALIDITY);
    }
}
