package com.solrozo.qcm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.maker.R;
import com.solrozo.qcm.page.settings.StorageAccessSettingPage;
import com.solrozo.qcm.page.settings.WorkspaceSettingPage;

import java.util.ArrayList;
import java.util.List;

import core.BackHandler;
import host.HostListener;

/**
 * The settings screen. It hosts one settings page at a time, picked by a path such as
 * "/workspace" or "/workspace/permissions" (also written as a link "settings:///workspace/permissions"):
 * the workspace page (tab mode, main directory) and, under it, the storage access page (granted
 * folders, full file access). Parts that add to the options menu register a {@link SettingsListener},
 * those following the page changes a {@link HostListener}.
 */
public class SettingActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Intent extra: the page path to show.
     */
    public static final String EXTRA_PATH = "path";
    /**
     * Intent extra: where the screen was opened from (a menu entry, a dialog link ...).
     */
    public static final String EXTRA_SOURCE = "source";
    public static final String SCHEME = "settings";
    public static final String PATH_WORKSPACE = "workspace";
    public static final String PATH_PERMISSIONS = "workspace/permissions";

    /**
     * Told when the options menu is being prepared, so it can add or update its items.
     */
    public interface SettingsListener {
        void onPrepareMenu(Menu menu);
    }

    final List<SettingsListener> menuListeners = new ArrayList<>();
    final List<HostListener> fragmentListeners = new ArrayList<>();
    Menu optionsMenu;

    /**
     * Opens a link read from a message: a settings path or "settings:" link opens that page here,
     * any other link goes to the app's link handler.
     */
    public static void openLink(FragmentActivity activity, String link) {
        if (isSettingsLink(link))
            start(activity, link);
        else
            QcmMaker.getLinkHandler().open(activity, link);
    }

    /**
     * Opens the settings page of the path or "settings:" link.
     */
    public static void openSettingsPath(FragmentActivity activity, String path) {
        start(activity, path);
    }

    /**
     * Opens the settings page of the "settings:" link (or plain path).
     */
    public static void openSettingsLink(Context context, String link) {
        start(context, link);
    }

    /**
     * Opens the settings page of the "settings:" link.
     */
    public static void startWithLink(Activity activity, String link) {
        start(activity, link);
    }

    /**
     * Opens the settings page of the "settings:" uri.
     */
    public static void launchWithUri(Activity activity, String uri) {
        start(activity, uri);
    }

    /**
     * Opens the settings at path (null: the first page), recording where it was opened from.
     * With clearTop an open settings screen is brought back instead of stacking a new one.
     */
    public static void launchWithSource(Activity activity, String path, boolean clearTop, String source) {
        Intent intent = newIntent(activity, path);
        intent.putExtra(EXTRA_SOURCE, source);
        if (clearTop)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * Opens the settings page of the path or link (null or empty: the first page).
     */
    public static void start(Context context, String pathOrLink) {
        Intent intent = newIntent(context, pathOrLink);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static Intent newIntent(Context context, String pathOrLink) {
        Intent intent = new Intent(context, SettingActivity.class);
        intent.putExtra(EXTRA_PATH, normalizePath(pathOrLink));
        return intent;
    }

    /**
     * True for a plain path ("/workspace/permissions/") or a "settings:" link.
     */
    static boolean isSettingsLink(String link) {
        if (TextUtils.isEmpty(link))
            return true;
        String scheme = Uri.parse(link).getScheme();
        return scheme == null || SCHEME.equalsIgnoreCase(scheme);
    }

    /**
     * "settings:///workspace/permissions", "/workspace/permissions/" and "workspace/permissions"
     * all give "workspace/permissions"; null gives "".
     */
    static String normalizePath(String pathOrLink) {
        if (pathOrLink == null)
            return "";
        String path = pathOrLink.trim();
        Uri uri = Uri.parse(path);
        if (SCHEME.equalsIgnoreCase(uri.getScheme())) {
            path = (uri.getAuthority() != null ? uri.getAuthority() : "") + (uri.getPath() != null ? uri.getPath() : "");
        }
        while (path.startsWith("/"))
            path = path.substring(1);
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    /**
     * The page shown at a path; an unknown path shows the first page.
     */
    static Fragment createPage(String path) {
        if (PATH_PERMISSIONS.equals(path))
            return new StorageAccessSettingPage();
        return new WorkspaceSettingPage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle(R.string.settings_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        if (savedInstanceState == null)
            showPath(getIntent().getStringExtra(EXTRA_PATH), false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra(EXTRA_PATH))
            showPath(intent.getStringExtra(EXTRA_PATH), true);
    }

    /**
     * Shows the page of the path; with addToBackStack the back key returns to the page before.
     * A page under "workspace/" is shown over the workspace page.
     */
    public void showPath(String path, boolean addToBackStack) {
        path = normalizePath(path);
        FragmentManager fm = getSupportFragmentManager();
        if (!addToBackStack && path.startsWith(PATH_WORKSPACE + "/")) {
            fm.beginTransaction().replace(R.id.setting_container, createPage(PATH_WORKSPACE)).commitNow();
            addToBackStack = true;
        }
        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction()
                .replace(R.id.setting_container, createPage(path), path);
        if (addToBackStack)
            transaction.addToBackStack(path);
        transaction.commit();
    }

    /**
     * The page on screen, or null before the first one is attached.
     */
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.setting_container);
    }

    /**
     * The options menu once it was created, else null.
     */
    public Menu getOptionsMenu() {
        return optionsMenu;
    }

    /**
     * The listener is told each time the options menu is prepared.
     */
    public void addMenuListener(SettingsListener listener) {
        if (!menuListeners.contains(listener))
            menuListeners.add(listener);
    }

    public void removeMenuListener(SettingsListener listener) {
        menuListeners.remove(listener);
    }

    /**
     * The listener is told of each page attached from now on.
     */
    public void addFragmentListener(HostListener listener) {
        if (!fragmentListeners.contains(listener))
            fragmentListeners.add(listener);
    }

    public void removeFragmentListener(HostListener listener) {
        fragmentListeners.remove(listener);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        for (HostListener listener : new ArrayList<>(fragmentListeners))
            listener.onFragmentAttached(fragment);
    }

    @Override
    public void onBackStackChanged() {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;
        for (SettingsListener listener : new ArrayList<>(menuListeners))
            listener.onPrepareMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BackHandler && ((BackHandler) fragment).handleBackPress())
            return;
        super.onBackPressed();
    }
}
