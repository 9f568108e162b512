/*
 * Adds a menu item to the settings activity's options menu that shows a licence or trial badge
 * icon. While the player settings page is in front, the item also shows a count badge and a click
 * action that depend on the lock and points state. onAttachHost registers the menu and fragment
 * listeners with the host activity, and onDetachHost removes them. Each fragment attach
 * invalidates the options menu, so onPrepareMenu rebuilds the item for the fragment now shown.
 * When the player settings page attaches, a preference change listener is installed and a premium
 * prompt may appear; cancelling that prompt finishes the activity.
 */
package app.editor;

import badges.BadgeDrawable;
import badges.BadgeAttacher;

import host.HostListener;

import cache.CacheStore;

import app.dialog.CheckBoxDialog;
import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;

import app.io2.ParcelableValueHolder;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.Monetization;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.page.settings.PlayerSettingPage;
import com.solrozo.qcm.page.settings.SettingPage;
import com.solrozo.qcm.utils.BadgeFactory;

import res.ColorResources;
import res.DrawableResources;
import res.IdResources;
import app.resources3.StringResources;

import java.util.HashMap;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import ui.DurationFormatter;
import premium.dialogs.PremiumDialogs;

import utils.ResourceUtils;

/**
 * Every access to the host casts it to SettingActivity, so this page must only be attached to that
 * activity.
 */
public class PlayerSettingsMenu extends ScreenHost.HostedPage implements SettingActivity.SettingsListener, HostListener {

    /**
     * Maps a menu item id to the last icon resource applied to it, so applyMenuItemValue can skip
     * setting an icon that has not changed.
     */
    private final HashMap<Integer, Integer> menuItemValues = new HashMap<>();

    /**
     * Null until the item is first needed. After that the same id is reused for the life of this
     * object, so findItem locates the same item across menu rebuilds.
     */
    Integer menuItemId;
    /**
     * The colour fields are filled from resources on the first registerMenuListeners call and are
     * unboxed by the badge methods, so those methods need registration to have happened first.
     */
    Integer activeColor;
    Integer inactiveColor;
    Integer warningColor;

    int refreshDelayMillis = 1000;
    /**
     * Kept in a field so the same listener instance is handed to each settings page that attaches.
     */
    private final SettingPage.OnPreferenceChangeListener preferenceChangeListener = this::onPreferenceChanged;

    protected PlayerSettingsMenu(ScreenHost host) {
        super(host);
    }

    // Picks a random id that is not yet used by the menu.
    private int newMenuItemId(Menu menu) {
        int itemId;
        do {
            // Ids are drawn from 0 to 999 inclusive, and a new Random is created on each attempt.
            itemId = new Random().nextInt(1000);
        } while (null != menu.findItem(itemId));
        return itemId;
    }

    private double currentValue() {
        return getScore();
    }

    /**
     * Returns the drawable for the menu item, or null for no badge; a valid licence is checked
     * first. With 1 day elapsed and 10 remaining it gives the countdown warning badge. With 5
     * elapsed and 4 remaining it gives the trial badge when there is no auto-renewal and null when
     * there is. Without a licence, an active trial gives the infinity icon. Otherwise points mode
     * picks the free or trial badge by lock state, and non-points mode gives the premium badge.
     */
    private Integer resolveBadgeValue() {
        LicenceManager licenceManager = LicenceManager.getInstance2();
        Entitlement entitlement = null;
        // A missing LicenceManager leaves entitlement null, so only the trial and points branches
        // decide.
        if (null != licenceManager) {
            entitlement = licenceManager.getValidLicence();
        }
        int badge = DrawableResources.trial_badge;
        if (null != entitlement) {
            long daysAway = entitlement.getElapsed(TimeUnit.DAYS);
            long remainingDays = entitlement.getRemainingTime(TimeUnit.DAYS);
            if (remainingDays >= 3 && daysAway <= 1)
                return DrawableResources.warning_countdown_badge;
            else {
                return (!entitlement.autoRenewal && remainingDays < 7) ? badge : null;
            }
        }
        if (Monetizer.isTrialActive()) {
            return DrawableResources.premium_infinity;
        } else {
            if (Monetizer.isPointsEnabled()) {
                return isLocked() ? DrawableResources.free_badge : badge;
            } else {
                return DrawableResources.premium_badge;
            }
        }
    }

    /**
     * Returns false only for a null item; any other item is made visible. The icon is set only
     * when forced, when it differs from the last one recorded for this id, or when value is null.
     * A Number value becomes an integer count via ResourceUtils.toInt, and any other value is
     * shown as text, such as "X" or "!".
     */
    private synchronized boolean applyMenuItemValue(MenuItem item, Object value, float scale, int activeColor, int warningColor, boolean force, Integer icon) {
        if (null == item)
            return false;

        // put returns the previous icon for this id, so preIcon is null on the first call for an
        // item, which makes the icon apply.
        Integer preIcon = null == icon ? null : menuItemValues.put(item.getItemId(), icon);

        if (null != icon && (force || !icon.equals(preIcon) || null == value)) {
            item.setIcon(icon);
        }

        item.setVisible(true);

        if (null != value) {
            BadgeDrawable.Spec badge = BadgeFactory.createCountBadge(value, scale, activeColor, warningColor);
            if (value instanceof Number) {
                BadgeAttacher.attach(item, badge).setCount(ResourceUtils.toInt(value));
            } else {
                BadgeAttacher.attach(item, badge).setText(String.valueOf(value));
            }
        }

        return true;
    }

    private synchronized boolean applyDefaultMenuValue(MenuItem item, Object value) {
        // Default look: scale 0.55, inactive colour, not forced, with the icon resolved fresh from
        // the licence state.
        return this.applyMenuValueWithBadge(item, value, 0.55f, inactiveColor, warningColor, false);
    }

    private synchronized boolean applyMenuValueWithBadge(MenuItem item, Object value, float scale, int activeColor, int warningColor, boolean force) {
        return this.applyMenuItemValue(item, value, scale, activeColor, warningColor, force, this.resolveBadgeValue());
    }

    /**
     * Returns false when the activity has no options menu yet, or when the item is absent and
     * create is false. Otherwise it adds the item if needed and applies the value with the
     * explicit icon passed in.
     */
    public synchronized boolean showMenuValue(Object value, float size, int activeColor, int warningColor, boolean force, int icon, boolean create) {
        SettingActivity activity = (SettingActivity) this.getHost();
        Menu menu = activity.getOptionsMenu();
        if (null == menu)
            return false;

        if (null == this.menuItemId) {
            this.menuItemId = newMenuItemId(menu);
        }

        MenuItem item = menu.findItem(this.menuItemId);
        if (null == item && create) {
            item = menu.add(Menu.NONE, this.menuItemId, Menu.NONE, activity.getString(StringResources.menu_performance));
            // The added item is always shown in the action bar rather than in the overflow menu.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (null != item) {
            return this.applyMenuItemValue(item, value, size, activeColor, warningColor, force, icon);
        }

        return false;
    }

    @Override
    public void onProgressChanged(double totalSeconds, double remainingSeconds, int questionRemaining) {
    }

    /**
     * Colours are only filled while still null, so a second registration keeps the earlier values.
     * After the listeners are added, a fragment that is already showing is replayed through
     * onFragmentAttached, because its attach happened before registration.
     */
    void registerMenuListeners(SettingActivity activity) {
        if (null == this.activeColor)
            this.activeColor = activity.getResources().getColor(ColorResources.badge_background);
        if (null == this.inactiveColor)
            this.inactiveColor = activity.getResources().getColor(ColorResources.badge_background);
        if (null == this.warningColor)
            this.warningColor = activity.getResources().getColor(ColorResources.badge_foreground);

        activity.addMenuListener(this);
        activity.addFragmentListener(this);

        Fragment currentFragment = activity.getCurrentFragment();
        if (null != currentFragment)
            this.onFragmentAttached(currentFragment);
    }

    void unregisterMenuListeners(SettingActivity activity) {
        activity.removeMenuListener(this);
        activity.removeFragmentListener(this);
    }

    @Override
    void onAttachHost(Activity host) {
        this.registerMenuListeners((SettingActivity) host);
    }

    @Override
    void onDetachHost(Activity host) {
        this.unregisterMenuListeners((SettingActivity) host);
    }

    @Override
    protected void onSubscriptionChanged(Entitlement product) {
        ((SettingActivity) this.getHost()).invalidateOptionsMenu();
    }

    @Override
    public void onPrepareMenu(Menu menu) {
        if (null == menu)
            return;

        SettingActivity activity = (SettingActivity) getHost();
        // On any other fragment, an existing item is hidden rather than removed, so its id stays
        // valid for later rebuilds.
        if (!(activity.getCurrentFragment() instanceof PlayerSettingPage)) {
            if (null != menuItemId) {
                MenuItem item = menu.findItem(menuItemId);
                if (null != item) {
                    item.setVisible(false);
                }
            }

            return;
        }

        MenuItem item = null;
        // The id is allocated and the item looked up under the activity's monitor. The item is
        // only added when a drawable resolves, so a null badge on first preparation leaves no item
        // and skips all wiring below.
        synchronized (activity){
            if (null == menuItemId)
                menuItemId = newMenuItemId(menu);

            item = menu.findItem(menuItemId);
            Integer badgeDrawable = this.resolveBadgeValue();
            if (null == item && null != badgeDrawable) {
                item = menu.add(Menu.NONE, menuItemId, Menu.NONE, activity.getString(StringResources.menu_performance));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if(null != badgeDrawable) {
                // item is non-null here, because it was either found or just added in this block.
                item.setIcon(badgeDrawable);
            }
        }

        if (null != item) {
            if (this.isLocked()) {
                synchronized (activity) {
                    if (Monetizer.isPointsEnabled()) {
                        item.setOnMenuItemClickListener(item1 -> this.openBillingOnClick(activity, item1));
                        double value = currentValue();
                        // A positive score shows as a count badge, and zero or a negative score
                        // shows "X".
                        if (value > 0f)
                            applyDefaultMenuValue(item, value);
                        else applyDefaultMenuValue(item, "X");
                    } else if (Monetizer.isStoreAvailable()) {
                        item.setOnMenuItemClickListener(item1 -> showPurchaseError(activity, item1));
                    } else {
                        item.setOnMenuItemClickListener(item1 -> showFreeItemClick(activity, item1));
                    }
                }
            } else {
                TrialManager trialManager = Monetizer.getBillingState();
                int remainingDays = trialManager.getRemainingDays();
                int elapsedDays = trialManager.getElapsedDays();
                item.setOnMenuItemClickListener(item1 -> this.onUpgradeItemClicked(activity, item1));

                // The trial badge needs fresh trial info and more than one elapsed day. With 1 or
                // fewer remaining days it shows "!" unconditionally. With more, for example 5, the
                // count shows only when the always_show_trial_indicator flag is set from the
                // licence overview dialog.
                if (!trialManager.isInfoStale() && elapsedDays > 1) {
                    if (remainingDays <= 1) {
                        showMenuValue("!", 0.55f, inactiveColor, warningColor, false, DrawableResources.premium_infinity, true);
                    } else {
                        if (getCacheStore().getBoolean("always_show_trial_indicator", false)) {
                            showMenuValue(remainingDays, 0.55f, inactiveColor, warningColor, false, DrawableResources.premium_infinity, true);
                        }
                    }
                }
            }
        }

        // When locked without the player_settings unlock, the practice and play items are hidden,
        // and reset clicks open the locked-feature dialog instead.
        if (isLocked() && !isUnlockedSetting("player_settings")) {
            MenuItem resetItem = menu.findItem(IdResources.play_reset);
            MenuItem practiceItem = menu.findItem(IdResources.play_practice);
            MenuItem playItem = menu.findItem(IdResources.play_start);
            if (null != practiceItem)
                practiceItem.setVisible(false);
            if (null != playItem)
                playItem.setVisible(false);
            if (null != resetItem) {
                resetItem.setOnMenuItemClickListener(this::onLockedItemClicked);
            }
        }
    }

    private void onPlayerSettingsOpened(SettingPage playerSettingsPage) {
        // The listener is installed before any early return, so preference changes are filtered
        // even when no prompt is shown.
        playerSettingsPage.setOnPreferenceChangeListener(this.preferenceChangeListener);

        SettingActivity activity = (SettingActivity) getHost();
        boolean showTrialScreen;
        // When unlocked with no active trial, nothing is prompted. When locked, the prompt uses
        // the non-trial wording. When unlocked with an active trial, it uses the trial wording
        // with the trial end time.
        if (!this.isLocked()) {
            showTrialScreen = Monetizer.isTrialActive();
            if (!showTrialScreen) {
                return;
            }
        } else {
            showTrialScreen = false;
        }

        if (!isUnlockedSetting("player_settings")) {
            showPremiumPrompt(activity, showTrialScreen);
        }
    }
    private void recordAccessAttempt(Integer i) {
        getCacheStore().putLong("p_settings_access_last_attempt", System.currentTimeMillis());
    }

    private static void finishActivity(SettingActivity host, DialogInterface dialogInterface) {
        host.finish();
    }
    private void showPremiumPrompt(SettingActivity activity, boolean showTrialScreen) {
        Monetizer.LicenceType premiumLevel = Monetizer.getLicenceType();
        CacheStore cacheStore = getCacheStore();
        String message = activity.getString(StringResources.premium_player_settings_notice) + "<br/><br/>";
        if (showTrialScreen) {
            message += activity.getString(StringResources.premium_player_settings_trial_message,
                    DurationFormatter.format(activity, Monetizer.getBillingState().getEndTime(), 24));
        } else if (Monetizer.hasPremiumHistory()) {
            message += activity.getString(StringResources.premium_player_settings_renew_message);
        } else {
            message += activity.getString(StringResources.premium_player_settings_upgrade_message);
        }
        // The flag key gets a "_trial" suffix for the trial wording, or otherwise the lowercased
        // licence type name, so a type named GOLD gives "premium_player_settings_gold". The flag
        // store expires after 180000 ms, which is three minutes. If no dialog is returned, the
        // access time is still recorded below.
        CheckBoxDialog dialog = DialogUtils.showCheckableDialogWithStore(false,
                DialogUtils.createExpiringFlagStore(cacheStore, 180000L),
                "premium_player_settings" + (showTrialScreen ? "_trial" : premiumLevel != null ? "_" + premiumLevel.name().toLowerCase() : ""),
                new int[]{DialogInterface.BUTTON_POSITIVE}, activity,
                showTrialScreen ? DrawableResources.premium_infinity : DrawableResources.premium_badge,
                activity.getString(StringResources.premium_player_settings_title), message,
                activity.getString(StringResources.do_not_show_again),
                new String[]{activity.getString(StringResources.action_ok)},
                result -> recordAccessAttempt((Integer) result));
        if (null != dialog) {
            dialog.configureToggles(activity.getString(StringResources.enableDisablePremiumLockMessage), DialogInterface.BUTTON_POSITIVE)
                    .setDefaultButton(DialogInterface.BUTTON_POSITIVE)
                    .setForceStackButtons(true)
                    .setCanceledOnTouchOutside2(false)
                    .setLinkAction(AlertDialogFragment2.LinkAction.DISMISS)
                    .addCancelListener(dialogInterface -> finishActivity(activity, dialogInterface));
        } else {
            getCacheStore().putLong("p_settings_access_last_attempt", System.currentTimeMillis());
        }
    }

    private boolean onPreferenceChanged(Preference preference, Object value) {
        // Changes to these two keys return false without any prompt or lock check.
        if (Objects.equals(preference.getKey(), "player_quiz_to_use_for_preview") || Objects.equals(preference.getKey(), "player_default_play_mode")) {
            return false;
        }
        // When locked without the unlock, the premium feature dialog opens with a red notice
        // placed BEFORE and the method returns true. Otherwise the general "set_player_settings"
        // prompt is requested and it returns false.
        if (isLocked() && !isUnlockedSetting("player_settings")) {
            FragmentActivity host = (FragmentActivity) getHost();
            PremiumDialogs.showPremiumFeatureDialog(host, "player_settings", ParcelableValueHolder.EMPTY, "<font color='red'>" + host.getString(StringResources.premium_player_settings_notice) + "</font>", PremiumDialogs.Placement.BEFORE);
            return true;
        } else {
            QcmMaker.getInstance().showPremiumPrompt("set_player_settings");
            return false;
        }
    }

    /**
     * Shows the locked-feature dialog with its notice placed AFTER. It always returns false.
     */
    private boolean onLockedItemClicked(MenuItem item) {
        FragmentActivity host = (FragmentActivity) getHost();
        PremiumDialogs.showPremiumFeatureDialog(host, "player_settings", ParcelableValueHolder.EMPTY, "<font color='red'>" + host.getString(StringResources.premium_feature_locked_notice) + "</font>", PremiumDialogs.Placement.AFTER);
        return false;
    }

    private boolean openBillingOnClick(SettingActivity activity, MenuItem item) {
        PremiumDialogs.openBillingOnConfirm(activity, getParentDialog());
        return false;
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {
        ((SettingActivity) getHost()).invalidateOptionsMenu();
        if (fragment instanceof PlayerSettingPage) {
            this.onPlayerSettingsOpened((SettingPage) fragment);
        }
    }

    /**
     * Fallback used when the feature summary fails to load: it opens the billing product screen
     * with the "features" SKU.
     */
    private static void openBillingFeatures(SettingActivity activity, Throwable reason) {
        BillingProductActivity.startWithSku(activity, "features");
    }

    private static boolean showPurchaseError(SettingActivity activity, MenuItem item) {
        // The toast tells the user that products are loading while the summary dialog is fetched.
        ToastUtils.makeToastFromResource(activity, StringResources.premium_loading_products, Toast.LENGTH_SHORT).show();
        PremiumDialogs.loadFeatureSummaryDialog(activity).onError(reason -> openBillingFeatures(activity, (Throwable) reason));
        return false;
    }

    private static boolean showFreeItemClick(SettingActivity activity, MenuItem item) {
        PremiumDialogs.createUpsellDialog(activity, null, true);
        return false;
    }

    /**
     * Stores the choice and invalidates the menu, so onPrepareMenu adds or drops the
     * remaining-days count at once.
     */
    private void onTrialIndicatorToggled(SettingActivity activity, CompoundButton buttonView, boolean isChecked) {
        this.getCacheStore().putBoolean("always_show_trial_indicator", isChecked);
        activity.invalidateOptionsMenu();
    }

    private void bindTrialIndicatorSwitch(AlertDialogFragment2 dialog, SettingActivity activity, DialogInterface dialogInterface) {
        // The checkbox is set from the stored flag before its listener is attached, so setting the
        // initial state does not write the flag back.
        dialog.getCheckBox().setChecked(getCacheStore().getBoolean("always_show_trial_indicator", false));
        dialog.getCheckBox().setOnCheckedChangeListener((buttonView, isChecked) -> this.onTrialIndicatorToggled(activity, buttonView, isChecked));
    }

    /**
     * An active trial opens the licence overview dialog with the trial-indicator checkbox bound
     * when it shows; otherwise the licence info screen opens. It always returns false.
     */
    private boolean onUpgradeItemClicked(SettingActivity activity, MenuItem item) {
        if(Monetizer.isTrialActive()) {
            AlertDialogFragment2 dialog = PremiumDialogs.createLicenceOverviewDialog(activity);
            dialog.addShowListener(d -> bindTrialIndicatorSwitch(dialog, activity, d));
        } else {
            premium.PremiumHelper.openLicenceInfo(activity);
        }
        return false;
    }

}
