/*
 * Shows the first-run terms screen and decides whether the user may enter the app. onCreate binds
 * the views, fills the text blocks from HTML string resources and wires the listeners. When the
 * start button is pressed, onStartButtonClicked checks three things in order: the terms checkbox,
 * then network connectivity, then the Monetizer ads task. Only when that task calls back is the
 * acceptance flag written to a cache store, the home screen opened and this activity finished.
 * Toggling the checkbox clears any error shown for unaccepted terms.
 */
package com.solrozo.qcm.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.dialog.ProgressDialogFragment;

import app.dialogs2.MessageDialog2;

import network.NetworkUtils;

import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import cache.CacheStore;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;

public class StartingActivity extends AppCompatActivity {

    TextView headerText, policyText, cookieText, legalText, rulesText, ageText, termsErrorView;

    CheckBox termsCheckBox;

    View exitButton;

    /**
     * Fetched in onCreate from the cache store named "StartingActivity". The start callback looks
     * that store up again by the same name rather than reading this field.
     */
    CacheStore sessionStore;

    private void setupListeners() {
        exitButton.setOnClickListener(v -> StartingActivity.this.finish());

        // Fires on every toggle, checked or not, so an error set by onStartButtonClicked
        // disappears as soon as the user touches the box.
        termsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> termsErrorView.setError(null));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StyleIds.activityStarting);

        // Set terms and condition views
        headerText = findViewById(StringIds.headerText);
        policyText = findViewById(StringIds.policyText);
        cookieText = findViewById(StringIds.cookieText);
        legalText = findViewById(StringIds.legalText);
        rulesText = findViewById(StringIds.rulesText);
        ageText = findViewById(StringIds.ageText);
        termsCheckBox = findViewById(StringIds.termsCheckBox);

        exitButton = findViewById(StringIds.exitButton);
        termsErrorView = findViewById(StringIds.termsErrorView);

        headerText.setText(Html.fromHtml(getString(StringResources.startingHeader)));
        // LinkMovementMethod is what makes links inside the HTML text respond to taps; without it
        // they render but do nothing. The same pairing is repeated for each text block below.
        headerText.setMovementMethod(new LinkMovementMethod());

        policyText.setText(Html.fromHtml(getString(StringResources.startingPolicy)));
        policyText.setMovementMethod(new LinkMovementMethod());

        cookieText.setText(Html.fromHtml(getString(StringResources.startingCookies)));
        cookieText.setMovementMethod(new LinkMovementMethod());

        legalText.setText(Html.fromHtml(getString(StringResources.startingLegal)));
        legalText.setMovementMethod(new LinkMovementMethod());

        rulesText.setText(Html.fromHtml(getString(StringResources.startingRules)));
        rulesText.setMovementMethod(new LinkMovementMethod());

        int minAgeRequired = 30;
        // minAgeRequired is passed as the format argument of the startingAge string, so the number
        // appears wherever that string places its placeholder.
        ageText.setText(Html.fromHtml(getString(StringResources.startingAge, minAgeRequired)));
        ageText.setMovementMethod(new LinkMovementMethod());

        // A plain TextView is not focusable by default. Without these two calls, requestFocus in
        // onStartButtonClicked would not move to it and reveal its error.
        termsErrorView.setFocusable(true);
        termsErrorView.setFocusableInTouchMode(true);

        exitButton.setClickable(true);
        exitButton.setFocusable(true);

        // Must run after all the findViewById calls, because the listeners dereference exitButton,
        // termsCheckBox and termsErrorView.
        setupListeners();

        sessionStore = QcmMaker.getInstance().getCacheStore("StartingActivity");
        Monetizer.requestRewardSuggestion("premium_feature_used", "edit_saving", "edit_cancellation");
    }

    /**
     * Branches in order: unchecked terms put an error on termsErrorView and focus it; no
     * connection shows an info dialog; otherwise the Monetizer task starts behind a progress
     * dialog.
     */
    public void onStartButtonClicked(View view) {
        if (termsCheckBox.isChecked()) {
            if (NetworkUtils.isConnected(this)) {
                final ProgressDialogFragment progress = ProgressDialogFragment.showProgress(this, getString(StringResources.startingProgress));
                // Locked and not cancelable, so the user cannot dismiss the progress and act again
                // while the task runs; only the thenOn callback closes it.
                progress.setLockOnShow(true);
                progress.setCancelable(false);

                Monetizer.createAdsTask()
                        .thenOn(result -> {
                            // Cancels the dialog only while it is still showing and the activity
                            // is not already finishing, so a callback that arrives late does not
                            // touch a dialog that is gone.
                            if ((progress.isDialogShowing()) && !StartingActivity.this.isFinishing()) {
                                progress.cancelDialog();
                            }
                            // The flag is written before the home screen opens, so it is already
                            // stored by the time this activity finishes.
                            QcmMaker.getInstance().getCacheStore("StartingActivity").putBoolean("access_term_accepted", true);
                            QcmMaker.openHomeScreen(StartingActivity.this);
                            StartingActivity.this.finish();
                        })
                        .onSuccess(result -> QcmMaker.getUserStorage().logSimpleEvent("starting_plus_with_" + result));
            } else {
                MessageDialog2.showInfo(this, LayoutIds.alertIcon, "Network required!",
                        "In order to initialize the app and even to look for existing activation, QuizMaker needs your device to be connected to the internet to continue.\n\nPlease check your internet connection and try again.");
            }
        } else {
            termsErrorView.setError(getString(StringResources.termsNotAccepted));
            termsErrorView.requestFocus();
        }
    }
}
