/*
 * Lists purchasable premium products and starts purchases from them. Loading starts in onCreate,
 * once the engine initializer completes, or from refreshContent. BillingManager.ensureInitialized
 * hands off to ProductLoadHandler, which fetches a triplet of all, excluded and purchased products
 * and calls createLoadTask to apply it in a background task; the adapter is then reloaded. While
 * the adapter is empty the page shows a loading state, replaced by an error state with a retry
 * button when a step fails. Item clicks go through PurchaseTask, whose PurchaseCallback adds to
 * purchasedProducts and notifies the ProductSelectionListener.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import core.Page;
import core.BackHandler;
import promise.Promise;
import data.FilteredList;
import app.io2.ProcessPromise;
import app.io2.Triplet;
import recycler.ProductAdapter;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;
import ui.BaseFragment;
import decorations.DividerDecoration;

import app.dialogs2.MessageDialog;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.core.SkuItem;
import com.solrozo.qcm.monetizations.core.BillingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import tasks.BackgroundTask;

public class ProductListPage extends BaseFragment implements Page, ProductAdapter.ItemListener, BackHandler {
    RecyclerView productList;
    NestedScrollView scrollView;

    TextView titleText  ;
    TextView infoText   ;
    TextView secondaryText  ;
    TextView headerText;
    TextView footerText;

    ImageView  errorIcon  ;
    ProgressBar loadingBar;

    View loadingView;
    View retryButton;
    /**
     * Shown in the header view; stays "$US" unless newInstance supplies a code.
     */
    String currencyCode = "$US";

    private void applyProducts(Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>> triplet) {
        // Runs inside the background task from createLoadTask; the three lists are cleared first
        // so that a reload replaces them rather than extending them.
        allProducts.clear();
        purchasedProducts.clear();
        excludedProducts.clear();

        allProducts     .addAll( triplet.first  );
        excludedProducts.addAll( triplet.second );
        purchasedProducts.addAll( triplet.third );

        productAdapter.setLoading(false);
        // Triplet order is all, excluded, purchased, and only products in neither of the last two
        // lists reach the adapter: five products with one purchased and one excluded add three
        // items.
        for(PremiumFeatureProduct entry : (Iterable<PremiumFeatureProduct>) allProducts) {
            if( !purchasedProducts.contains(entry) &&  !excludedProducts.contains(entry) )
                productAdapter.addItem( entry, false );
        }
    }

    /**
     * Package-visible so ProductLoadHandler can call it; the completion callback reloads the
     * adapter after applyProducts has run.
     */
    Promise createLoadTask(Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>> triplet) {
        return  ProcessPromise.executeDefault(new BackgroundTask<Void>() {
            @Override
            protected Void doInBackground(PromiseArgs params) {
                applyProducts(triplet);
                return null;
            }
        }).whenComplete(result -> onProductsApplied((Promise.PromiseResult) result));
    }

    private void loadProducts() {
        // The loading state is shown only when nothing is listed yet and productList is bound;
        // while productList is still null, as before onViewCreated binds it, only the billing
        // chain below starts.
        if (productAdapter.isEmpty() && productList != null) {
            this.productList.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.VISIBLE);
            this.loadingBar .setVisibility(View.VISIBLE);

            this.errorIcon  .setVisibility(View.GONE);
            retryButton     .setVisibility(View.GONE);

            footerText      .setText(getString(StringResources.loading_products));
            // Retry simply runs this method again.
            this.retryButton.setOnClickListener( this::onRetryClicked);
        }

        // The same listener handles a failed billing setup and, through ProductLoadHandler, a
        // failed product fetch.
        final Promise.PromiseListener<Throwable> errorListener = this::showError;
        final BillingProductManager productManager = BillingProductManager.getInstance();

        BillingManager.ensureInitialized(this.getContext())
                .thenOn(new ProductLoadHandler(this, productManager, errorListener))
                .onError(errorListener);
    }

    private void onRetryClicked(View view) {
        loadProducts();
    }

    private void showError(Throwable e2) {
        // Errors are shown only over an empty list with bound views; once products are listed, a
        // later failure leaves them in place.
        if (!this.isViewAttached() || !this.productAdapter.isEmpty() || this.productList == null) {
            return;
        }
        this.productList.setVisibility(View.GONE);
        this.loadingView.setVisibility(View.VISIBLE);
        this.loadingBar .setVisibility(View.GONE);
        this.errorIcon  .setVisibility(View.VISIBLE);
        retryButton     .setVisibility(View.VISIBLE);
        footerText      .setText(getString(StringResources.loading_failed));
    }

    /**
     * Reloads the adapter after applyProducts has added items; the result value is not used.
     */
    private void onProductsApplied(Promise.PromiseResult promiseResult) {
        productAdapter.reload();
    }

    /**
     * The currency code is kept in a field and written to the header in onViewCreated.
     */
    public static ProductListPage newInstance(String currencyCode) {
        ProductListPage productListPage = new ProductListPage();
        productListPage.currencyCode = currencyCode;
        return productListPage;
    }

    @Override
    public void onPageExit() {
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        this.titleText      = (TextView) findViewById(StringIds.title);
        this.infoText       = (TextView) findViewById(StringIds.description);
        this.secondaryText  = (TextView) findViewById(StringIds.first_note);
        this.headerText     = (TextView) findViewById(StringIds.currency);
        this.productList    = (RecyclerView) findViewById(StringIds.product_list);
        this.scrollView     = (NestedScrollView) findViewById(StringIds.scroll_view);
        this.errorIcon      = (ImageView) findViewById(StringIds.error_icon);
        this.loadingBar     = (ProgressBar) findViewById(StringIds.progress_bar);
        this.loadingView    = findViewById(StringIds.state_layout);
        this.retryButton    = findViewById(StringIds.retry_button);
        this.footerText     = (TextView) findViewById(StringIds.state_message);

        infoText        .setMovementMethod(new LinkMovementMethod());
        secondaryText   .setMovementMethod(new LinkMovementMethod());

        this.infoText       .setText(Html.fromHtml(getString(StringResources.premium_features_info)));
        this.secondaryText  .setText(Html.fromHtml(getString(StringResources.trial_terms)));

        headerText.setText( currencyCode );

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        this.productList.setLayoutManager(linearLayoutManager);
        this.productList.setAdapter( productAdapter );

        // divider between the list items
        productList.addItemDecoration(new DividerDecoration(getContext(), 1));
    }

    @Override
    public void onItemClicked(View view, SkuItem product, int pos) {
        // The task keeps the clicked position, which PurchaseCallback later uses to look the item
        // up again.
        Runnable r = new PurchaseTask(this, product, pos);

        // A click on the buy button purchases at once; a click anywhere else asks for confirmation
        // first.
        if( view.getId() == StringIds.buy_button) {
            r.run();
            return;
        }
        final String[] buttons    = new String[] {
                this.getString(StringResources.action_purchase),
                this.getString(StringResources.action_cancel)
        };
        final MessageDialog dialogFragment          = MessageDialog.create(this.getActivity(), product.getIconUri(), product.getTitle(),
                product.getDescription(),
                buttons,
                new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int button) {
                        // -1: the positive button
                        if (button != -1) {
                            return;
                        }
                        r.run();
                    }
                });
        // When the product has no icon URI, the dialog's overlay is turned off.
        if (TextUtils.isEmpty(product.getIconUri())) {
            dialogFragment.setOverlayVisible(false);
        }

        // Logged for every click other than the buy button, whatever the answer to the dialog.
        QcmMaker.getUserStorage().logFeatureInfo(product);
    }

    /**
     * Adapter subclass that highlights the "request_no_ads" item while a trial plan is active and
     * ads are enabled.
     */
    final ProductAdapter productAdapter = new ProductAdapter() {
        Boolean adsEnabledCache = null;
        @Override
        public void onBindViewHolder(ItemViewHolder holder, int pos) {
            super.onBindViewHolder(holder, pos);

            // Computed on the first bind and then kept for the adapter's lifetime.
            if( adsEnabledCache == null ) adsEnabledCache = Monetizer.isTrialPlanActive() && Monetizer.isAdsEnabled();
            // When this is false, no background is set here.
            if( adsEnabledCache ) {
                SkuItem premiumFeatureProduct = (SkuItem) this.getItem(pos);
                holder.root.setBackgroundResource(Objects.equals(premiumFeatureProduct.getSku(), "request_no_ads") ? LayoutIds.highlighted_item_background : LayoutIds.item_background);
            }
        }
    };

    /**
     * Filled by applyProducts; purchasedProducts also grows from PurchaseCallback until the next
     * load clears it.
     */
    final FilteredList allProducts = new FilteredList();
    final List purchasedProducts    = new ArrayList();
    final List excludedProducts     = new ArrayList();
    
    /**
     * Returns the live list, not a copy.
     */
    public List getPurchasedProducts() {
        return purchasedProducts;
    }
    /**
     * Set through setSelectionListener and called by PurchaseCallback after a successful purchase.
     */
    ProductSelectionListener productSelectionListener;
    @Override
    public boolean refreshContent() {
        // Nothing loads and false is returned until Monetizer is initialized.
        if( Monetizer.isInitialized() ) {
            loadProducts();
            return true;
        }
        return false;
    }

    public FilteredList getAllProducts() {
        return allProducts;
    }

    public void setSelectionListener(ProductSelectionListener productSelectionListener) {
        this.productSelectionListener = productSelectionListener;
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentLayout( StyleIds.products_page );

        // Item clicks reach this page through onItemClicked.
        productAdapter.registerListener(this);
        // If the monetizer is not ready yet, loading waits for the engine initializer to complete.
        if( Monetizer.isInitialized() )
            loadProducts();
        else
        QcmMaker.getInstance().getEngineInitializer().whenComplete( this::onEngineReady );
    }

    private void onEngineReady(Promise.PromiseResult voidPromiseResult) {
        loadProducts();
    }

    @Override
    public void scrollToTop() {
        // scrolls the page back to its top
        if( scrollView != null )
            scrollView.smoothScrollTo( 0, 0);
    }

    /**
     * Notified with each product bought from this page.
     */
    public interface ProductSelectionListener {
        void onProductSelected(PremiumFeatureProduct premiumFeatureProduct);
    }
}
