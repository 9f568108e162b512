package repository;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cache.CacheStore;
import callbacks.Repository;
import data.EntityStore;
import store.FlagStore;

/**
 * Items of one type kept as JSON in a store of the app's own, each under its id (idOf); the items
 * read are kept in the flag store given, so each is decoded once.
 */
public class BaseRepository implements Repository, EntityStore {

    final CacheStore store;
    final Class type;
    final FlagStore flags;
    final Gson gson = new Gson();

    public BaseRepository(Context context, String name, Class type, FlagStore flags) {
        this.store = new CacheStore(context).open("repository_" + name);
        this.type = type;
        this.flags = flags;
    }

    /**
     * The id an item is stored under: its key, as text.
     */
    @Override
    public String idOf(Object value) {
        return String.valueOf(keyOf(value));
    }

    /**
     * The item itself, unless a subclass keys it otherwise.
     */
    @Override
    public Object keyOf(Object value) {
        return value;
    }

    @Override
    public List findAll() {
        List items = new ArrayList();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            Object item = decode(entry.getKey(), entry.getValue());
            if (item != null)
                items.add(item);
        }
        return items;
    }

    @SuppressWarnings("unchecked")
    Object decode(String id, Object json) {
        if (flags != null && flags.containsKey(id))
            return flags.get(id);
        if (!(json instanceof String))
            return null;
        Object item = gson.fromJson((String) json, type);
        if (flags != null && item != null)
            flags.put(id, item);
        return item;
    }

    @Override
    public Object findById(String id) {
        return decode(id, store.getString(id));
    }

    /**
     * Saving an item whose id is already there replaces it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void save(Object value) {
        String id = idOf(value);
        store.putString(id, gson.toJson(value));
        if (flags != null)
            flags.put(id, value);
    }

    @Override
    public boolean delete(String id) {
        boolean existed = store.getAll().containsKey(id);
        store.putString(id, null);
        if (flags != null)
            flags.remove(id);
        return existed;
    }

    public int count() {
        return store.getAll().size();
    }
}
