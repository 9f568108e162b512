/*
 * Shows the plan terms page. It has a summary line, terms text and a payment notice whose wording
 * depends on Monetizer's trial, editor-restriction and store-availability flags, followed by legal
 * links and the currency code. Everything is computed once in onViewCreated, and nothing here
 * updates it later.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import core.Page;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;
import ui.BaseFragment;

import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import utils.ResourceUtils;

public class TermsInfoPage extends BaseFragment implements Page {
    TextView priceNoteText  ;
    TextView offerInfoText  ;
    TextView titleText      ;
    TextView linkText;
    /**
     * Defaults to "$US" unless newInstance supplies a code; shown in the view held by the
     * titleText field.
     */
    String currencyCode = "$US";

    public static TermsInfoPage newInstance(String currencyCode) {
        TermsInfoPage termsInfoPage = new TermsInfoPage();
        termsInfoPage.currencyCode = currencyCode;
        return termsInfoPage;
    }

    @Override
    public void onPageExit() {

    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        priceNoteText   = (TextView) findViewById(StringIds.description);
        offerInfoText   = (TextView) findViewById(StringIds.first_note);
        titleText       = (TextView) findViewById(StringIds.currency);
        linkText        = (TextView) findViewById(StringIds.second_note);
        // Links in the three HTML texts become clickable through these movement methods.
        linkText        .setMovementMethod(new LinkMovementMethod());

        priceNoteText   .setMovementMethod(new LinkMovementMethod());
        offerInfoText   .setMovementMethod(new LinkMovementMethod());

        // The flags are read once, so the texts reflect the state at view creation.
        final boolean trialPlanActive       = Monetizer.isTrialPlanActive();
         // This local shadows the field of the same name; the field, which holds the currency
         // view, is reached as this.titleText further down.
         final String  titleText            = getString( StringResources.plan_summary );
         // With a trial active, the summary format is filled with the restricted-access or
         // full-access text depending on editor restriction; without a trial, a fixed no-trial
         // summary is used.
         final String noteText              = trialPlanActive? getString( StringResources.trial_summary_format, getString( Monetizer.isEditorAccessRestricted()? StringResources.restricted_access : StringResources.full_access)) : getString( StringResources.no_trial_summary);

        priceNoteText.setText(Html.fromHtml(ResourceUtils.joinStrings(titleText, "; "+noteText)));

        // Trial terms apply only when a trial is active and editor access is restricted, otherwise
        // standard terms; either is followed by a space and the payment notice chosen by store
        // availability.
        offerInfoText.setText(Html.fromHtml(
                getString( trialPlanActive && Monetizer.isEditorAccessRestricted()? StringResources.trial_terms : StringResources.standard_terms)
                        +" " + getString(Monetizer.isStoreAvailable()? StringResources.payment_notice_available : StringResources.payment_notice_unavailable)
        ));

        this.linkText.setText(Html.fromHtml(getString(StringResources.legal_links)));
        this.titleText.setText( currencyCode );
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentLayout( StyleIds.terms_page );
    }

    @Override
    public void scrollToTop() {

    }
}
