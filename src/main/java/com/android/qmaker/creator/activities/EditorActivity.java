package com.android.qmaker.creator.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.qmaker.core.app.editor.EditorHost;
import com.android.qmaker.core.providers.QcmFileContentProvider;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.QcmProvider;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.maker.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.core.AudioSource;
import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.io2.DeferredPromise;
import app.io2.ImportCallbacks;
import app.io2.PromiseFactory2;
import app.io2.ResourceMediaDataSource;
import app.qcm.editor.QcmEditorFragment;
import data.DataManager;
import documents.SaveTask;
import processing.MemoryStore;
import promise.Promise;
import tasks.BackgroundTask;

/**
 * The question editor: one page (a QcmEditorFragment) per question of a quiz file, swiped in a
 * pager. The file comes as the intent's data (EditorLauncher); it is read off the main thread, a
 * blank question is added when it has none, and pages may be added or removed. Edits are kept in
 * memory until saved from the menu, or when leaving after the user agrees; the contributors of
 * other screens (premium pages) may add to the options menu.
 */
public class EditorActivity extends AppCompatActivity implements EditorHost, QcmProvider, AudioSource,
        QcmEditorFragment.ResourceChangeListener, ViewPager.OnPageChangeListener {

    /**
     * Extra: the index of the question to open first.
     */
    public static final String EXTRA_QCM_INDEX = "qcm_index";
    static final String STATE_INDEX = "editor_current_index";
    static final String STATE_UNSAVED = "editor_unsaved";

    /**
     * Adds to the editor's options menu each time it is prepared.
     */
    public interface MenuContributor {
        void onPrepareMenu(Menu menu);
    }

    /**
     * A question of the file, with whether it was changed in this editor.
     */
    public static class EditedQcm {
        final Qcm qcm;
        final boolean edited;

        EditedQcm(Qcm qcm, boolean edited) {
            this.qcm = qcm;
            this.edited = edited;
        }

        public Qcm getQcm() {
            return qcm;
        }

        public boolean hasBeenEdited() {
            return edited;
        }
    }

    Toolbar toolbar;
    ViewPager viewPager;
    TextView pageCounter;
    PagesAdapter adapter;
    QcmFile qcmFile;
    String fileUri;
    int currentIndex = 0;
    boolean unsaved;
    Promise loadPromise;
    Promise savePromise;
    /** The questions the last save held out of the file's list. */
    List<Qcm> heldOut = new ArrayList<>();
    final Set<Qcm> editedQcms = Collections.newSetFromMap(new IdentityHashMap<>());
    final ConcurrentLinkedQueue<MenuContributor> menuContributors = new ConcurrentLinkedQueue<>();
    final com.quasatro.core.utils.Bundle editingBundle = new com.quasatro.core.utils.Bundle();
    final List<String> availablePaths = new ArrayList<>();
    final List<String> missedPaths = new ArrayList<>();
    final List<String> removedPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pageCounter = findViewById(R.id.page_counter);
        viewPager = findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(this);

        Intent intent = getIntent();
        Uri data = intent.getData();
        fileUri = data != null ? data.toString() : null;
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt(STATE_INDEX, 0);
            unsaved = savedInstanceState.getBoolean(STATE_UNSAVED, false);
        } else {
            currentIndex = intent.getIntExtra(EXTRA_QCM_INDEX, 0);
        }
        if (savedInstanceState != null && fileUri != null) {
            // The pages come back with the screen and find their question by index right after
            // onCreate, so the file is read at once.
            QcmFile file = DataManager.getInstance().readPackage(fileUri);
            if (file != null) {
                loadPromise = PromiseFactory2.resolve(file);
                onFileLoaded(file);
                return;
            }
        }
        loadFile();
    }

    /**
     * Reads the file off the main thread, then shows its questions; the screen closes when it
     * cannot be read.
     */
    Promise loadFile() {
        if (fileUri == null) {
            onLoadFailed(new IllegalArgumentException("No quiz file to edit"));
            return loadPromise = PromiseFactory2.reject(new IllegalArgumentException("No quiz file to edit"));
        }
        final String uri = fileUri;
        loadPromise = MemoryStore.getDefault().execute(BackgroundTask.create(() -> {
            QcmFile file = DataManager.getInstance().readPackage(uri);
            if (file == null)
                throw new IOException("Cannot read " + uri);
            return file;
        }));
        loadPromise.onSuccess(file -> onFileLoaded((QcmFile) file))
                .onError(error -> onLoadFailed(error));
        return loadPromise;
    }

    void onFileLoaded(QcmFile file) {
        if (isFinishing() || isDestroyed())
            return;
        qcmFile = file;
        if (file.getQcmList().isEmpty())
            file.getQcmList().add(new Qcm());
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(file.getTitle());
        adapter = new PagesAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        int index = Math.max(0, Math.min(currentIndex, file.getQcmCount() - 1));
        viewPager.setCurrentItem(index, false);
        currentIndex = index;
        refreshCounter();
        invalidateOptionsMenu();
        viewPager.post(() -> startEditing(currentIndex));
    }

    void onLoadFailed(Throwable error) {
        if (error != null)
            error.printStackTrace();
        if (isFinishing() || isDestroyed())
            return;
        Toast.makeText(this, R.string.message_failed_operation, Toast.LENGTH_LONG).show();
        finish();
    }

    void refreshCounter() {
        if (pageCounter != null && qcmFile != null)
            pageCounter.setText(getString(R.string.editor_page_counter, currentIndex + 1, qcmFile.getQcmCount()));
    }

    // ---- pages ---------------------------------------------------------------------------------

    /**
     * The pages of the file's questions; a page is looked up by its question, so removing one
     * shifts the others.
     */
    class PagesAdapter extends FragmentStatePagerAdapter {
        final Map<Integer, QcmEditorFragment> pages = new java.util.HashMap<>();
        /**
         * The questions shown, as last notified: a save leaves some out of the file's list while
         * it runs, and the pager must not see them go.
         */
        List<Qcm> shown = new ArrayList<>(qcmFile.getQcmList());

        PagesAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return QcmEditorFragment.newInstance(shown.get(position));
        }

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public void notifyDataSetChanged() {
            shown = new ArrayList<>(qcmFile.getQcmList());
            super.notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            QcmEditorFragment page = (QcmEditorFragment) super.instantiateItem(container, position);
            pages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            pages.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // A removed question's page goes away; the others are rebuilt at their new place.
            return POSITION_NONE;
        }

        QcmEditorFragment getPage(int position) {
            return pages.get(position);
        }
    }

    /**
     * The page shown, or null before the file is read.
     */
    public QcmEditorFragment getCurrentPage() {
        return adapter == null ? null : adapter.getPage(viewPager.getCurrentItem());
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    void startEditing(int position) {
        QcmEditorFragment page = adapter == null ? null : adapter.getPage(position);
        if (page != null && page.isAdded() && !page.isEditing())
            page.onEditingStarted();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The page left stores its question (its errors show when it is not valid) and stops; the new
     * one starts.
     */
    @Override
    public void onPageSelected(int position) {
        QcmEditorFragment previous = adapter == null ? null : adapter.getPage(currentIndex);
        if (previous != null && previous != adapter.getPage(position)) {
            previous.saveQcm();
            previous.onEditingStopped();
        }
        currentIndex = position;
        refreshCounter();
        startEditing(position);
        invalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Adds a blank question after the last one and shows it.
     */
    public void addQcm() {
        if (qcmFile == null)
            return;
        storeCurrentPage();
        Qcm qcm = new Qcm();
        qcmFile.getQcmList().add(qcm);
        markEdited(qcm);
        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(qcmFile.getQcmCount() - 1, true);
        refreshCounter();
    }

    /**
     * Removes the question shown, its page's new media rolled back; the file keeps at least one
     * (blank) question.
     */
    public void removeCurrentQcm() {
        if (qcmFile == null)
            return;
        int position = viewPager.getCurrentItem();
        QcmEditorFragment page = getCurrentPage();
        if (page != null) {
            page.onEditingStopped();
            page.deletePendingResources();
        }
        Qcm removed = adapter.shown.get(position);
        if (!qcmFile.getQcmList().remove(removed))
            heldOut.remove(removed);
        editedQcms.remove(removed);
        unsaved = true;
        if (qcmFile.getQcmList().isEmpty())
            qcmFile.getQcmList().add(new Qcm());
        adapter.notifyDataSetChanged();
        currentIndex = Math.min(position, qcmFile.getQcmCount() - 1);
        viewPager.setCurrentItem(currentIndex, false);
        refreshCounter();
        invalidateOptionsMenu();
    }

    void markEdited(Qcm qcm) {
        if (qcm != null)
            editedQcms.add(qcm);
        unsaved = true;
    }

    // ---- EditorHost, QcmProvider, AudioSource, ResourceChangeListener -------------------------

    /**
     * The file edited, null until it is read.
     */
    @Override
    public QcmFile getQcmFile() {
        return qcmFile;
    }

    @Override
    public QPackage getQPackage() {
        return qcmFile;
    }

    @Override
    public List<String> getAvailablePaths() {
        return availablePaths;
    }

    @Override
    public List<String> getMissedPaths() {
        return missedPaths;
    }

    @Override
    public List getPendingDeleteUris() {
        return removedPaths;
    }

    @Override
    public com.quasatro.core.utils.Bundle getEditingBundle() {
        return editingBundle;
    }

    @Override
    public List<Qcm> getQcms() {
        return qcmFile == null ? null : qcmFile.getQcmList();
    }

    @Override
    public Qcm getQcm(int index) {
        List<Qcm> qcms = getQcms();
        return qcms == null || index < 0 || index >= qcms.size() ? null : qcms.get(index);
    }

    /**
     * A sound of the file ("res/..." entries) or at an uri.
     */
    @Override
    public MediaPlayer createMediaPlayer(String uri) throws IOException {
        MediaPlayer player = new MediaPlayer();
        try {
        if (uri.startsWith("res/") && qcmFile != null) {
            QPackage.Section.Entry entry = qcmFile.getResource().getEntry(uri);
            if (entry == null)
                throw new IOException("No such resource: " + uri);
            if (entry.getUriString().startsWith("content://" + getPackageName()))
                player.setDataSource(this, QcmFileContentProvider.getEntryUri(this, entry));
            else player.setDataSource(new ResourceMediaDataSource(entry));
        } else {
            player.setDataSource(this, Uri.parse(uri));
        }
        } catch (IOException | RuntimeException e) {
            player.release();
            throw e;
        }
        return player;
    }

    @Override
    public void onQcmChanged(QcmEditorFragment fragment, Qcm qcm, Qcm.QcmEntity... entities) {
        boolean wasUnsaved = unsaved;
        markEdited(qcm);
        if (!wasUnsaved)
            invalidateOptionsMenu();
    }

    // ---- changes -------------------------------------------------------------------------------

    /**
     * Nothing was edited: the file is not read yet, or holds only the blank question the editor
     * added, untouched.
     */
    public boolean isQcmUnedited() {
        if (qcmFile == null)
            return true;
        List<Qcm> qcms = qcmFile.getQcmList();
        return qcms.size() == 1 && qcms.get(0).isBlank() && !editedQcms.contains(qcms.get(0));
    }

    /**
     * The last question of the file, or null before it is read.
     */
    public EditedQcm getLastQcm() {
        if (qcmFile == null || qcmFile.getQcmList().isEmpty())
            return null;
        Qcm last = qcmFile.getQcmList().get(qcmFile.getQcmCount() - 1);
        return new EditedQcm(last, editedQcms.contains(last));
    }

    /**
     * Once the file is read and any save running is over: whether changes remain unsaved.
     * Cancelled when the screen closes first.
     */
    public Promise checkUnsavedChanges() {
        final DeferredPromise result = new DeferredPromise();
        Promise pending = savePromise != null && !savePromise.isDone() ? savePromise : loadPromise;
        Runnable answer = () -> {
            if (isFinishing() || isDestroyed())
                result.cancel();
            else {
                storeCurrentPage();
                result.resolve(unsaved);
            }
        };
        if (pending == null || pending.isDone())
            answer.run();
        else pending.onFinally(done -> answer.run()).onCancel(ignored -> result.cancel());
        return result;
    }

    /**
     * Saves the changes: the promise gives the saved file, fails when it cannot be written, and is
     * cancelled when the file is not read.
     */
    public Promise createUnsavedChangesPromise() {
        if (qcmFile == null) {
            DeferredPromise cancelled = new DeferredPromise();
            cancelled.cancel();
            return cancelled;
        }
        return save();
    }

    void storeCurrentPage() {
        QcmEditorFragment page = getCurrentPage();
        if (page != null)
            page.saveQcm();
    }

    /**
     * Writes the file: the questions the editor's check refuses (blank ones too) are left out, the
     * pages' media changes are committed.
     * A save already running is returned as is.
     */
    public Promise save() {
        if (savePromise != null && !savePromise.isDone())
            return savePromise;
        storeCurrentPage();
        final List<Qcm> qcms = qcmFile.getQcmList();
        final List<Qcm> blanks = new ArrayList<>();
        for (Qcm qcm : qcms) {
            if (!ImportCallbacks.isValidQcm(qcm))
                blanks.add(qcm);
        }
        qcms.removeAll(blanks);
        heldOut = blanks;
        savePromise = MemoryStore.getDefault().execute(new SaveTask(qcmFile));
        savePromise.onSuccess(result -> onSaved((SaveTask.Result) result, blanks))
                .onError(error -> onSaveFailed(error, blanks));
        return savePromise;
    }

    void onSaved(SaveTask.Result result, List<Qcm> blanks) {
        unsaved = false;
        editedQcms.clear();
        dropDraft();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                QcmEditorFragment page = adapter.getPage(i);
                if (page != null)
                    page.commitResourceChanges();
            }
        }
        afterSave(blanks);
        setResult(RESULT_OK, new Intent().setData(Uri.parse(qcmFile.getUriString())));
        if (!isFinishing())
            Toast.makeText(this, R.string.msg_saved, Toast.LENGTH_SHORT).show();
    }

    void onSaveFailed(Throwable error, List<Qcm> blanks) {
        error.printStackTrace();
        afterSave(blanks);
        if (!isFinishing())
            Toast.makeText(this, R.string.message_failed_operation, Toast.LENGTH_LONG).show();
    }

    /**
     * The questions left out of the save come back (the one shown stays editable).
     */
    void afterSave(List<Qcm> blanks) {
        if (qcmFile == null)
            return;
        qcmFile.getQcmList().addAll(blanks);
        if (qcmFile.getQcmList().isEmpty())
            qcmFile.getQcmList().add(new Qcm());
        if (adapter != null && !blanks.isEmpty())
            adapter.notifyDataSetChanged();
        refreshCounter();
        invalidateOptionsMenu();
    }

    // ---- menu ----------------------------------------------------------------------------------

    public boolean addMenuContributor(MenuContributor contributor) {
        return contributor != null && !menuContributors.contains(contributor) && menuContributors.add(contributor);
    }

    public boolean removeMenuContributor(MenuContributor contributor) {
        return menuContributors.remove(contributor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.editor_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ready = qcmFile != null;
        menu.findItem(R.id.action_save).setEnabled(ready && unsaved);
        menu.findItem(R.id.action_add_qcm).setEnabled(ready);
        menu.findItem(R.id.action_delete_qcm).setEnabled(ready);
        for (MenuContributor contributor : menuContributors)
            contributor.onPrepareMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_save) {
            if (qcmFile != null)
                save();
            return true;
        } else if (id == R.id.action_add_qcm) {
            addQcm();
            return true;
        } else if (id == R.id.action_delete_qcm) {
            removeCurrentQcm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With unsaved changes the user chooses: save then leave, leave without saving, or stay.
     */
    @Override
    public void onBackPressed() {
        storeCurrentPage();
        if (qcmFile == null || !unsaved) {
            super.onBackPressed();
            return;
        }
        DialogUtils.buildMessageDialog(this, null, getString(R.string.editor_unsaved_title),
                getString(R.string.editor_unsaved_message),
                new String[]{getString(R.string.action_save), getString(R.string.editor_discard), getString(R.string.action_cancel)},
                this::onLeaveChoice);
    }

    void onLeaveChoice(AlertDialogFragment2 dialog, int which) {
        if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
            save().onSuccess(result -> finish());
        } else if (which == android.content.DialogInterface.BUTTON_NEGATIVE) {
            discardChanges();
            finish();
        }
    }

    /**
     * Rolls back the media the pages added; the file on disk is left as it was.
     */
    void discardChanges() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                QcmEditorFragment page = adapter.getPage(i);
                if (page != null)
                    page.deletePendingResources();
            }
        }
        unsaved = false;
        dropDraft();
    }

    /**
     * Unsaved work is kept as a draft while the screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (qcmFile != null && unsaved && fileUri != null) {
            storeCurrentPage();
            final String uri = fileUri;
            final List<Qcm> qcms = new ArrayList<>(qcmFile.getQcmList());
            MemoryStore.getDefault().execute(BackgroundTask.create(() -> QcmMaker.getInstance().getDraftStore().put(uri, qcms)));
        }
    }

    void dropDraft() {
        if (fileUri != null) {
            final String uri = fileUri;
            MemoryStore.getDefault().execute(BackgroundTask.create(() -> QcmMaker.getInstance().getDraftStore().remove(uri)));
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_INDEX, currentIndex);
        outState.putBoolean(STATE_UNSAVED, unsaved);
    }

    @Override
    protected void onDestroy() {
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(this);
        menuContributors.clear();
        super.onDestroy();
    }
}
