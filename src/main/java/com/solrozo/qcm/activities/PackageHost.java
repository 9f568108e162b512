package com.solrozo.qcm.activities;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.qmaker.core.entities.Property;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.PayLoad;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.io2.PictureLoader;
import app.ui.summary.PackageSummaryHolder;
import callbacks.LoadTask;
import data.DataManager;
import data.PackageStore;
import data.SummaryPresenter;
import images.ImageLoader;
import processing.MemoryStore;
import promise.Promise;
import res.R;
import tasks.BackgroundTask;
import tasks.Task;
import toolkit.Navigator;

/**
 * Base of the screens that show one package: it reads the package at the intent's uri (or the one
 * given) through a package store, binds its summary into the layout's summary views and tells the
 * bound views of the events of the package's system. Subclasses hook in where the package is read
 * (onPackageRead / onPackageLoaded), fails (onPackageReadError / onLoadFailed), is bound
 * (onSummaryBound / onBindPackage) or clicked (onSummaryViewClick / onPackageViewClick); each
 * hook has the two names the screens use, the first one calling the second.
 */
public abstract class PackageHost extends AppCompatActivity implements SummaryPresenter,
        PackageSummaryHolder.PackageActionListener, QSystem.EventListener, Navigator {

    /**
     * The uris of the packages opened in a host (or handed to one to edit), oldest first.
     */
    static final Set<String> trackedUris = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Ids of the editor requests whose package was opened in a host.
     */
    static final Set<String> openedIds = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * The hosts alive, to be told of what the editor gives back.
     */
    static final List<PackageHost> hosts = new CopyOnWriteArrayList<>();

    protected PackageSummaryHolder summaryHolder;
    protected PackageSummaryHolder holder;
    protected Toolbar toolbar;
    protected CollapsingToolbarLayout collapsingToolbar;
    protected String filePath;
    PackageStore store;
    QPackage qPackage;
    QSystem system;
    LoadTask packagePromise;
    PictureLoader pictureLoader;
    ImageLoader imageLoader;
    QPackage imageLoaderPackage;
    final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void trackFile(String path) {
        if (path != null)
            trackedUris.add(path);
    }

    /**
     * A content uri handed from a host to the editor, tracked as any opened file.
     */
    public static void recordContentUri(String uri) {
        trackFile(uri);
    }

    public static void openById(String id) {
        if (id != null)
            openedIds.add(id);
    }

    /**
     * The editor has given a package back (its uri, or an intent holding it): every host that shows
     * it reads it again.
     */
    public static void onEditorResult(Object data) {
        String uri = data instanceof android.content.Intent ? ((android.content.Intent) data).getDataString()
                : data instanceof Uri || data instanceof String ? data.toString()
                : data instanceof QPackage ? ((QPackage) data).getUriString() : null;
        if (uri == null)
            return;
        for (PackageHost host : hosts) {
            if (uri.equals(host.filePath) && !host.isFinishing()) {
                host.invalidatePackage();
                host.loadCurrent();
            }
        }
    }

    protected void rememberUri(String uri) {
        trackFile(uri);
    }

    /**
     * Shows the layout and loads the package at the intent's uri through the store.
     */
    protected void setContentLayout(int layout, PackageStore store) {
        loadPackageFromIntent(layout, store);
    }

    protected void loadPackageFromIntent(int layout, PackageStore store) {
        loadPackageFromIntent2(layout, store, getIntent().getDataString());
    }

    protected void loadPackageFromIntent2(int layout, PackageStore store, String uri) {
        this.store = store;
        setContentView(layout);
        initViews();
        filePath = uri;
        rememberUri(uri);
        loadCurrent();
    }

    /**
     * Finds the toolbar views and makes the summary holder over the whole layout.
     */
    protected void initViews() {
        hosts.add(this);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        AppBarLayout appBar = findViewById(R.id.app_bar);
        if (appBar != null)
            appBar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) this::onAppBarOffsetChanged);
        summaryHolder = holder = new PackageSummaryHolder(this, this);
        onSummaryHolderCreated(summaryHolder);
    }

    /**
     * Called once the summary holder exists, before any package is bound.
     */
    protected void onSummaryHolderCreated(PackageSummaryHolder holder) {
    }

    /**
     * The app bar moved: verticalOffset runs from 0 (expanded) to minus its scroll range.
     */
    protected void onAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
    }

    /**
     * Reads the package at filePath and shows it; the task ends with the package shown.
     */
    protected LoadTask loadCurrent() {
        final LoadTask task = new LoadTask();
        packagePromise = task;
        final String uri = filePath;
        if (uri == null) {
            onPackageReadError(null, new IllegalArgumentException("No package to open"));
            task.reject(new IllegalArgumentException("No package to open"));
            return task;
        }
        final boolean refreshed = store == null || !store.contains(uri);
        loadSource(uri).thenOn(result -> {
            if (isFinishing() || isDestroyed()) {
                task.cancel();
                return;
            }
            QPackage read = (QPackage) result;
            setPackage(read);
            onPackageReady(read);
            if (onPackageRead(read, refreshed))
                task.resolve(read);
            else {
                Throwable refused = new SecurityException("Access refused to " + uri);
                onPackageReadError(uri, refused);
                task.reject(refused);
            }
        }).onError(error -> {
            if (isFinishing() || isDestroyed())
                return;
            onPackageReadError(uri, error);
            task.reject(error);
        });
        return task;
    }

    protected Promise reloadPackage() {
        return loadCurrent();
    }

    public void reloadContent() {
        invalidatePackage();
        loadCurrent();
    }

    /**
     * The load of the shown package; it ends with the package once it is shown.
     */
    public Promise getPackagePromise() {
        return packagePromise != null ? packagePromise : loadCurrent();
    }

    protected Promise loadSource(String uri) {
        return MemoryStore.getDefault().execute(createLoadTask(uri));
    }

    protected Task createLoadTask(final String path) {
        final PackageStore source = store != null ? store : DataManager.getDefaultStore();
        return BackgroundTask.create(() -> source.load(path));
    }

    /**
     * The next load reads the package from its source again.
     */
    protected void invalidatePackage() {
        if (store != null)
            store.invalidate(filePath);
    }

    private void setPackage(QPackage read) {
        if (system != null)
            system.unregisterEventListener(this);
        qPackage = read;
        system = read.getSystem();
        if (system != null)
            system.registerEventListener(this);
    }

    /**
     * The package is read and held, before onPackageRead.
     */
    protected void onPackageReady(QPackage pkg) {
    }

    /**
     * False refuses the package: it is then not shown, as a failed read.
     */
    protected boolean onPackageRead(QPackage read, boolean rebuilt) {
        return onPackageLoaded(read, rebuilt);
    }

    protected boolean onPackageLoaded(QPackage pkg, boolean refreshed) {
        bindSummary(summaryHolder);
        invalidateOptionsMenu();
        return true;
    }

    protected void onPackageReadError(String tag, Throwable error) {
        onLoadFailed(tag, error);
    }

    /**
     * Tells the user the package can't be opened and closes the screen.
     */
    protected void onLoadFailed(String uri, Throwable e) {
        Log.e("PackageHost", "Can't open " + uri, e);
        Toast.makeText(this, R.string.msg_error, Toast.LENGTH_LONG).show();
        finish();
    }

    protected void bindSummary(PackageSummaryHolder h) {
        h.bindPackageWithListener(qPackage, this);
    }

    /**
     * Shows the held package again.
     */
    protected void refresh() {
        if (qPackage != null)
            bindSummary(summaryHolder);
    }

    protected void refreshViews() {
        refresh();
    }

    /**
     * The play action is offered only for a package that has questions.
     */
    protected void updatePlayableState() {
        if (summaryHolder != null && qPackage != null)
            summaryHolder.actionView.setEnabled(qPackage.getSummary().getConfig().getTotalQuestionCount() > 0);
    }

    public QPackage getQPackage() {
        return qPackage;
    }

    public QPackage getPackage() {
        return getQPackage();
    }

    public String getFileUri() {
        return filePath;
    }

    public String getEditingSignature() {
        return getFileUri();
    }

    public Uri getEditingUri() {
        return filePath == null ? null : Uri.parse(filePath);
    }

    @Override
    public boolean onPropertyClick(View itemView, Property property, int position) {
        return false;
    }

    @Override
    public boolean onCardClick(View itemView, SummaryPresenter presenter, QPackage qPackage) {
        return onSummaryViewClick(itemView, presenter, qPackage);
    }

    @Override
    public void onPackageSaved(View view, SummaryPresenter presenter, QPackage qPackage, boolean forced) {
        onSummaryRefreshed(view, presenter, qPackage, forced);
    }

    @Override
    public void onPackageRefresh(View view, SummaryPresenter presenter, QPackage qPackage) {
        onSummaryBound(view, presenter, qPackage);
    }

    /**
     * True when the click on a summary view is handled.
     */
    public boolean onSummaryViewClick(View anchor, SummaryPresenter presenter, QPackage qPackage) {
        return onPackageViewClick(anchor, presenter, qPackage);
    }

    public boolean onPackageViewClick(View anchor, SummaryPresenter presenter, QPackage qPackage) {
        return false;
    }

    /**
     * The summary views show the package.
     */
    public void onSummaryBound(View container, SummaryPresenter presenter, QPackage qPackage) {
        onBindPackage(container, presenter, qPackage);
    }

    public void onBindPackage(View container, SummaryPresenter presenter, QPackage qPackage) {
    }

    /**
     * The package was refreshed from its file; changed when it was synced first.
     */
    public void onSummaryRefreshed(View container, SummaryPresenter presenter, QPackage qPackage, boolean changed) {
    }

    @Override
    public void addListener(Listener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * One loader per package, so that what is dropped from its caches is dropped for every view.
     */
    @Override
    public ImageLoader getImageLoader(QPackage qPackage) {
        if (qPackage == null)
            return DataManager.getDefaultImageLoader();
        if (imageLoader == null || imageLoaderPackage != qPackage) {
            imageLoader = DataManager.getImageLoader(qPackage);
            imageLoaderPackage = qPackage;
        }
        return imageLoader;
    }

    @Override
    public PictureLoader getPictureLoader() {
        if (pictureLoader == null)
            pictureLoader = new PictureLoader(this, system, PictureLoader.httpUrlResolver);
        return pictureLoader;
    }

    /**
     * Events of the shown package's system reach the bound views on the main thread.
     */
    @Override
    public void onEvent(final QSystem system, final int type, String eventName, int eventType, PayLoad payLoad) {
        Object target = payLoad == null || payLoad.length() == 0 ? null : payLoad.getVariable(0);
        final String uri = target instanceof QPackage ? ((QPackage) target).getUriString() : null;
        if (uri == null)
            return;
        runOnUiThread(() -> {
            for (Listener listener : listeners)
                listener.onEvent(system, type, uri, this);
        });
    }

    @Override
    protected void onDestroy() {
        hosts.remove(this);
        if (system != null)
            system.unregisterEventListener(this);
        if (summaryHolder != null)
            summaryHolder.detachPresenter();
        super.onDestroy();
    }
}
