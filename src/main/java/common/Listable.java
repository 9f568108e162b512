package common;

import contracts.ItemSource;

/**
 * A list page of items narrowed to the subjects of its subject filter.
 */
public interface Listable<T> extends ItemSource<T> {
    boolean isEmpty();

    Object getSubjectFilter();
}
