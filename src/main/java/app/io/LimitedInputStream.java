/*
 * Wraps a stream that has a declared content length and turns an early end of stream into an
 * IOException, counting the bytes every read delivers so the shortfall can be reported.
 */
package app.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends FilterInputStream {
  private final long expectedLength;
  private int bytesRead;

  @Override
  public synchronized int read() throws IOException {
    int result = super.read();
    // A single-byte read counts as one byte, and end of stream is passed on as -1 so the length
    // check runs.
    recordRead(result >= 0 ? 1 : -1);
    return result;
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    return read(buffer, 0, buffer.length);
  }

  @Override
  public synchronized int read(byte[] buffer, int off, int len) throws IOException {
    return recordRead(super.read(buffer, off, len));
  }

  private LimitedInputStream(InputStream wrapped, long contentLength) {
    super(wrapped);
    expectedLength = contentLength;
  }

  private int recordRead(int res) throws IOException {
    if (res >= 0) {
      bytesRead += res;
    } else if (expectedLength - bytesRead > 0L) {
      throw new IOException("Failed to read all expected data," + " expected: " + expectedLength + ", but read: " + bytesRead);
    }
    return res;
  }

  public static InputStream wrap(InputStream inputStream, long contentLength) {
    return new LimitedInputStream(inputStream, contentLength);
  }

  @Override
  public synchronized int available() throws IOException {
    // Reports the larger of the bytes still owed and what the wrapped stream says is available.
    return (int) Math.max(expectedLength - bytesRead, in.available());
  }
}
