/*
 * Runs the home screen: a tabbed ViewPager of pages, a navigation drawer whose sub menu lists
 * subjects for filtering the current page, and drawer entries for the shop, website, settings,
 * sharing and feedback. Page changes go through onPageSelected, which toggles the create button,
 * asks DrawerMenuManager to rebuild the subject sub menu on a background thread, notifies
 * PageListener pages and starts page onboarding. Three DataManager event listeners are registered
 * in onPostCreate and unregistered in onDestroy; they refresh the sub menu or show a tip.
 * Monetization state arrives through Monetizer's state provider: the full handler runs once on
 * first start, the lite one whenever the drawer starts opening or a licence listener fires.
 * Subclasses can supply the pager adapter and extend setup through onAfterSetup.
 */
package com.solrozo.qcm.activities;

import badge.BadgeShape;
import badges.BadgeDrawable;
import contracts.SelectionProvider;
import contracts.PageHost;
import common.PageListener;
import callbacks.ResultCallback2;
import common.Scrollable;
import common.ContentHolder;

import app.dialog.AlertDialogFragment2;
import app.dialog.CheckBoxDialog;
import app.dialog.DialogUtils;

import app.io2.FileAccess;
import app.io2.ParcelableValueHolder;
import app.io2.ScaledImageListener;

import pages.TitledPage;
import scrolling.PageScroller;
import support.NotificationSupport;
import badges.BadgeAttacher;
import data.DataEvents;
import data.DataManager;
import data.SubjectCatalog;
import filters.Filterable;
import tools.PermissionUtils;
import utils.ResourceUtils;
import utils.StringUtils;
import com.quasatro.core.utils.PayLoad;
import images.ImageLoader;
import kit.Tasks;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.qmaker.core.entities.User;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.workers.QMService;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.PremiumAccessManager;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.utils.QPackageFilters;
import com.solrozo.qcm.utils.ShareHelper;
import com.solrozo.qcm.utils.SocialLinks;
import com.solrozo.qcm.utils.SubjectMenu;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.ToolKits;

import app.resources3.ArrayIds;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import app.dialogs2.PackageActionDialog;
import app.dialogs2.QcmDialogs;

import adapters.TabPagerAdapter;

import drawer.DrawerLayoutHolder;
import drawer.StringConsumer;

import app.feedback.FeedbackManager;
import app.feedback.WorkspaceStorage;

import app.qcm.fileui.QcmFileListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class HomeActivity2 extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener, StringConsumer, SubjectMenu.OnSubjectSelectedListener, View.OnClickListener, PageHost, DrawerLayoutHolder, DrawerLayout.DrawerListener {
    /**
     * Owns the per-page subject sub menus in the drawer and remembers which subject each page has
     * selected.
     */
    DrawerMenuManager menuManager = new DrawerMenuManager();
    FloatingActionButton createProjectButton;
    ViewPager viewPager;
    DrawerLayout drawerLayout;
    View navHeaderView;
    NavigationView navigationView;
    TabLayout tabLayout;
    TabPagerAdapter pagerAdapter;
    AnalyticsLogger eventTracker;
    /**
     * Set in onPause and cleared in onResume; the onboarding tip listener reads it so no snackbar
     * is shown while the activity is in the background.
     */
    boolean isPaused = false;
    /**
     * Makes initOnStart run only on the first onStart, even though onStart runs again each time
     * the activity comes back to the foreground.
     */
    boolean isFirstStart = true;
    PageScroller pageScroller;
    /**
     * Page shown before the current onPageSelected call; -1 until the first call, so that first
     * call never sends onPageUnselected and always counts as a page change for onboarding.
     */
    int currentPage = -1;
    OnboardingManager onboardingManager;

    /**
     * Registered on the primary event channel; rebuilds the drawer sub menu only while the visible
     * page is the file list fragment, so events for other pages cost nothing.
     */
    private final DataEvents.DataEventListener fragmentRefreshListener = new DataEvents.DataEventListener() {
        @Override
        public void onDataEvent(QSystem s, int event, String message, PayLoad extras) {
            if (pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof QcmFileListFragment) {
                menuManager.refreshCurrentPage();
            }
        }
    };

    /**
     * Registered on the tertiary channel; same rebuild, but for any page that can provide a
     * subject selection.
     */
    private final DataEvents.DataEventListener subjectRefreshListener = new DataEvents.DataEventListener() {
        @Override
        public void onDataEvent(QSystem s, int event, String message, PayLoad extras) {
            if (pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof SelectionProvider) {
                menuManager.refreshCurrentPage();
            }
        }
    };

    /**
     * Static, so it is shared by every instance. It is passed to start.
     */
    static boolean replayOnboarding;
    /**
     * Registered on the secondary channel. Only event code 1 is handled, and only when the
     * activity is resumed and page 1 is showing.
     */
    private final DataEvents.DataEventListener onboardingTipListener = new DataEvents.DataEventListener() {
        @Override
        public void onDataEvent(QSystem s, int event, String message, PayLoad extras) {
            if (event == 1) {
                if (!isPaused && getCurrentItem() == 1) {
                    /*Show snackbar*/
                    Snackbar.make(createProjectButton, StringResources.N3, Snackbar.LENGTH_LONG).setAction(StringResources.o2, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The action scrolls the pager to the home page and, once the scroll
                            // reports progress, resets the file list tab to its top.
                            scrollPage(PageScroller.HOME_PAGE, new PageScroller.PageScrollCallback() {
                                @Override
                                public void onPageScroll(ViewPager v, int currentPage, int nextPage, int scale) {
                                    // Guards against an empty adapter, where the second tab would
                                    // not exist.
                                    if (pagerAdapter.getCount() > 0) {
                                        pagerAdapter.getSecondTab().scrollTo(0, 0);
                                    }
                                }
                            });
                        }
                    }).show();
                }
            }
        }
    };
    // Returns whether the badge should be kept up to date with licence and premium point changes.
    private boolean updateBadge(MenuItem item, boolean licenceAvailable, boolean licenceValid, double premiumPoints, Entitlement validLicence) {
        // Falls back to the last known licence so the flag check below still works when no
        // currently valid licence is passed in.
        Entitlement licence = validLicence;
        if (licence == null) {
            licence = LicenceManager.getInstance2().getLastKnownLicence();
        }
        // Tests bit 0x400 of the licence bundle's "flags": flags 0x401 gives true, 0x3FF gives
        // false. A revoked or absent licence always gives false. This value, not the badge state,
        // is what most paths return.
        boolean supportMeAccessible = licence != null && !licence.isRevoked() && (licence.getBundle().getInt("flags") & 0x400) == 1024;

        View actionView = item.getActionView();
        // Without an action view or its badge text view there is nothing to draw, but the caller
        // still gets the flag result.
        if(actionView == null) return supportMeAccessible;

        TextView badgeView = actionView.findViewById(StringIds.V3);
        if(badgeView == null) return supportMeAccessible;

        // Badge choice, in order: premium licence hides it; positive premium points (with the
        // feature enabled) show the whole number, e.g. 12.7 shows "12", and force a true return; a
        // valid licence near expiry shows the days left; a valid licence otherwise hides it; no
        // valid licence shows "X".
        if(validLicence != null && validLicence.isPremium()) {
            badgeView.setVisibility(View.GONE);
        }
        else {
            if(premiumPoints > 0.0 && Monetizer.isPremiumPointsEnabled()) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(String.valueOf((int)premiumPoints));
                return true;
            }
            if(licenceValid) {
                if(validLicence != null) {
                    long days = validLicence.getRemainingTime(TimeUnit.DAYS);
                    // Fewer than 3 days left counts as near expiry. One day left shows "~2", since
                    // one is added; zero or negative days show "?".
                    if(days < 3) {
                        badgeView.setVisibility(View.VISIBLE);
                        badgeView.setText(days > 0 ? ("~" + (days+1) ) : "?");
                        return supportMeAccessible;
                    }
                }
                badgeView.setVisibility(View.GONE);
            } else {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText("X");
            }
        }
        return supportMeAccessible;
    }

    private boolean updateDefaultBadge(MenuItem item, boolean licenceAvailable, boolean licenceValid, double premiumPoints) {
        // Same as updateBadge but always checks against the licence LicenceManager currently
        // reports as valid, which is what the price listener callback needs since it has no state
        // licence of its own.
        return updateBadge(item, licenceAvailable, licenceValid, premiumPoints, LicenceManager.getInstance2().getValidLicence());
    }

    class DrawerMenuManager {
        /**
         * SubjectMenu per page index, created lazily by MenuLoadThread and reused on later
         * rebuilds so image loader setup is done once per page.
         */
        SparseArray pageMenus = new SparseArray<>();
        /**
         * Subject id last chosen on each page, keyed by page index; passed to populate so the
         * rebuilt menu re-checks it.
         */
        SparseArray selectedSubjectIds = new SparseArray<>();
        /**
         * Page whose menu the drawer should show; distinct from the activity's own currentPage and
         * set at the start of showPageMenu so late thread results for other pages can be dropped.
         */
        int currentPage = 0;

        /**
         * Entries of the sub menu now shown: the "all" entry followed by the subject entries. Its
         * size is what getPageCount returns.
         */
        final public  List menuItems = new ArrayList();
        /**
         * Hands the click to the current page's SubjectMenu; only when that menu handles it is the
         * subject id stored for the page. Returns false when the page has no menu yet.
         */
        public boolean onItemSelected(final MenuItem item) {
            SubjectMenu menu = (SubjectMenu) pageMenus.get(currentPage);
            if(menu != null && menu.onItemSelected(item)) {
                Subject subject = menu.getSubject(item);
                selectedSubjectIds.put(currentPage,subject.getId());
                return true;
            }
            return false;
        }

        public String getSelectedSubjectId() {
            return (String) selectedSubjectIds.get(currentPage);
        }

        public int getPageCount()  {
            // Counts menu entries, not pages: 1 means only the "all" entry is present, which
            // onDrawerStateChanged treats as a menu still needing content.
            return menuItems.size();
        }

        /**
         * Linear scan for the first checked entry of that page's menu; null when the page has no
         * menu or nothing is checked.
         */
        public MenuItem findCheckedItem(int page) {
            SubjectMenu menu = (SubjectMenu) pageMenus.get(page);
            if(menu == null) return null;

            for(MenuItem _item : (List<MenuItem>) menu.items) {
                if(_item.isChecked()) return _item;
            }

            return null;
        }

        public void showPageMenu(int page)  {
            // Set before the thread starts, so a thread still running for an earlier page finds a
            // different currentPage and drops its result.
            currentPage = page;
            final Fragment fragment = getActiveAdapter().getItem(page);
            final MenuItem menuItem = navigationView.getMenu().findItem(StringIds.N3);
            // Pages that are not SelectionProvider leave the sub menu as last built.
            if(fragment instanceof SelectionProvider) {
                // Group id is the page index OR 6: page 0 gives 6, page 1 gives 7, page 2 gives 6
                // again. The rebuild clears the whole sub menu anyway, so the id only matters for
                // checkable grouping.
                int menuGroupId = page|0x06;
                String subjectId = getSelectedSubjectId();

                new MenuLoadThread(fragment,page,menuItem,menuGroupId, subjectId).start();
            }
        }

        public void refreshCurrentPage() {
            // Rebuilds the menu for the page last passed to showPageMenu; used by data events,
            // drawer opening and file list refreshes.
            showPageMenu(currentPage);
        }

        // Loads the subject selection off the main thread, then rebuilds the drawer sub menu on it.
        class MenuLoadThread extends Thread {
            final Fragment fragment;
            final int pageIndex;
            final MenuItem menuItem;
            final int groupId;
            final String subjectId;

            MenuLoadThread(Fragment fragment, int pageIndex, MenuItem menuItem, int groupId, String subjectId) {
                this.fragment = fragment;
                this.pageIndex = pageIndex;
                this.menuItem = menuItem;
                this.groupId = groupId;
                this.subjectId = subjectId;
            }

            @Override
            public void run() {
                final SelectionProvider<SubjectCatalog.Listing> source = (SelectionProvider<SubjectCatalog.Listing>) fragment;
                // The selection is fetched here, off the main thread; everything touching menus
                // and views is posted back to the main thread through navigationView.
                final SubjectCatalog.Listing subjectSelection = source.getSubjectSelection();
                navigationView.post(new Runnable() {
                    @Override
                    public void run() {
                        // A page shown since this thread started owns the sub menu.
                        if (pageIndex != DrawerMenuManager.this.currentPage) return;
                        SubjectMenu pageMenu = (SubjectMenu) pageMenus.get(pageIndex);
                        Menu menu = menuItem.getSubMenu();
                        // Removing the group and then clearing leaves an empty sub menu, so the
                        // list is rebuilt from scratch each time; menuItems is cleared to stay in
                        // step.
                        menu.removeGroup(groupId);
                        menu.clear();
                        menuItems.clear();
                        // The first entry has item id 0 and shows the selection label in
                        // parentheses. Id 0 is what onNavigationItemSelected treats as "clear the
                        // filter".
                        MenuItem all = menu.add(groupId,0, 0, getString(StringResources.Gi) + " ("+subjectSelection.getLabel()+")");
                        menuItems.add(all);

                        if(pageMenu == null) {
                            pageMenu = new SubjectMenu(HomeActivity2.this,menu);
                            pageMenu.setListener(HomeActivity2.this);

                            ImageLoader imageLoader = null;
                            // Page 0 uses the icon cache and page 1 the default image loader;
                            // other pages get no loader, so their entries are built without one.
                            if( pageIndex == 0) {
                                imageLoader = DataManager.getIconCache();
                            }
                            else if(pageIndex == 1 ) {
                                imageLoader = DataManager.getDefaultImageLoader();
                            }

                            if(imageLoader != null) {
                                imageLoader.setTransform(ImageLoader.TRANSFORM_FIT);
                                pageMenu.setImageLoader(imageLoader);
                            }
                            pageMenus.put(pageIndex,pageMenu);
                        }

                        // Adds the subject entries and marks subjectId as checked when it is
                        // present; its items are then appended after the "all" entry.
                        pageMenu.populate(groupId,subjectSelection,subjectId);
                        menuItems.addAll(pageMenu.items);

                        // Exclusive checkable group, so one subject at most appears selected. When
                        // nothing is checked, id 0 (the "all" entry) is checked instead.
                        menu.setGroupCheckable(groupId,true,true);
                        MenuItem checked = findCheckedItem(pageIndex);
                        navigationView.setCheckedItem(checked != null ? checked.getItemId() : 0);
                    }
                });
            }
        }

        public void saveState(Bundle outState) {

        }

        public void restoreState(Bundle outState) {

        }
    }

    /**
     * Applied once per first start through the state provider. Sets the visibility of the rating
     * and rate entries and the donate badge, and, when the badge reports the flag or a licence is
     * active, adds self-removing listeners that re-apply state when price or licence changes.
     */
    private void applyFullMonetizerState(Monetizer.MonetizationState state) {
        FeedbackManager feedbackManager = FeedbackManager.getInstance();
        LicenceManager monetizer = LicenceManager.getInstance2();
        final boolean licenceAvailable = state.licenceAvailable;
        final boolean licenceValid = state.hasLicence();
        final boolean monetizationApproved = state.isAdsSuggestionSatisfied();
        ImageView highLightView = new ImageView(HomeActivity2.this);
        highLightView.setImageResource(LayoutIds.y);
        highLightView.setMaxWidth(50);
        final MenuItem ratingMenuItem = navigationView.getMenu().findItem(StringIds.Y2);
        final MenuItem donateMenuItem = navigationView.getMenu().findItem(StringIds.k3);
        ratingMenuItem.setActionView(highLightView);
        // The billing products entry, with its highlight image, only appears while no licence is
        // available.
        ratingMenuItem.setVisible(!licenceAvailable);
        if(!feedbackManager.isRatingAvailable()) {
            navigationView.getMenu().findItem(StringIds.f3).setVisible(false);
        }
        else {
            Entitlement entitlement = state.licence;
            // Counts as a valid-time licence only when more than 3 days remain; 3 days or fewer
            // does not.
            boolean licenceValidTime = licenceAvailable && entitlement != null && entitlement.getRemainingTime(TimeUnit.DAYS) > 3;
            // && binds tighter than ||: visible if not yet rated and monetization not approved, or
            // if a licence has more than 3 days left. E.g. rated already but 10 days left keeps it
            // visible.
            MenuItem rateMenuItem = navigationView.getMenu().findItem(StringIds.f3).setVisible(!monetizationApproved && !feedbackManager.hasRated() || licenceValidTime);
            // Remote configuration takes precedence over the ads suggestion when choosing the
            // title; with neither, the menu's own title stays.
            if(QcmMaker.getInstance().getRemoteConfiguration().getCommunication().getReviewInvitationType() == RemoteConfiguration.ReviewInvitationType.supportUs) {
                rateMenuItem.setTitle(StringResources.Q1);
            } else if (state.adsSuggested) {
                rateMenuItem.setTitle(StringResources.nn);
            }
        }

        // PremiumAccessManager may not be set up yet; then no price listener is added and points
        // count as 0.0.
        PremiumAccessManager premiumManager = PremiumAccessManager.isInitialized() ? PremiumAccessManager.getInstance() : null;
        // Each holder keeps the listener it was given so the listener's own callback can later
        // fetch and remove exactly that instance; setValue's result is what gets registered.
        final ParcelableValueHolder priceHolder = new ParcelableValueHolder();
        final ParcelableValueHolder rewardHolder = new ParcelableValueHolder();
        final ParcelableValueHolder interstitialHolder = new ParcelableValueHolder();
        double premiumPoint =  premiumManager != null ? premiumManager.getRewardAmount() : 0.0;

        boolean updateDefault = updateBadge(donateMenuItem,licenceAvailable,licenceValid,premiumPoint, state.licence);

        // Listeners are only added when the licence flag bit is set or an active licence exists;
        // otherwise the badge stays as just drawn until the next state update.
        if(updateDefault || Monetizer.hasActiveLicence()) {
            if(premiumManager != null) {
                premiumManager.addListener((PremiumAccessManager.PriceListener) priceHolder.setValue(new PremiumAccessManager.PriceListener() {
                    @Override
                    public void onPriceChanged(double invoiceAmount, double amount, int resultCode) {
                        // The listener's first amount is what reaches the badge as the premium
                        // point count.
                        onInterstitialReady(donateMenuItem, state, licenceValid, premiumManager, priceHolder, invoiceAmount, amount, resultCode);
                    }
                }));
            }

            monetizer.addLicenceListener((LicenceManager.LicenceListener) rewardHolder.setValue(new LicenceManager.LicenceListener() {
                @Override
                public void onLicenceChanged(Entitlement entitlement) {
                    // Licence listener and change listener both re-apply the lite state and then
                    // detach themselves after a delay.
                    scheduleRewardCallback( monetizer, rewardHolder, entitlement );
                }
            }));

            monetizer.addChangeListener((LicenceManager.LicenceListener) interstitialHolder.setValue(new LicenceManager.LicenceListener() {
                @Override
                public void onLicenceChanged(Entitlement entitlement) {
                    scheduleInterstitialCallback( monetizer, interstitialHolder, entitlement );
                }
            }));
        }
    }

    /**
     * Lighter version used on drawer opening and licence events: updates the rating entry and
     * donate title and badge from the state only, adding no listeners and ignoring updateBadge's
     * result.
     */
    private void applyLiteMonetizerState(Monetizer.MonetizationState state) {
        final boolean licenceAvailable = state.licenceAvailable;
        final boolean licenceValid = state.hasLicence();
        double premiumCount = state.premiumPointsCount;
        ImageView highLightView = new ImageView(HomeActivity2.this);
        highLightView.setImageResource(LayoutIds.y);
        highLightView.setMaxWidth(50);
        final MenuItem ratingMenuItem = navigationView.getMenu().findItem(StringIds.Y2);
        final MenuItem donateMenuItem = navigationView.getMenu().findItem(StringIds.k3);
        ratingMenuItem.setActionView(highLightView);
        ratingMenuItem.setVisible(!licenceAvailable);

        // The ads-suggestion title is used only without a valid licence and with both ads
        // suggested and interstitials enabled; otherwise the default donate title.
        donateMenuItem.setTitle(!licenceValid && state.adsSuggested && state.interstitialEnabled ? StringResources.Pm : StringResources.bl);
        updateBadge(donateMenuItem,licenceAvailable,licenceValid,premiumCount, state.licence);
    }

    private void applyRemoteMenuVisibility(NavigationView navigationView, RemoteConfiguration config) {
        // No configuration leaves the menu exactly as inflated.
        if (config == null) {
            return;
        }

        HashMap<Integer, Boolean> itemVisibility = config.getOverrideHomeMenuDrawerItemIdVisibilityMap(this);
        Menu menu = navigationView.getMenu();

        // Applies the remote map of item id to visibility; ids not present in the drawer menu are
        // ignored.
        for (Map.Entry<Integer, Boolean> entry : itemVisibility.entrySet()) {
            MenuItem menuItem = menu.findItem(entry.getKey());
            if (menuItem != null) {
                menuItem.setVisible(entry.getValue());
            }
        }

        // These two entries are set after the map, so they win over any remote entry for the same
        // ids: the shop follows the configuration for the current locale and the follow-us entry
        // follows SocialLinks.isFacebookInstalled.
        MenuItem fileShopMenuItem = menu.findItem(StringIds.e3);
        if (fileShopMenuItem != null) {
            fileShopMenuItem.setVisible(config.getQcmFileShop().isEnabled(QcmMaker.getLocale()));
        }

        MenuItem followUsMenuItem = menu.findItem(StringIds.X2);
        if (followUsMenuItem != null) {
            followUsMenuItem.setVisible(SocialLinks.isFacebookInstalled(this));
        }
    }

    /**
     * Refreshes the badge against the currently valid licence, then removes the price listener
     * after Tasks.DEFAULT_DELAY; events arriving before that delay still reach it.
     */
    private void onInterstitialReady(final MenuItem donateMenuItem, Monetizer.MonetizationState state, boolean licenceValid, final PremiumAccessManager premiumManager, final ParcelableValueHolder priceHolder, double premiumCount, double price, int points) {
        updateDefaultBadge(donateMenuItem,state.licenceAvailable,licenceValid,premiumCount);
        Tasks.schedule(QcmMaker.getInstance(),  getClass(), new Runnable() {
            @Override
            public void run() {
                premiumManager.removeListener(((PremiumAccessManager.PriceListener) priceHolder.getValue()));
            }
        }, Tasks.DEFAULT_DELAY);
    }

    private void scheduleRewardCallback(LicenceManager monetizer, ParcelableValueHolder rewardHolder, Entitlement entitlement) {
        // Re-applies the lite state first, so the drawer reflects the new licence before the
        // listener is detached.
        refreshMonetizer();
        Tasks.schedule(QcmMaker.getInstance(),  getClass(), new Runnable() {
            @Override
            public void run() {
                // Removes the licence listener after the default delay, using the instance saved
                // in the holder.
                monetizer.removeLicenceListener(((LicenceManager.LicenceListener) rewardHolder.getValue()));
            }
        }, Tasks.DEFAULT_DELAY);
    }

    private void scheduleInterstitialCallback(LicenceManager monetizer, ParcelableValueHolder interstitialHolder, Entitlement entitlement) {
        refreshMonetizer();
        Tasks.schedule(QcmMaker.getInstance(),  getClass(), new Runnable() {
            @Override
            public void run() {
                // Counterpart for the change listener, removed the same way.
                monetizer.removeChangeListener(((LicenceManager.LicenceListener) interstitialHolder.getValue()));
            }
        }, Tasks.DEFAULT_DELAY);
    }

    private void onFileShopDialogDismissed(DialogInterface dialog) {
        // The "_4" suffix marks a dismissal, next to the "_2" and "_3" suffixes that
        // onFileShopDialogChoice logs for other buttons.
        eventTracker.logCommunicationItem(getClass().getSimpleName()+"_drawer", "discover_qcm_file_shop_4");
    }

    private void openWebsite() {
        SocialLinks.openWebsite(this);
        eventTracker.logCommunicationItem(getClass().getSimpleName()+"_drawer", "website");
    }

    private void onWebsiteDialogChoice(Runnable callback, Integer which) {
        // Positive runs the action; any other button is logged by its absolute value, e.g.
        // BUTTON_NEGATIVE (-2) logs "discover_website_2" and BUTTON_NEUTRAL (-3) logs
        // "discover_website_3".
        if(which == DialogInterface.BUTTON_POSITIVE) {
            callback.run();
        } else {
            eventTracker.logCommunicationItem(getClass().getSimpleName()+"_drawer", "discover_website_"+Math.abs(which));
        }
    }

    private void onWebsiteDialogDismissed(DialogInterface dialog) {
        eventTracker.logCommunicationItem(getClass().getSimpleName()+"_drawer", "discover_website_4");
    }

    private void openQcmFileShop() {
        SocialLinks.openQcmShop(this);
        eventTracker.logCommunicationItem(getClass().getSimpleName()+"_drawer", "qcm_file_shop");
    }

    private void onFileShopDialogChoice(Runnable openQcmFileShop, Integer which) {
        // Same scheme as the website dialog: positive opens the shop, other buttons log
        // "discover_qcm_file_shop_" with the absolute button value.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            openQcmFileShop.run();
        } else {
            eventTracker.logCommunicationItem(getClass().getSimpleName()+"_drawer", "discover_qcm_file_shop_"+Math.abs(which));
        }
    }

    private void onUpdateFlagChanged(Boolean result) {
        // Invalidating the options menu makes onPrepareOptionsMenu run again, so the permission
        // entry reflects the new grant state.
        supportInvalidateOptionsMenu();
    }

    private boolean onPermissionMenuClicked(MenuItem item) {
        QcmDialogs.requestNotificationPermission(HomeActivity2.this, result -> onUpdateFlagChanged((Boolean) result));
        // Returning false lets the click also continue through normal options item handling after
        // the permission request is started.
        return false;
    }

    private void onWelcomeClicked(View view) {
        WelcomeActivity.launch(this);
        drawerLayout.closeDrawer(Gravity.START);
    }

    private void applyFullStateIfAlive(Monetizer.MonetizationState state) {
        // Subscription callbacks can arrive after the activity started finishing; views are not
        // touched then.
        if(!isFinishing()) {
            applyFullMonetizerState(state);
        }
    }

    private void applyLiteStateIfAlive(Monetizer.MonetizationState state) {
        if(!isFinishing()) {
            applyLiteMonetizerState(state);
        }
    }

    private void setupLayout() {
        // The adapter must be on the pager before setupWithViewPager so the tabs are built from
        // its pages.
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(HomeActivity2.this);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        drawerLayout.addDrawerListener(this);
        (pageScroller = new PageScroller(viewPager))
                .configure(new PageScroller.PageScrollConfig(3, 20));

        tabLayout.setupWithViewPager(viewPager, true);
        tabLayout.setNestedScrollingEnabled(true);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        onboardingManager = OnboardingManager.getInstance();
        // The group join entry is hidden in the limited edition; the null check covers menus
        // without it.
        MenuItem fbkJoin = navigationView.getMenu().findItem(StringIds.g3);
        if(fbkJoin != null) {
            fbkJoin.setVisible(!QcmMaker.isLimitedEdition());
        }

        // Called last, so overrides see a fully wired pager, tabs, drawer and onboarding manager.
        onAfterSetup();
    }

    protected void onAfterSetup() {

    }

    // Pauses the list fragment's actions while the dialog is shown.
    private void attachDialogListeners(AlertDialogFragment2 dialogFragment2) {
        // Only the file list page is affected; for other pages the dialog is left without show and
        // dismiss listeners.
        Fragment current = getCurrentFragment();
        if( current instanceof QcmFileListFragment) {
            QcmFileListFragment listFragment = (QcmFileListFragment) current;
            dialogFragment2.setShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    listFragment.setActionsEnabled(false);
                }
            });
            dialogFragment2.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Actions come back 800 ms after dismissal rather than at once.
                    QcmMaker.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listFragment.setActionsEnabled(true);
                        }
                    }, 800L);
                }
            });
        }
    }

    public Fragment getCurrentFragment() {
        return getFragment(getCurrentItem());
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    private void setupNavHeader() {
        refreshUserHeader();
        View changeSettingButton = navHeaderView.findViewById(StringIds.H2);
        if (changeSettingButton != null) {
            changeSettingButton.setOnClickListener(this);
        }
    }

    TabPagerAdapter getActiveAdapter() {
        // Prefers the adapter actually set on the pager and falls back to the one created in
        // onCreate before setupLayout attaches it.
        return viewPager.getAdapter() != null ? ((TabPagerAdapter) viewPager.getAdapter()) : pagerAdapter;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every branch ends by closing the drawer and returning true, including the entries that
        // do nothing here.
        final int itemId = item.getItemId();
        if (itemId == StringIds.Y2) {
            Monetizer.openBillingProducts(this);
        } else if (itemId == StringIds.k3) {
            QcmMaker.getInstance().openDonation();
        } else if (itemId == StringIds.j3 ||
                itemId == StringIds.b3) {

        }

        else if (itemId == StringIds.Z2) {
            // The ${app.language} placeholder is resolved by QcmMaker.resolveUrl before the
            // markdown page opens.
            String url = QcmMaker.resolveUrl("https://docs.example/documentations/extensions/list-${app.language}.md");
            MarkdownActivity.startWithTitle(this, getString(StringResources.W2), url);

        }
        else if (itemId == StringIds.c3 ) {
            // Flow: an explanation dialog first; its button runs this runnable, which opens the
            // store page directly when NotificationSupport allows it and otherwise goes through
            // the author dialog, whose positive action does the same.
            Runnable openOtherAppRunnable = new Runnable() {
                @Override
                public void run() {
                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            Intent marketIntent = new Intent();
                            // First tries the store package explicitly; if that throws, the
                            // package is cleared so any app handling the link can open it. Only
                            // the first path logs the analytics event.
                            marketIntent.setPackage("com.android.vending");
                            marketIntent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
                            marketIntent.setAction(Intent.ACTION_VIEW);
                            try {
                                startActivity(marketIntent);
                                eventTracker.logSimpleEvent("show_other_developer_apps");
                            } catch (Exception e) {
                                try {
                                    marketIntent.setPackage(null);
                                    startActivity(marketIntent);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                                e.printStackTrace();
                            }
                        }
                    };
                    if(NotificationSupport.isAllowed(HomeActivity2.this)) {
                        action.run();
                    } else {
                        QcmDialogs.showAuthorDialogWithAction(HomeActivity2.this, action)
                               .setPositiveButtonText(getString(StringResources.E1))
                               .setNegativeButtonText(
                                getString(StringResources.Z1)
                               );
                    }
                }
            };

            DialogUtils.buildMessageDialog(HomeActivity2.this, LayoutIds.j, getString(StringResources.X2),
                            "Description", new String[]{getString(StringResources.i2)}, new AlertDialogFragment2.ButtonClickListener() {
                                @Override
                                public void onClick(AlertDialogFragment2 dialog, int which) {
                                    openOtherAppRunnable.run();
                                }
                            })
                    .setAutoDismiss(true);

        }else if (itemId == StringIds.V2) {

        } else if (itemId == StringIds.i3) {

            ShareHelper.shareWithResources(this, StringResources.ji, StringResources.ii, StringResources.gi, StringResources.hi);
            ToastUtils.makeToastFromResource(this, StringResources.O1, Toast.LENGTH_SHORT).show();
            eventTracker.logShareAppLink(getClass().getSimpleName());
        }else if (itemId == StringIds.g3) {
            try {
                QMService.start(this);
                ToastUtils.makeToastFromResource(this, StringResources.qe, Toast.LENGTH_SHORT).show();
                eventTracker.logShareApk(getClass().getSimpleName());
            } catch (Exception e2) {
                e2.printStackTrace();
                ToastUtils.makeToastFromResource(this, StringResources.kf, Toast.LENGTH_SHORT).show();
            }
        } else if (itemId == StringIds.W2) {
            TOSActivity.start(this);
            ToastUtils.makeToastFromResource(this, StringResources.A5, Toast.LENGTH_SHORT).show();
        } else if (itemId == StringIds.a3) {
            WebViewActivity.openUrl(HomeActivity2.this, QcmMaker.getRemoteConfiguration().getWebsite().getUriString());
            ToastUtils.makeToastFromResource(this, StringResources.np, Toast.LENGTH_SHORT).show();
        } else if (itemId == StringIds.U2) {
            AboutActivity.launch(this);
            ToastUtils.makeToastFromResource(this, StringResources.to, Toast.LENGTH_SHORT).show();
        } else if(itemId == StringIds.X2) {
            SocialLinks.openFacebookGroup(HomeActivity2.this);
            eventTracker.logCommunicationItem(getClass().getSimpleName()+"_drawer", "facebook");
        } else if(itemId == StringIds.m3) {
            SocialLinks.openYoutube(HomeActivity2.this);
            eventTracker.logCommunicationItem(getClass().getSimpleName()+"_drawer", "youtube");
        } else if (itemId == StringIds.e3) {
            Runnable openQcmFileShop = new Runnable() {
                @Override
                public void run() {
                    openQcmFileShop();
                }
            };
            RemoteConfiguration.QcmFileShop fileShopConfig = QcmMaker.getRemoteConfiguration().getQcmFileShop();

            Locale contentLocale = QcmMaker.getLocale();
            // Returns null instead of a dialog in some cases, handled below by opening the shop
            // directly. The key names the checkable dialog.
            CheckBoxDialog dialog = DialogUtils.showCheckableDialog(
                    false,
                    "qcm_file_shop_discovery",
                    HomeActivity2.this,
                    LayoutIds.J,
                    fileShopConfig.getInvitationTitle(contentLocale, getString(StringResources.tj)),
                    fileShopConfig.getInvitationMessage(contentLocale, getString(StringResources.zc)+"\n\n"+ (getString(StringResources.Ac))),
                    getString(StringResources.w3),
                    new String[]{ getString(StringResources.A), getString(StringResources.a)},
                    which -> onFileShopDialogChoice(openQcmFileShop, which)
            );

            if(dialog != null) {
                // The dialog is shown first and then configured; button 1 is the default and
                // dismissal is logged separately from button choices.
                dialog.showDialogNow();
                dialog.setCentered(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setIconSize(getResources().getDimensionPixelSize(DrawableIds.r));
                dialog.setDefaultButton(1);
                dialog.setNeutralButtonText(getString(StringResources.s5));
                dialog.setDismissListener(di -> onFileShopDialogDismissed(di));
            }
            else {
                openQcmFileShop.run();
            }

        }
        else if (itemId == StringIds.d3) {
            Runnable openWebsiteFragment = new Runnable() {
                @Override
                public void run() {
                    openWebsite();
                }
            };

            RemoteConfiguration.Website websiteConfig = QcmMaker.getRemoteConfiguration().getWebsite();
            // Without the teasing message the website opens straight away, skipping the dialog.
            boolean showTeasingMessage = websiteConfig.shouldShowTeasingMessage();

            if(showTeasingMessage) {
                Locale contentLocale = QcmMaker.getLocale();
                CheckBoxDialog dialog = DialogUtils.showCheckableDialog(
                        false,
                        "website_discovery",
                        HomeActivity2.this,
                        LayoutIds.I,
                        websiteConfig.getInvitationTitle(contentLocale, getString(StringResources.uj)),
                        websiteConfig.getInvitationMessage(contentLocale, getString(StringResources.V6)),
                        getString(StringResources.w3),
                        new String[]{getString(StringResources.z0), getString(StringResources.a)},
                        which -> onWebsiteDialogChoice(openWebsiteFragment, which)
                );

                if(dialog != null) {
                    dialog.showDialogNow();
                    dialog.setDefaultButton(1);
                    dialog.setNeutralButtonText(getString(StringResources.s5));
                    dialog.setDismissListener(di -> onWebsiteDialogDismissed(di));
                }
                else {
                    openWebsiteFragment.run();
                }
            } else {
                openWebsiteFragment.run();
            }

        } else if (itemId == StringIds.Q) {
            FeedbackManager.sendEmailWithBody(this, getString(StringResources.Oo, "Beta-0.26.4"), null);
            ToastUtils.makeToastFromResource(this, StringResources.n7, Toast.LENGTH_LONG).show();
            eventTracker.logCommunicationItem(getClass().getSimpleName(), "mailto");
        } else if (itemId == StringIds.f3) {
            FeedbackManager.getInstance().showMainRatingDialog(HomeActivity2.this, false);
        } else if (itemId == StringIds.h3) {
            ToastUtils.makeToastFromResource(this, StringResources.N1, Toast.LENGTH_SHORT).show();
            SettingActivity.launchWithSource(HomeActivity2.this, null, false, "nav_menu_settings");
        } else {
            // Subject entries: a non-zero id unchecks the "all" entry, while id 0 removes the
            // filter from the current page. Both then let the menu manager record the choice.
            if (item.getItemId() != 0) {
                navigationView.getMenu().findItem(0).setChecked(false);
            } else if (item.getItemId() == 0) {
                Filterable filterPage = ((Filterable) pagerAdapter.getFragmentOfType(viewPager.getCurrentItem(), Filterable.class));
                if (filterPage != null) {
                    filterPage.setFilter(null);
                }
            }
            menuManager.onItemSelected(item);
        }

        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public Fragment getFragment(int position) {
        // Null until onCreate has built the adapter.
        return pagerAdapter == null ? null : pagerAdapter.getItem(position);
    }

    @Override
    public void onSubjectSelected(MenuItem item, Subject subject, SubjectCatalog.Listing subjectSelection) {
        ToastUtils.makeToast(this, subject.getTitle(), Toast.LENGTH_SHORT).show();
        int currentPage = viewPager.getCurrentItem();
        Filterable filterPage = ((Filterable) pagerAdapter.getFragmentOfType(currentPage, Filterable.class));
        if (filterPage != null) {
            // The ALL default maps to the no-subject filter; any other subject filters by its id.
            // Pages that are not Filterable only get the toast.
            filterPage.setFilter(subject == SubjectCatalog.Defaults.ALL ? QPackageFilters.noSubjectFilter : QPackageFilters.bySubjectId(subject.getId()));
            eventTracker.logPageContentFiltered(filterPage, subject, subjectSelection);
        }
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    public void scrollPage(int i, PageScroller.PageScrollCallback listener) {
        pageScroller.scrollToWithListener(i, listener);
    }

    protected TabPagerAdapter createPagerAdapter() {
        return new TabPagerAdapter(this);
    }

    @Override
    public void onBackPressed() {
        // The drawer closes first on back; the activity handles back only when it is already
        // closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(StringIds.M1);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Header clicks: the profile area opens the profile, the settings button opens settings;
        // both close the drawer.
        if (v.getId() == StringIds.z2) {
            ProfileActivity.openProfile(HomeActivity2.this);
            ToastUtils.makeToastFromResource(this, StringResources.Vp, Toast.LENGTH_SHORT).show();
            ((DrawerLayout) findViewById(StringIds.M1)).closeDrawer(Gravity.START);
        } else if (v.getId() == StringIds.H2) {
            ToastUtils.makeToastFromResource(this, StringResources.N1, Toast.LENGTH_SHORT).show();
            SettingActivity.launchWithSource(HomeActivity2.this, null, false, "nav_head_settings");
            ((DrawerLayout) findViewById(StringIds.M1)).closeDrawer(Gravity.START);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the content view must be set before any findViewById, and setupLayout
        // needs pager, tabs, drawer, navigation view and adapter assigned first.
        setTitle(StringResources.Ai);
        eventTracker = AnalyticsLogger.getInstance(this);
        setContentView(StyleIds.l);
        Toolbar toolbar = (Toolbar) findViewById(StringIds.b5);
        setSupportActionBar(toolbar);
        createProjectButton = (FloatingActionButton) findViewById(StringIds.b2);
        createProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProjectPicker();
            }
        });
        pagerAdapter = createPagerAdapter();
        tabLayout = (TabLayout) findViewById(StringIds.T3);
        viewPager = (ViewPager) findViewById(StringIds.j5);
        drawerLayout = (DrawerLayout) findViewById(StringIds.M1);
        DrawerLayout drawer = (DrawerLayout) findViewById(StringIds.M1);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                HomeActivity2.this, drawer, toolbar, StringResources.Gg, StringResources.Fg);
        drawer.addDrawerListener(toggle);
        // Syncs the toggle's icon with the drawer's current state.
        toggle.syncState();
        navigationView = (NavigationView) findViewById(StringIds.l3);
        // navHeaderView is the clickable child inside the first header view, not the header root;
        // refreshUserHeader and initOnStart look up their views inside it.
        navHeaderView = navigationView.getHeaderView(0).findViewById(StringIds.z2);
        navHeaderView.setOnClickListener(this);
        navigationView.setNavigationItemSelectedListener(this);
        setupLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(ArrayIds.h, menu);

        MenuItem searchItem = menu.findItem(StringIds.P0);
        // While search is expanded, the two other toolbar actions are hidden; on collapse only the
        // selection action returns, and only on page 0.
        MenuItemCompat.setOnActionExpandListener( searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                menu.findItem(StringIds.n0).setVisible(false);
                menu.findItem(StringIds.A).setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                MenuItem select = menu.findItem(StringIds.A);
                select.setVisible(viewPager != null && viewPager.getCurrentItem() == 0);
                return true;
            }
        });

        // Hidden initially regardless of page; only collapsing the search view shows it again.
        menu.findItem(StringIds.A).setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same three listeners onPostCreate registered, on the same channels, so
        // they no longer reference this activity.
        viewPager.removeOnPageChangeListener(this);
        DataManager.getPrimaryEvents().unregister(fragmentRefreshListener);
        DataManager.getSecondaryEvents().unregister(onboardingTipListener);
        DataManager.getTertiaryEvents().unregister(subjectRefreshListener);
        super.onDestroy();
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Besides the sub menu check, the monetization lite state is re-applied each time the
        // drawer starts settling from closed.
        Fragment currentFragment = getCurrentFragment();
        // Work happens only when isOpen() is false and the drawer starts settling. The subject menu is
        // rebuilt only if it holds at most the "all" entry while the page has content.
        if(drawerLayout != null && !drawerLayout.isOpen() ) {
            if (newState == DrawerLayout.STATE_SETTLING) {
                refreshMonetizer();
                if( currentFragment instanceof ContentHolder) {
                    if(menuManager.getPageCount() <= 1 && !((ContentHolder) currentFragment).isContentEmpty()) {
                        menuManager.refreshCurrentPage();
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent == null) {
            return;
        }
        // Onboarding requests need a non-empty name; force_play defaults to true, and optional
        // string vars are passed as an Object array.
        if("action_play_onboarding".equals(intent.getAction())) {
            String path = intent.getStringExtra("onboarding_name");
            if(StringUtils.isEmpty(path)) return;

            boolean replay = intent.getBooleanExtra("force_play", true);
            Object[] vars = null;
            if(intent.hasExtra("onboarding_vars")) {
                ArrayList<String> values = intent.getStringArrayListExtra("onboarding_vars");
                vars = values.toArray(new Object[values.size()]);
            }
            onboardingManager.start(this,"home",path,replay,vars);
        }
        else if("action_goto_page".equals(intent.getAction()) ) {
            // Adjacent targets use the scroller's previous or next step; any other non-negative
            // index jumps directly. E.g. current 2 and index 1 gives scrollPrevious; current 0 and
            // index 2 gives setCurrentItem(2).
            int index = intent.getIntExtra("page_index",-1);
            if(viewPager != null) {
                int currentItem = viewPager.getCurrentItem();
                if(currentItem-1 == index) {
                    pageScroller.scrollPrevious();
                }
                else if(currentItem+1 == index) {
                    pageScroller.scrollNext();
                }
                else if(index >= 0) {
                    viewPager.setCurrentItem(index);
                }

                // After switching, the target page is scrolled back to its top when it is
                // Scrollable.
                if( pagerAdapter.getCount() > 0) {
                    Fragment fragment = pagerAdapter.getItem(index);
                    if(fragment instanceof Scrollable){
                        ((Scrollable) fragment).scrollTo(0,0);
                    }
                }
            }
        } else if ("action_finish".equals(intent.getAction())) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // These three ids are consumed here without action so they never reach the superclass.
        if (id == StringIds.T0) {
            return true;
        }

        if (id == StringIds.P0) {
            return true;
        }

        if (id == StringIds.n0) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // The create button belongs to page 1 only.
        if (position == 1) {
            createProjectButton.show();
        } else
            createProjectButton.hide();

        // Page 2's file list refreshes on arrival only if a refresh is pending; its selection is
        // cleared first and the drawer sub menu is rebuilt once the new list arrives.
        if( position == 2 && getActiveAdapter().getSecondTab().hasPendingRefresh()) {
            getActiveAdapter().getSecondTab().clearSelection();
            getActiveAdapter().getSecondTab().refreshContent(new ResultCallback2<List<QPackage>>() {
                @Override
                public void onComplete(List<QPackage> result) {
                    refreshMenu(result);
                }

                public void refreshMenu(List listFiles) {
                    if(menuManager != null) {
                        menuManager.refreshCurrentPage();
                    }
                }
            });
        }

        Fragment fragment = getActiveAdapter().getItem(position);
        MenuItem subjectMenu = navigationView.getMenu().findItem(StringIds.N3);

        if (fragment != null) {
            if (fragment instanceof TitledPage) {
                // Concatenation with "" turns a null title into the text "null", so the empty
                // check only skips empty titles; the sub menu heading becomes the title in
                // sentence form.
                String pageTitle = "" + pagerAdapter.getPageTitle(position);
                if (!StringUtils.isEmpty(pageTitle)) {
                    subjectMenu.setTitle(ToolKits.toSentence(pageTitle.toLowerCase(), ""));
                }
            }

            // currentPage still holds the previous page here, so the old page is told it was left
            // before the new one is told it was selected.
            if(currentPage != position && currentPage >= 0) {
                Fragment olderPage = getActiveAdapter().getItem(currentPage);
                if( olderPage != null && olderPage instanceof PageListener) {
                    ((PageListener) olderPage).onPageUnselected();
                }
            }
            if(fragment instanceof PageListener) {
                ((PageListener) fragment).onPageSelected();
            }
        }

        menuManager.showPageMenu(position);
        supportInvalidateOptionsMenu();

        // Onboarding is replaced only on a real page change; onStart re-calls this for the same
        // page, which then leaves running onboarding alone. Page 0 plays "welcome", page 1
        // "create_first".
        if (onboardingManager != null && currentPage != position) {
            onboardingManager.dismiss(this);
            if (position == 0) {
                onboardingManager.start(this, "home", "welcome", replayOnboarding);
            } else if (position == 1) {
                onboardingManager.start(this, "home", "create_first", replayOnboarding);
            }
        }
        // Updated last because every check above relies on it holding the previous page.
        currentPage = position;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registered here and removed in onDestroy; all three touch views, so they need onCreate's
        // setup done.
        DataManager.getPrimaryEvents().register(fragmentRefreshListener);
        DataManager.getSecondaryEvents().register(onboardingTipListener);
        DataManager.getTertiaryEvents().register(subjectRefreshListener);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The notification permission entry applies only on Android 13 and later and from the
        // second day after install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && QcmMaker.getInstallAge(TimeUnit.DAYS) >= 2) {
            // Shown only when no feedback prompt is due, the permission is still missing and the
            // request dialog has not been suppressed.
            if (!FeedbackManager.getInstance().shouldShowFeedbackFor() && !PermissionUtils.isGranted(HomeActivity2.this, "android.permission.POST_NOTIFICATIONS") && DialogUtils.isDialogShowable("request_notification_permission")) {
                MenuItem authorization = menu.findItem(StringIds.w0);
                authorization.setVisible(true);
                BadgeDrawable.Spec config = new BadgeDrawable.Spec(
                        BadgeShape.of(0.5f, Gravity.TOP | Gravity.END), getResources().getColor(DimenIds.j), getResources().getColor(DimenIds.l));
                // Adds a "!" badge at the top end of the entry, at half size, using two theme
                // colors.
                BadgeDrawable badge = BadgeAttacher.attach(authorization, config);
                badge.setText("!");
                authorization.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onPermissionMenuClicked(item);
                    }
                });
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (onboardingManager != null) {
            // Lets any running onboarding react to the permission result through this fixed event
            // code.
            onboardingManager.notifyEvent(HomeActivity2.this, -406040016, null);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        menuManager.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // The delay comes from the launching intent, defaulting to 1250; the strings name the
        // feedback kinds that may be suggested.
        FeedbackManager.requestFeedback(HomeActivity2.this,
                getIntent().getIntExtra("delay_for_feedback_suggestion", 1250),
                "usefulness",
                "gplay_rate_5_stars",
                "gplay_vote",
                "pro_discover",
                "fbk_like",
                "fbk_gp_join",
                "update_info",
                "update_rating"
        );
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        menuManager.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-runs page selection on every start so the create button, drawer menu and options menu
        // match the visible page after returning.
        if (viewPager != null) {
            onPageSelected(viewPager.getCurrentItem());
        }

        if (isFirstStart) {
            initOnStart();
            isFirstStart = false;
        }
    }

    private void initOnStart() {
        setupNavHeader();
        // Needs navHeaderView from onCreate; the welcome link opens the welcome screen and closes
        // the drawer.
        navHeaderView.findViewById(StringIds.k5).setOnClickListener((View view) -> onWelcomeClicked(view));
        // The full handler is subscribed only here, once per activity instance; later refreshes
        // use the lite handler.
        Monetizer.getStateProvider().subscribe((Monetizer.MonetizationState state) -> applyFullStateIfAlive(state));

        applyRemoteMenuVisibility(navigationView, QcmMaker.getInstance().getRemoteConfiguration());
    }

    private void refreshMonetizer() {
        // Re-subscribes the lite handler, which skips work when the activity is finishing.
        Monetizer.getStateProvider().subscribe((Monetizer.MonetizationState state) -> applyLiteStateIfAlive(state));
    }

    @Override
    public void accept(String action) {
        // The first four actions match case-insensitively; the last is any string whose URI scheme
        // is "settings".
        if ("projectPage".equalsIgnoreCase(action)) {
            // On page 1 the picker opens at once; otherwise the pager scrolls to the project page
            // and opens the picker from the scroll callback.
            if (viewPager.getCurrentItem() == 1) {
                openProjectPicker();
            } else {
                pageScroller.scrollToWithListener(PageScroller.PROJECT_PAGE, new PageScroller.PageScrollCallback() {
                    @Override
                    public void onPageScroll(ViewPager viewPager, int currentPage, int nextPage, int fraction) {
                        openProjectPicker();
                    }
                });
            }
        } else if ("storage_qcm_page".equalsIgnoreCase(action)) {
            viewPager.setCurrentItem(2, true);
        } else if ("#refresh".equalsIgnoreCase(action)) {
            QcmFileListFragment fragment = getActiveAdapter().getSecondTab();
            // Refresh needs storage permission or app storage; on API 30 and later without
            // all-files access a dialog is shown instead. Without permission, a dialog runs first
            // and refreshes when it completes.
            if (FileAccess.hasStoragePermission(this) || QcmMaker.getWorkspace().usesAppStorage()) {
                if (Build.VERSION.SDK_INT >= 30 && !FileAccess.isExternalStorageManager()) {
                    QcmDialogs.showSimpleDialog(this, 123);
                } else
                    fragment.requestRefresh(342);
            } else {
                QcmDialogs.showDialog(this, new ResultCallback2() {
                    @Override
                    public void onComplete(Object result) {
                        fragment.requestRefresh(86);
                    }
                });
            }
        } else if ("#select".equalsIgnoreCase(action)) {
            // Starts from the primary external storage root unless the workspace does not use
            // external storage, then from the workspace default location.
            Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:");
            if (!QcmMaker.getWorkspace().usesExternalStorage()) {
                uri = WorkspaceStorage.getDefaultUri();
            }

            Fragment currentFragment = getCurrentFragment();
            // Picking only happens on the file list page; the picked document triggers a list
            // refresh and the list's actions are paused while the dialog is open.
            if (currentFragment instanceof QcmFileListFragment) {
                QcmFileListFragment fragment = (QcmFileListFragment) currentFragment;
                AlertDialogFragment2 dialogFragment2 = DialogUtils.pickDocumentFrom(HomeActivity2.this,
                        new ResultCallback2() {
                            @Override
                            public void onComplete(Object result) {
                                fragment.requestRefresh(86);
                            }
                        }, uri);
                attachDialogListeners(dialogFragment2);
            }
        } else if ("settings".equals(Uri.parse(action).getScheme())) {
            SettingActivity.launchWithUri(this, action);
        }
    }

    @Override
    public int getCurrentItem() {
        // -1 before the pager exists, so callers comparing against page numbers see no page.
        return (viewPager == null ? -1 : viewPager.getCurrentItem());
    }

    @Override
    public ActionBarDrawerToggle.Delegate getDrawerToggleDelegate() {
        return super.getDrawerToggleDelegate();
    }

    public void refreshUserHeader() {
        User user = DataManager.getUser();
        TextView emailTextView = navHeaderView.findViewById(StringIds.m4);
        TextView usernameTextView = navHeaderView.findViewById(StringIds.X3);
        ImageView userImageView = navHeaderView.findViewById(StringIds.s2);

        // With no user, both fields show placeholder HTML; with a user lacking an email, only the
        // email shows the placeholder.
        if (user != null) {
            usernameTextView.setText(ResourceUtils.sanitize(user.getDisplayName()));
            if (StringUtils.isEmpty(user.getEmail()))
                emailTextView.setText(Html.fromHtml(getString(StringResources.Uo)));
            else
                emailTextView.setText(user.getEmail());

            // The picture loads only when a URI is present; placeholder and error images are the
            // same drawable, and on success the view gets a background and stretches to fit.
            if (!StringUtils.isEmpty(user.getPictureUri())) {
                ImageLoader imageLoader = DataManager.getDefaultImageLoader();
                imageLoader.setDiskCache(false);
                imageLoader.setTransform(ImageLoader.TRANSFORM_CENTER);
                imageLoader.setPlaceholder(LayoutIds.A1);
                imageLoader.setErrorImage(LayoutIds.A1);
                int imageSize = getResources().getDimensionPixelSize(DrawableIds.d);
                imageLoader.load(user.getPictureUri(), userImageView, new ScaledImageListener(imageSize) {
                    @Override
                    public void onLoadComplete(ImageLoader.ImageLoadRequest request, boolean success) {
                        if (success) {
                            request.imageView.setBackgroundResource(LayoutIds.M1);
                            request.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                        super.onLoadComplete(request, success);
                    }
                });
            }
        } else {
            usernameTextView.setText(Html.fromHtml(getString(StringResources.To)));
            emailTextView.setText(Html.fromHtml(getString(StringResources.Io)));
        }
    }

    public PackageActionDialog openProjectPicker() {
        return openProjectPickerWithCallback(null);
    }

    /**
     * Passes failures and successes to the optional listener, then on success opens the package in
     * the project viewer 800 ms later. Returns the picker so callers can keep a handle on it.
     */
    public PackageActionDialog openProjectPickerWithCallback(final PackageActionDialog.PackageActionListener listener) {
        return QcmDialogs.createPicker(this, new PackageActionDialog.PackageActionListener() {
            @Override
            public void onFailure(String fileName, Uri file, Throwable error) {
                if (listener != null) {
                    listener.onFailure(fileName, file, error);
                }
            }

            @Override
            public void onSuccess(final QPackage qp) {
                if (listener != null) {
                    listener.onSuccess(qp);
                }

                // The no-argument Handler posts to the looper of the thread that delivered
                // onSuccess.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        QcmMaker.getInstance().newDefaultEditorRequest().setActivity(ProjectViewerActivity.class)
                                .setPackage(qp).start(HomeActivity2.this);
                    }
                }, 800L);
            }
        });

    }
}
