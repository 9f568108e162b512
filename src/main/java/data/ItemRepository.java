package data;

import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.interfaces.IDHolder;

/**
 * The items of one store that a dialog names and saves: looked up by their title.
 */
public class ItemRepository<T extends EditableIconItem & IDHolder> {
    final EntityStore<T> store;

    public ItemRepository(EntityStore<T> store) {
        this.store = store;
    }

    /**
     * The first item of that title, the case ignored or not; null when none has it.
     */
    public T findByTitle(String title, boolean ignoreCase) {
        for (T item : store.findAll()) {
            String itemTitle = item.getTitle();
            if (itemTitle != null && (ignoreCase ? itemTitle.equalsIgnoreCase(title) : itemTitle.equals(title)))
                return item;
        }
        return null;
    }

    public void save(T item) {
        store.save(item);
    }
}
