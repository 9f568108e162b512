package data;

import com.quasatro.core.entities.Subject;

import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import functions.Predicate;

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

    /**
     * The subjects of the indexed packages that the criteria accepts (all of them without
     * criteria), in the order first met, each with its number of packages; the label is the number
     * of packages accepted.
     */
    public static Listing of(Predicate<QPackage> criteria) {
        final Map<String, Subject> subjects = new LinkedHashMap<>();
        final Map<String, Integer> counts = new LinkedHashMap<>();
        int total = 0;
        for (QPackage qPackage : DataManager.getInstance().getCachedList()) {
            if (criteria != null && !criteria.apply(qPackage))
                continue;
            total++;
            Subject subject = qPackage.getSummary().getSubject();
            if (subject == null)
                subject = Defaults.DEFAULT_SUBJECT;
            String key = String.valueOf(subject.getId());
            if (!subjects.containsKey(key))
                subjects.put(key, subject);
            counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
        }
        final int accepted = total;
        return new Listing() {
            @Override
            public List<Subject> getSubjects() {
                return new ArrayList<>(subjects.values());
            }

            @Override
            public int countFor(Subject subject) {
                Integer count = counts.get(String.valueOf(subject.getId()));
                return count == null ? 0 : count;
            }

            @Override
            public String getLabel() {
                return String.valueOf(accepted);
            }
        };
    }

    public static class Defaults {
        // Stands for a package with no subject: no id, title or icon.
        public static final Subject DEFAULT_SUBJECT = new Subject();
        // Stands for every subject at once: choosing it lifts the subject filter.
        public static final Subject ALL = new Subject();
    }
}
