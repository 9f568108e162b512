/*
 * Drives the home screens through Robolectric with all-files access granted, against a workspace
 * folder that setup fills with two quizzes, Algebra and Biology. Helpers start an activity and
 * wait for two rows, find fragments by type, open a row's popup menu and click one item, and type
 * into an input dialog and confirm it. Each wait mixes a real sleep with main-looper time. Tests
 * follow a job from the list to what it produces, such as a started intent, a written file, a
 * pinned shortcut, a download request or a new row count. Setting dual_tab to true switches to the
 * two-tab MySpaceActivity.
 */
package app.qcm.fileui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.solrozo.qcm.activities.DownloadToOpenActivity;
import com.solrozo.qcm.activities.FileViewerActivity;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adapters.QPackageAdapter;
import app.access.RecoveryOrchestrator;
import app.dialog.AlertDialogFragment;
import app.dialog.AlertDialogFragment2;
import app.dialog.CheckBoxDialog;
import app.dialog.InputDialog;
import app.dialogs2.CopyDialog;
import app.dialogs2.FileNameDialog;
import app.dialogs2.FilePickerDialog;
import app.dialogs2.MessageDialog2;
import app.dialogs2.RenameQuizDialog;
import app.resources3.StringIds;
import qcmdialogs.CompatibilityDialog;
import cache.DiskCache;
import data.DataManager;
import res.ViewIds;
import scrolling.PageScroller;

/**
 * The home screen's list of the workspace's quizzes and the jobs run from it, with all-files access.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWorkspaceTest {
    /**
     * Used as the Context for system services and preferences, and for the app's own stores such
     * as the draft store and preferences hub.
     */
    QcmMaker app = QcmMaker.getInstance();
    /**
     * The folder setup writes the two quizzes into; tests look for created and copied files here.
     */
    File workspace;

    /**
     * Grants all-files access the same way WorkspaceAccessTest does before asking the workspace
     * for its folder, then writes Algebra.qcm and Biology.qcm into it.
     */
    @Before
    public void twoQuizzesInTheWorkspaceFolder() throws Exception {
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        workspace = QcmMaker.getWorkspace().getWorkspaceDir();
        quiz(new File(workspace, "Algebra.qcm"), "Algebra");
        quiz(new File(workspace, "Biology.qcm"), "Biology");
        // the page scanned the media folders a moment ago (Robolectric's media scanner never answers)
        DataManager.getPreferences().putLong("last_qcmfile_page_media_scan", System.currentTimeMillis());
        // the welcome tour was seen (it deploys the demo quiz into the workspace)
        OnboardingManager.markFinished("home", "welcome");
    }

    /**
     * Creates the parent folders, then saves a quiz with a title, a description, a beginner level
     * and an all-or-minus(1, 1) rating policy. It returns the QcmFile so a caller can change it
     * and save again.
     */
    static QcmFile quiz(File file, String title) throws Exception {
        file.getParentFile().mkdirs();
        QcmFile quiz = Quasatro.newQcmFile(file);
        quiz.setTitle(title);
        quiz.getSummary().setDescription("Ten questions");
        quiz.getSummary().setKnowledgeLevel(new KnowledgeLevel("beginner"));
        quiz.getSummary().getConfig().setRatingPolicyDefinition(SimpleRatingPolicy.createDefinitionAllOrMinus(1, 1));
        quiz.save();
        return quiz;
    }

    /**
     * Each round sleeps 10 ms for background threads and then advances the main looper by 20 ms.
     * For example, idle(20) spends about 200 ms of real time and 400 ms of looper time.
     */
    static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Sets up the activity and then waits up to 300 rounds, about 3 s, until its list holds at
     * least two items. It stops early once they appear and does not fail if they never do. The
     * explicit measure and layout at 1000 by 2000 create the row views that
     * findViewHolderForAdapterPosition needs.
     */
    static <T extends FragmentActivity> T start(Class<T> screen) throws Exception {
        T home = Robolectric.buildActivity(screen).setup().get();
        RecyclerView list = home.findViewById(StringIds.recycler_view);
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() < 2; i++)
            idle(1);
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        return home;
    }

    /**
     * Returns the first attached fragment of the given type, or null. Tests use it for dialogs and
     * pager pages alike, and a null result shows up later as a NullPointerException.
     */
    static <T> T dialog(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        return null;
    }

    /** Opens the row's menu and clicks the item. */
    static void rowMenu(HomeActivity home, int row, int item) throws Exception {
        rowMenu((RecyclerView) home.findViewById(StringIds.recycler_view), row, item);
    }

    /**
     * Clicks the row's menu view, then takes the content of the popup Robolectric last recorded
     * for the application. That content is used as the list, or its first child is when the list
     * sits inside a group. Any item with the matching id is clicked, and an unknown id clicks
     * nothing. The 20 idle rounds let the action start its activity or show its dialog.
     */
    static void rowMenu(RecyclerView list, int row, int item) throws Exception {
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(StringIds.textViewMenu).performClick();
        View menu = shadowOf(QcmMaker.getInstance()).getLatestPopupWindow().getContentView();
        ListView items = (ListView) (menu instanceof ListView ? menu : ((ViewGroup) menu).getChildAt(0));
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == item)
                items.performItemClick(null, i, i);
        idle(20);
    }

    /**
     * The text is set before the click because the positive button acts on the current input. The
     * 100 rounds, about 1 s of real time, cover the file work the confirmation starts.
     */
    static void confirm(AlertDialogFragment2 dialog, String text) throws Exception {
        dialog.getInputView().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void theListShowsThePackagesOfTheWorkspaceFolder() throws Exception {
        HomeActivity home = start(HomeActivity.class);
        RecyclerView list = home.findViewById(StringIds.recycler_view);
        // start already waited for two rows; the folder listing and the scan roots then tie the
        // list to the workspace folder.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(Arrays.asList(workspace.list()).contains("Algebra.qcm"));
        assertTrue(DataManager.getInstance().getScanRoots().contains(workspace));
    }

    @Test
    public void aRowsMenuLeadsToItsAction() throws Exception {
        HomeActivity home = start(HomeActivity.class);
        // getNextStartedActivity removes each intent it returns, so the check after the second
        // menu click sees only the project viewer's start.
        rowMenu(home, 0, StringIds.action_preview);
        Intent preview = shadowOf(home).getNextStartedActivity();
        assertEquals(PreviewerActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(home.getPagerFragment().getItem(0).getUriString(), preview.getData().toString());

        rowMenu(home, 1, StringIds.action_open_project);
        assertEquals(ProjectViewerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * In the single-list home, button b2 shows a FilePickerDialog. Confirming "Chemistry" writes
     * chemistry.qcm, in lower case, into the Documents folder made above, and then opens the
     * project viewer.
     */
    @Test
    public void aNewProjectFromTheButtonIsWrittenAndOpensInTheProjectViewer() throws Exception {
        // the device's Documents folder, where the default workspace tree lies
        File documents = new File(Environment.getExternalStorageDirectory(), "Documents");
        documents.mkdirs();
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(StringIds.b2).performClick();
        idle(20);
        confirm(dialog(home, FilePickerDialog.class), "Chemistry");
        assertTrue(new File(documents, "chemistry.qcm").exists());
        assertEquals(ProjectViewerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * In two-tab mode the name dialog hides its positive button before a name is typed. After the
     * new project, a copy of row 0 named "Algebra two" is made on the project page. The refresh
     * then waits up to 300 rounds for four rows: two quizzes, the new project and the copy.
     */
    @Test
    public void inTwoTabsModeANewProjectNeedsANameAndItAndACopyAreListedOnTheProjectPage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dual_tab", true).commit();
        MySpaceActivity home = start(MySpaceActivity.class);
        home.findViewById(StringIds.b2).performClick();
        idle(20);
        AlertDialogFragment2 name = dialog(home, FileNameDialog.class);
        assertEquals(View.GONE, name.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        confirm(name, "Chemistry");
        assertEquals(ProjectViewerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // the creation page, where the welcome tour leads, lists the workspace's projects
        home.getViewPager().setCurrentItem(PageScroller.PROJECT_PAGE);
        WorkspaceFragment projects = dialog(home, WorkspaceFragment.class);
        RecyclerView list = projects.getRecyclerView();
        rowMenu(list, 0, StringIds.action_file_info);
        confirm(dialog(home, CopyDialog.class), "Algebra two");
        // the user pulls the page to refresh it
        projects.onRefresh();
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() < 4; i++)
            idle(1);
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        // Rows are found by URI suffix because their order is not fixed here; the space in the
        // copy's name appears as %20 in its URI.
        for (String project : new String[]{"/Chemistry/", "/Algebra%20two/"}) {
            int row = 0;
            while (!projects.getItem(row).getUriString().endsWith(project))
                row++;
            rowMenu(list, row, StringIds.action_open_project);
            Intent viewer = shadowOf(home).getNextStartedActivity();
            assertEquals(ProjectViewerActivity.class.getName(), viewer.getComponent().getClassName());
            assertEquals(projects.getItem(row).getUriString(), viewer.getDataString());
        }
    }

    /**
     * selectItems puts the page into selection mode, and two streams in the result show that both
     * packages were selected. The SEND_MULTIPLE intent arrives wrapped in the EXTRA_INTENT extra
     * of the intent that was started.
     */
    @Test
    public void theSelectedPackagesAreSharedInOneIntent() throws Exception {
        HomeActivity home = start(HomeActivity.class);
        WorkspaceFragment.SelectionActionMode selection = home.getPagerFragment().selectItems();
        selection.actionMode.getMenu().performIdentifierAction(StringIds.action_share, 0);
        idle(20);
        // the first share explains itself; its button shares
        dialog(home, AlertDialogFragment2.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
    }

    /**
     * Row 0's share, once its explanation is confirmed, starts an ACTION_SEND intent addressed to
     * this app's package whose stream is the Algebra file.
     */
    @Test
    public void aRowIsSentToThePromotedApp() throws Exception {
        HomeActivity home = start(HomeActivity.class);
        rowMenu(home, 0, StringIds.action_share);
        dialog(home, AlertDialogFragment2.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        // the configuration names no other app to promote: the package goes to this app
        Intent send = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getPackageName(), send.getPackage());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Algebra.qcm"));
    }

    /**
     * After the MessageDialog2 is confirmed, the ShortcutManager holds exactly one pinned
     * shortcut, and its intent opens PreviewerActivity.
     */
    @Test
    public void aRowsShortcutIsPinned() throws Exception {
        HomeActivity home = start(HomeActivity.class);
        rowMenu(home, 0, StringIds.action_shortcut);
        dialog(home, MessageDialog2.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(PreviewerActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
    }

    /**
     * One project is recorded in the preferences hub first. After the upload is confirmed, the
     * backups folder holds one file and the hub's count is back to zero.
     */
    @Test
    public void theUploadWritesABackup() throws Exception {
        QcmMaker.getPreferencesHub().recordProject(1, null);
        HomeActivity home = start(HomeActivity.class);
        shadowOf(home).clickMenuItem(StringIds.action_upload);
        idle(20);
        dialog(home, AlertDialogFragment2.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        // the licence's state is told, under an OK button
        assertEquals("OK", ((AlertDialogFragment2) home.getSupportFragmentManager().findFragmentByTag("message")).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(1, new File(app.getFilesDir(), "backups").list().length);
        assertEquals(0, QcmMaker.getPreferencesHub().count());
    }

    /**
     * Starting DownloadToOpenActivity with the link enqueues a DownloadManager request for that
     * same URI, saved under a Download folder with the link's file name.
     */
    @Test
    public void aLinkIsDownloaded() throws Exception {
        // on a device the public folders lie in the external storage (Robolectric puts them apart)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://files.example/quizzes/Physics.qcm"));
        Robolectric.buildActivity(DownloadToOpenActivity.class, link).setup();
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(link.getData(), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/Physics.qcm"));
    }

    /**
     * In two-tab mode the storage tab's list belongs to a QcmFileListFragment, and its row 0 play
     * action starts ExerciseActivity.
     */
    @Test
    public void theStorageTabsPlayStartsThePlayer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dual_tab", true).commit();
        MySpaceActivity home = start(MySpaceActivity.class);
        QcmFileListFragment storage = dialog(home, QcmFileListFragment.class);
        rowMenu(storage.getRecyclerView(), 0, StringIds.action_play);
        assertEquals(ExerciseActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The package is read back through DataManager for its summary id. A link carrying that id
     * resolves to FileViewerActivity, which after 100 rounds starts the player on the same file's
     * URI.
     */
    @Test
    public void anAppLinkByIdOpensThePackageTheHomeListed() throws Exception {
        // the home's workspace scan indexes the packages by id
        start(HomeActivity.class);
        QcmFile biology = (QcmFile) DataManager.getInstance().readPackage(new File(workspace, "Biology.qcm").toURI().toString());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://reader.qcmfile.com/" + biology.getSummary().getId()));
        assertEquals(FileViewerActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        FileViewerActivity viewer = Robolectric.buildActivity(FileViewerActivity.class, link).setup().get();
        idle(100);
        Intent player = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ExerciseActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(biology.getUriString(), player.getDataString());
    }

    /** The app starts again, as after a crash, and looks for the editor's drafts. */
    void restart() throws Exception {
        // Clearing the orchestrator's static instance field by reflection lets start run again, as
        // on a fresh process, within one test.
        Field instance = RecoveryOrchestrator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        RecoveryOrchestrator.start(app);
    }

    /**
     * The file holds bytes that are not a quiz, while the draft store holds one question for its
     * URI. At the first start the checkbox is ticked and the negative button pressed, after which
     * the recovery file in the disk cache no longer exists. At the second start the positive
     * button restores the draft, so reading the file gives the question back.
     */
    @Test
    public void theDraftOfABrokenQuizIsOfferedAtStartToDeleteOrRestore() throws Exception {
        File broken = new File(app.getFilesDir(), "Physics.qcm");
        Files.write(broken.toPath(), "broken".getBytes());
        Qcm qcm = new Qcm();
        qcm.getQuestion().setLabel("2 + 2?");
        app.getDraftStore().put(broken.toURI().toString(), List.of(qcm));
        File recovery = DiskCache.of(app).getFile("tmp_zip_io_recovery.qcm");

        restart();
        HomeActivity home = start(HomeActivity.class);
        idle(50);
        CheckBoxDialog choice = dialog(home, CheckBoxDialog.class);
        assertEquals("Restore the draft?", choice.getTitleView().getText().toString());
        choice.getCheckBox().setChecked(true);
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertFalse(recovery.exists());

        restart();
        home = start(HomeActivity.class);
        idle(50);
        dialog(home, CheckBoxDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("2 + 2?", Quasatro.read(broken).getQcmList().get(0).getQuestion().getLabel());
    }

    // a renamed, copied or imported package shows in the home list

    @Test
    public void aRenamedRowShowsItsNewName() throws Exception {
        // Row 1 is Biology. With the rename dialog's checkbox ticked, the relaid row shows
        // "Genetics" as its title and the pager's item URI ends in Genetics.qcm.
        HomeActivity home = start(HomeActivity.class);
        rowMenu(home, 1, StringIds.action_rename);
        AlertDialogFragment2 rename = dialog(home, RenameQuizDialog.class);
        rename.getCheckBox().setChecked(true);
        confirm(rename, "Genetics");
        RecyclerView list = home.findViewById(StringIds.recycler_view);
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        QPackageAdapter.PackageViewHolder row = (QPackageAdapter.PackageViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals("Genetics", row.titleView.getText().toString());
        assertTrue(home.getPagerFragment().getItem(1).getUriString().endsWith("/Genetics.qcm"));
    }

    @Test
    public void aCopyIsListed() throws Exception {
        // The copy dialog proposes "Algebra(1)" and hides its positive button for a one-space
        // name. Confirming "Algebra two" writes a file beside the original, and the refresh waits
        // up to 300 rounds for the third row.
        HomeActivity home = start(HomeActivity.class);
        rowMenu(home, 0, StringIds.action_file_info);
        AlertDialogFragment2 copy = dialog(home, CopyDialog.class);
        // the name proposed is not the file's own
        assertEquals("Algebra(1)", copy.getInputView().getText().toString());
        copy.getInputView().setText(" ");
        assertEquals(View.GONE, copy.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        confirm(copy, "Algebra two");
        assertTrue(new File(workspace, "Algebra two.qcm").exists());
        // the user pulls the list to refresh it
        home.getPagerFragment().onRefresh();
        RecyclerView list = home.findViewById(StringIds.recycler_view);
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() < 3; i++)
            idle(1);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void aLockedQuizIsCopiedOnceItsPasswordIsGiven() throws Exception {
        // Algebra.qcm is rewritten with a password before the home starts. Copying it then asks
        // for the password through the dialog tagged unlock_password_dialog. A wrong password
        // shows a toast and an OK message, and after OK the dialog is fetched again by tag so the
        // right password can be entered; only then does the copy exist.
        QcmFile locked = quiz(new File(workspace, "Algebra.qcm"), "Algebra");
        locked.protect("secret");
        locked.save();
        HomeActivity home = start(HomeActivity.class);
        rowMenu(home, 0, StringIds.action_file_info);
        confirm(dialog(home, CopyDialog.class), "Algebra two");
        InputDialog unlock = (InputDialog) home.getSupportFragmentManager().findFragmentByTag("unlock_password_dialog");
        assertEquals("This quiz is locked. Enter its password to open it.", unlock.getMessageText());
        confirm(unlock, "wrong");
        assertTrue(ShadowToast.showedToast("Wrong password"));
        AlertDialogFragment wrong = dialog(home, AlertDialogFragment.class);
        assertEquals("This password does not open the quiz. Try again.", wrong.getMessageText());
        assertEquals("OK", wrong.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
        // the dialog comes back
        confirm((InputDialog) home.getSupportFragmentManager().findFragmentByTag("unlock_password_dialog"), "secret");
        assertTrue(ShadowToast.showedToast("Password accepted"));
        assertTrue(new File(workspace, "Algebra two.qcm").exists());
    }

    @Test
    public void aReceivedPackageIsImportedAndOfferedForUpload() throws Exception {
        // In two-tab mode the cached quiz is opened in the previewer and added to the workspace,
        // with the patch question confirmed, and the workspace then holds Physics. With dual_tab
        // off again, the single-list home shows the upload menu item as visible.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dual_tab", true).commit();
        QcmFile received = quiz(new File(app.getCacheDir(), "Physics.qcm"), "Physics");
        // patched to stay readable by build tools 3 and lower
        received.getSummary().useFeature(QSummary.Feature.create(CompatibilityDialog.FLAG, null));
        received.save();
        PreviewerActivity previewer = Robolectric.buildActivity(PreviewerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(received.getUriString()))).setup().get();
        idle(100);
        // the previewer's welcome message is closed
        dialog(previewer, MessageDialog2.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
        shadowOf(previewer).clickMenuItem(ViewIds.action_add_to_workspace);
        idle(50);
        // the two-tabs workspace asks about the package's compatibility patch
        dialog(previewer, AlertDialogFragment2.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(DataManager.getWorkspace().exists("Physics"));
        // back to the one-folder home, which offers the upload
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dual_tab", false).commit();
        HomeActivity home = start(HomeActivity.class);
        Menu menu = ((Toolbar) home.findViewById(StringIds.b5)).getMenu();
        assertTrue(menu.findItem(StringIds.action_upload).isVisible());
    }

    @Test
    public void aPackageCopiedToTheWorkspaceWithoutAGrantedFolderIsListed() throws Exception {
        // dual_tab stays off here. After the copy is confirmed, a newly started home waits up to
        // 300 rounds for a third row beside the two setup quizzes.
        QcmFile received = quiz(new File(app.getCacheDir(), "Physics.qcm"), "Physics");
        PreviewerActivity previewer = Robolectric.buildActivity(PreviewerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(received.getUriString()))).setup().get();
        idle(100);
        dialog(previewer, MessageDialog2.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
        shadowOf(previewer).clickMenuItem(ViewIds.action_copy_to_workspace);
        idle(50);
        // the copy goes to the app's imports folder, as no folder was granted
        dialog(previewer, AlertDialogFragment2.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        RecyclerView list = start(HomeActivity.class).findViewById(StringIds.recycler_view);
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() < 3; i++)
            idle(1);
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
