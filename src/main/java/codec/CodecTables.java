/*
 * Provides fixed lookup data to CodecModel: an input table of 32 packed rows, an output table of
 * 26 packed rows, a 16-element group index and a name constant. Each row packs eight small
 * integers through PackedTable.pack. Both tables are wrapped in PackedTable instances built with
 * the same parameters.
 */
package codec;

public class CodecTables extends CodecModel {

	/**
	 * 32 rows of eight values give 256 values, each between 0 and 15.
	 */
	private static int inputTable[] = new int[]{ PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 0, 0),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 0, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(2, 2, 2, 2, 3, 3, 3, 3),
		PackedTable.pack(4, 4, 4, 4, 4, 4, 4, 4),
		PackedTable.pack(4, 4, 4, 4, 4, 4, 4, 4),
		PackedTable.pack(4, 4, 4, 4, 4, 4, 4, 4),
		PackedTable.pack(5, 5, 5, 5, 5, 5, 5, 5),
		PackedTable.pack(5, 5, 5, 5, 5, 5, 5, 5),
		PackedTable.pack(5, 5, 5, 5, 5, 5, 5, 5),
		PackedTable.pack(5, 5, 5, 5, 5, 5, 5, 5),
		PackedTable.pack(0, 0, 6, 6, 6, 6, 6, 6),
		PackedTable.pack(6, 6, 6, 6, 6, 6, 6, 6),
		PackedTable.pack(6, 6, 6, 6, 6, 6, 6, 6),
		PackedTable.pack(6, 6, 6, 6, 6, 6, 6, 6),
		PackedTable.pack(7, 8, 8, 8, 8, 8, 8, 8),
		PackedTable.pack(8, 8, 8, 8, 8, 9, 8, 8),
		PackedTable.pack(10, 11, 11, 11, 11, 11, 11, 11),
		PackedTable.pack(12, 13, 13, 13, 14, 15, 0, 0) };

	/**
	 * 26 rows of eight values give 208 values, each between 0 and 12.
	 */
	private static int outputTable[] = new int[]{PackedTable.pack(1, 0, 1, 1, 1, 1, 12, 10),
		PackedTable.pack(9, 11, 8, 7, 6, 5, 4, 3),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(2, 2, 2, 2, 2, 2, 2, 2),
		PackedTable.pack(2, 2, 2, 2, 2, 2, 2, 2),
		PackedTable.pack(1, 1, 5, 5, 5, 5, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 5, 5, 5, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 7, 7, 7, 7, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 7, 7, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 9, 9, 9, 9, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 9, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 12, 12, 12, 12, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 12, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 12, 12, 12, 1, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1),
		PackedTable.pack(1, 1, 0, 0, 0, 0, 1, 1),
		PackedTable.pack(1, 1, 1, 1, 1, 1, 1, 1) };

	/**
	 * Sixteen entries with values from 0 to 6.
	 */
	private static int groupIndex[] = new int[]{0, 1, 0, 0, 0, 0, 2, 3, 3, 3, 4, 4, 5, 5, 6, 6 };

	/**
	 * The static tables are shared by every instance; the constructor only wraps them and passes
	 * them to the superclass.
	 */
	public CodecTables() {
		super(new PackedTable(3, 7, 2, 15, inputTable), 16, new PackedTable(3, 7, 2, 15, outputTable), groupIndex, names.CodecNames.CODEC_TABLES);
	}
}
