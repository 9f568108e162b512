/*
 * Byte array helpers: ByteReader-backed reads, a masked 16-bit read, a 16-bit bit reversal
 * narrowed to 12 or 13 bits, and a little-endian long write.
 */
package bytes;

import binary.ByteReader;

abstract class BitUtils {

    static int readInt(byte[] data, int offset) {
        return ByteReader.readInt(data, offset);
    }

    static long readLong(byte[] data, int offset) {
        return ByteReader.readLong(data, offset);
    }

    /**
     * The read short is widened to int before the mask, so a mask such as 0x0fff keeps only its
     * low 12 bits.
     */
    static short readShortMasked(byte[] data, int offset, int mask) {
        return (short) (ByteReader.readShort(data, offset) & mask);
    }

    // Reverses the 16 bits of value, then drops the low 4 bits for a 12-bit width or the low 3 bits otherwise.
    static short reverseBits(short value, int bitWidth) {
        short swapped = (short) ((value & 0xff00) >> 8 | (value & 0xff) << 8);
        swapped = (short) ((swapped & 0xf0f0) >> 4 | (swapped & 0x0f0f) << 4);
        swapped = (short) ((swapped & 0xcccc) >> 2 | (swapped & 0x3333) << 2);
        swapped = (short) ((swapped & 0xaaaa) >> 1 | (swapped & 0x5555) << 1);
        // Masking with 0xffff stops sign extension during the shift; for example 0x0001 reverses
        // to 0x8000, giving 0x0800 at width 12 and 0x1000 otherwise.
        return (short) (bitWidth == 12 ? (swapped & 0xffff) >> 4 : (swapped & 0xffff) >> 3);
    }

    /**
     * Writes the lowest byte first into offset through offset + 7, all of which must lie inside
     * data.
     */
    static void writeLong(byte[] data, int offset, long value) {
        data[offset] = (byte) (value & 0xFFL);
        data[offset + 1] = (byte) ((value >> 8) & 0xFFL);
        data[offset + 2] = (byte) ((value >> 16) & 0xFFL);
        data[offset + 3] = (byte) ((value >> 24) & 0xFFL);
        data[offset + 4] = (byte) ((value >> 32) & 0xFFL);
        data[offset + 5] = (byte) ((value >> 40) & 0xFFL);
        data[offset + 6] = (byte) ((value >> 48) & 0xFFL);
        data[offset + 7] = (byte) ((value >> 56) & 0xFFL);
    }
}
