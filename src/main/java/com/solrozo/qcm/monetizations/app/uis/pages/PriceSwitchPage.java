/*
 * Shows a subscription offer page that can toggle between a default SKU product and an optional
 * alternate one. newInstance stores both offers through setOffers before any view exists, and
 * onViewCreated binds the text views and the slide switch, then renders. Setting offers or sliding
 * the switch updates selectedOffer and calls refreshContent. refreshContent fills the title,
 * descriptions, notes and split price from whichever offer is selected. Slide changes are also
 * reported to an optional OfferSelectionListener, and the switch is hidden when no alternate offer
 * was given.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import core.BackHandler;
import core.Page;
import app.resources3.DrawableIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;
import app.slide.SlideListener;
import ui.BaseFragment;
import pricing.PricePage;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.solrozo.qcm.monetizations.core.ProductProvider;
import com.solrozo.qcm.monetizations.core.SkuProduct;
import com.solrozo.qcm.utils.AppLinkUtils;
import app.slide.SlideSwitch;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PriceSwitchPage extends PricePage implements ProductProvider, Page, BackHandler {
    /**
     * Offer shown first; its subscription period also decides the month or year wording used for
     * both offers.
     */
    SkuProduct defaultOffer;
    SkuProduct alternateOffer;
    /**
     * Always one of the two offers above; read by getSelectedOffer and by every refresh.
     */
    SkuProduct selectedOffer;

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
     * Gives currency + "/" + unit while the default offer is selected and currency + "~" + unit
     * for the alternate; the unit always comes from the default offer's period.
     */
    private String buildCurrencyLabel() {
        return selectedOffer.getCurrency() + (selectedOffer == defaultOffer? "/" : "~") + buildDurationUnit();
    }
    /**
     * Any period other than "P1M" (ISO 8601 one month), including null, yields "1" followed by the
     * year text.
     */
    private String buildDurationLabel() {
        return "P1M".equalsIgnoreCase(defaultOffer.skuDetails.getSubscriptionPeriod())? "1" + getString(StringResources.month) : "1" + getString(StringResources.year);
    }
    private String buildDurationUnit() {
        return "P1M".equalsIgnoreCase(defaultOffer.skuDetails.getSubscriptionPeriod())? getString(StringResources.month) : getString(StringResources.year);
    }

    /**
     * The first product becomes the default and initial selection; the second may be null, in
     * which case refreshContent hides the switch.
     */
    public static PriceSwitchPage newInstance(SkuProduct premiumFeatureProduct, SkuProduct premiumFeatureProduct2) {
        PriceSwitchPage priceSwitchPage = new PriceSwitchPage();
        priceSwitchPage.setOffers(premiumFeatureProduct, premiumFeatureProduct2);
        return priceSwitchPage;
    }

    @Override
    public SkuProduct getSelectedOffer() {
        return selectedOffer;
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

        // Switching on selects the alternate and switching off selects the default; each handler
        // re-renders before it notifies the listener.
        durationSwitch.setSlideListener(new SlideListener() {
            @Override
            public void onSlideOn() {
                selectedOffer = alternateOffer;
                refreshContent();
                if (selectionListener != null) {
                    selectionListener.onOfferSelected(selectedOffer);
                }
            }

            @Override
            public void onSlideOff() {
                selectedOffer = defaultOffer;
                refreshContent();
                if (selectionListener != null) {
                    selectionListener.onOfferSelected(selectedOffer);
                }
            }
        });

        // Renders once the views above are bound, so offers set through newInstance before the
        // view existed appear on screen.
        refreshContent();
    }

    @Override
    public void scrollToTop() {

    }

    /**
     * Resets the selection to the first product even if the switch was on; the first product must
     * be non-null because its name becomes the subtitle.
     */
    public void setOffers(SkuProduct premiumFeatureProduct, SkuProduct premiumFeatureProduct2) {
        this.defaultOffer = this.selectedOffer = premiumFeatureProduct;
        alternateOffer  = premiumFeatureProduct2;
        setSubtitle(premiumFeatureProduct.getName());
        refreshContent();
    }

    /**
     * Optional; only switch slides notify it, not setOffers.
     */
    OfferSelectionListener selectionListener;

    public void setSelectionListener(OfferSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public boolean refreshContent() {
        // Draws nothing and returns false when the view is not attached.
        if (!isViewAttached()) {
            return false;
        }
        // Any exception while rendering, for example from missing SKU details, is caught here and
        // reported as false.
        try {
            final SkuProduct premiumFeatureProduct = this.getSelectedOffer();
            titleText           .setText(premiumFeatureProduct.getTitle());
            shortDescriptionText.setText(Html.fromHtml(premiumFeatureProduct.getShortDescription()));
            final String price = premiumFeatureProduct.skuDetails.getPrice();
            // Splits the displayed price at the comma: "4,99" gives ["4", "99"], and a price
            // without a comma gives one element.
            final String[] priceSplit = premiumFeatureProduct.getDisplayablePrice().split(",");
            String description = premiumFeatureProduct.getDescription();

            // Looks only for the first placeholder of the form $price_ followed by an ISO period,
            // for example $price_P1W, which asks for the price rescaled to that period.
            Matcher matcher = Pattern.compile("(\\$price_P\\w*)").matcher(description);
            String localPrice;

            if (matcher.find()) {
                String targetToReplace = matcher.group( 0 );
                if(  targetToReplace != null ) {

                    String pricePeriod  = premiumFeatureProduct.skuDetails.getSubscriptionPeriod();
                    // Strips the prefix, so "$price_P1W" leaves "P1W" for periodToDuration.
                    String localePeriod = targetToReplace.replaceFirst("\\$price_", "");
                    String currencySymbol = premiumFeatureProduct.skuDetails.getPriceCurrencyCode();

                    // If the formatted price has a second whitespace-separated token, as in "4,99
                    // €", that token is used as the symbol instead of the currency code.
                    String[] split2 = price.trim().split("\\s");
                    if (split2.length > 1) {
                        currencySymbol = split2[1];
                    }

                    float localeDuration = AppLinkUtils.periodToDuration(localePeriod, TimeUnit.MILLISECONDS);
                    float duration = AppLinkUtils.periodToDuration(pricePeriod, TimeUnit.MILLISECONDS);
                    // price converted to the period named in the placeholder, truncated to two decimals
                    float localPriceFloat = localeDuration * premiumFeatureProduct.skuDetails.getPriceAmountMicros();
                    // Worked example: with 59,990,000 micros and a placeholder period one twelfth
                    // of the subscription period, 59,990,000 / 12 / 1,000,000 = 4.999..., times
                    // 100 is 499.9, the cast gives 499, and dividing by 100 gives 4.99.
                    localPriceFloat /= duration;
                    localPriceFloat /= 1000000.f;

                    localPriceFloat *= 100;
                    // The int cast truncates toward zero instead of rounding, so 4.999 becomes
                    // 4.99, not 5.00.
                    localPriceFloat  = (int) localPriceFloat;
                    localPriceFloat /= 100;

                    localPrice = localPriceFloat+" "+currencySymbol;
                    // Float.toString writes a dot, which is swapped for a comma to match the
                    // comma-decimal format: 4.99 gives "4,99 €", and a whole amount such as 5.0
                    // gives "5,0 €".
                    localPrice = localPrice.replaceFirst("\\.", ",");

                    // Replaces every occurrence of that exact placeholder text.
                    description = description.replace(targetToReplace, localPrice);
                }
            }

            // Must run after the $price_P replacement, because "$price" is a prefix of those
            // placeholders; replacing it first would turn "$price_P1W" into the full price
            // followed by "_P1W".
            localPrice = description.replace("$price", price).replace("$duration", buildDurationLabel());

            descriptionText .setText(Html.fromHtml(localPrice)) ;
            // The identifier and code values are rendered as HTML notes, and their links are
            // clickable through the movement methods set in onViewCreated.
            firstNoteText   .setText(Html.fromHtml(premiumFeatureProduct.getIdentifier()));
            secondNoteText  .setText(Html.fromHtml(premiumFeatureProduct.getCode()));
            priceText       .setText(priceSplit[0]);

            currencyText    .setText( buildCurrencyLabel() );
            // Integer parts longer than three characters use the smaller size; the pixel dimension
            // is divided by display density because setTextSize(float) takes scaled pixels.
            priceText.setTextSize(getResources().getDimensionPixelSize( priceSplit[0].length() > 3? DrawableIds.price_text_small : DrawableIds.price_text_large)/getResources().getDisplayMetrics().density);
            // A one-digit decimal part is padded to two digits, so "4,5" shows ",50".
            if( priceSplit.length > 1) {
                try {
                    decimalText.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    return false;
                }

                String dec = priceSplit[1];
                if(dec.length() == 1) {
                    dec = dec+"0";
                }
                decimalText.setText( "," + dec );
            } else decimalText.setVisibility(View.GONE);
            // Without an alternate offer the switch has nothing to select, so it is hidden.
            if( alternateOffer == null )
                durationSwitch.setVisibility(View.GONE);
            return true;
        } catch (Exception e2) {
            return false;
        }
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

    /**
     * Receives the offer chosen by sliding the switch.
     */
    public interface OfferSelectionListener {
        void onOfferSelected(SkuProduct skuProduct);
    }
}
