package com.solrozo.qcm.monetizations.app.uis.pages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.io2.DeferredPromise;
import core.Page;
import promise.Promise;

import com.solrozo.qcm.maker.R;
import com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager;

/**
 * The store page of the activation code ("pass code"): the user types a code bought elsewhere
 * and the store's action button redeems it through {@link ActivationCodeManager}, which registers
 * the licence the code holds.
 */
public class PassCodeProductPage extends BasePageFragment implements Page {

    /**
     * Activation codes are eight characters long (as ActivationCodeActivity checks).
     */
    static final int CODE_LENGTH = 8;

    String currencyCode = "$US";
    boolean billingAvailable;
    TextView currencyText;
    TextView billingNoteText;
    EditText codeInput;

    /**
     * A page showing the given currency code in its header.
     */
    public static PassCodeProductPage newInstance(String currencyCode) {
        PassCodeProductPage page = new PassCodeProductPage();
        page.currencyCode = currencyCode;
        return page;
    }

    /**
     * Whether the store's billing is connected; without it the page tells that a code is the
     * way to activate the app. Returns this page.
     */
    public PassCodeProductPage setBillingAvailable(boolean billingAvailable) {
        this.billingAvailable = billingAvailable;
        if (billingNoteText != null) {
            billingNoteText.setVisibility(billingAvailable ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    /**
     * Redeems the code typed on this page. The promise succeeds with the Entitlement the code
     * activated and fails when the code is malformed or refused (the input then shows why).
     */
    public Promise requestPassCode() {
        final DeferredPromise promise = new DeferredPromise();
        final String code = codeInput == null ? "" : codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code) || code.length() != CODE_LENGTH) {
            if (codeInput != null) {
                codeInput.setError(getString(R.string.pass_code_invalid_length, String.valueOf(CODE_LENGTH)));
                codeInput.requestFocus();
            }
            promise.reject(new IllegalArgumentException("An activation code has " + CODE_LENGTH + " characters"));
            return promise;
        }
        if (!ActivationCodeManager.isInitialized()) {
            promise.reject(new IllegalStateException("Activation codes are not available"));
            return promise;
        }
        return ActivationCodeManager.getInstance().activate(code).onError(this::onCodeRefused);
    }

    private void onCodeRefused(Throwable error) {
        if (codeInput != null && isAdded()) {
            codeInput.setError(getString(R.string.pass_code_refused));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentLayout(R.layout.page_pass_code);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        currencyText = (TextView) findViewById(R.id.pass_code_currency);
        billingNoteText = (TextView) findViewById(R.id.pass_code_billing_note);
        codeInput = (EditText) findViewById(R.id.pass_code_input);
        currencyText.setText(currencyCode);
        setBillingAvailable(billingAvailable);
    }

    @Override
    public void onPageExit() {
        if (codeInput != null) {
            codeInput.setError(null);
        }
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void scrollToTop() {
        View view = getView();
        if (view != null) {
            view.scrollTo(0, 0);
        }
    }
}
