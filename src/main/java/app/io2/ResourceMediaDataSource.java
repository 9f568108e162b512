/*
 * Serves a package entry's bytes to Android media playback. The first readAt reads the whole entry
 * into memory, and later reads copy slices from that array. getSize asks the entry for its length
 * once and reuses the answer.
 */
package app.io2;

import android.media.MediaDataSource;

import com.quasatro.core.io.QPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceMediaDataSource extends MediaDataSource {
    QPackage.Section.Entry entry;
    InputStream stream;
    /**
     * -1 means the size has not been asked for yet.
     */
    long cachedSize = -1;
    byte[] bytes;


    public ResourceMediaDataSource(QPackage.Section.Entry entry) {
        this.entry = entry;

    }

    /**
     * Returns the total number of bytes copied and closes neither stream.
     */
    static final long copyStream(InputStream input, OutputStream output, int bufferSize) throws IOException {

        final byte[] buf = new byte[bufferSize];
        long count = 0;

        int output_length = 0;

        while ((output_length = input.read(buf, 0, bufferSize)) != -1) {
            output.write(buf, 0, output_length);
            count += output_length;
        }

        return count;
    }


    @Override
    public void close() throws IOException {
        // Once the array is dropped, a later readAt reads the whole entry again.
        bytes = null;
        if (stream != null)
            stream.close();
    }

    @Override
    public long getSize() {
        if (cachedSize >= 0)
            return cachedSize;
        cachedSize = entry.length();
        return cachedSize;

    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {

        // Loading is not synchronized; only the copy below locks, and it locks on the array.
        if (bytes == null) {
            stream = entry.openInputStream();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            copyStream(stream, os, 4_096);
            stream.close();
            stream = null;
            bytes = os.toByteArray();
        }
        synchronized (bytes) {
            long length = bytes.length;
            // At or past the end, -1 is returned, which MediaDataSource treats as end of stream.
            if (position >= length)
                return -1;
            // Example: with 100 bytes, position 90 and size 20, lastPosition is 110, size is cut
            // to 10, and 10 bytes are copied.
            long lastPosition = position + size;
            if (lastPosition > length) {
                size -= lastPosition - length;
            }
            System.arraycopy(bytes, (int) position, buffer, offset, size);

            return size;
        }
    }
}
