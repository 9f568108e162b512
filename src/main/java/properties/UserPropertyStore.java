package properties;

import cache.CacheStore;

/**
 * The user properties last sent to analytics, as kept in their local store.
 */
public class UserPropertyStore {
    final CacheStore store;

    public UserPropertyStore(CacheStore store) {
        this.store = store;
    }

    /**
     * The property's value in string form, as it was sent; null when it was never set.
     */
    public String getProperty(String key) {
        Object value = store.getAll().get(key);
        return value != null ? String.valueOf(value) : null;
    }
}
