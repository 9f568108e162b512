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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import app.media2.DefaultPropositionShortcuts;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @Test
    public void propositionShortcutsAreSeededThenSavedAndReadBackByName() {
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
        subject.setTitle("Life sciences");
        DataManager.getInstance().getSubjectStore().save(subject);

        DataManager.instance = null;
        EntityStore<Subject> subjects = DataManager.getInstance().getSubjectStore();
        assertEquals("Life sciences", subjects.findById("s1").getTitle());
        assertEquals(1, subjects.findAll().size());
        assertTrue(subjects.delete("s1"));
        assertNull(subjects.findById("s1"));
    }

    @Test
    public void aProjectIsFoundByItsNameAndDeleted() throws Exception {
        DataManager.ProjectStore projects = DataManager.getWorkspace();
        assertFalse(projects.exists("Biology"));
        File folder = new File(projects.directory, "Biology");
        folder.mkdirs();
        String uri = folder.toURI().toString();
        QcmFile created = Quasatro.resolveQSystem(uri).create(uri, new QSummary("Biology"));
        Quasatro.save(created);

        QProject project = projects.findProject("Biology");
        assertEquals("Biology", project.getSummary().getTitle());
        projects.deleteProject(project);
        assertFalse(projects.exists("Biology"));
        assertNull(projects.findProject("Biology"));
    }
}
