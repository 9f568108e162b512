/*
 * Exercises the data layer under Robolectric: proposition shortcuts seeded and saved through a
 * named store, subjects saved by id, packages indexed from a workspace folder, and projects found
 * by name or uri. Several tests set the static DataManager.instance to null so the next
 * getInstance call builds a fresh manager, which makes the asserts read data that outlived the
 * first instance. The workspace test also clears the workspace manager's cache before that reset,
 * so the id lookup has to rebuild from the files on disk.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.quasatro.creator.entities.PropositionShortcut;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.engines.QcmMaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.media2.DefaultPropositionShortcuts;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @Test
    public void propositionShortcutsAreSeededThenSavedAndReadBackByName() {
        // A fresh shortcut set already holds two entries before anything is saved, so after one
        // save the expected count is 2 + 1 = 3, both from a new instance and from the store named
        // PropositionShortcutRepository.
        DefaultPropositionShortcuts shortcuts = new DefaultPropositionShortcuts();
        assertEquals(2, shortcuts.findAll().size());

        PropositionShortcut trueFalse = new PropositionShortcut();
        trueFalse.setName("True/False");
        trueFalse.addProposition(new Qcm.Proposition("True"));
        trueFalse.addProposition(new Qcm.Proposition("False"));
        shortcuts.save(trueFalse);

        List all = new DefaultPropositionShortcuts().findAll();
        assertEquals(3, all.size());
        assertEquals(3, DataManager.getStore("PropositionShortcutRepository").size());
    }

    @Test
    public void subjectsAreKeptByIdAcrossInstances() {
        Subject subject = new Subject();
        subject.setId("s1");
        subject.setTitle("Biology");
        DataManager.getInstance().getSubjectStore().save(subject);
        // Saving the same object again under id s1 replaces the first record: the fresh manager
        // below finds one subject carrying the second title.
        subject.setTitle("Life sciences");
        DataManager.getInstance().getSubjectStore().save(subject);

        DataManager.instance = null;
        EntityStore<Subject> subjects = DataManager.getInstance().getSubjectStore();
        assertEquals("Life sciences", subjects.findById("s1").getTitle());
        assertEquals(1, subjects.findAll().size());
        // delete reports true for an id it held, after which findById gives null.
        assertTrue(subjects.delete("s1"));
        assertNull(subjects.findById("s1"));
    }

    @Test
    public void packagesUnderTheWorkspaceRootAreIndexedFoundByIdAndDeleted() throws Exception {
        File root = new File(QcmMaker.getInstance().getFilesDir(), "workspace");
        // The tree holds two packages sharing id bio, one at the root and one in the old
        // subfolder, plus notes.txt; the counts of 2 below show the scan goes into subfolders and
        // skips the text file.
        new File(root, "old").mkdirs();
        QcmFile biology = Quasatro.newQcmFile(new File(root, "Biology.qcm"));
        biology.getSummary().setId("bio");
        biology.getSummary().setDescription("Cells and genes");
        Quasatro.save(biology);
        QcmFile copy = biology.saveAs(new File(root, "old/Biology copy.qcm").toURI().toString());
        copy.getSummary().setDescription("Last year's quiz");
        copy.save();
        new File(root, "notes.txt").createNewFile();
        DataManager.getWorkspaceManager().setRootPath(root.getAbsolutePath());

        List<String> seen = new ArrayList<>();
        DataManager data = DataManager.getInstance();
        // scanFiles returns the two packages and calls the callback once for each.
        assertEquals(2, data.scanFiles(null, false, qPackage -> seen.add(qPackage.getUriString())).size());
        assertEquals(2, seen.size());
        // Matching ignores case, since GENES finds genes; only the root package's description
        // holds both words, so there is one hit, and history matches neither description.
        assertEquals(1, data.searchByKeywords(new String[]{"GENES", "cells"}).size());
        assertTrue(data.searchByKeywords(new String[]{"history"}).isEmpty());

        DataManager.getWorkspaceManager().clearCache();
        DataManager.instance = null;
        assertEquals(2, DataManager.getInstance().getPackagesById("bio").size());
        // deletePackage takes the package getFile builds from the copy's uri, removes its file
        // from disk, and leaves bio mapped only to the root package's uri.
        assertTrue(DataManager.getInstance().deletePackage(DataManager.getInstance().getFile(copy.getUriString())));
        assertFalse(new File(root, "old/Biology copy.qcm").exists());
        assertEquals(List.of(biology.getUriString()), DataManager.getInstance().getUrisById("bio"));
    }

    @Test
    public void aProjectIsFoundByItsNameAndDeleted() throws Exception {
        DataManager.ProjectStore projects = DataManager.getWorkspace();
        assertFalse(projects.exists("Biology"));
        // A project is a folder of its own name under the store's directory, made into a package
        // by the file system that resolves its uri.
        File folder = new File(projects.directory, "Biology");
        folder.mkdirs();
        String uri = folder.toURI().toString();
        QcmFile created = Quasatro.resolveQSystem(uri).create(uri, new QSummary("Biology"));
        Quasatro.save(created);

        QProject project = projects.findProject("Biology");
        assertEquals("Biology", project.getSummary().getTitle());
        // the unlock options' export names the project by its uri
        assertEquals(project.getUriString(), projects.findProject(created.getUriString()).getUriString());
        // After deleteProject the name neither exists nor resolves to a project.
        projects.deleteProject(project);
        assertFalse(projects.exists("Biology"));
        assertNull(projects.findProject("Biology"));
    }
}
