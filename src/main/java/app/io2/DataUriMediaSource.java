/*
 * Exposes a media source backed by a data URI: on first need, the Base64 text after the URI's
 * first comma is decoded into a temporary file, which is then read by random access. getSize and
 * readAt both trigger that lazy load, so decoding happens once per instance. close releases the
 * file handle and deletes the temporary file.
 */
package app.io2;

import android.media.MediaDataSource;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DataUriMediaSource extends MediaDataSource {
    private final Uri uri;
    private final File tempFile;
    private RandomAccessFile file;
    private long size;
    private boolean loaded = false;

    public DataUriMediaSource(Uri uri) throws IOException {
        this(uri, File.createTempFile(".tmp", "" + uri.toString().hashCode()));
    }

    public DataUriMediaSource(Uri uri, File tempFile) {
        if (uri == null || tempFile == null)
            throw new IllegalArgumentException("Uri and tempFile cannot be null");

        this.uri = uri;
        this.tempFile = tempFile;
    }

    /**
     * Guarded by loaded, so repeated getSize or readAt calls decode only once. A URI with no comma
     * fails with IllegalArgumentException before anything is written.
     */
    private void loadData() throws IOException {
        if (loaded)
            return;

        String uriStr = uri.toString();
        int commaIndex = uriStr.indexOf(',');
        if (commaIndex == -1)
            throw new IllegalArgumentException("Invalid data URI format");

        byte[] audioData = Base64.decode(uriStr.substring(commaIndex + 1), Base64.DEFAULT);

        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            fos.write(audioData);
        }

        this.file = new RandomAccessFile(tempFile, "r");
        this.size = file.length();
        this.loaded = true;
    }

    @Override
    public void close() throws IOException {
        if (file != null) {
            file.close();
            file = null;
        }

        if (tempFile.exists()) {
            tempFile.delete();
        }
    }

    @Override
    public long getSize() throws IOException {
        loadData();
        return size;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        loadData();
        if (position >= this.size)
            return -1;

        file.seek(position);
        // Clamps the request to what remains: with 1000 bytes stored, position 900 and size 200,
        // min(200, 100) = 100 bytes are read.
        int availableBytes = (int) Math.min(size, this.size - position);
        return file.read(buffer, offset, availableBytes);
    }
}
