/*
 * Writes a two-question package with an image resource into a temporary folder, reads it back
 * through Quasatro and compares it with what was saved: title, config, resources, and the question
 * list serialised to JSON. newPackage builds the same package for every test, so each test only
 * varies how it is stored or protected: a plain file, a content URI, password encryption, a
 * permission lock, a copy and a merge, or an unpacked folder. Comparing JsonConverter output
 * checks every serialised field of the questions instead of object identity.
 */
package com.quasatro.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.QcmFileUtils;

import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import json.JsonConverter;
import utils.DataUriDecoder;

@RunWith(RobolectricTestRunner.class)
public class QPackageFileTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so the same file names
     * can be reused across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The first character of each string is always dropped; an asterisk there makes the
     * proposition true.
     */
    static Qcm qcm(String question, String... propositions) {
        Qcm qcm = new Qcm();
        qcm.setType("auto");
        qcm.getQuestion().setLabel(question);
        for (String p : propositions)
            qcm.getPropositions().add(new Qcm.Proposition(p.substring(1), p.startsWith("*")));
        return qcm;
    }

    /**
     * The 60000 duration, the two questions, the comment on the second one and its three-byte
     * image are all checked again after reading back.
     */
    QcmFile newPackage(String name) throws Exception {
        QcmFile file = Quasatro.newQcmFile(new File(folder.getRoot(), name));
        file.setTitle("Capitals");
        file.getSummary().setDescription("Two questions");
        file.getConfig().setDuration(60000);
        file.getQcmList().add(qcm("Capital of France?", "*Paris", "-Lyon"));
        Qcm second = qcm("Capital of Italy?", "-Milan", "*Rome", "-Turin");
        second.addComment(new Qcm.Comment("Rome since 1871"));
        file.getQcmList().add(second);
        // The resource editor of question 1 stores the bytes as a package entry and points the
        // question image at it; after a save the image URI reads res/images/rome.png.
        file.getQcmResEditor(1).getQuestionResEditor().set("images", new ByteArrayInputStream(new byte[]{1, 2, 3}), "rome.png");
        return file;
    }

    static String json(Object o) {
        return new JsonConverter().toJson(o);
    }

    @Test
    public void aPackageSavedToAQcmFileIsReadBackEqual() throws Exception {
        QcmFile file = newPackage("capitals.qcm");
        file.save();

        // Reading goes by the package's URI string, not by the File.
        QcmFile read = Quasatro.read(file.getUriString());
        assertEquals("Capitals", read.getTitle());
        assertEquals("Two questions", read.getSummary().getDescription());
        assertEquals(60000, read.getConfig().getDuration());
        // The total question count is not set here; it follows from the two questions added.
        assertEquals(2, read.getConfig().getTotalQuestionCount());
        assertEquals(json(file.getQcmList()), json(read.getQcmList()));
        assertEquals("res/images/rome.png", read.getQcmList().get(1).getQuestion().getImageUri());
        try (InputStream in = read.getResource().getEntry("res/images/rome.png").openInputStream()) {
            assertEquals(3, in.readAllBytes().length);
        }
        // The signature computed for the saved package must be the one reported after reading.
        assertEquals(file.getSummary().getLastComputedSignature(), read.getSummary().getLastComputedSignature());
    }

    @Test
    public void aPackageIsReadAndWrittenThroughAContentUri() throws Exception {
        QcmFile file = newPackage("shared.qcm");
        file.save();
        File source = new File(folder.getRoot(), "shared.qcm");
        File written = folder.newFile("written.qcm");
        // Robolectric's shadow resolver serves this content URI: writes go to written.qcm, and
        // reads come from it once it holds bytes, otherwise from the file saved above.
        Uri uri = Uri.parse("content://com.example.files/shared.qcm");
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                // The length check switches reads to the saved copy, so the second read sees the
                // new title.
                return new FileInputStream(written.length() > 0 ? written : source);
            } catch (Exception e) {
                // Supplier lambdas cannot throw checked exceptions, so the failure to open the
                // file is wrapped.
                throw new IllegalStateException(e);
            }
        });
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(written);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        QcmFile read = Quasatro.read(uri.toString());
        assertEquals(json(file.getQcmList()), json(read.getQcmList()));
        read.setTitle("Shared");
        // A package opened from a content URI is saved back through the resolver's output stream,
        // not to the source file.
        read.save();
        assertEquals("Shared", Quasatro.read(uri.toString()).getTitle());
        // Reading written.qcm directly by path confirms the bytes landed there.
        assertEquals("Shared", Quasatro.read(written.getPath()).getTitle());
    }

    @Test
    public void anEncryptedPackageOpensOnlyWithItsPassword() throws Exception {
        QcmFile file = newPackage("secret.qcm");
        // The password is set before saving, so the stored questionnaire.json must not show the
        // question text in clear.
        file.protect("s3cret");
        file.save();
        // The raw entry is reached by appending #questionnaire.json to the package URI.
        String questionnaireEntry = DataUriDecoder.readString(file.getSystem().getIoInterface()
                .openInputStream(QFileUtils.createURI(file.getUriString() + "#questionnaire.json")));
        assertFalse(questionnaireEntry.contains("Paris"));

        QcmFile read = Quasatro.read(file.getUriString());
        // Until it is opened the package lists no questions but still reports a count of 2.
        assertTrue(read.isEncryptionProtected());
        assertFalse(read.isEncryptionProtectionOpened());
        assertTrue(read.getQcmList().isEmpty());
        assertEquals(2, read.getQcmCount());
        assertFalse(read.isMatchEncryptionPassword("wrong"));
        assertFalse(read.openEncryptionProtection("wrong"));
        assertTrue(read.getQcmList().isEmpty());
        // Disabling encryption without a successful open throws.
        assertThrows(SecurityManager.SecurityException.class, read::disableEncryptionProtection);

        assertTrue(read.openEncryptionProtection("s3cret"));
        assertEquals("Paris", read.getQcmList().get(0).getProposition(0).getLabel());
        // A successful open keeps the password in the config; resetting drops both the password
        // and the decrypted questions.
        assertEquals("s3cret", read.getConfig().getUserPassword());

        read.resetOpenedEncryptionProtection();
        assertTrue(read.getQcmList().isEmpty());
        assertNull(read.getConfig().getUserPassword());

        // Saving after the reset still leaves the package encrypted under the same password, with
        // its image resource kept.
        read.setTitle("Secret capitals");
        read.save();
        QcmFile renamed = Quasatro.read(file.getUriString());
        assertTrue(renamed.openEncryptionProtection("s3cret"));
        assertTrue(renamed.getResource().getEntry("res/images/rome.png").exists());
    }

    @Test
    public void aPermissionLockAllowsChangesOnlyWithTheOwnerPassword() throws Exception {
        QcmFile file = newPackage("locked.qcm");
        // The package is locked with the owner password owner, so the read copy lacks
        // PERMISSION_ALL.
        Quasatro.setUpPermission(file, null, "owner", 0);
        file.save();

        QcmFile read = Quasatro.read(file.getUriString());
        assertTrue(Quasatro.isPermissionProtected(read));
        assertFalse(read.isUserHasPermission(QSummary.Config.PERMISSION_ALL));
        read.setTitle("Changed");
        // Saving a locked package without permission throws, and so does disabling the lock with a
        // wrong password.
        assertThrows(SecurityManager.SecurityException.class, read::save);
        assertThrows(SecurityManager.SecurityException.class, () -> Quasatro.disablePermissionProtection(read, "nope"));

        // Requesting permission 63 fails with a wrong password and succeeds with the owner one,
        // after which save goes through.
        assertFalse(read.requestPermission(63, "nope"));
        assertTrue(read.requestPermission(63, "owner"));
        read.save();
        assertEquals("Changed", Quasatro.read(file.getUriString()).getTitle());

        // Disabling the lock needs the owner password and reaches the file only with the following
        // save.
        Quasatro.disablePermissionProtection(read, "owner");
        read.save();
        assertFalse(Quasatro.isPermissionProtected(Quasatro.read(file.getUriString())));
    }

    @Test
    public void packagesAreCopiedAndMergedWithTheirResources() throws Exception {
        QcmFile file = newPackage("source.qcm");
        file.save();
        // saveAs writes into a subfolder that does not exist yet in the fresh folder and returns
        // the new package, whose questions equal the source.
        QcmFile copy = file.saveAs(new File(folder.getRoot(), "copy/source.qcm").toURI().toString());
        assertEquals(json(file.getQcmList()), json(copy.getQcmList()));

        // Merging two packages of two questions each writes a new package of four under the given
        // summary, keeping the image resource.
        QPackage merged = QcmFileUtils.mergeQPackages(new File(folder.getRoot(), "merged.qcm").toURI().toString(),
                new QSummary("Merged"), file, Quasatro.read(copy.getUriString()));
        QcmFile read = Quasatro.read(merged.getUriString());
        List<Qcm> qcms = read.getQcmList();
        assertEquals(4, qcms.size());
        assertEquals("Merged", read.getTitle());
        assertTrue(read.getResource().getEntry("res/images/rome.png").exists());
    }

    @Test
    public void aPackageIsAlsoWrittenAsAFolderAndReadAsAProject() throws Exception {
        // Saving to a directory URI writes an unpacked project: questionnaire.json and the res
        // tree as plain files, and reading the directory gives back the same questions.
        File dir = folder.newFolder("project");
        QcmFile file = newPackage("folder.qcm");
        QcmFile project = file.saveAs(dir.toURI().toString());
        assertTrue(project instanceof QProject);
        assertTrue(new File(dir, "res/images/rome.png").isFile());
        String questionnaire = new String(Files.readAllBytes(new File(dir, "questionnaire.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(questionnaire.contains("Capital of Italy?"));
        assertEquals(json(file.getQcmList()), json(Quasatro.read(dir.toURI().toString()).getQcmList()));
    }
}
