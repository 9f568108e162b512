/*
 * Shows the offer page for a single SKU product, using the same layout as the switchable price
 * page but always hiding its duration switch. newInstance stores the offer through setOffer,
 * onViewCreated binds the views, and refreshContent fills the title, descriptions, notes and split
 * price from that offer.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import core.BackHandler;
import core.Page;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;
import ui.BaseFragment;
import pricing.PricePage;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.solrozo.qcm.monetizations.core.ProductProvider;
import com.solrozo.qcm.monetizations.core.SkuProduct;
import app.slide.SlideSwitch;

public class SinglePricePage extends PricePage implements ProductProvider, Page, BackHandler {
    /**
     * The only offer; it must be non-null because setOffer reads its name.
     */
    SkuProduct offer;

    TextView titleText          ;
    TextView shortDescriptionText;
    TextView descriptionText    ;
    TextView firstNoteText      ;
    TextView secondNoteText     ;
    TextView priceText          ;
    TextView decimalText        ;
    TextView currencyText       ;
    SlideSwitch durationSwitch;

    /**
     * Always uses "/", so a "P1M" offer gives currency + "/" + the month text.
     */
    private String buildCurrencyLabel() {
        return offer.getCurrency() + "/" + buildDurationUnit();
    }

    /**
     * Any period other than "P1M" (ISO 8601 one month), including null, gives "1" followed by the
     * year text.
     */
    private String buildDurationLabel() {
        return "P1M".equalsIgnoreCase(offer.skuDetails.getSubscriptionPeriod())? "1" + getString(StringResources.month) : "1" + getString(StringResources.year);
    }
    private String buildDurationUnit() {
        return "P1M".equalsIgnoreCase(offer.skuDetails.getSubscriptionPeriod())? getString(StringResources.month) : getString(StringResources.year);
    }

    public static SinglePricePage newInstance(SkuProduct premiumFeatureProduct) {
        SinglePricePage priceSwitchPage = new SinglePricePage();
        priceSwitchPage.setOffer(premiumFeatureProduct);
        return priceSwitchPage;
    }

    @Override
    public SkuProduct getSelectedOffer() {
        return offer;
    }

    @Override
    public void onPageExit() {

    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        titleText = (TextView) findViewById(StringIds.title);
        shortDescriptionText = (TextView) findViewById(StringIds.short_description);
        descriptionText = (TextView) findViewById(StringIds.description);
        firstNoteText = (TextView) findViewById(StringIds.first_note);
        secondNoteText = (TextView) findViewById(StringIds.second_note);
        priceText = (TextView) findViewById(StringIds.price);
        decimalText = (TextView) findViewById(StringIds.price_decimals);
        currencyText = (TextView) findViewById(StringIds.currency);

        durationSwitch = (SlideSwitch) findViewById(StringIds.duration_switch);

        secondNoteText  .setMovementMethod(new LinkMovementMethod());
        descriptionText .setMovementMethod(new LinkMovementMethod());
        firstNoteText   .setMovementMethod(new LinkMovementMethod());

        refreshContent();
    }

    @Override
    public void scrollToTop() {

    }

    /**
     * May run before the view exists; onViewCreated refreshes again once the views are bound.
     */
    public void setOffer(SkuProduct premiumFeatureProduct) {
        this.offer = premiumFeatureProduct;
        setSubtitle(premiumFeatureProduct.getName());
        refreshContent();
    }

    @Override
    public boolean refreshContent() {
        // Returns false without drawing when the view is not attached.
        if (!isViewAttached()) {
            return false;
        }

        // There is no try/catch here, so any exception while rendering reaches the caller.
        final SkuProduct premiumFeatureProduct = this.getSelectedOffer();
        titleText           .setText(premiumFeatureProduct.getTitle());
        shortDescriptionText.setText(Html.fromHtml(premiumFeatureProduct.getShortDescription()));
        final String[] priceSplit = premiumFeatureProduct.getDisplayablePrice().split( "," );

        // Only the plain $price and $duration placeholders are substituted: $price becomes the
        // formatted store price and $duration the label built above.
        descriptionText .setText(Html.fromHtml(premiumFeatureProduct
            .getDescription()
            .replace( "$price", premiumFeatureProduct.skuDetails.getPrice())
            .replace( "$duration", buildDurationLabel())));
        firstNoteText   .setText(Html.fromHtml(premiumFeatureProduct.getIdentifier()));
        secondNoteText  .setText(Html.fromHtml(premiumFeatureProduct.getCode()));
        priceText       .setText(priceSplit[0]);

        currencyText    .setText( buildCurrencyLabel() );
        // "4,5" shows "4" as the integer part and ",50" as the decimals; a price without a comma
        // hides the decimal view.
        if( priceSplit.length > 1) {
            decimalText.setVisibility(View.VISIBLE);
            String dec = priceSplit[1];
            if(dec.length() == 1) {
                dec = dec+"0";
            }
            decimalText.setText( "," + dec );
        } else decimalText.setVisibility(View.GONE);

        // Set on every refresh because there is never a second offer to switch to.
        durationSwitch.setVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentLayout(StyleIds.offer_page);
    }
}
