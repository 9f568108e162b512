/*
 * Lists the activation-code packs offered through billing and lets the user buy one: tapping a
 * pack opens a check-box dialog, and a confirming choice starts the in-app flow, whose result is
 * handled by a PurchaseCallback. Products are loaded by loadShop, which goes through fetchProducts
 * and then fetchBillingProducts. If the Monetizer is not initialized yet, the fetch waits for the
 * engine initializer to finish, and failures end in onLoadFailure. Around the list, the screen
 * wires help text links, a back button and an optional alternative shop button. Remote
 * configuration and the install context decide what that button shows and does.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import promise.Promise;

import app.io2.DeferredPromise;
import app.io2.ProcessPromise;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.PackAdapter;

import decorations.DividerDecoration;

import app.dialog.CheckBoxDialog;

import app.resources3.DrawableIds;
import app.resources3.IntegerIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import com.solrozo.qcm.activities.MarkdownActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.ActivationCodePack;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.SkuItem;
import com.solrozo.qcm.monetizations.core.SkuProduct;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.solrozo.qcm.utils.SocialLinks;
import com.solrozo.qcm.views.PlaceHolderView;

import utils.ResourceUtils;

import links.LinkDialog;

import tasks.BackgroundTask;

import tasks.Task;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ActivationCodeShopActivity extends AppCompatActivity implements View.OnClickListener, PackAdapter.OnPackClickListener {
    RecyclerView packRecyclerView;
    /**
     * Adapter subclass that rewrites each row title to include the pack's question count and, when
     * highlighting applies, gives the "request_no_ads" SKU a distinct background.
     */
    final PackAdapter packAdapter = new PackAdapter(){
        // Cached once on the first bind and never recomputed, so a later change of trial or ads
        // status does not alter rows drawn by this adapter instance.
        Boolean highlightEnabled = null;
        @Override
        public void onBindViewHolder(PackViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Builds "Title (count)", with the content length truncated to an int before
            // formatting; for example, a length of 120.0 is passed to the pack_question_count
            // string as "120".
            holder.titleView.setText(""+((SkuItem) getItem(position)).getTitle()+" ("+getString(StringResources.pack_question_count,""+(int) (((SkuItem) getItem(position)).getContentLength()))+")");
            if(highlightEnabled==null){
                highlightEnabled= Monetizer.isTrialPlanActive() && Monetizer.isAdsEnabled();
            }
            // When highlighting is off, the row background is left untouched, so it keeps whatever
            // the item layout or a previous bind set.
            if(highlightEnabled){
                holder.contentView.setBackgroundResource(Objects.equals(((SkuItem) getItem(position)).getSku(), "request_no_ads") ? LayoutIds.bg_pack_highlighted : LayoutIds.bg_pack_default);
            }
        }
    };
    ImageView backButton;

    TextView alternativeShopView;

    /**
     * Starts the in-app purchase for the item's SKU; the PurchaseCallback keeps the item so the
     * licence step can refer to it after billing succeeds.
     */
    private void purchaseProduct(SkuItem item){
        BillingManager.getInstance()
          .launchInappFlow(this, item.getSku(), new PurchaseCallback(this, item ), false);

    }

    /**
     * Rebuilds the adapter's contents from the given products, wrapping each one in an
     * ActivationCodePack; the visible list is refreshed separately by notifyAdapter once loadPacks
     * finishes.
     */
    private void replacePacks(List<SkuProduct> packs){
        packAdapter.clearItems(false);
        for (SkuProduct pack : packs) {
            packAdapter.addItem(new ActivationCodePack(pack), false);
        }
    }

    /**
     * Returns a promise for the billing product load. When the engine is not ready, it returns a
     * DeferredPromise that is later forwarded the result of fetchBillingProducts.
     */
    private Promise fetchProducts(){
        if(Monetizer.isInitialized()){
            return fetchBillingProducts();
        }else{
            // Wait for the engine to be ready before querying the billing products
            final DeferredPromise refreshTask = new DeferredPromise();
            // onFinally fires whether initialization succeeded or failed, and refreshProducts
            // ignores that result, so the product query is attempted in both cases.
            QcmMaker.getInstance().getEngineInitializer().onFinally(
              ((given0) -> refreshProducts(refreshTask,(Promise.PromiseResult) given0))
            );
            return refreshTask;
        }
    }

    /**
     * Replaces the packs inside a BackgroundTask run by ProcessPromise.executeDefault.
     * notifyAdapter is attached with onFinally, so the adapter is refreshed even if the
     * replacement fails.
     */
    Promise loadPacks(List<SkuProduct> packList){
        return ProcessPromise.executeDefault(new BackgroundTask<Void>() {
            @Override
            protected Void doInBackground(Task.PromiseArgs promiseArgs) {
                replacePacks(packList);
                return null;
            }
        }).onFinally(
          ((given0) -> notifyAdapter((Promise.PromiseResult) given0))
        );
    }


    /**
     * Ensures BillingManager is initialized, then hands the work to ProductsLoadCallback, which
     * receives the promise to settle.
     */
    private Promise fetchBillingProducts() {
        final DeferredPromise promise = new DeferredPromise();
        // While nothing has been loaded yet, the list stays hidden rather than showing an empty
        // area.
        if (packAdapter.isEmpty() && packRecyclerView != null) {
            packRecyclerView.setVisibility(View.GONE);
        }
        // The same listener handles both a failed BillingManager initialization and failures
        // reported by ProductsLoadCallback, so every error path rejects the promise through
        // onLoadFailure.
        Promise.PromiseListener errorListener = ((given0) -> onLoadFailure(promise, (Throwable) given0));
        final BillingProductManager productManager = BillingProductManager.getInstance();
        BillingManager.ensureInitialized(ActivationCodeShopActivity.this)
          .onSuccess(new ProductsLoadCallback(ActivationCodeShopActivity.this, productManager, promise, errorListener))
          .onError(
            errorListener
          );
        return promise;
    }

    /**
     * Chains a fresh billing fetch into the deferred promise created by fetchProducts.
     */
    private void refreshProducts(DeferredPromise promise, Promise.PromiseResult result){
        promise.forwardTo(fetchBillingProducts());
    }


    private void notifyAdapter(Promise.PromiseResult result) {
        packAdapter.notifyDataSetChanged();
    }

    /**
     * Returns early while the activity is finishing, leaving target unsettled. Otherwise it
     * rejects target and hides the list if no packs were ever loaded.
     */
    private void onLoadFailure(DeferredPromise target, Throwable throwable) {
        if (isFinishing()) {
            return;
        }

        target.reject(throwable);
        if (packAdapter.isEmpty() && packRecyclerView != null) {
            packRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * The link arguments are ignored: tapping any link in the contact text opens
     * ActivationCodeActivity and closes this shop.
     */
    private void openActivationCodeInput(String link, LinkDialog.LinkType linkType, String title){
        ActivationCodeActivity.launch(this);
        finish();
    }

    /**
     * Treats any link in the tips text as a tap on the contact icon, which onClick turns into
     * opening the help page.
     */
    private void handleLinkClick(ImageView contactImageView, String link, LinkDialog.LinkType linkType, String title){
        onClick(contactImageView);
    }

    private void emailShop(View view){
        SocialLinks.emailActivationCodeRequest(this);
        QcmMaker.getUserStorage().logBillingWithOrigin("activation_code_shop_button", "activation_code_emailing");
    }

    private void openExternalShop(Uri uri, View view){
        AppLinkUtils.openWithExternalApp(this, uri, true);
        QcmMaker.getUserStorage().logBillingWithOrigin("activation_code_shop_button", "activation_code_ex_shop");
    }
    /**
     * Only a choice whose lowest bit is set starts the purchase; any other choice closes without
     * buying.
     */
    private void onDialogChoice(SkuItem item, Integer choice){
        if((choice & 1) == 1){
            purchaseProduct(item);
        }
    }

    /**
     * Shows the pack list on success and hides it on failure.
     */
    private void updateListVisibility(Promise.PromiseResult result){
        findViewById(StringIds.pack_list).setVisibility(result.isFailed() ? View.GONE: View.VISIBLE);
    }

    @Override
    public void onPackClick(View view, SkuItem item, int position) {

        // The message is assembled from four localized strings separated by "<br/><br/>". The
        // title repeats the "Title (count)" form used in the list rows.
        CheckBoxDialog dialog = CheckBoxDialog.showCheckDialogWithCallback(
          this,
          item.getIconUri(),
          item.getTitle()+" ("+getString(StringResources.pack_question_count,""+(int)item.getContentLength())+")",
          getString(StringResources.pack_dialog_description, item.getTitle(), ResourceUtils.format((int) item.getContentLength()))+"<br/><br/>"+
            getString(StringResources.pack_dialog_details)+"<br/><br/>" +
            getString(StringResources.pack_dialog_conditions)+"<br/><br/>"
            +getString(StringResources.pack_dialog_footer),
          getString(StringResources.pack_dialog_check_label),
          new String[]{
            getString(StringResources.action_continue),
            getString(StringResources.action_cancel)
          },
          (choice)->onDialogChoice(item, (Integer)choice)
        );
        dialog.enableLargeIconMode();
        dialog.setMessageTextSize(getResources().getDimension(DrawableIds.dialog_message_text_size));
        dialog.clearLinkAction();
        dialog.setSeparatorVisible(true);
        // The justification setting is applied only on SDK 29 and later.
        if (Build.VERSION.SDK_INT >= 29) {
            dialog.setJustificationMode(3);
        }
        dialog.configureToggles(getString(StringResources.pack_dialog_toggle_label), -1);
    }

    /**
     * Loads the products and then sets the list visibility from the outcome. It is registered as
     * the placeholder's refresh action in onCreate.
     */
    public Promise loadShop(){
        return fetchProducts()
          .onFinally((given0)->updateListVisibility((Promise.PromiseResult) given0));
    }

    public static void start(FragmentActivity activity){
        FragmentActivity refContext = activity;
        activity.startActivity(new Intent(refContext, ActivationCodeShopActivity.class));
    }

    @Override
    public void onClick(View v) {
        // The back button is compared by identity. Other views are dispatched by id, which lets
        // handleLinkClick pass contactImageView to reach the help branch.
        if(v==backButton){
            onBackPressed();
        }else if(v.getId()== StringIds.contact_icon){
            MarkdownActivity.startWithTitle(this, getString(StringResources.activation_code_help_title), "raw://string/"+ IntegerIds.activation_code_help);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StyleIds.activity_activation_code_shop);
        backButton = findViewById(StringIds.back_button);
        packRecyclerView = findViewById(StringIds.pack_list);
        alternativeShopView = findViewById(StringIds.alternative_shop_button);


        packAdapter.setItemLayout(StyleIds.item_activation_code_pack);
        TextView contactView = findViewById(StringIds.contact_text);
        TextView tipsView = findViewById(StringIds.tips_text);
        ImageView contactImageView = findViewById(StringIds.contact_icon);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        packRecyclerView.setLayoutManager(layoutManager);
        packRecyclerView.setAdapter(packAdapter);
        DividerDecoration itemDecoration = new DividerDecoration(this, RecyclerView.VERTICAL);
        itemDecoration.setLastDividerVisible(false);
        packRecyclerView.addItemDecoration(itemDecoration);

        contactImageView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        packAdapter.setPackClickListener(this);
        tipsView.setText(Html.fromHtml(getString(StringResources.activation_code_shop_tips)));
        contactView.setText(Html.fromHtml(getString(StringResources.activation_code_shop_contact)));
        final ActivationCodeShopActivity self = this;
        // Both TextViews route link taps through LinkDialog callbacks instead of opening the link
        // targets directly.
        contactView.setMovementMethod(new LinkDialog((s, linkType, s2) -> self.openActivationCodeInput(s, linkType, s2), this));
        tipsView.setMovementMethod(new LinkDialog((s, linkType, s2) -> self.handleLinkClick(contactImageView, s, linkType, s2), this));
        ((PlaceHolderView)findViewById(StringIds.placeholder)).setRefreshAction(this::loadShop);
        Locale location = QcmMaker.getLocale();
        RemoteConfiguration.AlternativeActivationCodeShop alternativeShop = QcmMaker.getRemoteConfiguration().getAlternativeActivationCodeShop();

        // Alternative shop button rules: disabled in config means hidden. When enabled, emailing
        // (if allowed) becomes the click action. If a promote condition holds, the label is set
        // and a non-null store URI replaces the click with the external shop. With no URI and no
        // emailing, the button is hidden. If no condition holds, the button stays only when
        // emailing is allowed.
        if(alternativeShop.isEnabled()){
            if(alternativeShop.isEmailingAllowedAsAlternativeShop()){
                alternativeShopView.setOnClickListener(view -> self.emailShop(view));
            }
            // Promotion applies when there is no Play Store installer and condition 2 is included,
            // or when the workspace does not require SAF and condition 1 is included.
            if(
              (!QcmMaker.hasPlayStoreInstaller() && alternativeShop.isPromoteConditionIncluded(2))
                ||
                    (!QcmMaker.getWorkspace().requiresSaf() && alternativeShop.isPromoteConditionIncluded(1))
            ){
                // The localized string is passed as the fallback label for
                // getInvitationActionLabel.
                String invitationLabel = alternativeShop.getInvitationActionLabel(location, getString(StringResources.alternative_shop_invitation_label));
                Uri storeUri = alternativeShop.getUri(QcmMaker.getLocale());
                alternativeShopView.setText(invitationLabel);
                alternativeShopView.setVisibility((storeUri==null && !alternativeShop.isEmailingAllowedAsAlternativeShop())? View.GONE : View.VISIBLE);
                if(storeUri!=null){
                    // This listener overwrites the email listener set above, so a configured store
                    // URI wins over emailing.
                    alternativeShopView.setOnClickListener(view -> self.openExternalShop(storeUri, view));
                }
            } else if(!alternativeShop.isEmailingAllowedAsAlternativeShop()){
                alternativeShopView.setVisibility(View.GONE);
            }
        }else{
            alternativeShopView.setVisibility(View.GONE);
        }
    }

}
