/*
 * Reads zip archives, or single entries in them, from any URL that Java can open, and writes
 * packages as zip files on local disk. A URI fragment after "#" names the entry, is URL-decoded,
 * and is matched against entry names by scanning the archive in order. Delete, exists and moveTo
 * pass to the parent class only for paths starting with "file" or having no scheme, and return
 * false for all others. The writer creates its zip stream when a transaction begins, and every
 * later entry is written to that same stream.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import utils.DataUriDecoder;

public class ZipURLIoInterface extends ZipFileIoInterface {


    public ZipURLIoInterface() {
        super();
    }

    /**
     * Accepts only the 2xx range, so 204 gives true and 301 or 404 give false.
     */
    public static boolean isSuccessCode(int code) {
        return code >= 200 && code <= 299;
    }

    @Override
    public boolean delete(String path) {
        // Remote paths such as http ones are never touched here and simply report false.
        if (path.startsWith("file")) {
            return super.delete(path);
        } else if (QFileUtils.createURI(path).getScheme() == null) {
            return super.delete(path);
        }
        return false;
    }

    @Override
    public boolean exists(String path) {
        if (path.startsWith("file")) {
            return super.exists(path);
        } else if (QFileUtils.createURI(path).getScheme() == null) {
            return super.exists(path);
        }
        return false;
    }

    @Override
    public long getContentLength(URI uri) throws IOException {

        // The decoded fragment must equal an entry name exactly, so "a%20b.xml" matches the entry
        // "a b.xml".
        String entryName = uri.getFragment() != null ? URLDecoder.decode(uri.getFragment()) : null;
        URLConnection urlConnection = uri.toURL().openConnection();

        if (urlConnection instanceof HttpURLConnection) {
            HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
            // A non-2xx status becomes an IOException whose message is the body of the server's
            // error stream.
            if (!isSuccessCode(httpConnection.getResponseCode())) {
                throw new IOException(DataUriDecoder.readString(httpConnection.getErrorStream()));
            }
        }

        // With no "#" the length of the whole resource is returned, which URLConnection reports as
        // -1 when unknown.
        if (uri.toString().split("#").length <= 1)
            return urlConnection.getContentLength();
        else {
            ZipInputStream zipInputStream = new ZipInputStream(urlConnection.getInputStream());
            try {
                ZipEntry entry;
                do {
                    entry = zipInputStream.getNextEntry();
                    if (entry != null && entry.getName().equals(entryName)) {
                        break;
                    }
                } while (entry != null);

                // The scan reached the end of the archive without a matching name.
                if (entry == null) {
                    throw new FileNotFoundException(entryName);
                }
                // The size comes from the entry header and can be -1 when the archive does not
                // record it there.
                return entry.getSize();
            } finally {
                zipInputStream.close();
            }
        }
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) {
        return new IOHandler.QWriter(qPackage) {

            // Shared by the callbacks and set in onBeginTransaction, so openOutputStream only
            // works after a transaction has begun.
            ZipOutputStream zipOutputStream;

            @Override
            protected void onBeginTransaction(QPackage qPackage, URI path) throws FileNotFoundException {

                // Missing parent directories are created first, because FileOutputStream needs an
                // existing directory.
                File file = DirectoryFileIoInterface.resolveFile(path);
                if (file.getParentFile() != null && !file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }

                FileOutputStream fileOutputStream = new FileOutputStream(file);
                zipOutputStream = new ZipOutputStream(fileOutputStream);

            }

            @Override
            protected void onEntryWritten(IOHandler.QEntry qEntry, boolean isMain, OutputStream outputStream) throws IOException {
                ZipURLIoInterface.this.onEntryWritten(qEntry, isMain, outputStream);
            }

            @Override
            protected void onTransactionEnded(QPackage qPackage, URI path, boolean success) {
                ZipURLIoInterface.this.onWriteCompleted(qPackage, path, success);
            }

            @Override
            protected java.io.OutputStream openOutputStream(URI uri) throws IOException {
                String fragment = uri.getFragment();
                ZipEntry zipEntry = new ZipEntry(fragment);
                // Every call returns the same zip stream, so opening the next entry ends the one
                // before it.
                zipOutputStream.putNextEntry(zipEntry);
                return zipOutputStream;
            }
        };
    }

    @Override
    public boolean moveTo(String src, String dest) {
        if (src.startsWith("file")) {
            return super.moveTo(src, dest);
        } else if (QFileUtils.createURI(src).getScheme() == null) {
            return super.moveTo(src, dest);
        }
        return false;
    }

    @Override
    public InputStream openInputStream(URI uri) {
        String entryName = uri.getFragment() != null ? URLDecoder.decode(uri.getFragment()) : null;
        // Removes "#fragment" so that the connection targets the archive itself and not the entry.
        String surl = uri.toString().replace("#" + uri.getFragment(), "");
        URL url = null;

        URLConnection urlConnection;

        try {
            url = new URL(surl);
            urlConnection = url.openConnection();
            urlConnection.setUseCaches(true);

            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
                final int responseCode = httpConnection.getResponseCode();

                // For 301 and 302 the method calls itself on the Location header, adding the
                // fragment back so the same entry is still selected.
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String location = httpConnection.getHeaderField("Location");
                    return openInputStream(QFileUtils.createURI((uri.getFragment() != null) ? location + "#" + uri.getFragment() : location));
                } else {
                    if (!isSuccessCode(responseCode)) {
                        throw new IOException(DataUriDecoder.readString(httpConnection.getErrorStream()));
                    }
                }
            }


            String[] parts = uri.toString().split("#");

            ZipInputStream inputStream = new ZipInputStream(urlConnection.getInputStream());
            // Without a fragment the caller gets the zip stream before its first entry and must
            // call getNextEntry itself.
            if (parts.length <= 1)
                return inputStream;
            else {
                ZipEntry entry;
                // Stops on the matching entry so that reads return only its bytes; if nothing
                // matches, the stream is returned at its end.
                do {
                    entry = inputStream.getNextEntry();
                    if (entry != null && entry.getName().equals(entryName)) {
                        break;
                    }
                } while (entry != null);

                return inputStream;
            }

        } catch (Throwable e) {
            // Checked failures such as IOException leave this method undeclared, because the
            // override cannot declare them.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
