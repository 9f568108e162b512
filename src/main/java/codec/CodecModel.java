package codec;

/**
 * The state machine of a character encoding: each byte falls in a class, and the current state
 * with that class gives the next state. The class of a sequence's first byte gives its length.
 */
public class CodecModel {
    /** The machine is still reading a valid sequence. */
    public static final int START = 0;
    /** The bytes are not valid in this encoding. */
    public static final int ERROR = 1;
    /** The bytes can only belong to this encoding. */
    public static final int ITS_ME = 2;

    final PackedTable classTable;
    final int classFactor;
    final PackedTable stateTable;
    final int[] charLengths;
    final String name;

    public CodecModel(PackedTable classTable, int classFactor, PackedTable stateTable, int[] charLengths, String name) {
        this.classTable = classTable;
        this.classFactor = classFactor;
        this.stateTable = stateTable;
        this.charLengths = charLengths;
        this.name = name;
    }

    /** The class of the byte. */
    public int getClass(byte b) {
        return classTable.get(b & 0xFF);
    }

    /** The encoding's name. */
    public String getName() {
        return name;
    }
}
