package data;

import com.quasatro.core.entities.Subject;

import java.util.List;

/**
 * The subjects packages are filed under.
 */
public class SubjectCatalog {

    /**
     * Subjects to list, in order, each with the number of packages filed under it.
     */
    public interface Listing {
        List<Subject> getSubjects();

        int countFor(Subject subject);

        // What the listing covers, shown after "All" in the drawer's subject menu.
        String getLabel();
    }

    public static class Defaults {
        // Stands for a package with no subject: no id, title or icon.
        public static final Subject DEFAULT_SUBJECT = new Subject();
        // Stands for every subject at once: choosing it lifts the subject filter.
        public static final Subject ALL = new Subject();
    }
}
