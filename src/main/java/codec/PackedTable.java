package codec;

/**
 * A table of small values (here 4 bits each) packed eight to an int, read back by index.
 */
public class PackedTable {
    final int indexShift;
    final int shiftMask;
    final int bitShift;
    final int unitMask;
    final int[] data;

    /**
     * @param indexShift log2 of the values per int (3: eight values)
     * @param shiftMask  values per int minus one (7)
     * @param bitShift   log2 of the bits per value (2: four bits)
     * @param unitMask   mask of one value (15)
     */
    public PackedTable(int indexShift, int shiftMask, int bitShift, int unitMask, int[] data) {
        this.indexShift = indexShift;
        this.shiftMask = shiftMask;
        this.bitShift = bitShift;
        this.unitMask = unitMask;
        this.data = data;
    }

    /** Packs eight 4-bit values into an int, the first one in the lowest bits. */
    public static int pack(int a, int b, int c, int d, int e, int f, int g, int h) {
        return a | (b << 4) | (c << 8) | (d << 12) | (e << 16) | (f << 20) | (g << 24) | (h << 28);
    }

    /** The value at the index. */
    public int get(int index) {
        return (data[index >> indexShift] >> ((index & shiftMask) << bitShift)) & unitMask;
    }
}
