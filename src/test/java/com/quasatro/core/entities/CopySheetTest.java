/*
 * Tests that round-trip a copy sheet through a CPSX zip. They build a password-protected qcm
 * package, fill in answers on a Test and mark it finished. Every package entry, plus the copy
 * sheet's text, is written into a new zip, which is read back with a wrong and then the right
 * password. The checks cover the text, sheet count, state, rating, extras and the Test restored
 * from the sheet. A second test checks that CopySheet.from refuses text that is not a copy sheet.
 */
package com.quasatro.core.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.CopySheetUtils;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.quasatro.survey.core.io.CPSXFile;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.exception.InvalidCopySheetException;

@RunWith(RobolectricTestRunner.class)
public class CopySheetTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The package written at cpsx, with the copy sheet added as its copy sheet entry.
     */
    static void writeCpsx(File qcm, File cpsx, CopySheet copySheet) throws Exception {
        // Copies every entry of the qcm zip under its name only, so the output stream computes
        // sizes and checksums itself, then appends the sheet's text as UTF-8.
        try (ZipFile in = new ZipFile(qcm); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cpsx))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(in.getInputStream(entry).readAllBytes());
                out.closeEntry();
            }
            out.putNextEntry(new ZipEntry(CPSXFile.ENTRY_COPY_SHEET));
            out.write(copySheet.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    @org.junit.Test
    public void aCopySheetWrittenToACpsxFileIsReadBackWithItsAnswersAndRating() throws Exception {
        File qcm = new File(folder.getRoot(), "grading.qcm");
        QcmFile file = Quasatro.newQcmFile(qcm);
        // The rating policy adds 2 marks per success and subtracts 1 per failure, and it is copied
        // into the file's config.
        Questionnaire q = TestGradingTest.questionnaire(SimpleRatingPolicy.createDefinitionAddPerSuccessMinusPerFailure(2, 1));
        file.getSummary().getConfig().setRatingPolicyDefinition(q.getConfig().getRatingPolicyDefinition());
        file.setQcmList(q.getQcms());
        file.protect("pw");
        file.save();

        Test test = new Test(file.getQuestionnaire());
        // Ticks answers 0 and 2 of the first exercise, types Lima into the third and marks the
        // third as prospected.
        test.getExercises().get(0).getAnswer(0).setTruth(true);
        test.getExercises().get(0).getAnswer(2).setTruth(true);
        test.getExercises().get(2).setAnswer("Lima");
        test.getExercises().get(2).setProspected(true);
        test.state = Test.STATE_FINISHED;
        test.putExtra("quasatro_reader_name", "reader");
        CopySheet written = test.getCopySheet();

        File cpsx = new File(folder.getRoot(), "grading.cpsx");
        writeCpsx(qcm, cpsx, written);
        // The package was protected with "pw", so reading it with another password throws.
        assertThrows(SecurityManager.EncryptionException.class, () -> CPSXFile.read(cpsx.toURI().toString(), "bad"));
        CPSXFile read = CPSXFile.read(cpsx.toURI().toString(), "pw");

        CopySheet sheet = read.getCopySheet();
        // The text read back must equal the text written.
        assertEquals(written.toString(), sheet.toString());
        assertEquals(3, sheet.getSheetCount());
        assertEquals(Test.STATE_FINISHED, sheet.getFinalizationState());
        // 2 - 1 + 2 gives 3 marks: two successes at +2 and one failure at -1.
        assertEquals(2 - 1 + 2, sheet.getRating().getReachedMarks(), 0.001);
        assertFalse(sheet.isExercisesFullyComposed());
        assertEquals("reader", sheet.getExtra("quasatro_reader_name"));

        // Rebuilds a Test from the sheet and the questionnaire of the package that was read.
        Test restored = CopySheetUtils.restoreAsTest(sheet, read.getSourceQcmFile().getQuestionnaire());
        assertEquals(3, restored.getExerciseCount());
        assertTrue(restored.getExercises().get(0).getAnswer(2).getTruth());
        assertEquals("Lima", restored.getExercises().get(2).getAnswer(0).getLabel());
        assertTrue(restored.getExercises().get(2).isProspected());
        assertEquals(Test.STATE_FINISHED, restored.state);
        assertEquals(sheet.getRating().getReachedMarks(), restored.getRating().getReachedMarks(), 0.001);
        assertEquals("reader", restored.getStringExtra("quasatro_reader_name"));
    }

    @org.junit.Test
    public void aTextThatIsNoCopySheetIsRefused() {
        // Valid JSON without copy-sheet content and text that is not JSON are both rejected.
        assertThrows(InvalidCopySheetException.class, () -> CopySheet.from("{\"title\":\"x\"}"));
        assertThrows(InvalidCopySheetException.class, () -> CopySheet.from("not json"));
    }
}
