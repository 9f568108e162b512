package data;

import java.util.List;

/**
 * Where entities of one kind are saved, looked up by id, listed and deleted.
 */
public interface EntityStore<T> {
    List<T> findAll();

    T findById(String id);

    // Saving an entity whose id is already there replaces it.
    void save(T item);

    boolean delete(String id);
}
