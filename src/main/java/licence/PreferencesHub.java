package licence;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import app.io2.DeferredPromise;
import app.licence.LicenceStatus;
import billing.LicenceCodes;
import cache.CacheStore;
import promise.Promise;

/**
 * Keeps the user's compatibility choices until they are sent: the answer given when importing an
 * old package into a dual workspace ({@link LicenceMode}) and the answer to the build-tools fix
 * ({@link LicenceCodes}). {@link #count()} is the number waiting (the home screen's upload badge);
 * {@link #createBackup()} writes them to a file under files/backups and empties the list.
 */
public class PreferencesHub {

    static final String KEY_PENDING = "pending";
    static final String KEY_SAVED_TOTAL = "saved_total";

    final Context context;
    final CacheStore store;

    /**
     * @param store the hub's own store (e.g. QcmMaker.getCacheStore("preferences_hub"))
     */
    public PreferencesHub(Context context, CacheStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    /**
     * The number of records waiting to be sent.
     */
    public synchronized int count() {
        return readPending().length();
    }

    /**
     * Records the compatibility choice made when importing that project.
     */
    public void recordProject(int compatMode, QProject project) {
        add("project", compatMode, project == null ? null : project.getUriString());
    }

    /**
     * Records the answer to the build-tools fix for that package; the response is resolved once
     * the answer is kept, or rejected when it could not be kept.
     */
    public LicenceCodes.LicenceResponse applyFix(int code, QPackage qPackage) {
        String uri = qPackage == null ? null : qPackage.getUriString();
        LicenceCodes.LicenceResponse response = new LicenceCodes.LicenceResponse(code, uri);
        try {
            response.recorded(add("fix", code, uri));
        } catch (RuntimeException e) {
            response.reject(e);
        }
        return response;
    }

    /**
     * Writes the waiting records to files/backups/preferences-&lt;time&gt;.json and empties the
     * list. Resolved with a summary: used = records in this backup, limit = records saved in all
     * backups, active / premium = the current licence state; rejected when the file cannot be
     * written (the records stay waiting).
     */
    public Promise createBackup() {
        final DeferredPromise promise = new DeferredPromise();
        final Handler main = new Handler(Looper.getMainLooper());
        store.execute(new Runnable() {
            @Override
            public void run() {
                JSONArray pending;
                int saved;
                synchronized (PreferencesHub.this) {
                    pending = readPending();
                    try {
                        File dir = new File(context.getFilesDir(), "backups");
                        if (!dir.isDirectory() && !dir.mkdirs())
                            throw new IOException("Cannot create " + dir);
                        File file = new File(dir, "preferences-" + System.currentTimeMillis() + ".json");
                        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                        try {
                            writer.write(pending.toString());
                        } finally {
                            writer.close();
                        }
                    } catch (final IOException e) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                promise.reject(e);
                            }
                        });
                        return;
                    }
                    saved = store.getInt(KEY_SAVED_TOTAL, 0) + pending.length();
                    store.putInt(KEY_SAVED_TOTAL, saved);
                    store.putString(KEY_PENDING, new JSONArray().toString());
                }
                final LicenceStatus.Summary summary = new LicenceStatus.Summary(pending.length(), saved,
                        Monetizer.isPremiumActive(), Monetizer.isPremium());
                // The callers show dialogs: the promise settles on the main thread.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        promise.resolve(summary);
                    }
                });
            }
        });
        return promise;
    }

    synchronized long add(String kind, int code, String uriString) {
        long time = System.currentTimeMillis();
        JSONArray pending = readPending();
        try {
            JSONObject record = new JSONObject();
            record.put("kind", kind);
            record.put("code", code);
            record.put("uri", uriString);
            record.put("time", time);
            pending.put(record);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        store.putString(KEY_PENDING, pending.toString());
        return time;
    }

    JSONArray readPending() {
        String json = store.getString(KEY_PENDING, null);
        if (json != null) {
            try {
                return new JSONArray(json);
            } catch (JSONException e) {
                // An unreadable list counts as empty.
            }
        }
        return new JSONArray();
    }
}
