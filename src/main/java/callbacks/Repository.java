package callbacks;

import java.util.List;

/**
 * A store of items kept under a key each.
 */
public interface Repository {

    List findAll();

    void save(Object value);

    /**
     * The key the item is stored under.
     */
    Object keyOf(Object value);

    /**
     * The id the item is found by.
     */
    String idOf(Object value);
}
