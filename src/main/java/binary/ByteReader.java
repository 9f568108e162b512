/*
 * Reads little-endian signed shorts, ints and longs from a byte array at an offset, masking each
 * byte to 0..255 before shifting it.
 */
package binary;

/**
 * Reads little-endian numbers from byte arrays: the low byte at the offset.
 */
public final class ByteReader {

    private ByteReader() {}

    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8);
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
                | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    public static long readLong(byte[] data, int offset) {
        // Masking the low int keeps its sign bit from filling the high 32 bits.
        return (readInt(data, offset) & 0xffffffffL) | (long) readInt(data, offset + 4) << 32;
    }
}
