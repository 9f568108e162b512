/*
 * Routes an incoming view intent to the screen that handles it, then closes itself. http and https
 * links are dispatched by host to editor, reader, app or cpsx handlers, which turn path segments
 * into a project id and action, and query parameters into extras. Any other URI is opened by its
 * file extension. Launches that go through showLoaderFor show a loading dialog and finish only
 * when the returned Promise is done, while direct starts finish at once.
 */
package com.solrozo.qcm.activities;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.qmaker.core.app.editor.EditorRequest;
import com.android.qmaker.creator.activities.EditorActivity;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.engines.QcmMaker;

import app.resources3.StringResources;

import app.feedback.WorkspaceStorage;

import app.io2.DocumentFileUtils;

import play.PlayRequest;

import promise.Promise;

import java.util.List;
import java.util.Objects;

import utils.FileExtensions;

public class FileViewerActivity extends AppCompatActivity
{

    /**
     * Picks the target from the file extension and always finishes afterwards, even when no
     * activity was started.
     */
    private void openFileByType(Uri uri) {
        // The path is read before uri may be swapped for the authorized one, so the extension test
        // below checks the incoming URI.
        String path = uri.getPath();
        // A copy of the incoming intent, so its action, type and extras carry over to the screen
        // that is started.
        Intent intent = new Intent(getIntent());
        WorkspaceStorage.UriAlternatives alternatives=QcmMaker.getWorkspace().resolveUris(uri);
        if(alternatives!=null){
            if (alternatives.getAuthorizedUri() != null)
                uri = alternatives.getAuthorizedUri();
        }
        // Kept for a fallback extension lookup through a real file path.
        Uri original=alternatives!=null?alternatives.getFirstAvailableUri():null;
        String ext = null;
        // Only a path ending in one of these extensions takes its extension from the URI string;
        // for example "/docs/test.cpsx" gives "cpsx", read from the possibly authorized URI.
        if (path != null && path.matches(".*\\.(qcm|cpsx|xls|xlsx|csv|db)$")) {
            ext = FileExtensions.extensionOf(uri.toString());
        }
        // Content URIs often carry no extension in their path, so the file path behind the first
        // available alternative is tried next.
        if(ext==null&&original!=null){
            String filePath= DocumentFileUtils.getFilePath(this,original);
            ext= filePath!=null?FileExtensions.extensionOf(filePath):null;
        }

        // Last resort is the raw URI string; if ext is still null after this, no screen is
        // started.
        if(TextUtils.isEmpty(ext)){
            ext= FileExtensions.extensionOf(uri.toString());
        }
        if (ext != null) {
            // The default branch runs for any extension without its own case, wherever it is
            // written; the cases compare bare extensions such as "cpsx".
            switch (ext) {
                default: {
                    intent.setClass(this, PreviewerActivity.class);
                    // The "application/qcm" type is set only when the workspace supplied an
                    // authorized URI; otherwise the copied intent keeps its data and type.
                    if (alternatives != null && alternatives.getAuthorizedUri() != null)
                        intent.setDataAndType(uri, "application/qcm");
                    // Query parameters of the URI are passed on as string extras.
                    intent.putExtras(queryToBundle(uri));
                    startActivity(intent);
                    break;
                }
                case "cpsx": {
                    intent.setClass(this, CPSXReaderActivity.class);
                    // An incoming type of application/cpsx or application/octet-stream is kept
                    // together with the incoming data; any other or missing type is replaced along
                    // with the data.
                    if (intent.getType() == null || !intent.getType().matches("application/(cpsx|octet-stream)"))
                        intent.setDataAndType(uri, "application/cpsx");
                    startActivity(intent);
                    break;
                }

                // These extensions start nothing here; the activity just finishes.
                case "db":
                case "csv":
                case "xls":
                case "xlsx": {
                    break;
                }
            }
        }
        finish();
    }

    private void openCpsxLink(Uri link) {
        Bundle args = getIntent().getExtras();
        args = args != null ? new Bundle(args) : new Bundle();

        String file = link.getLastPathSegment();
        String password = link.getQueryParameter("password");
        for (String key : link.getQueryParameterNames()) {
            if (!Objects.equals(key, "password"))
                args.putString(key, link.getQueryParameter(key));
        }
        CPSXReaderActivity.startReaderWithOptions(this, Uri.parse(file), password, args);
        finish();
    }

    /**
     * The first path segment is the project id and an optional second one selects the target
     * screen. Query parameters override incoming extras with the same key. A link with no path
     * segments makes path.get(0) throw.
     */
    private void openEditorLink(Uri link) {
        Bundle args = getIntent().getExtras();
        args = args != null ? new Bundle(args) : new Bundle();
        args.putAll(queryToBundle(link));

        List<String> path = link.getPathSegments();
        String projectId = path.get(0);
        String action = path.size() > 1 ? path.get(1) : null;
        EditorRequest request = QcmMaker.getInstance().newDefaultEditorRequest().withId(projectId).withArgs(args);

        // "config" opens the project viewer and "q-and-a" opens the editor; any other or missing
        // action keeps the request's default target.
        if (action != null)
            switch (action) {
                case "config": {
                    request.withTarget(ProjectViewerActivity.class);
                    break;
                }
                case "q-and-a": {
                    request.withTarget(EditorActivity.class);
                    break;
                }
            }

        // The activity stays open until the request's Promise is done.
        showLoaderFor(request.launch(this));
    }

    /**
     * Same layout as editor links: the project id comes first, then an optional "quiz" or "exam"
     * that chooses the player. Other actions keep the browser's default activity.
     */
    private void openReaderLink(Uri link) {
        Bundle args = getIntent().getExtras();
        args = args != null ? new Bundle(args) : new Bundle();

        List<String> path = link.getPathSegments();
        String projectId = path.get(0);
        String action = path.size() > 1 ? path.get(1) : null;

        PlayRequest browser = QcmMaker.getInstance().createExerciseBrowser()
                .withId(projectId).putExtras(args).putExtras(queryToBundle(link));

        if (action != null)
            switch (action) {
                case "quiz": {
                    browser.setActivityClass(QuizActivity.class);
                    break;
                }
                case "exam": {
                    browser.setActivityClass(ExerciseActivity.class);
                    break;
                }
            }

        showLoaderFor(browser.launch(this));
    }

    /**
     * Each query key is stored once as a string; a repeated key keeps only the first value that
     * Uri.getQueryParameter returns.
     */
    private static Bundle queryToBundle(Uri link) {
        Bundle bundle = new Bundle();
        for (String key : link.getQueryParameterNames()) {
            bundle.putString(key, link.getQueryParameter(key));
        }
        return bundle;
    }

    private void routeAuthority(Uri uri) {
        String authority = uri.getAuthority();
        // A link without a host returns here without finishing or showing a message.
        if (authority == null) return;
        switch (authority) {
            case "editor.qcmfile.com": {
                openEditorLink(uri);
                break;
            }
            case "reader.qcmfile.com": {
                openReaderLink(uri);
                break;
            }
            case "app.qcmfile.com": {
                routeAppLink(uri);
                break;
            }
            case "cpsx.qcmfile.com": {
                openCpsxLink(uri);
                break;
            }
            // Any other host is rejected with a toast and the activity closes.
            default: {
                Toast.makeText(FileViewerActivity.this, StringResources.unsupported_link, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * App links have the form /action/projectId; for example /player-quiz/42 launches the quiz
     * player for project 42.
     */
    private void routeAppLink(Uri uri) {
        Bundle args = getIntent().getExtras();
        args = args != null ? new Bundle(args) : new Bundle();

        List<String> path = uri.getPathSegments();
        if (path.size() < 2) {
            Toast.makeText(FileViewerActivity.this, StringResources.unsupported_link, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String action = path.get(0);
        String projectId = path.get(1);
        // Editor and previewer actions return and leave finishing to showLoaderFor. The player
        // actions break and reach finish() below right after launch. An unknown action also
        // reaches it, with no message.
        switch (action) {
            case "editor-q-and-a": {
                showLoaderFor(QcmMaker.getInstance().newDefaultEditorRequest().withId(projectId).withArgs(args).withArgs(queryToBundle(uri)).withTarget(EditorActivity.class).launch(this));
                return;
            }
            case "editor": {
                showLoaderFor(QcmMaker.getInstance().newDefaultEditorRequest().withId(projectId).withArgs(args).withArgs(queryToBundle(uri)).withTarget(ProjectViewerActivity.class).launch(this));
                return;
            }
            case "player": {
                showLoaderFor(QcmMaker.getInstance().createExerciseBrowser().withId(projectId)
                        .putExtras(args).putExtras(queryToBundle(uri)).setActivityClass(PreviewerActivity.class)
                        .launch(this));
                break;
            }
            case "player-quiz": {
                showLoaderFor(QcmMaker.getInstance().createExerciseBrowser().withId(projectId)
                        .putExtras(args).putExtras(queryToBundle(uri)).setActivityClass(QuizActivity.class)
                        .launch(this));
                break;
            }
            case "player-exam": {
                showLoaderFor(QcmMaker.getInstance().createExerciseBrowser().withId(projectId)
                        .putExtras(args).putExtras(queryToBundle(uri)).setActivityClass(ExerciseActivity.class)
                        .launch(this));
                break;
            }
            // "reader" falls through to "previewer".
            case "reader": {
            }
            case "previewer": {
                showLoaderFor(QcmMaker.getInstance().createExerciseBrowser().withId(projectId)
                        .putExtras(args).putExtras(queryToBundle(uri)).setActivityClass(PreviewerActivity.class)
                        .launch(this));
                return;
            }
            // Here the second segment is parsed as the file URI. The password is read after the
            // query is merged, so a query password wins over an incoming extra.
            case "cpsx-viewer": {
                args.putAll(queryToBundle(uri));
                CPSXReaderActivity.startReaderWithOptions(this, Uri.parse(projectId), args.getString("password"), args);
                finish();
                break;
            }
        }
        finish();
    }

    private static void cancelTask(Promise task, DialogInterface loader) {
        task.cancel();
    }

    /**
     * Removing all handler callbacks drops the pending wait toast if the task ends within 3
     * seconds.
     */
    private void finishOnTaskDone(Handler h, AlertDialogFragment2 loader, Promise task) {
        h.removeCallbacksAndMessages(null);
        if (loader.isDialogShowing())
            loader.dismiss();
        finish();
    }

    private void showWaitMessage() {
        Toast.makeText(this, "Please wait while processing file.", Toast.LENGTH_LONG).show();
    }

    /**
     * The Handler binds to the calling thread's looper, the main thread here. Cancelling the
     * loader cancels the task; when the task is done the dialog closes and the activity finishes.
     * A task still running after 3000 ms triggers a wait toast.
     */
    private void showLoaderFor(Promise task) {
        Handler h = new Handler();
        AlertDialogFragment2 loader = DialogUtils.createLoadingDialog(this);
        loader.setLockOrientation(true);
        loader.setKeepScreenOn3(true);
        loader.addCancelListener(dialog -> cancelTask(task, dialog));
        task.whenDone(done -> finishOnTaskDone(h, loader, (Promise) done));
        h.postDelayed(this::showWaitMessage, 3000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the intent to carry a data URI; its scheme decides between web-link routing and
        // opening a file.
        Uri link = getIntent().getData();
        String scheme = link.getScheme();
        if (Objects.equals(scheme, "http") || Objects.equals(scheme, "https")) {
            routeAuthority(link);
        } else {
            openFileByType(link);
        }
    }
}
