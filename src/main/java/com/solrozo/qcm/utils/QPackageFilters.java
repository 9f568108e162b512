/*
 * Predicates that select packages by the subject in their summary.
 */
package com.solrozo.qcm.utils;

import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;

import functions.Predicate;

/**
 * @see Predicate
 */
public abstract class QPackageFilters {
    /**
     * Matches a package whose subject is set and whose subject id equals id; a package without a
     * subject never matches.
     */
    public static Predicate bySubjectId(final String id) {
        return new Predicate<QPackage>() {
            @Override
            public boolean apply(QPackage pkg) {
                Subject subject = pkg.getSummary().getSubject();
                return subject != null && subject.getId().equals(id);
            }
        };
    }

    /**
     * A pkg is without a subject when its subject equals null
     */
    public static final Predicate noSubjectFilter = new Predicate<QPackage>() {
        @Override
        public boolean apply(QPackage pkg) {
            return pkg.getSummary().getSubject() == null;
        }
    };
}
