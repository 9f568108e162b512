/*
 * Checks what FileAccess and WorkspaceStorage report as the all-files app-op and the persisted
 * folder grants change. Every test starts with the MANAGE_EXTERNAL_STORAGE op set to errored and
 * the cached workspace instance cleared, and tearDown turns SAF-only enforcement off again. The
 * first test links the storage permission to that app-op and shows that SAF-only enforcement
 * disables file access even while the op is allowed. The second grants two tree URIs, only one of
 * them persistable, and follows document lookups and folder deletion through the workspace.
 */
package app.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.DocumentsContract;

import com.solrozo.qcm.engines.QcmMaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import app.io2.FileAccess;

/**
 * The file permission and the folders the user granted, as the workspace sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceAccessTest {
    /**
     * Authority of the external storage documents provider, used to build tree and document URIs
     * in the form the system picker returns.
     */
    static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Read and write flags shared by both grants; only the Quizzes grant adds the persistable flag
     * on top.
     */
    static final int READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    Context app;

    @Before
    public void setUp() {
        app = QcmMaker.getInstance();
        // Environment.isExternalStorageManager looks the app up by its uid
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        // Every test begins with all-files access denied and turns it on itself where needed.
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        // Dropping the cached instance makes getWorkspace answer for this test's app-op and
        // grants, not an earlier test's.
        WorkspaceStorage.instance = null;
    }

    void setAllFilesAccess(int mode) {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), mode);
    }

    @After
    public void tearDown() {
        // The flag is set through static calls, so without this reset the first test's enforcement
        // would stay on for later tests in the same process.
        FileAccess.setSafOnlyEnforced(false);
    }

    @Test
    public void theFilePermissionIsAllFilesAccessAndCanBeTurnedOffForTheWorkspace() {
        assertFalse(FileAccess.hasStoragePermission(app));
        assertFalse(FileAccess.isFileAccessEnabled(app));

        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        assertTrue(FileAccess.hasStoragePermission(app));
        assertTrue(FileAccess.isFileAccessEnabled(app));
        assertFalse(QcmMaker.getWorkspace().requiresSaf());

        // The app-op is still allowed here, yet enforcing SAF-only makes isFileAccessEnabled
        // false.
        assertTrue(QcmMaker.getWorkspace().setSafOnlyEnforced(true));
        assertFalse(FileAccess.isFileAccessEnabled(app));
    }

    @Test
    public void theWorkspaceIsTheFirstGrantedFolderAndHoldsItsDocuments() {
        WorkspaceStorage workspace = QcmMaker.getWorkspace();
        assertNull(workspace.getWorkspaceUri());

        Uri quizzes = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Quizzes");
        Uri nested = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Quizzes/Old");
        // Only the grant that carries FLAG_GRANT_PERSISTABLE_URI_PERMISSION reports PERSISTED.
        // Afterwards getPersistedFolders lists just the Quizzes tree, while getAllPersistedFolders
        // also counts the nested one.
        assertEquals(FileAccess.PersistResult.PERSISTED, FileAccess.persistUri(app, quizzes, READ_WRITE | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        FileAccess.persistUri(app, nested, READ_WRITE);

        assertEquals(Collections.singletonList(quizzes), FileAccess.getPersistedFolders(app));
        assertEquals(2, FileAccess.getAllPersistedFolders(app).size());
        assertEquals(quizzes, workspace.getWorkspaceUri());
        assertTrue(workspace.hasSavedWorkspace());

        Uri quiz = DocumentsContract.buildDocumentUri(AUTHORITY, "primary:Quizzes/a.qcm");
        Uri elsewhere = DocumentsContract.buildDocumentUri(AUTHORITY, "primary:Download/b.qcm");
        // The document under primary:Quizzes is covered through the Quizzes tree, not by a grant
        // on its own URI. So hasDocumentPermission is true, hasUriPermission is false, and
        // findAuthorizedUri rebuilds the URI under that tree. The Download document matches no
        // granted tree, so both lookups give null.
        assertTrue(FileAccess.hasDocumentPermission(app, quiz));
        assertFalse(FileAccess.hasUriPermission(app, quiz));
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(quizzes, "primary:Quizzes/a.qcm"), FileAccess.findAuthorizedUri(app, quiz));
        assertFalse(FileAccess.hasDocumentPermission(app, elsewhere));
        assertNull(FileAccess.findAuthorizedUri(app, elsewhere));
        assertNull(FileAccess.findVolumeTreeUri(app, elsewhere));

        // The second delete returns false because the location is already gone. The nested folder
        // is then the only one listed, and the workspace falls back to it.
        assertTrue(workspace.deleteLocation(quizzes));
        assertFalse(workspace.deleteLocation(quizzes));
        assertEquals(Arrays.asList(nested), FileAccess.getPersistedFolders(app));
        assertEquals(nested, workspace.getWorkspaceUri());
    }
}
