/*
 * Serves package entries to other apps through content uris. getEntryUri keys each entry by a hex
 * hash of its uri string and keeps it in a static in-memory map, and openFile looks that key up,
 * copies the entry's stream into a cache file and opens the copy read-only. A uri can only be
 * opened while the process that handed it out still holds the entry in its map.
 */
package com.android.qmaker.core.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.quasatro.core.io.QPackage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the entries of packages (a sound of a package ...) as content uris, for the players
 * that open a uri: an entry is handed out by getEntryUri and read from a copy in the cache.
 */
public class QcmFileContentProvider extends ContentProvider {

    static final Map<String, QPackage.Section.Entry> entries = new ConcurrentHashMap<>();

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".provider.qcm";
    }

    /**
     * content://<package>.provider.qcm/entry/<key>: the key names the entry's uri.
     */
    public static Uri getEntryUri(Context context, QPackage.Section.Entry entry) {
        // The same uri string always gives the same key, so asking again for one entry reuses both
        // the content uri and the cache file name.
        String key = Integer.toHexString(entry.getUriString().hashCode());
        entries.put(key, entry);
        return new Uri.Builder().scheme("content").authority(getAuthority(context))
                .appendPath("entry").appendPath(key).build();
    }

    public static Uri getContentUri(Context context, QPackage.Section.Entry entry) {
        return getEntryUri(context, entry);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        QPackage.Section.Entry entry = entries.get(uri.getLastPathSegment());

        if (entry == null)
            throw new FileNotFoundException(uri.toString());

        File file = new File(new File(getContext().getCacheDir(), "entries"), uri.getLastPathSegment());
        File tmp = null;

        try {
            file.getParentFile().mkdirs();
            // The copy is written to a temp file in the same directory and then renamed, so the
            // named cache file is only replaced once the copy is complete.
            tmp = File.createTempFile("entry", ".tmp", file.getParentFile());

            try (InputStream in = entry.openInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int read;

                // read returns -1 at the end of the stream, which ends the loop.
                while ((read = in.read(buffer)) > 0)
                    out.write(buffer, 0, read);
            }

            if (!tmp.renameTo(file))
                throw new FileNotFoundException(file.getPath());
        } catch (Exception e) {
            // Every failure, including a failed rename, deletes the partial temp file and is
            // rethrown as FileNotFoundException naming the uri.
            if (tmp != null)
                tmp.delete();
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }

        // The requested mode is ignored: callers always get a read-only descriptor.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
