package data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import filters.Filterable;
import functions.Predicate;

/**
 * The items of a source list that a predicate accepts (all of them without a predicate). A new
 * predicate filters the source again.
 */
public class FilteredList<T> extends ArrayList<T> implements Filterable {

    private final List<T> source;
    private Predicate<T> criteria;

    public FilteredList() {
        this(new ArrayList<>(), null);
    }

    public FilteredList(List<T> source, Predicate<T> criteria) {
        this.source = source == null ? new ArrayList<>() : new ArrayList<>(source);
        this.criteria = criteria;
        refilter();
    }

    public Predicate<T> getCriteria() {
        return criteria;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setFilter(Predicate filter) {
        this.criteria = filter;
        refilter();
    }

    // Added items join the source; they show when the predicate accepts them.
    @Override
    public boolean addAll(Collection<? extends T> items) {
        boolean changed = false;
        for (T item : items) {
            source.add(item);
            if (criteria == null || criteria.apply(item)) {
                changed |= super.add(item);
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        source.clear();
        super.clear();
    }

    private void refilter() {
        super.clear();
        for (T item : source) {
            if (criteria == null || criteria.apply(item)) {
                super.add(item);
            }
        }
    }
}
