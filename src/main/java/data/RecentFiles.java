package data;

import android.content.Context;

import com.quasatro.core.io.QPackage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cache.CacheStore;

/**
 * The quiz files opened last, most recent first (at most MAX_ENTRIES), kept in the "recent_files"
 * store: for each, its uri, title, when it was opened and whether it can be written in place.
 */
public class RecentFiles {

    public static final int MAX_ENTRIES = 20;
    static final String KEY_ENTRIES = "entries";

    private final CacheStore store;

    public RecentFiles(Context context) {
        this.store = new CacheStore(context).open("recent_files");
    }

    /**
     * Records the file as opened now, moving it to the head of the list when it is already there;
     * the oldest entries beyond MAX_ENTRIES are dropped.
     */
    public synchronized void push(QPackage file, boolean writableInPlace) {
        if (file == null || file.getUriString() == null)
            return;
        JSONArray entries = read();
        JSONArray updated = new JSONArray();
        try {
            JSONObject entry = new JSONObject();
            entry.put("uri", file.getUriString());
            entry.put("title", file.getSummary() != null ? file.getSummary().getTitle() : file.getName());
            entry.put("openedAt", System.currentTimeMillis());
            entry.put("writable", writableInPlace);
            updated.put(entry);
            for (int i = 0; i < entries.length() && updated.length() < MAX_ENTRIES; i++) {
                JSONObject old = entries.optJSONObject(i);
                if (old != null && !file.getUriString().equals(old.optString("uri")))
                    updated.put(old);
            }
        } catch (JSONException e) {
            return;
        }
        store.putString(KEY_ENTRIES, updated.toString());
    }

    private JSONArray read() {
        String json = store.getString(KEY_ENTRIES);
        if (json == null)
            return new JSONArray();
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
