package filters;

import functions.Predicate;

/**
 * Something whose content can be narrowed to what a predicate accepts; null shows everything.
 */
public interface Filterable {
    void setFilter(Predicate filter);
}
