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
    public boolean add(T item) {
        source.add(item);
        if (criteria == null || criteria.apply(item)) {
            return super.add(item);
        }
        return false;
    }

    // Inserted items join the source too; the row is shown where it was inserted.
    @Override
    public void add(int index, T item) {
        source.add(item);
        super.add(index, item);
    }

    // A replaced item is replaced in the source as well.
    @Override
    public T set(int index, T item) {
        T old = super.set(index, item);
        int at = source.indexOf(old);
        if (at >= 0)
            source.set(at, item);
        else
            source.add(item);
        return old;
    }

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
    public boolean remove(Object item) {
        source.remove(item);
        return super.remove(item);
    }

    @Override
    public T remove(int index) {
        T item = super.remove(index);
        source.remove(item);
        return item;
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
