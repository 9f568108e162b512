/*
 * Reusable adapter that forwards to a wrapped stream and turns IOExceptions from read and skip
 * into an end-of-stream result, keeping the exception for getException(). Instances come from a
 * static pool shared across threads and guarded by synchronizing on it. obtain() takes one or
 * creates it and attaches the source, and recycle() detaches the stream and returns the instance,
 * which must not be used again until obtain() hands it out.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

public class PooledInputStream extends InputStream {
  private static final Queue<PooledInputStream> pool = Util.createQueue(0);

  public static PooledInputStream obtain(InputStream source) {
    PooledInputStream cached;

    synchronized (pool) {
      cached = pool.poll();
    }

    if (null == cached) {
      cached = new PooledInputStream();
    }

    cached.setStream(source);
    return cached;
  }

  private IOException exception;
  private InputStream wrapped;

  PooledInputStream() {}

  void setStream(InputStream wrapped) {
    this.wrapped = wrapped;
  }

  @Override
  public int read(byte[] buffer) {
    try {
      return wrapped.read(buffer);
    } catch(IOException e) {
      // The failure is stored rather than thrown, so callers must check getException() to tell an
      // error from a real end of stream.
      exception = e;
      return -1;
    }
  }

  @Override
  public int read(byte[] buffer, int dstOffset, int byteCount) {
    try {
      return wrapped.read(buffer, dstOffset, byteCount);
    } catch(IOException e) {
      exception = e;
      return -1;
    }
  }

  @Override
  public int available() throws IOException {
    return wrapped.available();
  }

  @Override
  public void close() throws IOException {
    wrapped.close();
  }

  @Override
  public int read() {
    try {
      return wrapped.read();
    } catch(IOException e) {
      exception = e;
      return -1;
    }
  }

  @Override
  public void mark(int readLimit) {
    wrapped.mark(readLimit);
  }

  public IOException getException() {
    return exception;
  }

  @Override
  public boolean markSupported() {
    return wrapped.markSupported();
  }

  public void recycle() {
    exception = null;
    wrapped = null;

    synchronized (pool) {
      pool.offer(this);
    }
  }

  @Override
  public synchronized void reset() throws IOException {
    wrapped.reset();
  }

  @Override
  public long skip(long byteCount) {
    try {
      return wrapped.skip(byteCount);
    } catch(IOException e) {
      exception = e;
      return 0L;
    }
  }
}
