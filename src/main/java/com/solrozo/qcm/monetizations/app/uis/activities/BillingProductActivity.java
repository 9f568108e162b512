/*
 * Shows a tabbed pager of billing offers and runs the action behind the button under it. onCreate
 * calls fetchProducts, which connects billing if needed and then loadProducts; the loaded products
 * go through buildPages into a ProductPagerAdapter, where subscriptions become tabs and in-app
 * products are paired with them by period. onPageSelected and handleBackPress keep the description
 * and button label in step with the visible page. onClick then routes by product or sku: a store
 * purchase, the rewarded-ad or ads-plan consent flow (connectBilling, requestAdsPlan,
 * showPlanDialog, refreshPlanState), the features dialog, pass-code entry or the free plan. The
 * shared fields pagerAdapter, currentPage, hasBilling and navigationDone tie these paths together.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import core.BackHandler;
import base.PageLifecycle;
import promise.Promise;
import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.dialog.CheckBoxDialog;
import app.dialog.DialogUtils;
import app.dialog.ProgressDialogFragment;

import app.io2.DeferredPromise;
import app.io2.ProcessPromise;
import app.io2.Triplet;
import app.io2.WaitingPromise;

import app.ui.DialogHolder;

import common.CommonStrings;

import appres.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.WelcomeActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.app.uis.pages.MonetizationFragment;
import com.solrozo.qcm.monetizations.app.uis.pages.PassCodeProductPage;
import com.solrozo.qcm.monetizations.app.uis.pages.PriceSwitchPage;
import com.solrozo.qcm.monetizations.app.uis.pages.ProductListPage;
import com.solrozo.qcm.monetizations.app.uis.pages.SinglePricePage;
import com.solrozo.qcm.monetizations.app.uis.pages.TermsInfoPage;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.Monetization;
import com.solrozo.qcm.monetizations.core.PriceLabels;
import com.solrozo.qcm.monetizations.core.ProductProvider;
import com.solrozo.qcm.monetizations.core.RewardManager;
import com.solrozo.qcm.monetizations.core.SkuProduct;
import com.google.android.material.tabs.TabLayout;
import com.quasatro.core.interfaces.Itemizable;

import connection.NetworkStatus.ConnectionState;

import documents.SaveTask;

import com.solrozo.qcm.monetizations.core.SubscriptionLabels;

import app.editor.ScreenHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import com.android.billingclient.api.BillingClientStateListener;

import premium.dialogs.PremiumDialogs;

import app.dialogs2.MessageDialog2;

import utils.ResourceUtils;

import pricing.PricePage;


import events.EventBus;
import data.FilteredList;
import com.android.billingclient.api.BillingResult;

/**
 * Also serves as the click, long-click and page-change listener for its own views, so each
 * callback branches on the view or page it receives rather than holding separate listener objects.
 */
public class BillingProductActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, BackHandler, View.OnLongClickListener {
    TextView descriptionView;
    /**
     * The page whose onEnter was called last; onPageSelected calls onLeave on it before entering
     * the next page, and the features button reads it to reach the ProductListPage.
     */
    PageLifecycle currentPage;
    ViewPager viewPager;
    TabLayout tabLayout;
    Button actionButton;
    /**
     * Stays null until buildPages runs, which is why handleBackPress and onClick check it before
     * use.
     */
    ProductPagerAdapter pagerAdapter;
    /**
     * Written to the saved instance state and read back in onCreate, so navigation from intent
     * extras happens once per screen even after the activity is recreated.
     */
    boolean navigationDone = false;
    /**
     * Cleared in onStart and set again in onPause, so it is false only while the activity is
     * started.
     */
    boolean paused = true;
    /**
     * Starts true and is recomputed by notifyFailure from the workspace and the billing error
     * code; buildPages reads it to decide on the features page, and pass-code pages receive it.
     */
    boolean hasBilling = true;

    /**
     * Registered by onProductsLoaded once the first product load settles and removed in onDestroy,
     * so reconnection is only attempted while this screen lives.
     */
    private final BillingClientStateListener billingListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            // Skipping the reconnect while finishing stops the screen from reopening the billing
            // connection after the user has left it.
            if (!BillingProductActivity.this.isFinishing()) {
                BillingManager.getInstance().connect();
            }
        }

        @Override
        public void onBillingSetupFinished(BillingResult result) {

        }

    };

    /**
     * Shows a generic error toast.
     */
    private void showErrorToast(Throwable error) {
        ToastUtils.makeText(this, Strings.errorGeneric, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the result of the opt-out / premium-points consent flow and, when points
     * were successfully granted, invokes the callback.
     */
    private void handleOptOutResult(final int pointsCost, final Runnable callback, final Entitlement entitlement, Integer res) {
        // the lowest bit marks the positive choice
        if ((res & 1) == 1) {
            // Any odd result counts as acceptance: 1 or 3 passes the bit test, 0 or 2 does not. On
            // acceptance pointsCost points are opted out through the sync store, and on success
            // onOptOutDone runs the callback and may revoke a purchased activation.
            Monetizer.getSyncStore().optOutPremiumPoints(pointsCost, true,
                            "opt_out_premium_points")
                    .onSuccess(value -> onOptOutDone(callback, entitlement, (Double) value))
                    .onError(error -> showErrorToast((Throwable) error));
        } else {
            // On refusal the callback is not run, so the plan state is not refreshed; only a
            // hesitation event is logged and a notice shown.
            QcmMaker.getUserStorage().logSimpleEvent("opt_out_ads_plan_hesitate");
            ToastUtils.makeText(this, Strings.hesitateNotice, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the given callback after a confirmed points grant.
     * Results are intentionally ignored.
     */
    private static void runOnPointsGranted(final Runnable callback, final Double balance) {
        // The returned balance is not inspected; any success of the opt-in call runs the callback.
        callback.run();
    }

    /**
     * Shows a generic fallback error toast.
     */
    private void showBillingError(final Throwable error) {
        ToastUtils.makeText(this, Strings.errorGeneric, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the result of the ads-plan opt-in consent flow.
     */
    private void handleOptInResult(final Runnable callback, Integer res) {
        // Same odd-bit acceptance test as the opt-out path, but the amount passed is a fixed 1.0
        // instead of the points cost used there.
        if ((res & 1) == 1) {
            Monetizer.getSyncStore().optOutPremiumPoints(1.0,
                            true, "opt_out_premium_points")
                    .onSuccess(value -> runOnPointsGranted(callback, (Double) value))
                    .onError(error -> showBillingError((Throwable) error));
        } else {
            // Refusal only logs and shows a notice, leaving the callback unrun just as in
            // handleOptOutResult.
            QcmMaker.getUserStorage().logSimpleEvent("opt_in_ads_plan_hesitate");
            ToastUtils.makeText(this, Strings.hesitateNotice, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the checkbox error label once the user ticks the box.
     */
    private static void clearErrorOnCheck(final CheckBoxDialog dialog, CompoundButton cb, boolean c) {
        // Once registered by validateTermsAndConfirm, any toggle of the box clears the label's
        // error, whether it ends up checked or not.
        dialog.getCheckboxLabel().setError(null);
    }

    /**
     * Validates the consent checkbox on positive-button press.
     */
    private static void validateTermsAndConfirm(final CheckBoxDialog dialog, final String errorMessage, View v) {
        // The label is made focusable first so that requestFocus in the unchecked branch can move
        // focus to it and make the error visible.
        dialog.getCheckboxLabel().setFocusable(true);
        dialog.getCheckboxLabel().setFocusableInTouchMode(true);
        if (dialog.getCheckBox().isChecked()) {
            // Only with the box ticked is the positive (-1) press handed to the dialog's own
            // handling; otherwise the dialog stays open.
            dialog.handleButtonPress(-1, true);
        } else {
            // The message shown here is the negativeLabel that showPlanDialog passes in through
            // attachConfirmListener.
            dialog.getCheckboxLabel().setError(errorMessage);
            dialog.getCheckboxLabel().requestFocus();
            // Registered on each unchecked press, so the error is cleared as soon as the user
            // changes the box after a failed attempt.
            dialog.setCheckedChangeListener((cb, c) -> clearErrorOnCheck(dialog, cb, c));
        }
    }

    /**
     * Overrides the positive button's click handler so that it
     * validates the consent checkbox before closing the dialog.
     */
    private static void attachConfirmListener(final CheckBoxDialog dialog, final String errorMessage, DialogInterface d) {
        // The positive button (-1) can only be fetched once the dialog is shown, which is why this
        // runs from the show listener and replaces the default close-on-press behaviour.
        dialog.getButton(-1).setOnClickListener(v -> validateTermsAndConfirm(dialog, errorMessage, v));
    }

    /**
     * Shows the plan / premium-points consent dialog.
     */
    private void showPlanDialog(final Runnable callback) {
        // Because && binds tighter than ||, the dialog is skipped either when the reward
        // suggestion is active and not dismissed, or when no-ads was requested; in both cases the
        // callback runs at once.
        if (!Monetizer.isSuggestionDismissed() && Monetizer.isRewardSuggestionActive() ||
                Monetizer.isNoAdsRequested()) {
            callback.run();
            return;
        }
        final int iconRes;
        final String title;
        String message;
        final String positiveLabel;
        final String negativeLabel;
        final ResultCallback2 cb;
        // Two variants share the dialog below: the premium-points variant with a 15-point cost and
        // handleOptOutResult, and the ads-plan variant with handleOptInResult.
        if (Monetizer.isPremiumPointsEnabled()) {
            iconRes = Drawables.pointsIcon;
            title = getString(Strings.pointsDialogTitle);
            final String intro = getString(Strings.pointsDialogIntro) + "<br/><br/>";
            final String raw = intro + getString(Strings.pointsDialogDetail);
            final Entitlement entitlement = Monetization.getSettings().getCurrentLicence();
            // The same 15 is used to format the cost text, to compare with the stored balance and
            // to charge in handleOptOutResult, so all three change together.
            final int pointsCost = 15;
            // A purchased entitlement adds the highlighted trial text before the cost sentence;
            // otherwise the intro and detail are followed directly by the cost formatted with 15.
            message = (SubscriptionLabels.isPurchasedEntitlement(entitlement)
                    ? raw + " <font color='#E53935'>" + getString(Strings.trialHighlight) + "<font> "
                    : raw)
                    + getString(Strings.pointsCostMessage, pointsCost);
            // The low-balance warning is added when no points store exists or its reward amount is
            // under the cost, e.g. a balance of 10 against 15.
            if (Monetizer.getPremiumPointsStore() == null ||
                    Monetizer.getPremiumPointsStore().getRewardAmount() < pointsCost) {
                message = message + getString(Strings.pointsLowWarning);
            }
            positiveLabel = getString(Strings.confirmButton);
            negativeLabel = getString(Strings.laterButton);
            cb = value -> handleOptOutResult(pointsCost, callback, entitlement, (Integer) value);
        } else {
            iconRes = Drawables.planIcon;
            title = getString(Strings.planDialogTitle);
            String intro = getString(Strings.planIntro) + " ";
            final String planCode;
            // Store availability picks both the intro wording and the plan name that is formatted
            // into the body text.
            if (Monetizer.isStoreAvailable()) {
                intro = intro + getString(Strings.subscriptionLabel);
                planCode = getString(Strings.planNameA);
            } else {
                intro = intro + getString(Strings.planIntroB);
                planCode = getString(Strings.planNameB);
            }
            final String showTrial = intro + "<br/><br/>";
            message = showTrial + getString(Strings.planBody, planCode);
            positiveLabel = getString(Strings.confirmLabel);
            negativeLabel = getString(Strings.dismissLabel);
            cb = value -> handleOptInResult(callback, (Integer) value);
        }
        final String[] buttons = new String[]{
                getString(Strings.acceptLabel),
                getString(Strings.refuseLabel)
        };
        final CheckBoxDialog dialog = CheckBoxDialog.showCheckDialogWithCallback(this, iconRes, title, message,
                positiveLabel, buttons, cb);
        dialog.clearLinkAction()
                .setMessageTextSize(getResources().getDimension(Dimens.dialogMessageTextSize))
                .setJustificationMode(1)
                .setForceStackButtons(true);
        // The show listener swaps in the checkbox-validating click handler; the title, message and
        // callback were already fixed when the dialog was created.
        dialog.addShowListener(d -> attachConfirmListener(dialog, negativeLabel, d));
    }

    /**
     * Shows the restored-purchases toast.
     */
    private void showRestoredToast(Void v) {
        ToastUtils.makeText(this, Strings.purchasesRestored, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows restored-purchases toast then runs the callback.
     */
    private void afterBillingSetup(final Runnable callback, SaveTask.Result result) {
        // Runs after the editor save succeeds, then continues with the callback that opens the
        // plan dialog.
        ToastUtils.makeText(this, Strings.purchasesRestored, Toast.LENGTH_SHORT).show();
        callback.run();
    }

    /**
     * Leaves the screen on the positive choice, otherwise notifies the listener with null.
     */
    private void onRetryDialogClick(Promise.PromiseListener cancelListener, AlertDialogFragment2 dlg, int which) {
        // -1 is the positive button and leaves through onBackPressed; any other button reports a
        // null result to the cancel listener.
        if (which == -1) {
            onBackPressed();
        } else {
            cancelListener.onPromise(null);
        }
    }

    /**
     * Shows the retry dialog after a save failure.
     */
    private void showRetryDialog(Promise.PromiseListener cancelListener, Throwable err) {
        // Shown when saving the editor fails; its choices are resolved by onRetryDialogClick.
        DialogUtils.buildMessageDialog(this, Drawables.errorIcon, getString(Strings.errorGeneric),
                getString(Strings.retryMessage),
                new String[]{getString(Strings.retryButton), getString(Strings.cancelLabel)},
                (dlg, which) -> onRetryDialogClick(cancelListener, dlg, which));
    }

    /**
     * Attempts to save unsaved editor changes before starting a purchase.
     */
    private void onPurchaseConfirm(final EditorActivity editor, final Runnable callback, Promise.PromiseListener cancelListener,
                                   AlertDialogFragment2 dialog, int which) {
        // On the positive choice the editor saves its pending changes: success shows a toast and
        // continues, failure opens the retry dialog, and cancellation goes to the same listener as
        // the other button.
        if (which == -1) {
            editor.createUnsavedChangesPromise()
                    .onSuccess(value -> afterBillingSetup(callback, (SaveTask.Result) value))
                    .onError(error -> showRetryDialog(cancelListener, (Throwable) error))
                    .onCancel(cancelListener);
        } else {
            cancelListener.onPromise(null);
        }
    }

    /**
     * Shows a "save changes?" dialog if the editor has unsaved changes.
     */
    private void confirmEditorPurchase(final Runnable callback, final EditorActivity editor, Promise.PromiseListener cancelListener,
                                       Boolean hasChanges) {
        // With nothing unsaved the plan dialog opens directly, with no save prompt.
        if (!hasChanges) {
            callback.run();
            return;
        }
        // The positive label is built from three separate strings joined by spaces.
        final String positive = getString(Strings.saveButton) + " " + getString(Strings.editorWord) + " "
                + getString(Strings.exitWord);
        DialogUtils.buildMessageDialog(this, Drawables.editorIcon,
                        getString(Strings.editorDiscardTitle), getString(Strings.editorDiscardMessage),
                        new String[]{positive, getString(Strings.cancelLabel)},
                        (dlg, which) -> onPurchaseConfirm(editor, callback, cancelListener, dlg, which))
                .setForceStackButtons(true);
    }

    private void dismissProgress(ProgressDialog dialog, processing.Promise task) {
        // Only dismisses while the activity is alive and the dialog still shows, since the query
        // can finish after the screen was closed or the dialog cancelled.
        if (!isFinishing() && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Called when the progress dialog is cancelled; touches outside it are already disabled, so
     * this covers other cancel routes. A running query is cancelled and the screen closes.
     */
    private void onLoadingCancelled(processing.Promise task, DialogInterface dialog) {
        if (task != null && task.isRunning()) {
            task.cancel();
        }
        finish();
    }

    /**
     * Once the reward manager connects, the ads-plan flow goes on as if it had been ready.
     */
    private void onRewardConnected(ConnectionState state) {
        requestAdsPlan();
    }

    private void onConnectionError(Throwable error) {
        error.printStackTrace();
        ToastUtils.makeText(this, Strings.errorGeneric, Toast.LENGTH_SHORT).show();
    }

    /**
     * -1 retries the whole fetch, -2 builds the pages from the given default products with every
     * optional page allowed (flags 7), and any other choice closes the screen.
     */
    private void onLoadFailureChoice(List products, AlertDialogFragment2 dialog, int which) {
        if (which == -1) {
            fetchProducts();
        } else if (which == -2) {
            buildPages(products, 7);
        } else {
            closeScreen();
        }
    }

    private static void dismissDialog(ProgressDialogFragment dialog, processing.Promise task) {
        dialog.dismiss();
    }

    /**
     * A pass code that yields an entitlement ends the screen.
     */
    private void onPurchaseResult(Entitlement entitlement) {
        finish();
    }

    private void onPurchaseCompleted() {
        // Home is launched only if it is not already running, so finishing this screen never
        // leaves the user without a screen.
        if (!QcmMaker.getInstance().isHomeRunning()) {
            QcmMaker.launchHome(this);
        }
        finish();
    }

    private void onPurchaseDone(BillingManager.PurchaseInfo purchase) {
        // The 500 ms delay defers the home launch and finish until after the purchase callback
        // returns.
        QcmMaker.postToMainDelayed(() -> onPurchaseCompleted(), 500L);
    }

    private static void onFreePlanSelected() {
        // Picking the free plan only logs an event, and only when QcmMaker says to record it; the
        // screen stays open.
        if (QcmMaker.shouldRecordFreePlan()) {
            QcmMaker.getUserStorage().logFreeAppEvent();
        }
    }

    private void onAdsPlanOptInResult(Promise.PromiseResult result) {
        // Only this exact result state, together with an opted-in ads plan and no active premium,
        // closes the welcome screen through the event bus, opens home and finishes.
        if (result.getState() == 255 && Monetizer.isAdsPlanOptedIn() && !Monetizer.isPremiumActive()) {
            EventBus.getInstance().dispatch("close_self", WelcomeActivity.class);
            QcmMaker.launchHome(this);
            finish();
        }
    }

    private void onProductsLoaded(Promise.PromiseResult result) {
        // Uses onFinally, so the reconnect listener is attached whether the first load succeeded
        // or failed.
        BillingManager.getInstance().addBillingStateListener(billingListener);
    }

    private void onAdsPageReady(Fragment fragment, SkuProduct product) {
        // Refreshes the description and button label after the price-switch page reports a new
        // selection, then logs the page view.
        handleBackPress();
        QcmMaker.getUserStorage().logBillingPage(this, fragment);
    }

    private void onFeatureSelected(PremiumFeatureProduct product) {
        handleBackPress();
    }

    private void onBillingReady(ProgressDialogFragment progress, Promise.PromiseResult result) {
        // The progress is dismissed first, and a message appears if billing is still not connected
        // after initialisation.
        progress.dismiss();
        if (!((BillingManager) result.getResult()).isConnected()) {
            ToastUtils.makeMessage(this, "Billing service unavailable, please try again later", Toast.LENGTH_SHORT).show();
        }
    }

    private void onBillingInitialized(DeferredPromise deferred, Promise.PromiseResult result) {
        // Runs from onFinally, so products are loaded even if initialisation failed, and the
        // caller's deferred promise takes on the load's outcome.
        deferred.forwardTo(loadProducts());
    }

    /**
     * Logs the error, then either shows the fallback pages or a dialog offering to retry,
     * to continue with the activation products or to close.
     */
    private void notifyFailure(Throwable err) {
        if (err != null) {
            err.printStackTrace();
        }
        // These activation products are the fallback shown when billing cannot supply products.
        final List defaultProducts = BillingProductManager.getInstance()
                .getActivationProducts();
        // When the workspace check is false the error dialog is skipped and fallback pages are
        // built at once, even if the default list is empty.
        hasBilling = QcmMaker.getWorkspace().requiresSaf();
        if (!hasBilling) {
            buildPages(defaultProducts, 7);
            return;
        }
        String title = getString(Strings.restoreTitle);
        // The middle choice is null when there are no defaults; onLoadFailureChoice treats -1 as
        // retry and -2 as continuing with the defaults.
        String[] buttons = new String[]{
                getString(Strings.retryLabel),
                defaultProducts.isEmpty() ? null : getString(Strings.retryOption),
                getString(Strings.closeLabel)
        };
        String billingErrorSuffix = "";
        // A billing code other than the default or unknown code counts as known and keeps
        // hasBilling true; other codes clear it, append the code to the title, e.g. " #(12)", and
        // swap in the error-dialog texts.
        if (err instanceof BillingManager.BillingException) {
            final int responseCode = ((BillingManager.BillingException) err).getResponseCode();
            final boolean knownError = responseCode != BillingManager.BillingException.DEFAULT_ERROR_CODE &&
                    responseCode != BillingManager.BillingException.UNKNOWN_ERROR;
            hasBilling = knownError;
            if (!knownError) {
                billingErrorSuffix = " #(" + responseCode + ")";
                title = getString(Strings.errorDialogTitle);
                buttons = new String[]{
                        getString(Strings.retryLabel),
                        getString(defaultProducts.isEmpty()
                                ? Strings.noProductsMessage
                                : Strings.retryOption),
                        getString(Strings.closeLabel)
                };
            }
        } else {
            // Failures that are not billing exceptions, such as the empty-list error from
            // loadProducts, keep billing marked as available.
            hasBilling = true;
        }
        // Made non-cancelable so the user has to retry, continue or close, and the screen never
        // stays without pages.
        DialogUtils.buildMessageDialog(this, Drawables.billingErrorIcon,
                        getString(Strings.billingErrorTitle) + billingErrorSuffix, title, buttons,
                        (dlg, which) -> onLoadFailureChoice(defaultProducts, dlg, which))
                .makeNonCancelable()
                .setAutoStackButtons(true);
    }

    /**
     * Performs the one-time tab navigation driven by intent extras (index or sku).
     */
    private void applyIndexNavigation(List list) {
        if (!navigationDone) {
            // The string INDEX extra is tried first, then the string page_index extra, since
            // callers may pass the index as text.
            String pageIndex = getIntent().getStringExtra("android.intent.extra.INDEX");
            String pageSku = getIntent().getStringExtra("page_sku");
            if (TextUtils.isEmpty(pageIndex)) {
                pageIndex = getIntent().getStringExtra("page_index");
            }
            int index;
            // A string that parses to a non-zero number wins; otherwise the int extras are read,
            // INDEX first and then page_index, defaulting to 0. start(context, -1) lands here with
            // -1.
            if (pageIndex != null && ResourceUtils.toInt(pageIndex) != 0) {
                index = ResourceUtils.toInt(pageIndex);
            } else {
                index = getIntent().getIntExtra("android.intent.extra.INDEX",
                        getIntent().getIntExtra("page_index", 0));
            }
            // With index 0 and no sku nothing moves and navigationDone stays false, so a later
            // buildPages call can still apply the extras.
            if (index != 0 || !TextUtils.isEmpty(pageSku)) {
                if (index == 0 && !TextUtils.isEmpty(pageSku)) {
                    // The costless alias is replaced by free only when the store is unavailable
                    // and the free app counts as an alternative; otherwise it becomes ads.
                    if ("costless".equals(pageSku)) {
                        if (!Monetizer.isStoreAvailable() && Monetizer.isConsiderFreeAppAsAlternative()) {
                            pageSku = "free";
                        } else {
                            pageSku = "ads";
                        }
                    }
                    // The position of the first item whose sku matches is used; if none matches,
                    // index stays 0.
                    for (int i = 0; i < list.size(); i++) {
                        if (pageSku.equals(((ProductItem) list.get(i)).getSku())) {
                            index = i;
                            break;
                        }
                    }
                }
                // a negative index counts from the last page
                if (index < 0) {
                    // Negative indexes are wrapped by the pager count, e.g. -1 with 5 pages
                    // becomes 4.
                    while (index < 0) {
                        index += pagerAdapter.getCount();
                    }
                    index = index >= 0 ? index : 0;
                }
                viewPager.setCurrentItem(index);
                // The page is logged and navigation is marked done only once a target was actually
                // requested.
                QcmMaker.getUserStorage().logOpenBillingPage(list, index);
                navigationDone = true;
            }
        }
    }

    /**
     * Opens the billing products screen on its first page.
     *
     * @param context the context to start the activity from
     */
    public static void start(Context context) {
        // Tab 0 is the default page, so no extra is added for it.
        start(context, 0);
    }

    public static void start(Context context, int tabIndex) {
        final Intent intent = new Intent(context, BillingProductActivity.class);
        // CLEAR_TOP with CLEAR_TASK opens this screen in a cleared task; NEW_TASK is added for
        // non-activity contexts because Android requires it when starting an activity from one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (tabIndex != 0) {
            // Stored as an int; applyIndexNavigation reads it with getIntExtra after the string
            // lookups fail.
            intent.putExtra("android.intent.extra.INDEX", tabIndex);
        }
        context.startActivity(intent);
    }

    public static void startWithSku(Context context, String sku) {
        final Intent intent = new Intent(context, BillingProductActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!TextUtils.isEmpty(sku)) {
            // Read back as page_sku by applyIndexNavigation, which selects the first page with
            // that sku.
            intent.putExtra("page_sku", sku);
        }
        context.startActivity(intent);
    }

    /**
     * Refreshes the ads suggestion state, falling back to the initial reward configuration if
     * necessary, and returns whether a reward is now active.
     */
    private boolean refreshAdsState() {
        // If the refresh fails while the reward suggestion is active and the current copy has
        // interstitial suggestions disabled, the initial reward configuration is applied, built
        // from defaults with interstitial rewards off and a 60000 ms (one minute) interval.
        final boolean adsActive = Monetizer.refreshAdsSuggestion();
        if (!adsActive && Monetizer.isRewardSuggestionActive()
                && !Monetizer.copyRewardConfiguration().isInterstitialAdSuggestionEnabled()) {
            Monetizer.applyRewardConfig(QcmMaker.getInstance().getMonetizationConfiguration()
                    .getInitialRewardConfiguration(new Monetizer.RewardConfiguration.RewardConfigurationBuilder()
                            .setRewardForInterstitialAdsSupported(false)
                            .setInterstitialAdSuggestionIntervalMillisec(60000L)
                            .build())
                    .toBuilder()
                    .build());
        }
        // Returns the result of the first refresh; the fallback configuration applied above does
        // not change it.
        return adsActive;
    }

    /**
     * Shows the plan dialog, first offering to save the editor's unsaved changes when
     * premium points are enabled and an editor is open.
     */
    private void requestAdsPlan() {
        // refreshPlanState runs after consent, so the plan state is recomputed only when the user
        // accepted.
        final Runnable refresh = () -> refreshPlanState();
        final Runnable showDialog = () -> showPlanDialog(refresh);
        // Only in premium-points mode, and only with a live editor activity, is an unsaved-changes
        // check put before the dialog.
        if (Monetizer.isPremiumPointsEnabled()) {
            final ScreenHost host = Monetizer.getSyncStore();
            if (host != null) {
                final ScreenHost.ActivityRef ref = host.findActivity(EditorActivity.class);
                if (ref != null && ref.isAlive()) {
                    final EditorActivity editor = (EditorActivity) ref.get();
                    final Promise.PromiseListener onRestored = value -> showRestoredToast((Void) value);
                    // The change check is wrapped in a waiting dialog that is dismissed on result;
                    // a true result leads through confirmEditorPurchase to the save prompt, and
                    // cancellation shows the restored toast.
                    WaitingPromise.attachPromiseWithCallbackFlag(this,
                            editor.checkUnsavedChanges()
                                    .onSuccess(value -> confirmEditorPurchase(showDialog, editor, onRestored, (Boolean) value))
                                    .onCancel(onRestored),
                            new Triplet(new DialogHolder(DialogUtils.createBaseDialog()
                                    .setCanceledOnTouchOutside2(false)
                                    .setLockOrientation(true))
                                    .setDismissOnResult(true), getString(CommonStrings.pleaseWait), 1000L),
                            null, null, true);
                    // Returning here leaves the plan dialog to the editor-check chain, so it is
                    // never shown twice.
                    return;
                }
            }
        }
        // Reached when no editor check applies, and opens the plan dialog at once.
        showDialog.run();
    }

    private Promise loadProducts() {
        final ProgressDialog dialog = new ProgressDialog(this);
        // Shown before the query starts and dismissed in whenDone, so it covers success and
        // failure alike.
        dialog.setMessage(getString(Strings.loadingProducts));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Subscriptions and one-time products are queried together so buildPages can pair them by
        // period.
        final processing.Promise task = BillingProductManager.getInstance().queryProducts("subs", "inapp")
                .onSuccess(new processing.Promise.Callback() {
                    @Override
                    public void onPromise(Object o) {
                        final List list = (List) o;
                        // A null or empty list is reported through notifyFailure like any error,
                        // so the user gets the retry dialog.
                        if (list != null && !list.isEmpty()) {
                            onProductsFetched(list);
                        } else {
                            notifyFailure(new IllegalStateException("No products currently available"));
                        }
                    }
                })
                .onFailure(error -> notifyFailure((Throwable) error))
                .whenDone(value -> dismissProgress(dialog, (processing.Promise) value));
        // The cancel listener is set after the query starts because it must capture the task to
        // cancel.
        dialog.setOnCancelListener(di -> onLoadingCancelled(task, di));
        // The query's own promise type is wrapped so callers get the same Promise type as from the
        // deferred path in fetchProducts.
        return new ProcessPromise(task);
    }

    private List onProductsFetched(List products) {
        // Products from the store always get every optional page (flags 7).
        return buildPages(products, 7);
    }

    /**
     * Builds the product pages and binds them to the pager.
     */
    private List buildPages(List products, int flags) {
        // Page order is subscriptions in query order, then features, ads, pass code and free pages
        // as allowed, then one-time products last. Flag bit 2 allows features, bit 4 allows ads,
        // and the free page needs either (mask 6).
        final List pages = new ArrayList<>();
        final List inAppItems = new ArrayList<>();
        final List inAppProducts = new ArrayList<>();
        // The first product's currency labels the synthetic pages; with an empty list it stays
        // null.
        String currency = null;
        for (SkuProduct product : (List<SkuProduct>) products) {
            if (currency == null) {
                currency = product.getCurrency();
            }
            // Subscriptions get their own tab entries; one-time products are gathered separately
            // and appended after the synthetic pages.
            if (Objects.equals(product.skuDetails.getType(), "subs")) {
                final String description = getString(Strings.subscriptionDescription);
                pages.add(new ProductItem(product.getSku(), product.info.title, description, product.getCurrency(),
                        getPriceLabel(product), product));
                continue;
            }
            final String description = getString(Strings.purchaseDescription);
            inAppProducts.add(product);
            inAppItems.add(new ProductItem(product.getSku(), product.info.title, description, product.getCurrency(),
                    getPriceLabel(product), product));
        }
        if (hasBilling && Monetizer.isFeaturesPurchaseEnabled() && (flags & 2) != 0) {
            pages.add(new ProductItem("features", getString(Strings.featuresTitle),
                    getString(Strings.featuresDescription), currency, getString(Strings.featuresButton), null));
        }
        if (Monetizer.isStoreAvailable() && (flags & 4) != 0) {
            final String adsLabel = !Monetizer.isPremiumPointsEnabled() ? getString(Strings.adsPlanLabel)
                    : Monetizer.isPremiumPointsUserDeactivationAllowed() ? getString(Strings.adsPlanActiveLabel)
                    : getString(Strings.watchAdLabel);
            pages.add(new ProductItem("ads", getString(Strings.adsTitle), getString(Strings.adsDescription),
                    currency, adsLabel, null));
        }
        // The pass-code page is added whatever the flags or store state are.
        pages.add(new ProductItem("pass_code", getString(Strings.passCodeTitle),
                getString(Strings.passCodeDescription), currency, getString(Strings.passCodeLabel), null));
        if (Monetizer.isConsiderFreeAppAsAlternative() && (flags & 6) != 0) {
            pages.add(new ProductItem("free", getString(Strings.freeTitle), getString(Strings.freeDescription),
                    currency, getString(QcmMaker.isFreeAppInstalled() ? Strings.freeLabelAlternative : Strings.freeLabel),
                    null));
        }
        pages.addAll(inAppItems);
        // With no products the first two pages swap, e.g. [features, ads, pass_code] becomes [ads,
        // features, pass_code].
        if (products.isEmpty()) {
            Collections.swap(pages, 0, 1);
        }
        // The field is set before the pager is bound because the listener callbacks below read
        // pagerAdapter.
        final ProductPagerAdapter adapter = pagerAdapter = new ProductPagerAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(adapter);
        // A limit of 4 keeps up to four pages on each side alive, so the fragments cached by the
        // adapter stay attached while swiping.
        viewPager.setOffscreenPageLimit(4);
        tabLayout.setupWithViewPager(viewPager);
        // Called by hand so the first page's labels, lifecycle and listeners are set up without
        // waiting for a swipe.
        onPageSelected(0);
        // Receives the full page list, so an sku lookup counts positions in this list.
        applyIndexNavigation(pages);
        return pages;
    }

    private void connectBilling() {
        final RewardManager manager = RewardManager.getInstance();
        // A ready reward manager goes straight to the plan flow; otherwise the flow waits for the
        // connection, and a failure only shows an error.
        if (manager.isReady()) {
            requestAdsPlan();
        } else {
            manager.connect(this)
                    .onSuccess(value -> onRewardConnected((ConnectionState) value))
                    .onError(error -> onConnectionError((Throwable) error));
        }
    }

    private void closeScreen() {
        finish();
    }

    /**
     * Returns the button label for a product, based on its ISO-8601 billing period.
     */
    private String getPriceLabel(SkuProduct product) {
        // The product name is read as an ISO-8601 period. A monthly (P1M) subscription gets the
        // subscribe label, monthly or yearly (P1Y) purchases get the formatted price, and null or
        // any other period gets the plain buy label.
        final String period = product.getName();
        if (period == null) {
            return getString(Strings.buyLabel);
        }
        if (!period.equals("P1M")) {
            if (!period.equals("P1Y")) {
                return getString(Strings.buyLabel);
            }
            return getString(Strings.buyForPrice, PriceLabels.format(this, product));
        }
        return "subs".equals(product.getSkuType()) ? getString(Strings.subscribeLabel)
                : getString(Strings.buyForPrice, PriceLabels.format(this, product));
    }

    private void showAdsResult(String label, String message, Monetizer.MonetizationState state) {
        // The description is refreshed first, then the label is set, so the plan result label
        // replaces the one the page supplied.
        handleBackPress();
        actionButton.setText(label);
        ToastUtils.makeMessage(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Refreshes the plan state and shows a progress spinner, dismissing it once
     * {@link Monetizer#fetchLicenceState()} resolves.
     */
    private void refreshPlanState() {
        final boolean active;
        // Premium-points mode re-evaluates the ads suggestion; otherwise the reward configuration
        // from the premium dialogs decides whether the plan is active.
        if (Monetizer.isPremiumPointsEnabled()) {
            active = refreshAdsState();
        } else {
            active = Monetizer.applyRewardConfig(PremiumDialogs.getRewardConfiguration());
        }
        // The new state is recorded before the licence fetch, so it is stored even if the fetch
        // fails.
        QcmMaker.getUserStorage().onAdsPlanChanged(active);
        final String label;
        final String message;
        // The label and message are chosen now and shown only when the licence state arrives.
        if (active) {
            label = getString(Strings.adsPlanActiveLabel);
            message = getString(Strings.adsSuccessMessage);
        } else {
            message = getString(Strings.adsFailMessage);
            label = getString(Strings.adsPlanLabel);
        }
        // The licence fetch is wrapped in a waiting dialog; showAdsResult runs only on success.
        WaitingPromise.attachPromiseWithCallbackFlag(this,
                Monetizer.fetchLicenceState()
                        .onSuccess(value -> showAdsResult(label, message, (Monetizer.MonetizationState) value)),
                new Triplet(new DialogHolder(DialogUtils.createBaseDialog()
                        .setCanceledOnTouchOutside2(false)
                        .setLockOrientation(true))
                        .setDismissOnResult(false), null, 1000L),
                null, null, true);
    }

    private static void onOptOutDone(final Runnable runnable, final Entitlement ent, final Double balance) {
        // The callback runs before a purchased activation is revoked locally.
        runnable.run();
        if (SubscriptionLabels.isPurchasedEntitlement(ent)) {
            Monetization.getSettings().revokeLocally(Entitlement.TYPE_ACTIVATION);
        }
    }

    /**
     * Refreshes the description and the action label of the current page.
     */
    @Override
    public boolean handleBackPress() {
        // Despite its name this refreshes the description and button for the current page and
        // returns false on every path; a missing pager or adapter finishes the screen.
        final ViewPager pager = viewPager;
        if (pager != null && pagerAdapter != null) {
            final int pos = pager.getCurrentItem();
            final Fragment fragment = pagerAdapter.getItem(pos);
            // The page gets its own back handling first, since its selection can change which item
            // getProductItem returns.
            if (fragment instanceof BackHandler) {
                ((BackHandler) fragment).handleBackPress();
            }
            // getProductItem may return the one-time item when a price-switch page has that option
            // selected, so the label follows the user's choice.
            final ProductItem item = pagerAdapter.getProductItem(pos);
            descriptionView.setText(item.getDescription());
            actionButton.setText(item.getPriceLabel());
            // With owned features the label shows owned over total, e.g. 2 of 5 owned gives
            // "(2/5)"; with none it keeps the item's label.
            if (Objects.equals(item.getSku(), "features") && Monetizer.hasInAppPurchases()) {
                if (fragment instanceof ProductListPage) {
                    final ProductListPage page = (ProductListPage) fragment;
                    final int count = page.getPurchasedProducts().size();
                    final int total = page.getAllProducts().size();
                    if (count > 0) {
                        actionButton.setMaxLines(1);
                        actionButton.setText(getString(Strings.featuresButton) + " (" + count + "/" + total + ")");
                    }
                }
            } else if (Objects.equals(item.getSku(), "ads") && !Monetizer.isPremiumPointsUserDeactivationAllowed()) {
                // The reward amount is filled in asynchronously, and only if the user is still on
                // the same page, so a late answer cannot relabel another page.
                Monetizer.loadRewardedAd().onSuccess(new Promise.PromiseListener() {
                    @Override
                    public void onPromise(Object value) {
                        final RewardManager.RewardItem res = (RewardManager.RewardItem) value;
                        if (viewPager.getCurrentItem() == pos) {
                            actionButton.setText(getString(Strings.watchAdLabel) + " (+"
                                    + (int) res.amount + "pts)");
                        }
                    }
                });
            }
            return false;
        }
        ToastUtils.makeText(this, Strings.errorGeneric, Toast.LENGTH_SHORT);
        finish();
        return false;
    }

    public Fragment getFragment(int i) {
        try {
            // Any exception, such as a null adapter before pages exist, gives null instead of a
            // crash.
            return pagerAdapter.getItem(i);
        } catch (Exception e) {
            return null;
        }
    }

    public Promise fetchProducts() {
        // With no connected billing instance, initialisation comes first and the returned deferred
        // promise settles with the later product load.
        if (!BillingManager.isConnectedInstance()) {
            final DeferredPromise deferred = new DeferredPromise();
            BillingManager.ensureInitialized(this)
                    .onFinally(value -> onBillingInitialized(deferred, (Promise.PromiseResult) value));
            return deferred;
        }
        return loadProducts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When the suggestion was dismissed but premium points should still be offered, back opens
        // the welcome screen and clears this task instead of simply going back.
        if (Monetizer.isSuggestionDismissed() && Monetizer.shouldSuggestPremiumPoints()) {
            final Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            finishAffinity();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == Ids.backButton) {
            onBackPressed();
        } else {
            final ViewPager pager = viewPager;
            // Clicks that arrive before the pages are built show an error and take
            // handleBackPress's finishing path.
            if (pager == null || pagerAdapter == null) {
                Toast.makeText(this, Strings.errorGeneric, Toast.LENGTH_LONG).show();
                handleBackPress();
            } else if (v == actionButton) {
                final int position = pager.getCurrentItem();
                final ProductItem item = pagerAdapter.getProductItem(position);
                final SkuProduct product = item.getProduct();
                // Items backed by a store product go to the purchase screen; items without one are
                // the synthetic pages, dispatched by sku below.
                if (product != null) {
                    PurchaseActivity.startForPromise(this, product.getSku(), product.getSkuType())
                            .onSuccess(value -> onPurchaseDone((BillingManager.PurchaseInfo) value));
                } else {
                    final String sku = item.getSku();
                    switch (sku) {
                        case "ads": {
                            ProgressDialogFragment progressDialog = null;
                            String actionLabel = null;
                            // Outside a trial, with points enabled and user deactivation not
                            // allowed, the button plays a rewarded ad. If no ad is ready yet, a
                            // progress dialog covers the wait and becomes cancelable after 3000
                            // ms.
                            if (Monetizer.isPremiumPointsEnabled() && !Monetizer.isPremiumPointsUserDeactivationAllowed()
                                    && !Monetizer.isTrialPlanActive()) {
                                final RewardManager.RewardItem rewardItem = Monetizer.getRewardedAdStatus();
                                actionLabel = getString(Strings.watchAdLabel);
                                if (rewardItem != null) {
                                    actionLabel = actionLabel + " (+" + (int) rewardItem.amount + "pts)";
                                } else {
                                    progressDialog = ProgressDialogFragment
                                            .showProgress(this, getString(Strings.waitingMessage));
                                    progressDialog.setCancelableDelayed(3000);
                                }
                                final processing.Promise promise = Monetizer.showRewardedAd(this);
                                if (progressDialog != null) {
                                    final ProgressDialogFragment close = progressDialog;
                                    promise.whenDone(value -> dismissDialog(close, (processing.Promise) value));
                                }
                            } else if (Monetizer.isRewardedAdAllowed() && !Monetizer.isTrialPlanActive()
                                    || Monetizer.isPremiumPointsEnabled()) {
                                connectBilling();
                            } else {
                                // When the plan may not be taken yet, a dialog shows the remaining
                                // trial time and the click ends here; otherwise the upsell dialog
                                // offers the plan.
                                if (!Monetizer.isOptAdsPlanAllowed()) {
                                    final Object[] formatArgs = {PremiumDialogs.formatRemaining(this,
                                            Monetizer.getTrialTimeLeftMillis(), 21)};
                                    QcmMaker.getUserStorage().logSimpleEvent("trial_try_opt_ads_plan");
                                    DialogUtils.buildMessageDialog(this, Drawables.trialAdsIcon,
                                                    getString(Strings.trialAdsTitle),
                                                    getString(Strings.trialAdsMessage, formatArgs),
                                                    new String[]{getString(Strings.okLabel)}, null)
                                            .setJustificationMode(1)
                                            .setForceStackButtons(true);
                                    return;
                                }
                                PremiumDialogs.createUpsellDialog(this,
                                        value -> onAdsPlanOptInResult((Promise.PromiseResult) value), false);
                            }
                            // The label is saved on the item too, so handleBackPress shows it
                            // again on return to this page.
                            if (actionLabel != null) {
                                item.setPriceLabel(actionLabel);
                                actionButton.setText(actionLabel);
                            }
                            break;
                        }
                        case "features": {
                            final PageLifecycle page = currentPage;
                            // Needs currentPage to be the features list; with no owned features
                            // only an info dialog appears, otherwise the purchase dialog gets both
                            // lists.
                            if (page instanceof ProductListPage) {
                                final ProductListPage listPage = (ProductListPage) page;
                                final List purchased = listPage.getPurchasedProducts();
                                final FilteredList allProducts = listPage.getAllProducts();
                                if (purchased.isEmpty()) {
                                    MessageDialog2.showDialog(this, Drawables.featuresIcon,
                                                    getString(Strings.featuresDialogTitle),
                                                    getString(Strings.featuresDialogMessage),
                                                    new String[]{getString(Strings.okLabel)}, null)
                                            .setForceStackButtons(true);
                                } else {
                                    PremiumDialogs.showFeaturesPurchase(this, allProducts, purchased);
                                }
                                QcmMaker.getUserStorage().logOwnedFeatures(allProducts, purchased);
                            }
                            break;
                        }
                        case "pass_code":
                            ((PassCodeProductPage) getCurrentFragment()).requestPassCode()
                                    .onSuccess(value -> onPurchaseResult((Entitlement) value));
                            break;
                        case "free": {
                            final Runnable decline = BillingProductActivity::onFreePlanSelected;
                            decline.run();
                            break;
                        }
                        default:
                            ToastUtils.makeMessage(this, "Not yet implemented...", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityBillingProduct);
        viewPager = (ViewPager) findViewById(Ids.viewPager);
        actionButton = (Button) findViewById(Ids.actionButton);
        descriptionView = (TextView) findViewById(Ids.descriptionView);
        tabLayout = (TabLayout) findViewById(Ids.tabLayout);
        actionButton.setOnClickListener(this);
        actionButton.setOnLongClickListener(this);
        viewPager.addOnPageChangeListener(this);
        findViewById(Ids.backButton).setOnClickListener(this);
        // A recreated activity keeps its navigation flag, so the restored tab is not overridden by
        // the intent extras.
        navigationDone = savedInstanceState != null
                && savedInstanceState.getBoolean("wasIndexNavigationDone", false);
        // Synchronous failures while starting the fetch are logged and close the screen;
        // asynchronous ones go through notifyFailure.
        try {
            fetchProducts()
                    .onFinally(value -> onProductsLoaded((Promise.PromiseResult) value));
        } catch (Exception e) {
            e.printStackTrace();
            QcmMaker.getUserStorage().logSystemError("fail_init_products");
            ToastUtils.makeText(this, Strings.errorGeneric, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checked first so that removing the listener never needs a billing instance that does not
        // exist yet.
        if (BillingManager.hasInstance()) {
            BillingManager.getInstance().removeBillingStateListener(billingListener);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reloads products, and the rebuilt pages apply the intent's navigation only
        // if it has not been done yet.
        loadProducts();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Labels are refreshed before the lifecycle switch, using the position the pager already
        // reports as current.
        handleBackPress();
        final Fragment fragment = pagerAdapter.getItem(position);
        final PageLifecycle prev = currentPage;
        // The previous page leaves before the new one enters, so at most one page is active at a
        // time.
        if (prev != null) {
            prev.onLeave();
        }
        if (fragment instanceof PageLifecycle) {
            currentPage = (PageLifecycle) fragment;
            currentPage.onEnter();
        }
        // Listeners and the billing flag are set again on every selection, because a cached
        // fragment may have been recreated by the state adapter.
        if (fragment instanceof PassCodeProductPage) {
            ((PassCodeProductPage) fragment).setBillingAvailable(hasBilling);
        } else if (fragment instanceof PriceSwitchPage) {
            ((PriceSwitchPage) fragment).setSelectionListener(value -> onAdsPageReady(fragment, (SkuProduct) value));
        } else if (fragment instanceof ProductListPage) {
            ((ProductListPage) fragment).setSelectionListener(
                    product -> onFeatureSelected((PremiumFeatureProduct) product));
        }
        QcmMaker.getUserStorage().logBillingPage(this, fragment);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("wasIndexNavigationDone", navigationDone);
    }

    @Override
    protected void onStart() {
        super.onStart();
        paused = false;
        final ProductPagerAdapter loaded = pagerAdapter;
        // On return to a built screen with billing disconnected, a progress dialog covers the
        // reconnection; a screen without pages skips it.
        if (loaded != null && loaded.getCount() > 0 && !BillingManager.isConnectedInstance()) {
            final ProgressDialogFragment progress = ProgressDialogFragment.showProgress(this,
                    getString(Strings.waitingMessage));
            BillingManager.ensureInitialized(this)
                    .onFinally(value -> onBillingReady(progress, (Promise.PromiseResult) value));
        }
    }

    public Fragment getCurrentFragment() {
        return getFragment(viewPager.getCurrentItem());
    }

    /**
     * Model class that defines data for a product.
     */
    public static final class ProductItem implements Itemizable {
        final String sku;
        final String title;
        final String description;
        final String currency;
        /**
         * The only mutable field, because the ads branch of onClick replaces the label once the
         * reward amount is known.
         */
        String priceLabel;
        final SkuProduct product;

        ProductItem(String sku, String title, String description, String currency, String priceLabel,
                    SkuProduct product) {
            this.sku = sku;
            this.title = title;
            this.description = description;
            this.currency = currency;
            this.priceLabel = priceLabel;
            this.product = product;
        }

        public String getPriceLabel() {
            return priceLabel;
        }

        public SkuProduct getProduct() {
            return product;
        }

        public void setPriceLabel(String priceLabel) {
            this.priceLabel = priceLabel;
        }

        @Override
        public String getDescription() {
            return description;
        }

        public String getSku() {
            return sku;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }

    /**
     * Adapter for products
     */
    class ProductPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The tabs shown: subscription items and synthetic pages, but not one-time items.
         */
        private final List items = new ArrayList<>();
        /**
         * Maps the sku of every product-backed item, including one-time items that have no tab, so
         * getProductItem can find the item a price page has selected.
         */
        private final HashMap skuItems = new LinkedHashMap<>();
        private final HashMap subsByPeriod = new LinkedHashMap<>();
        /**
         * One-time items keyed by product name (period); for a repeated period the later item
         * replaces the earlier one.
         */
        private final HashMap inappByPeriod = new LinkedHashMap<>();
        private final SparseArray fragmentCache = new SparseArray<>();

        public ProductPagerAdapter(FragmentManager fm, List<ProductItem> items) {
            super(fm);
            for (ProductItem item : items) {
                final SkuProduct sku = item.getProduct();
                if (sku != null) {
                    // A subscription becomes a tab; a one-time product is only stored for pairing
                    // and never gets its own page.
                    if (Objects.equals(sku.getSkuType(), "subs")) {
                        this.items.add(item);
                        subsByPeriod.put(sku.getName(), item);
                    } else {
                        inappByPeriod.put(sku.getName(), item);
                    }
                    skuItems.put(item.sku, item);
                    continue;
                }
                // Items without a product are synthetic pages and always become tabs.
                this.items.add(item);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ((ProductItem) items.get(position)).getTitle();
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments are cached by position, so the same instance is returned to
            // onPageSelected, handleBackPress and the pager.
            Fragment fragment = (Fragment) fragmentCache.get(position);
            if (fragment != null) {
                return fragment;
            }
            final ProductItem item = (ProductItem) items.get(position);
            final SkuProduct subscription = item.getProduct();
            SkuProduct inapp = null;
            if (subscription != null) {
                // A one-time product with the same period as the subscription gives a
                // PriceSwitchPage with both, e.g. monthly with monthly; without one a
                // SinglePricePage shows the subscription alone.
                final ProductItem paired = (ProductItem) inappByPeriod.get(subscription.getName());
                if (paired != null) {
                    inapp = paired.getProduct();
                }
                final PricePage page;
                if (inapp != null) {
                    page = PriceSwitchPage.newInstance(subscription, inapp);
                } else {
                    page = SinglePricePage.newInstance(subscription);
                }
                fragmentCache.put(position, page);
                return page;
            }
            final String sku = item.getSku();
            // Each synthetic sku maps to its page type; an unknown sku gives no fragment and is
            // not cached.
            switch (sku) {
                case "pass_code":
                    fragment = PassCodeProductPage.newInstance(item.currency)
                            .setBillingAvailable(BillingProductActivity.this.hasBilling);
                    break;
                case "features":
                    fragment = ProductListPage.newInstance(item.currency);
                    break;
                case "ads":
                    fragment = MonetizationFragment.newInstance(item.currency);
                    break;
                case "free":
                    fragment = TermsInfoPage.newInstance(item.currency);
                    break;
                default:
                    break;
            }
            if (fragment != null) {
                fragmentCache.put(position, fragment);
                return fragment;
            }
            return null;
        }

        public ProductItem getProductItem(int position) {
            // A page that provides a product is looked up by that product's sku, so a price-switch
            // page on its one-time option returns the one-time item; otherwise the tab item at
            // that position is used, or null past the end.
            final Fragment fragment = getItem(position);
            ProductItem bySku = null;
            if (fragment instanceof ProductProvider) {
                final SkuProduct product = ((ProductProvider) fragment).getSkuProduct();
                if ("subs".equals(product.getSkuType())) {
                    bySku = (ProductItem) skuItems.get(product.getSku());
                } else if ("inapp".equals(product.getSkuType())) {
                    bySku = (ProductItem) skuItems.get(product.getSku());
                }
            }
            if (bySku == null) {
                return items.size() > position ? (ProductItem) items.get(position) : null;
            }
            return bySku;
        }
    }
}
