/*
 * Robolectric tests that drive ProjectViewerActivity and EditorActivity the way a user would, on a
 * project file created by FilePickerDialog.buildQcmFile in the app's files directory. Each test
 * then rereads the saved file to check what was written. The static helpers are shared across
 * tests: idle() lets background and posted work run, shown() finds the fragment a click opened,
 * open() and edit() start the viewer and the editor, fill() types a question page, and menu() and
 * titles() read and click popup menus. The tests cover summary fields, levels, password
 * protection, preview, the import guide, question and comment editing, pictures from the gallery
 * or a local HTTP server, game mode and duration.
 */
package app.dialogs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.AlertDialogFragment;
import app.dialog.AlertDialogFragment2;
import app.dialog.CheckBoxDialog;
import app.dialog.InputDialog;
import app.dialogs.QcmImportDialog;
import app.dialogs.QxtImportDialog;
import app.dialogs.ProposalOptionsDialog;

import com.android.qmaker.creator.activities.EditorActivity;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.activities.MarkdownActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.activities.ReaderActivity;
import com.solrozo.qcm.maker.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import data.DataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A project made by the new-project picker, edited in the project viewer and the question editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectViewerTest {

    /**
     * Thirty rounds of a 10 ms sleep, which gives background threads time, and a 20 ms looper
     * advance, which runs posted and delayed tasks.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Keeps scanning and returns the last matching fragment in the manager's list, so a later
     * dialog of the same class wins over an earlier one. A null result fails the test with the
     * type's name.
     */
    static <T> T shown(FragmentActivity activity, Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) found = type.cast(f);
        assertNotNull(type.getSimpleName() + " shown", found);
        return found;
    }

    static QcmFile newProject() throws Exception {
        // Every call targets the same quiz.qcm path in the app's files directory.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "quiz.qcm");
        return FilePickerDialog.buildQcmFile(RuntimeEnvironment.getApplication(), "quiz", Uri.fromFile(file));
    }

    static ProjectViewerActivity open(QcmFile project, String password) throws Exception {
        // The password travels as the userPassword extra. Null opens without a password, and a
        // wrong password makes the viewer finish, as the protection test checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectViewerActivity.class)
                .setData(Uri.parse(project.getUriString())).putExtra("userPassword", password);
        ProjectViewerActivity viewer = Robolectric.buildActivity(ProjectViewerActivity.class, intent).setup().get();
        idle();
        return viewer;
    }

    /**
     * Presses the positive button, then idles so the dialog's result is handled before the next
     * step reads it.
     */
    static void press(AlertDialogFragment2 dialog) throws InterruptedException {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aNewProjectIsEditedThroughItsViewsAndSaved() throws Exception {
        QcmFile project = newProject();
        ProjectViewerActivity viewer = open(project, null);

        // The description and subject are written to the file without any save action, as the
        // reread at the end of the test shows.
        viewer.findViewById(R.id.description).performClick();
        idle();
        InputDialog description = shown(viewer, InputDialog.class);
        description.getInputView().setText("Sums and products");
        press(description);

        viewer.findViewById(R.id.subject_layout).performClick();
        idle();
        SubjectChooserDialog chooser = shown(viewer, SubjectChooserDialog.class);
        ((EditText) chooser.getDialog().findViewById(R.id.input)).setText("Algebra");
        press(chooser);
        // Confirming the subject name opens SubjectIconDialog as a second step, which is confirmed
        // without changing its selection.
        press(shown(viewer, SubjectIconDialog.class));

        QcmFile saved = Quasatro.read(project.getUriString());
        assertEquals("Sums and products", saved.getSummary().getDescription());
        assertEquals("Algebra", saved.getSummary().getSubject().getTitle());
    }

    @Test
    public void aLevelNamedInThePickerIsSavedToTheProjectAndRenamedInItsEditor() throws Exception {
        QcmFile project = newProject();
        ProjectViewerActivity viewer = open(project, null);
        viewer.findViewById(R.id.level).performClick();
        idle();
        // A new level is typed into the picker's input, and confirming it opens
        // KnowledgeLevelDialog2. Confirming that dialog stores "B" as the minimum level.
        KnowledgeLevelDialog picker = shown(viewer, KnowledgeLevelDialog.class);
        ((EditText) picker.getDialog().findViewById(R.id.input)).setText("B");
        press(picker);
        press(shown(viewer, KnowledgeLevelDialog2.class));
        assertEquals("B", Quasatro.read(project.getUriString()).getSummary().getMinLevel().getTitle());

        viewer.findViewById(R.id.level).performClick();
        idle();
        // On the second opening, the level_edit_view leads to KnowledgeLevelDialog2 prefilled with
        // the stored title, and renaming it rewrites the file.
        shown(viewer, KnowledgeLevelDialog.class).getDialog().findViewById(R.id.level_edit_view).performClick();
        idle();
        KnowledgeLevelDialog2 editor = shown(viewer, KnowledgeLevelDialog2.class);
        assertEquals("B", editor.getInputView().getText().toString());
        editor.getInputView().setText("C");
        press(editor);
        assertEquals("C", Quasatro.read(project.getUriString()).getSummary().getMinLevel().getTitle());
    }

    @Test
    public void aProtectedPackageOpensOnlyWithItsPassword() throws Exception {
        QcmFile project = newProject();
        ProjectViewerActivity viewer = open(project, null);
        shadowOf(viewer).clickMenuItem(R.id.more_options);
        idle();
        // The more-options dialog's root view is a RecyclerView. The protect row is the first
        // child of its first item, and that row's second child holds the label.
        RecyclerView rows = (RecyclerView) shown(viewer, ProjectMoreOptionsDialog.class).getView();
        ViewGroup protect = (ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        assertEquals("Protect with a password", ((TextView) protect.getChildAt(1)).getText().toString());
        protect.performClick();
        idle();
        InputDialog password = shown(viewer, InputDialog.class);
        password.getInputView().setText("s3cret");
        password.getCheckBox().setChecked(true);
        press(password);

        assertTrue(Quasatro.read(project.getUriString()).isEncryptionProtected());
        // Reopening with a wrong password finishes the viewer at once, while the right one opens
        // it with the package's encryption protection opened.
        assertTrue(open(project, "nope").isFinishing());
        ProjectViewerActivity unlocked = open(project, "s3cret");
        assertFalse(unlocked.isFinishing());
        assertTrue(((QcmFile) unlocked.getQPackage()).isEncryptionProtectionOpened());
    }

    @Test
    public void previewSendsThePackageToThisAppsPreviewer() throws Exception {
        ProjectViewerActivity viewer = open(newProject(), null);
        shadowOf(viewer).clickMenuItem(R.id.action_preview);
        idle();
        // Shown in turn: the sharing without author warning, then the first share notice.
        press(shown(viewer, CheckBoxDialog.class));
        press((AlertDialogFragment2) viewer.getSupportFragmentManager().findFragmentByTag("message"));
        Intent sent = null;
        // Polls for up to 5 s, idling and pausing 100 ms between reads, because the send intent is
        // not yet started when press() returns. If it never comes, sent stays null and the asserts
        // fail.
        for (long end = System.currentTimeMillis() + 5000; sent == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            idle();
            sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertNotNull(sent.getData());
        // Resolving the intent through the package manager shows it targets this app's
        // PreviewerActivity, not just any share target.
        assertEquals(PreviewerActivity.class.getName(), viewer.getPackageManager().resolveActivity(sent, 0).activityInfo.name);
    }

    @Test
    public void theImportsTextFormatGuideShowsInTheReader() throws Exception {
        ProjectViewerActivity viewer = open(newProject(), null);
        shadowOf(viewer).clickMenuItem(R.id.open_questions_menu);
        idle();
        RecyclerView options = shown(viewer, QcmImportDialog.class).getDialog().findViewById(R.id.options_list);
        // The second row of the import options opens QxtImportDialog. Clicking its message view
        // shows a wait toast and starts ReaderActivity with the format guide.
        options.getChildAt(1).performClick();
        idle();
        shown(viewer, QxtImportDialog.class).getMessageView().performClick();
        assertEquals("Please wait", ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString());
        Intent guide = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), viewer.getPackageManager().resolveActivity(guide, 0).activityInfo.name);

        // The reader is built from the captured intent, and its WebView's last loaded HTML is
        // checked for the guide's heading.
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, guide).setup().get();
        String html = shadowOf((WebView) reader.findViewById(R.id.markdownView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Text quiz format (.qxt)</h1>"));
    }

    /**
     * Fills the editor's current page: the question, a true and a false proposition and a comment.
     */
    static void fill(EditorActivity editor, String question, String right, String wrong, String comment) throws Exception {
        AlertDialogFragment2 commentDialog = fill(editor, question, right, wrong);
        commentDialog.getInputView().setText(comment);
        press(commentDialog);
    }

    /**
     * Fills the page's question and propositions and opens its comment dialog.
     */
    static AlertDialogFragment2 fill(EditorActivity editor, String question, String right, String wrong) throws Exception {
        // After a single btAdd click, the test expects at least two proposition rows. It fills the
        // first as the right one, with its checkbox ticked, and the second as the wrong one.
        ViewGroup page = (ViewGroup) editor.getCurrentPage().getView();
        ((EditText) page.findViewById(R.id.questionInput)).setText(question);
        page.findViewById(R.id.btAdd).performClick();
        idle();
        RecyclerView propositions = (RecyclerView) ((ViewGroup) page.findViewById(R.id.propositionsContainer)).getChildAt(0);
        ((EditText) propositions.getChildAt(0).findViewById(R.id.input)).setText(right);
        ((CheckBox) propositions.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
        ((EditText) propositions.getChildAt(1).findViewById(R.id.input)).setText(wrong);
        page.findViewById(R.id.commentView).performClick();
        idle();
        // The comment dialog is the last AlertDialogFragment2 found on the editor.
        return shown(editor, AlertDialogFragment2.class);
    }

    @Test
    public void twoQuestionsAddedInTheEditorAreSavedAndTheirQnACanBeEdited() throws Exception {
        QcmFile project = newProject();
        EditorActivity editor = edit(project);
        fill(editor, "2 + 2?", "4", "5", "Count them");
        // action_add_qcm adds a page and moves to it, so the second fill() types on the new page,
        // which is saved as the second question.
        shadowOf(editor).clickMenuItem(R.id.action_add_qcm);
        idle();
        fill(editor, "3 x 3?", "9", "6", "Three threes");
        // a comment without a sound or picture is no failure
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("message"));
        // The page's proposition options and its picture menu open.
        editor.getCurrentPage().getView().findViewById(R.id.btOption).performClick();
        idle();
        // The proposition options open as a plain dialog rather than a fragment, so ShadowDialog
        // is used to find and dismiss it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProposalOptionsDialog);
        ShadowDialog.getLatestDialog().dismiss();
        editor.getCurrentPage().getView().findViewById(R.id.questionImage).performClick();
        idle();
        // A page without its question fails the editor's check and is left out of the file.
        shadowOf(editor).clickMenuItem(R.id.action_add_qcm);
        idle();
        fill(editor, "", "1", "0", "No question");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();

        List<Qcm> saved = Quasatro.read(project.getUriString()).getQcmList();
        assertEquals(2, saved.size());
        assertEquals("3 x 3?", saved.get(1).getQuestion().getLabel());
        assertEquals("9", saved.get(1).getPropositions().get(0).getLabel());
        assertTrue(saved.get(1).getPropositions().get(0).getTruth());
        assertFalse(saved.get(1).getPropositions().get(1).getTruth());
        assertEquals("Three threes", saved.get(1).getFirstComment().getLabel());

        // The viewer lists the questions of this app's package and removes the unchecked ones.
        ProjectViewerActivity again = open(project, null);
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.action_edit_q_and_a).isVisible());
        shadowOf(again).clickMenuItem(R.id.action_edit_q_and_a);
        idle();
        AlertDialog qna = (AlertDialog) ShadowDialog.getLatestDialog();
        // Items are labelled with their 1-based number followed by the question.
        assertEquals("1. 2 + 2?", qna.getListView().getAdapter().getItem(0).toString());
        // Clicking item 0 toggles the first question off, so the positive button removes it and 3
        // x 3? becomes the file's first question.
        qna.getListView().performItemClick(null, 0, 0);
        qna.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("3 x 3?", Quasatro.read(project.getUriString()).getQcmList().get(0).getQuestion().getLabel());
    }

    @Test
    public void aBlankQuestionDeletedWhileTheQuizSavesIsTheOneRemovedAndADeletionCanBeSaved() throws Exception {
        QcmFile project = newProject();
        EditorActivity editor = edit(project);
        fill(editor, "2 + 2?", "4", "5", "Count them");
        shadowOf(editor).clickMenuItem(R.id.action_add_qcm);
        idle();
        shadowOf(editor).clickMenuItem(R.id.action_add_qcm);
        idle();
        fill(editor, "3 x 3?", "9", "6", "Three threes");
        // Page 1 is the blank page added by the second action_add_qcm, between the two filled
        // pages.
        editor.getViewPager().setCurrentItem(1, false);
        idle();
        // the blank page is deleted before the save is over
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // No idle runs between the two clicks, which is what puts the deletion inside the save.
        shadowOf(editor).clickMenuItem(R.id.action_delete_qcm);
        idle();
        assertEquals("3 x 3?", editor.getLastQcm().getQcm().getQuestion().getLabel());
        // The file holds the two filled questions, and the editor's last question is 3 x 3?, which
        // shows the blank page was the one removed.
        assertEquals(2, Quasatro.read(project.getUriString()).getQcmCount());

        // Save stays disabled after that save, and the next deletion enables it again.
        assertFalse(editor.getToolbar().getMenu().findItem(R.id.action_save).isEnabled());
        // deleting the first question leaves the pager on the same page
        editor.getViewPager().setCurrentItem(0, false);
        idle();
        shadowOf(editor).clickMenuItem(R.id.action_delete_qcm);
        idle();
        // Of the two remaining pages, one is left.
        assertEquals(1, editor.getViewPager().getAdapter().getCount());
        assertTrue(editor.getToolbar().getMenu().findItem(R.id.action_save).isEnabled());
    }

    /**
     * Opens the viewer, clicks its action view, and builds the EditorActivity from the intent the
     * viewer started, because Robolectric only records started activities and does not launch
     * them.
     */
    static EditorActivity edit(QcmFile project) throws Exception {
        ProjectViewerActivity viewer = open(project, null);
        viewer.findViewById(R.id.action).performClick();
        idle();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        idle();
        return editor;
    }

    /**
     * Opens the popup menu of view and returns its shown items, clicking the one titled choice.
     */
    static List<MenuItem> menu(View view, String choice) throws InterruptedException {
        // The popup is the application's latest popup window, and its content view is expected to
        // be a ListView of MenuItem entries.
        view.performClick();
        idle();
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < popup.getCount(); i++) {
            items.add((MenuItem) popup.getItemAtPosition(i));
            // Every item is collected even after a match, so the full list is returned. A null
            // choice matches no title and only opens the menu.
            if (items.get(i).getTitle().toString().equals(choice))
                popup.performItemClick(null, i, i);
        }
        idle();
        return items;
    }

    static List<String> titles(List<MenuItem> items) {
        List<String> titles = new ArrayList<>();
        // Checked items get a " (checked)" suffix, so a test can read an option's state from its
        // title alone, as in "Scale default (checked)".
        for (MenuItem item : items)
            titles.add(item.getTitle() + (item.isChecked() ? " (checked)" : ""));
        return titles;
    }

    static File picture(FragmentActivity activity) throws Exception {
        File png = new File(activity.getFilesDir(), "four.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 4 x 4 ARGB bitmap is written as PNG, a lossless format that ignores the quality
            // value of 100.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /**
     * Saves the editor's package and gives its first question's comment, its picture checked in the package.
     */
    static Qcm.Comment savedComment(EditorActivity editor, QcmFile project) throws Exception {
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
        QcmFile saved = Quasatro.read(project.getUriString());
        Qcm.Comment comment = saved.getQcmList().get(0).getFirstComment();
        // The picture URI must name an entry that exists in the saved package's resources, and the
        // URI serves as the failure message.
        assertTrue(comment.getImageUri(), saved.getResource().getEntry(comment.getImageUri()).exists());
        return comment;
    }

    @Test
    public void aCommentsPictureIsPickedFromTheGalleryScaledAndSaved() throws Exception {
        QcmFile project = newProject();
        EditorActivity editor = edit(project);
        AlertDialogFragment2 comment = fill(editor, "2 + 2?", "4", "5");
        comment.getInputView().setText("Count them");
        // Before a picture is chosen, the menu has no Remove item and the default scale is
        // checked. Choosing Gallery starts a picker for a result.
        List<String> titles = titles(menu(comment.getDialog().findViewById(R.id.R0), "Gallery"));
        assertFalse(titles.contains("Remove"));
        assertTrue(titles.contains("Scale default (checked)"));
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The picker result is delivered by hand, carrying the URI of a PNG written to the
        // editor's files directory.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(editor))));
        idle();
        ImageView preview = comment.getDialog().findViewById(R.id.Z0);
        assertNotNull(preview.getDrawable());
        // Once a picture is set, the menu adds Remove, View and Crop. Picking Scale fit xy is what
        // is later saved as FIT_XY in the comment's extras.
        titles = titles(menu(preview, "Scale fit xy"));
        assertTrue(titles.containsAll(List.of("Remove", "View", "Crop")));
        press(comment);
        // the page shows the comment's picture before the quiz is saved
        ImageView shown = editor.getCurrentPage().getView().findViewById(R.id.layout_image).findViewById(R.id.imgHolder);
        assertNotNull(shown.getDrawable());

        Qcm.Comment saved = savedComment(editor, project);
        assertEquals("Count them", saved.getLabel());
        assertEquals("FIT_XY", saved.getExtras().getString("quasatro_image_scale_type"));
    }

    @Test
    public void aQuestionsPictureFromTheGalleryIsSavedAndThePickedFileKept() throws Exception {
        QcmFile project = newProject();
        EditorActivity editor = edit(project);
        fill(editor, "2 + 2?", "4", "5", "Count them");
        // The question's picture comes through the same Gallery menu and picker result as the
        // comment's picture.
        menu(editor.getCurrentPage().getView().findViewById(R.id.questionImage), "Gallery");
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        File picked = picture(editor);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
        QcmFile saved = Quasatro.read(project.getUriString());
        String image = saved.getQcmList().get(0).getQuestion().getImageUri();
        // The picture is copied into the package, and its URI names an existing resource entry
        // there.
        assertTrue(image, saved.getResource().getEntry(image).exists());
        // the picture picked stays the user's own
        assertTrue(picked.exists());
    }

    @Test
    public void aLinkGivenToACommentShowsInItsDialogWhichStaysOpen() throws Exception {
        // The JDK HttpServer binds to the loopback address on port 0, so the system picks a free
        // port, which is read back later with getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        QcmFile project = newProject();
        EditorActivity editor = edit(project);
        byte[] bytes = Files.readAllBytes(picture(editor).toPath());
        // The "/" context matches every path, so each request gets 200 and the PNG bytes, and
        // /flag.png only has to reach the server.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        AlertDialogFragment2 comment = fill(editor, "2 + 2?", "4", "5");
        comment.getInputView().setText("Shared with Bolivia");
        // Passing null as the choice only opens the Q0 menu so its titles can be read.
        assertTrue(titles(menu(comment.getDialog().findViewById(R.id.Q0), null)).contains("Record"));
        View placeholder = comment.getDialog().findViewById(R.id.R0);
        ImageView preview = comment.getDialog().findViewById(R.id.Z0);

        menu(placeholder, "From URL");
        InputDialog link = shown(editor, InputDialog.class);
        assertEquals("Enter the web link of the picture or sound.", link.getMessageView().getText().toString());
        assertEquals("Use this link", link.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Cancelling the link dialog leaves the comment dialog showing and Z0 still gone, so no
        // picture was set.
        link.getDialog().cancel();
        idle();
        assertTrue(comment.getDialog().isShowing());
        assertEquals(View.GONE, preview.getVisibility());

        menu(placeholder, "From URL");
        link = shown(editor, InputDialog.class);
        // The URL points at the local server's chosen port, so the handler above serves the
        // download.
        link.getInputView().setText("http://localhost:" + server.getAddress().getPort() + "/flag.png");
        press(link);
        // After confirming, the link dialog is removed, while the comment dialog stays up with its
        // typed text kept and the downloaded picture shown.
        assertFalse(link.isAdded());
        assertTrue(comment.getDialog().isShowing());
        assertEquals("Shared with Bolivia", comment.getInputView().getText().toString());
        assertNotNull(preview.getDrawable());
        // a picture of the web is not cropped
        menu(preview, "Crop");
        AlertDialogFragment refused = shown(editor, AlertDialogFragment.class);
        assertEquals("Cannot crop this image", refused.getTitleView().getText().toString());
        assertEquals("OK", refused.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(refused);
        press(comment);

        assertEquals("Shared with Bolivia", savedComment(editor, project).getLabel());
        server.stop(0);
    }

    @Test
    public void anotherGameModeChosenDropsTheProjectsCachedData() throws Exception {
        QcmFile project = newProject();
        // Indexing the project first puts it in the cached list, so the test can check that the
        // game mode change removes it.
        DataManager.getInstance().indexPackage(project);
        ProjectViewerActivity viewer = open(project, null);
        viewer.findViewById(R.id.action_game_settings).performClick();
        idle();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The strict game mode item is found by its id rather than by position or title.
        for (int i = 0; i < menu.getCount(); i++)
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == R.id.game_mode_strict)
                menu.performItemClick(null, i, 0);
        idle();
        assertFalse(DataManager.getInstance().getCachedList().contains(project));
    }

    @Test
    public void theQuestionCountRowShowsTheTimingPopup() throws Exception {
        ProjectViewerActivity viewer = open(newProject(), null);
        RecyclerView properties = viewer.findViewById(R.id.properties);
        // The first property row is the question count. Its value opens a popup listing the count
        // and the duration, which are 0 and 01:00 for a new project.
        properties.getChildAt(0).findViewById(R.id.property_value).performClick();
        idle();
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Total question count : 0", ((MenuItem) popup.getItemAtPosition(0)).getTitle().toString());
        assertEquals("Duration : 01:00", ((MenuItem) popup.getItemAtPosition(1)).getTitle().toString());
    }

    @Test
    public void aDurationPickedInThePickerIsSavedAndItsLinkOpensTheGameModeHelp() throws Exception {
        QcmFile project = newProject();
        ProjectViewerActivity viewer = open(project, null);
        RecyclerView properties = viewer.findViewById(R.id.properties);
        TextView row = null;
        // The Duration row is found by its name, so the test does not depend on the row order.
        for (int i = 0; i < properties.getChildCount(); i++)
            if ("Duration".contentEquals(((TextView) properties.getChildAt(i).findViewById(R.id.property_name)).getText()))
                row = properties.getChildAt(i).findViewById(R.id.property_value);
        row.performClick();
        idle();
        TimePickerDialog picker = shown(viewer, TimePickerDialog.class);
        // The three spinner positions set after this check are what produce the saved 150000 ms,
        // shown as 02:30.
        assertEquals("Cancel", picker.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ((Spinner) picker.getDialog().findViewById(R.id.J)).setSelection(0);
        ((Spinner) picker.getDialog().findViewById(R.id.K)).setSelection(2);
        ((Spinner) picker.getDialog().findViewById(R.id.L)).setSelection(3);
        TextView message = picker.getMessageView();
        Spanned text = (Spanned) message.getText();
        // Targets one character past the start of the first URLSpan, at its line's top plus 1 px,
        // so the touch lands inside the link.
        int at = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]) + 1;
        float x = message.getTotalPaddingLeft() + message.getLayout().getPrimaryHorizontal(at);
        float y = message.getTotalPaddingTop() + message.getLayout().getLineTop(message.getLayout().getLineForOffset(at)) + 1;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point and time make a tap on the link, which is expected to
        // start MarkdownActivity.
        message.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        message.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(MarkdownActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        press(picker);

        // 150000 ms is 2 min 30 s, which matches the 02:30 now shown on the Duration row.
        assertEquals(150000L, Quasatro.read(project.getUriString()).getSummary().getConfig().getDuration());
        assertEquals("02:30", row.getText().toString());
    }
}
