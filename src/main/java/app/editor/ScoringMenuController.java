/*
 * Reacts to editor events on the shared EventBus in two ways: it decorates menus, dialogs and list
 * items with premium or ad suffixes and badges, and it intercepts edits, scoring-policy choices
 * and question imports with premium dialogs or point spending. The controller registers for ten
 * event names while its host is attached and drops them on detach. onEvent dispatches on the event
 * name and hands sound and more-options dialogs to the bind methods, which install listeners, menu
 * filters and validators on them. Most branches first check isActive() and isLocked for a feature
 * key, so the same event can pass through unchanged. The host is cast to ProjectViewerActivity in
 * several places, so it must be one.
 */
package app.editor;

import callbacks.MenuFilter;
import promise.Promise;
import callbacks.ResultCallback2;
import badge.BadgeShape;

import app.menu.MenuAdapter;

import badges.BadgeAttacher;
import badges.BadgeDrawable;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;

import app.dialogs.AudioEditDialog;
import app.dialogs.RatingPolicyEditDialog;
import app.dialogs.PolicyEditorDialog;
import app.dialogs.SoundSettingsDialog;

import app.dialogs2.MessageDialog2;
import app.dialogs2.ProjectMoreOptionsDialog;

import app.io2.ParcelableValueHolder;

import app.media.MenuPresenter;

import app.resources2.StringIds2;

import app.resources3.R;

import adapters.RatingPolicyAdapter;

import callbacks.Matcher2;

import premium.dialogs.PremiumDialogs;

import events.EventBus;
import toolkit.EventData;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.android.quasatro.creator.entities.ImportResult;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.PremiumAccessManager;
import com.solrozo.qcm.utils.BadgeFactory;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.SimpleRatingPolicy;

/**
 * Hosted page that is also an event listener and an editor menu contributor; initFromActivity adds
 * it to the activity as an editor extension, and onPrepareMenu then edits the activity menu.
 */
class ScoringMenuController extends ScreenHost.HostedPage
        implements EventBus.EventListener, EditorActivity.MenuContributor {

    /**
     * Read by the policy selector: when true, choosing a matching policy with counted rules spends
     * points or opens an unlock dialog, instead of taking the free-access path.
     */
    boolean premiumUnlocked = false;
    /**
     * Read together with premiumUnlocked: when both are false, applyRatingIcon draws no badge;
     * when only this one is true, a matching selection opens the unlock options.
     */
    boolean freeAccessAllowed = true;

    public ScoringMenuController(ScreenHost host) {
        super(host);
    }

    /**
     * Appends two spaces and getSuffix(qcmEvent) to the item's current title, so calling it twice
     * on the same item appends the suffix twice; onPrepareMenu instead rebuilds the title from the
     * resource string.
     */
    private void appendSummaryToItem(MenuItem item, String qcmEvent) {
        String summaryText = getSuffix(qcmEvent);
        String originalText = item.getTitle() + "";
        item.setTitle(originalText + "  " + summaryText);
    }

    /**
     * Counts the settings of a simple rating policy that differ from the plain defaults; a policy
     * of any other type gives 0, and policy must not be null.
     */
    public static int countRatingRules(RatingPolicyDefinition policy) {
        int count = 0;
        if (SimpleRatingPolicy.TYPE_NAME.equals(policy.getType())) {
            double marksToAddPerSuccess = policy.getData().getDouble("marksToAddPerSuccess");
            double marksToDeducePerFailure = policy.getData().getDouble("marksToDeducePerFailure");
            double marksOnEmptyAnswer = policy.getData().getDouble("marksOnEmptyAnswer");
            boolean allowNegative = policy.getData().getBoolean("allowNegativeFinalScore");

            // True for any positive value other than exactly 1, so 0, 1 and negative values are
            // not counted. Example: success 2, failure 1, empty 0.5 and negative scores allowed
            // gives 1 + 0 + 1 + 1 = 3.
            if (marksToAddPerSuccess > 1 || (marksToAddPerSuccess > 0 && marksToAddPerSuccess < 1)) {
                count++;
            }

            if (marksToDeducePerFailure > 1 || (marksToDeducePerFailure > 0 && marksToDeducePerFailure < 1)) {
                count++;
            }

            if (marksOnEmptyAnswer > 1 || (marksOnEmptyAnswer > 0 && marksOnEmptyAnswer < 1)) {
                count++;
            }

            if (allowNegative) {
                count++;
            }
        }
        // The result ranges from 0 to 4 and is used by the policy selector as the number of points
        // to spend.
        return count;
    }

    /**
     * Wires a sound settings dialog. When the page is active and the ambiance key is not locked,
     * the menu button and the icon open a menu whose items lead to the premium dialog; the change
     * filter is added in every case.
     */
    private void bindAmbianceEditor(SoundSettingsDialog dialog) {
        // Computed once and captured by both the click listener and the change filter, so a later
        // change of lock state is not seen by them.
        final boolean disableMenuItems = isLocked("edit_ambiance_soundtrack");

        if (isActive()) {
            // Chooses between the ad suffix and the premium suffix for the menu item titles.
            boolean displayAds = Monetizer.isPremiumPointsEnabled();

            if (!disableMenuItems) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu is fetched again on each click, and its items get their suffix
                        // and click listener at that point.
                        Menu menu = dialog.showMenu(dialog.getMenuButton()).getMenu();

                        for (int i = 0; i < menu.size(); i++) {

                            MenuItem menuItem = menu.getItem(i);
                            // Buy-now and remove-ad items keep their title and behaviour; every
                            // other item is labelled and redirected.
                            if (menuItem.getItemId() != R.id.premium_remove_ad_button
                                    && menuItem.getItemId() != R.id.buynow_button) {
                                menuItem.setTitle(menuItem + " (" + getHost().getString(displayAds ? R.string.ad_extension : R.string.premium_extension) + ")");
                                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // The click is consumed by returning true, so the item's
                                        // own action does not run; any button on the premium
                                        // dialog closes the sound dialog if it is still showing.
                                        final AlertDialogFragment2 d = PremiumDialogs.showPremiumFeatureDialog(getHost(), "edit_ambiance_soundtrack");

                                        d.addButtonClickListener((dialog1, which) -> {
                                            if (dialog != null && dialog.isShowingDialog()) {
                                                dialog.dismiss();
                                            }
                                        });

                                        return true;
                                    }
                                });
                            }
                        }
                    }
                };

                // The listener and the badge are attached each time the dialog is shown, through
                // showBadgeOnButtons.
                dialog.setOnShowListener(dialogInterface -> showBadgeOnButtons(dialog, listener, dialogInterface));
            }
        }

        /**
         * Intercepte les demandes de modification
         */
        dialog.addFilter(new SoundSettingsDialog.ChangeFilter() {
            // Same rule as handleAmbianceEdit: when active and not locked, the premium dialog is
            // shown and true is returned; otherwise the change is only logged as ambiance_edit_
            // plus the event name and false is returned.
            @Override
            public boolean accept(QcmFile question, String eventName, ParcelableValueHolder valueHolder) {
                boolean showPremium = isActive() && !disableMenuItems;
                if (showPremium) {
                    PremiumDialogs.showPremiumFeatureDialog(getHost(), "edit_ambiance_soundtrack");
                    return true;
                } else {
                    QcmMaker.getUserStorage().logSimpleEvent("ambiance_edit_" + eventName);
                }
                return false;
            }
        }, 0);
    }

    /**
     * Same pattern as bindAmbianceEditor for the project options dialog, keyed on the same
     * ambiance key. It adds a badge on the crypt item, suffixes on menu titles (including the
     * crypt submenu and audio popups) and premium redirection for a fixed set of items; a
     * validator is added in every case.
     */
    private void bindMoreOptionsMenu(ProjectMoreOptionsDialog dialog) {
        final boolean disableMenuItems = isLocked("edit_ambiance_soundtrack");

        if (isActive()) {
            boolean displayAds = Monetizer.isPremiumPointsEnabled();

            if (!disableMenuItems) {
                // Every selected item is passed on, but only the crypt item gets a badge.
                dialog.addItemSelectedListener((menuState, menuItem, i) -> showBadgeOnMenuItem(menuState, menuItem, i));

                // The click listener and title filter are built once and shared by the options
                // dialog and by every AudioEditDialog it reports, so both menus behave alike.
                final MenuPresenter.MenuItemClickListener clickListener = menuItem -> handleMoreOptionsItem(dialog, menuItem);

                final MenuFilter filter = menu -> addMenuTitleSuffixes(displayAds, (Menu) menu);

                // On each show, the filter is applied to the crypt item's submenu.
                dialog.addOnShowListener(dialogInterface -> populateSubMenu(dialog, filter, dialogInterface));

                // Each value reported here must be an AudioEditDialog, since it is cast to one.
                dialog.addListener(value -> configureDialogMenu(clickListener, filter, (AudioEditDialog) value));

                dialog.addOnItemListener(clickListener);
            }
        }

        // Registered outside the isActive check, with 0 as its second argument, so validation
        // applies even when no menu decoration was done.
        dialog.addValidator((question, eventName, valueHolder) -> handleAmbianceEdit(disableMenuItems, question, eventName, valueHolder), 0);
    }

    /**
     * Routes clicks on both the menu button and the icon to the shared listener, then draws an X
     * badge at the icon's top end in red and amber.
     */
    private void showBadgeOnButtons(SoundSettingsDialog dialog, View.OnClickListener listener, DialogInterface dialogInterface) {
        dialog.getMenuButton().setOnClickListener(listener);
        dialog.getIconView().setOnClickListener(listener);

        // The host must be a ProjectViewerActivity; here it only supplies the colour resources.
        Activity activity = (ProjectViewerActivity) getHost();
        BadgeShape params = BadgeShape.of(0.5f, Gravity.TOP | Gravity.END);
        BadgeDrawable.Spec badgeStyle = new BadgeDrawable.Spec(params,
                activity.getResources().getColor(R.color.md_red_400),
                activity.getResources().getColor(R.color.md_amber_300));
        BadgeDrawable drawable = BadgeAttacher.attach(dialog.getIconView(), badgeStyle);
        drawable.setText("X");
    }

    /**
     * Called for each selected options item; only the crypt item gets the X badge, drawn on the
     * view held by the menu state.
     */
    private void showBadgeOnMenuItem(MenuAdapter.MenuState menuState, MenuItem menuItem, int i) {
        if (menuItem.getItemId() == R.id.crypt_button) {
            Activity activity = (ProjectViewerActivity) getHost();
            BadgeShape params = BadgeShape.of(0.5f, Gravity.TOP | Gravity.END);
            BadgeDrawable.Spec badgeStyle = new BadgeDrawable.Spec(params,
                    activity.getResources().getColor(R.color.md_red_400),
                    activity.getResources().getColor(R.color.md_amber_300));
            BadgeDrawable drawable = BadgeAttacher.attach(menuState.getView(), badgeStyle);
            drawable.setText("X");
        }
    }

    /**
     * Matches the shape of the button-click listener and closes the options dialog only while it
     * is still showing.
     */
    private static void dismissIfShowing(ProjectMoreOptionsDialog dialog, AlertDialogFragment2 d, int i) {
        if (dialog.isDialogShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Returns true when the item is consumed. The crypt change and apply items are logged as
     * show_change_crypt_qfile or show_apply_crypt_qfile and then return false, since neither is in
     * the premium list below.
     */
    private boolean handleMoreOptionsItem(ProjectMoreOptionsDialog dialog, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.change_crypt_button || menuItem.getItemId() == R.id.apply_crypt_button) {
            QcmMaker.getUserStorage().logSimpleEvent("show_" + ((menuItem.getItemId() == R.id.change_crypt_button) ? "change" :
                    "apply") + "_crypt_qfile");
        }
        // These eight items open the premium dialog instead of running their action; any button on
        // that dialog closes the options dialog.
        if (menuItem.getItemId() == R.id.askpass_button || menuItem.getItemId() == R.id.commit || menuItem.getItemId() == R.id.rest_button || menuItem.getItemId() == R.id.due_button || menuItem.getItemId() == R.id.enableStoryMode || menuItem.getItemId() == R.id.localeButton || menuItem.getItemId() == R.id.textTransformButton || menuItem.getItemId() == R.id.timeMachineButton) {
            final AlertDialogFragment2 d = PremiumDialogs.showPremiumFeatureDialog(getHost(), "edit_ambiance_soundtrack");

            d.addButtonClickListener((dialog1, which) -> dismissIfShowing(dialog, dialog1, which));
            return true;
        }
        return false;
    }

    /**
     * Serves as the MenuFilter. It appends the ad or premium suffix in brackets to every item
     * except edit, close-all, buy-now and remove-ad, and returns the same menu; a null menu is
     * returned as is. Each call appends again, so a menu filtered twice carries two suffixes.
     */
    private Menu addMenuTitleSuffixes(boolean displayAds, Menu menu) {
        if(menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                if (menuItem.getItemId() != R.id.edit_button
                        && menuItem.getItemId() != R.id.closeAll
                        && menuItem.getItemId() != R.id.buynow_button
                        && menuItem.getItemId() != R.id.premium_remove_ad_button) {
                    menuItem.setTitle(menuItem + " (" + getHost().getString(displayAds ? R.string.ad_extension : R.string.premium_extension) + ")");
                }
            }
        }
        return menu;
    }

    /**
     * Filters only the crypt item's submenu; nothing happens when the item is missing or has no
     * submenu.
     */
    private static void populateSubMenu(ProjectMoreOptionsDialog dialog, MenuFilter filter, DialogInterface dialogInterface) {
        MenuItem cryptMenuItem = dialog.findMenuItem(R.id.crypt_button);

        if (cryptMenuItem != null && cryptMenuItem.hasSubMenu()) {
            Menu cryptSubMenu = cryptMenuItem.getSubMenu();
            filter.apply(cryptSubMenu);
        }
    }

    /**
     * Adapts the shared MenuFilter to an audio dialog's popup by filtering its Menu and returning
     * the same popup.
     */
    private static PopupMenu populateMenu(MenuFilter filter, PopupMenu menuView) {
        filter.apply(menuView.getMenu());
        return menuView;
    }

    /**
     * Gives an audio dialog the options-menu behaviour: its item clicks go to
     * handleMoreOptionsItem and its popups get the same title suffixes. The dialog is returned as
     * the listener result.
     */
    private static AudioEditDialog configureDialogMenu(MenuPresenter.MenuItemClickListener clickListener, MenuFilter filter, AudioEditDialog value) {
        AudioEditDialog dialog =  value;
        dialog.addMenuItemListener(clickListener);
        // The filter receives the menu view as a plain object and casts it to PopupMenu.
        dialog.addMenuFilter(menuView -> populateMenu(filter, (PopupMenu) menuView));
        return dialog;
    }

    /**
     * Validator for the options dialog. When active and the ambiance key is not locked, it shows
     * the premium dialog and returns true; otherwise it logs ambiance_edit_ plus the event name
     * and returns false.
     */
    private boolean handleAmbianceEdit(boolean disableMenuItems, QcmFile question, String eventName, ParcelableValueHolder valueHolder) {
        boolean showPremium = isActive() && !disableMenuItems;
        if (showPremium) {
            PremiumDialogs.showPremiumFeatureDialog(getHost(), "edit_ambiance_soundtrack");
            return true;
        } else {
            QcmMaker.getUserStorage().logSimpleEvent("ambiance_edit_" + eventName);
        }
        return false;
    }

    /**
     * Initial creation and onRestoreState both go through initFromActivity, so the page is added
     * as an editor extension on each of them.
     */
    @Override
    protected void onCreateHost(Activity activity, Bundle savedInstance) {
        initFromActivity((ProjectViewerActivity) activity, savedInstance);
    }

    /**
     * Score changes cause no action in this page.
     */
    @Override
    public void onScoreChanged(double before, double after, int source) {
    }

    /**
     * Events are only received between attach and detach, because registerEvents and
     * unregisterEvents are paired here.
     */
    @Override
    void onHostAttached(Activity activity) {
        registerEvents((ProjectViewerActivity) activity);
    }

    @Override
    void onHostDetached(Activity activity) {
        unregisterEvents((ProjectViewerActivity) activity);
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        super.onRestoreState(bundle);
        // Runs after the superclass has restored its own state.
        initFromActivity((ProjectViewerActivity) getHost(), bundle);
    }

    /**
     * Rebuilds the import item title from the resource string plus getSuffix, so repeated calls
     * leave one suffix instead of stacking them. Synchronized on this controller.
     */
    @Override
    public synchronized void onPrepareMenu(Menu menu) {

        // Also called from initFromActivity with the activity's menu, which may still be null.
        if (!isActive() || menu == null) {
            return;
        }

        ProjectViewerActivity activity = (ProjectViewerActivity) getHost();

        // The title changes only when the import key is not locked, and a missing item is skipped.
        if (!isLocked("q_and_a_import")) {
            MenuItem item = menu.findItem(R.id.open_questions_menu);
            if (item != null) {
                String strPrice = getSuffix("q_and_a_import");
                item.setTitle(activity.getString(R.string.import_questions) + " " + strPrice);
            }

        }
    }

    /**
     * Dispatches on the event name. It returns true for the policy created or updated, editor
     * start, policy selector and import branches when their checks pass. It returns false
     * otherwise, including for the two dialog-binding events.
     */
    @Override
    public boolean onEvent(String eventName, EventData payload) {
        boolean b = isActive();
        // An active page that is detached, or whose host is not the current activity, shows an
        // error toast and handles nothing.
        if (b && (!isAttached() || QcmMaker.getInstance().getCurrentActivity() != getHost())) {
            ToastUtils.makeToastFromResource(getHost(), R.string.error, Toast.LENGTH_SHORT).show();
            return false;
        }
        if ("open_questions_menu".equals(eventName)) {
            if (isActive() && !isLocked("q_and_a_import")) {
                // Payload slot 0 must hold the PopupMenu being shown; its import item gets the
                // suffix appended.
                MenuItem item = ((PopupMenu) payload.getVariable(0)).getMenu().findItem(R.id.open_questions_menu);
                if (item != null) {
                    appendSummaryToItem(item, "q_and_a_import");
                }
            }
        } else if ("scoring_policy_on_created".equals(eventName) || "scoring_policy_on_updated".equals(eventName)) {

            // Logged whatever the lock state, before the check decides the return value.
            QcmMaker.getUserStorage().logSimpleEvent(eventName);

            if (isActive() && !isLocked("scoring_policy_editor")) {
                return true;
            }

        } else if ("start_rating_policy_editor".equals(eventName)) {
            final FragmentActivity host = getHost();
            // Payload slots: 0 is the policy, or null for a new one; 1 is the parent editor
            // dialog; 2 is the rating policy editor that can be reopened.
            final RatingPolicyDefinition policy = payload.getVariable(0, RatingPolicyDefinition.class, null);
            final PolicyEditorDialog parent = (PolicyEditorDialog) payload.getVariable(1);
            final RatingPolicyEditDialog editorDialog = (RatingPolicyEditDialog) payload.getVariable(2);
            // A null policy logs scoring_editor_new, a policy without a title logs
            // scoring_editor_duplicate, and any other policy logs scoring_editor_modify.
            final String eventTag = "scoring_editor_" + (policy == null ? "new" : policy.getTitle() == null ? "duplicate" : "modify");

            QcmMaker.getUserStorage().logSimpleEvent(eventTag);


            if (isActive() && !isLocked("scoring_policy_editor")) {
                // The parent is closed before the premium dialog opens; it may be absent.
                if (parent != null) {
                    parent.dismiss();
                }
                PremiumDialogs.showPremiumFeatureDialog(host, "scoring_policy_editor")
                        .addButtonClickListener(new AlertDialogFragment2.ButtonClickListener() {
                            @Override
                            public void onClick(AlertDialogFragment2 d, int which) {
                                // The negative button reopens the editor only when premium points
                                // are off, while cancelling always reopens it.
                                if (which == DialogInterface.BUTTON_NEGATIVE && !Monetizer.isPremiumPointsEnabled()) {
                                    editorDialog.reopen(host);
                                }
                            }
                        })
                        .addCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                //Relance l'éditeur
                                editorDialog.reopen(host);
                            }
                        });

                return true;
            }


        } else if ("show_rating_policy_popup_menu".equals(eventName)) {

            if (isActive() && !isLocked("scoring_policy_editor")) {
                final RatingPolicyDefinition policy = (RatingPolicyDefinition) payload.getVariable(0);
                // Slot 2 holds the matcher and slot 3 the popup menu.
                final Matcher2 matcher2 = payload.getVariable(2, Matcher2.class, null);
                boolean allowed = false;

                // A missing matcher or policy leaves allowed false, so the titles stay as they
                // are.
                if (matcher2 != null && policy != null) {
                    allowed = matcher2.matches(policy);
                }

                if (allowed) {
                    final PopupMenu popupMenu = (PopupMenu) payload.getVariable(3);
                    final MenuItem itemDuplicate = popupMenu.getMenu().findItem(R.id.duplicate);
                    final MenuItem itemEdit = popupMenu.getMenu().findItem(R.id.modify);
                    // Both titles use the ad suffix here, whereas the other menus switch on
                    // premium points.
                    String ext = getHost().getString(R.string.ad_extension);
                    if (itemDuplicate != null) {
                        itemDuplicate.setTitle(getHost().getString(R.string.duplicate) + " (" + ext + ")");
                    }
                    if (itemEdit != null) {
                        itemEdit.setTitle(getHost().getString(R.string.modify) + " (" + ext + ")");
                    }
                }

            }
        } else if ("show_scoring_policy_selector".equals(eventName)) {

            // Slot 0 holds the selector dialog, read with null as the fallback.
            final RatingPolicyEditDialog policyDialog = payload.getVariable(0, RatingPolicyEditDialog.class, null);

            // All work is deferred to the dialog's show listener, and the event returns true once
            // that listener is installed.
            if (isActive() && policyDialog != null) {
                final FragmentActivity host = getHost();
                policyDialog.addShowListener(new DialogInterface.OnShowListener() {
                    // Item binder for the selector list. A matching policy gets an X badge when
                    // premium points are off, or a lightning badge when they are on and the policy
                    // has at least one counted rule.
                    private void applyRatingIcon(Matcher2 matcher, boolean displayAds, FragmentActivity host, RatingPolicyAdapter.ItemHolder itemView, RatingPolicyDefinition itemValue, int position) {
                        boolean allowed = matcher != null && matcher.matches(itemValue);
                        // With neither premium unlocked nor free access allowed, no item is
                        // badged.
                        if (allowed && !premiumUnlocked && !freeAccessAllowed) {
                            allowed = false;
                        }

                        if (allowed) {
                            if (!displayAds) {
                                BadgeDrawable.Spec style = BadgeFactory.createCountBadge("X", 0.45f, host.getResources().getColor(R.color.md_red_400), host.getResources().getColor(R.color.md_amber_300));
                                BadgeDrawable drawable = BadgeAttacher.attach(itemView.view, style);
                                drawable.setText("X");
                            } else {
                                // Example: a simple policy with 0.5 marks per success counts 1 and
                                // gets the badge; one with all values 0 or 1 and no negative
                                // scores counts 0 and gets none.
                                int badgeCount = ScoringMenuController.this.countRatingRules(itemValue);
                                if (badgeCount > 0) {
                                    BadgeDrawable.Spec style = BadgeFactory.createCountBadge("\u26a1", 0.45f, host.getResources().getColor(R.color.md_red_400), host.getResources().getColor(R.color.md_amber_300));
                                    BadgeDrawable drawable = BadgeAttacher.attach(itemView.view, style);
                                    drawable.setText("\u26a1");
                                }
                            }
                        }
                    }

                    // Retitles the selector form with a 14sp HTML title plus the ad or premium
                    // suffix. It then installs applyRatingIcon as the item binder and refreshes,
                    // unless the qcm_change key is locked or the adapter is missing.
                    private void decorateDialog(RatingPolicyEditDialog dialog, FragmentActivity host, Matcher2 matcher) {
                        boolean displayAds = Monetizer.isPremiumPointsEnabled();

                        final TextView tv = (TextView) dialog.getRootView().findViewById(R.id.formTitle);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        tv.setText(Html.fromHtml(host.getString(StringIds2.SCORING_POLICY_IMPORT_TITLE_2) + " (" +
                                host.getString(displayAds ? R.string.ad_extension : R.string.premium_extension) + ")"));

                        boolean showPremium = isLocked("qcm_change");

                        RatingPolicyAdapter adapter = dialog.getAdapter();

                        if (adapter != null && !showPremium) {
                            adapter.setItemBinder((itemView, itemValue, position) -> applyRatingIcon(matcher, displayAds, host, itemView, itemValue, position));

                            // Refreshing makes the items already shown go through the new binder.
                            adapter.refresh();
                        }
                    }

                    @Override
                    public void onShow(DialogInterface dialog) {
                        // The policy source is cast to Matcher2. Any exception during the lookup
                        // or the cast is printed and leaves source null, and then no selection
                        // matches.
                        Matcher2 matcher2 = null;
                        try {
                            matcher2 = (Matcher2) policyDialog.getPolicySource();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final Matcher2 source = matcher2;

                        //Ecouteur des sélection dans l'éditeur, pour intercepter les sélections
                        final EventBus.EventListener listener = new EventBus.EventListener() {
                            @Override
                            public boolean onEvent(String eventName, EventData payload) {
                                // The listener removes itself on the first scoring_policy_selected
                                // event, whatever it then returns, so it handles one selection per
                                // show.
                                EventBus.getInstance().unregister(this);

                                RatingPolicyDefinition policy = (RatingPolicyDefinition) payload.getVariable(0);

                                // Only policies matched by the source are considered; any other
                                // policy returns false.
                                if (source != null && source.matches(policy)) {
                                    // If either key is blocked, the selection is only logged and
                                    // false is returned.
                                    boolean showOptions = !isBlocked("qcm_change", "scoring_policy_editor");

                                    if (!showOptions) {
                                        QcmMaker.getUserStorage().logSimpleEvent("scoring_custom_selected");
                                        return false;
                                    } else {
                                        // With premium unlocked, a policy with counted rules costs
                                        // that many points; zero rules returns false without
                                        // charging.
                                        if (premiumUnlocked) {
                                            int rules = countRatingRules(policy);
                                            if (rules > 0) {
                                                PremiumAccessManager monetizer = PremiumAccessManager.getInstance();
                                                // Example: a policy counting 3 rules needs
                                                // canAfford(3). If it passes, the consumption dialog
                                                // shows and 3 points are spent; otherwise the unlock
                                                // dialog gets 3 and the current balance.
                                                boolean canUnlock = canAfford(rules);
                                                if (canUnlock) {
                                                    // The dialog's OK result only shows a toast with the
                                                    // rule count; when this call returns null, the toast
                                                    // comes from the spend callback instead.
                                                    final AlertDialogFragment2 checkableDialog = DialogUtils.showCheckableDialog(false, "scoring_policy_selection_premium_consumption",
                                                            host, R.layout.purchase_dialog,
                                                            host.getString(R.string.filter_choices_unavailable_points, rules) + "!",
                                                            host.getString(R.string.consume_n_points_for_unlocking_import, rules),
                                                            host.getString(R.string.not_remember_again),
                                                            new String[]{host.getString(R.string.ok)}, new ResultCallback2() {
                                                                @Override
                                                                public void onComplete(Object result) {
                                                                    Integer index = (Integer) result;
                                                                    showToast(index);
                                                                }

                                                                public void showToast(Integer index) {
                                                                    ToastUtils.makeToast(host, host.getString(R.string.get_n_points, rules), Toast.LENGTH_LONG).show();
                                                                }
                                                            });

                                                    // Once shown, the consumption dialog cannot be
                                                    // cancelled by touching outside or by cancelling.
                                                    if (checkableDialog != null) {
                                                        checkableDialog.setCanceledOnTouchOutside2(false).setCancelable(false);
                                                    }

                                                    // Points are spent right away, without waiting for
                                                    // the dialog to be answered, and this branch then
                                                    // reaches the final return false.
                                                    monetizer.spendPoints(rules)
                                                            .thenOn(new Promise.PromiseCallback() {
                                                                @Override
                                                                public void onPromise(Object result) {
                                                                    logCustomSelection((Double) result);
                                                                }

                                                                public void logCustomSelection(Double result) {
                                                                    QcmMaker.getUserStorage().logSimpleEvent("scoring_custom_selected");
                                                                    if (checkableDialog == null) {
                                                                        ToastUtils.makeToast(host, host.getString(R.string.get_n_points, Math.abs(rules)), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });

                                                } else {
                                                    // Holds the current point balance, which is passed
                                                    // to the unlock dialog together with the rule count.
                                                    int missingPoints = (int) monetizer.getPoints();
                                                    // Cancelling the unlock dialog reopens the selector,
                                                    // and this selection returns true.
                                                    PremiumDialogs.createUnlockDialog(host, "premium_scoring_policy_selection", null, rules, missingPoints)
                                                            .setCancelListener(new DialogInterface.OnCancelListener() {
                                                                @Override
                                                                public void onCancel(DialogInterface dialog) {
                                                                    policyDialog.reopen(host);
                                                                }
                                                            });
                                                    return true;
                                                }
                                            }
                                        } else if (freeAccessAllowed) {
                                            // Each click logs scoring_custom_selected_need_prime_
                                            // plus the absolute button index and returns false;
                                            // showing the dialog logs the name ending in 4.
                                            PremiumDialogs.createUnlockOptionsForEditor(host, new PremiumDialogs.DialogClickListener() {
                                                @Override
                                                public boolean onClick(AlertDialogFragment2 dialogFragment2, int which) {
                                                    QcmMaker.getUserStorage().logSimpleEvent("scoring_custom_selected_need_prime_" + Math.abs(which));
                                                    return false;
                                                }
                                            }, host.getString(R.string.disable_ads), true).addShowListener(dialog -> QcmMaker.getUserStorage().logSimpleEvent("scoring_custom_selected_need_prime_4"));
                                            return true;
                                        }
                                    }
                                }
                                return false;
                            }
                        };

                        // Registered again on every show and removed either on cancel or on the
                        // first selection.
                        EventBus.getInstance().register(listener, "scoring_policy_selected");

                        // Cancelling before any selection removes the listener, so it does not
                        // outlive the dialog.
                        policyDialog.addCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                EventBus.getInstance().unregister(listener);
                            }
                        });

                        if (!isLocked("scoring_policy_editor")) {
                            // The dialog is decorated after a 200 ms delay and only when the
                            // scoring editor key is not locked; the captured source serves as the
                            // matcher.
                            postDelayed(() -> {
                                decorateDialog(policyDialog, host, source);
                            }, 200);
                        }
                    }
                });

                return true;
            }

        } else if ("edit_ambiance_soundtrack".equals(eventName)) {

            // Payload slot 0 must be a SoundSettingsDialog; this branch ends with return false
            // after binding.
            bindAmbianceEditor((SoundSettingsDialog) payload.getVariable(0));

        } else if ("edit_more_options".equals(eventName)) {

            // Payload slot 0 must be a ProjectMoreOptionsDialog; this branch also ends with return
            // false.
            bindMoreOptionsMenu((ProjectMoreOptionsDialog) payload.getVariable(0));

        } else if ("q_and_a_import_completed".equals(eventName) || "q_and_a_import_forced".equals(eventName)) {

            // Runs only when active and the import key is not locked, and then returns true
            // whatever the user picks.
            if (isActive() && !isLocked("q_and_a_import")) {
                final ProjectViewerActivity activity = (ProjectViewerActivity) getHost();
                // Charges 15 points once the imported questions are shown, then shows a toast with
                // that amount.
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        getMonetization().spendPoints(15).thenOn(new Promise.PromiseListener() {
                            @Override
                            public void onPromise(Object result) {
                                showToast((Double) result);
                            }

                            public void showToast(Double result) {
                                ToastUtils.makeToast(activity, activity.getString(R.string.get_n_points, 15), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                };
                // With premium points on, the user is asked first; otherwise the unlock options
                // for the editor are shown and nothing is imported here.
                if (Monetizer.isPremiumPointsEnabled()) {
                    MessageDialog2.showWithButtons(activity, activity.getString(R.string.filter_choices_unavailable_points, 15), activity.getString(R.string.refresh_your_path_content_description, 15),
                            new String[]{activity.getString(R.string.get_points), activity.getString(R.string.part)}, new ResultCallback2() {
                                public void handleImportChoice(Integer which) {
                                    // Only a result of -1 goes on; any other button does nothing.
                                    if (which.intValue() == -1) {
                                        // Slot 0 holds the import result, which is logged before
                                        // the balance check.
                                        final ImportResult importResult = (ImportResult) payload.getVariable(0);
                                        QcmMaker.getUserStorage().logImportResult(importResult);
                                        // When canAfford(15.0) holds, the import runs, and 500 ms
                                        // after it resolves the runnable spends 15 points.
                                        // Otherwise the unlock dialog gets the price 15 and the
                                        // balance from getPointsBalance.
                                        if (canAfford(15.0)) {
                                            activity.importAndShow(importResult).thenOn(value -> runAfterDelay(runnable, value));
                                        } else {
                                            PremiumDialogs.createUnlockDialog(activity, "q_and_a_import", null, 15, (int) getPointsBalance(), null);
                                        }
                                    }
                                }

                                // Only the delay depends on this call; the runnable is posted 500
                                // ms later.
                                private void runAfterDelay(Runnable runnable, Object value) {
                                    postDelayed(runnable, 500);
                                }

                                @Override
                                public void onComplete(Object result) {
                                    handleImportChoice((Integer) result);
                                }
                            });
                } else {
                    PremiumDialogs.createUnlockOptionsForEditor(activity, null, activity.getString(R.string.get_quality_import), true);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Adds this page to the activity's editor extensions and applies onPrepareMenu to the
     * activity's current menu; a null activity leaves everything unchanged.
     */
    protected void initFromActivity(ProjectViewerActivity activity, Bundle savedInstance) {
        if (activity != null) {
            activity.addEditorExtension(this);
            onPrepareMenu(activity.getMenu());
        }

    }

    /**
     * These names must match the branches of onEvent for each event to be handled.
     */
    void registerEvents(ProjectViewerActivity activity) {
        EventBus.getInstance().register(this,
                "edit_ambiance_soundtrack",
                "q_and_a_import_completed",
                "q_and_a_import_forced",
                "edit_more_options",
                "open_questions_menu",
                "show_scoring_policy_selector",
                "scoring_policy_on_created",
                "scoring_policy_on_updated",
                "start_rating_policy_editor",
                "show_rating_policy_popup_menu"
        );
    }

    void unregisterEvents(ProjectViewerActivity activity) {
        // Removes this listener from every event name at once.
        EventBus.getInstance().unregister(this);
    }
}
