package util;

import java.util.Arrays;

/**
 * Copies of byte arrays, so keys never share their buffers with callers.
 */
public final class ByteArrays {

    private ByteArrays() {
    }

    /** A copy of the array; null for null. */
    public static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }

    /** A copy of the range [from, to) of the array. */
    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }
}
