package startup;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the startup checks found: which components (named by their class) came up, and the error
 * of each one that failed.
 */
public class StartupReport {
    final Set<Class> succeeded;
    final Map<Class, Throwable> failures;

    StartupReport(Set<Class> succeeded, Map<Class, Throwable> failures) {
        this.succeeded = Collections.unmodifiableSet(succeeded);
        this.failures = Collections.unmodifiableMap(failures);
    }

    /**
     * Collects the results as the checks answer; a later result for a component replaces its
     * earlier one.
     */
    public static class Builder {
        final Set<Class> succeeded = new LinkedHashSet<>();
        final Map<Class, Throwable> failures = new LinkedHashMap<>();

        public synchronized Builder addSuccess(Class component) {
            failures.remove(component);
            succeeded.add(component);
            return this;
        }

        public synchronized Builder addFailure(Class component, Throwable error) {
            succeeded.remove(component);
            failures.put(component, error);
            return this;
        }

        public synchronized StartupReport build() {
            return new StartupReport(new LinkedHashSet<>(succeeded), new LinkedHashMap<>(failures));
        }
    }
}
