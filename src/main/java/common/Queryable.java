package common;

/**
 * A page whose content answers a query.
 */
public interface Queryable<Q> {
    Q getQuery();
}
