/*
 * Caps reads and skips after mark() to the mark's read limit, so callers stay within the region
 * reset() can return to. markLimit holds the bytes still allowed, or Integer.MIN_VALUE when no
 * mark is active.
 */
package app.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that, after mark(), restricts reads and skips
 * to the mark's read limit; reset() lifts the restriction.
 */
public class MarkLimitInputStream extends FilterInputStream {
  private int markLimit = Integer.MIN_VALUE;


  @Override
  public int read() throws IOException {
    if (clampToLimit(1L) == -1L) {
      return -1;
    }

    int result = super.read();
    consume(1L);

    return result;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    len = (int) clampToLimit(len);

    if (len == -1) {
      return -1;
    }

    int result = super.read(b, off, len);
    consume(result);

    return result;
  }

  public MarkLimitInputStream(InputStream in) {
    super(in);
  }

  /**
   * Returns n cut down to the remaining budget, or -1 once the budget is spent. For example, after
   * mark(10) a request for 50 bytes becomes 10, and once those 10 are read the next request gets
   * -1.
   */
  private long clampToLimit(long n) {
    if (markLimit == 0) {
      return -1L; // limit reached, stop reading
    }

    if (markLimit != Integer.MIN_VALUE && n > markLimit) {
      n = markLimit;
    }

    return n;
  }

  private void consume(long n) {
    // Nothing is charged when no mark is active, or when the read hit end of stream.
    if (markLimit != Integer.MIN_VALUE && n != -1L) {
      markLimit -= n;
    }
  }

  @Override
  public int available() throws IOException {
    return markLimit == Integer.MIN_VALUE ? super.available() : Math.min(markLimit, super.available());
  }

  @Override
  public synchronized void mark(int readlimit) {
    super.mark(readlimit);
    this.markLimit = readlimit;
  }

  @Override
  public synchronized void reset() throws IOException {
    super.reset();
    markLimit = Integer.MIN_VALUE;
  }

  @Override
  public long skip(long n) throws IOException {
    n = clampToLimit(n);

    if (n == -1L) {
      return 0L;
    }

    long result = super.skip(n);
    consume(result);

    return result;
  }
}
