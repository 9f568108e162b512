/*
 * Holds eleven hex-literal ids in mutable static fields, one per letter from a to k. Their values
 * run contiguously from 0x7F050003 to 0x7F05000D.
 */
package app.resources3;

public abstract class BoolIds {
	public static int bool_a = 0x7F050003;
	public static int bool_b = 0x7F050004;
	public static int bool_c = 0x7F050005;
	public static int bool_d = 0x7F050006;
	public static int bool_e = 0x7F050007;
	public static int bool_f = 0x7F050008;
	public static int bool_g = 0x7F050009;
	public static int bool_h = 0x7F05000A;
	public static int bool_i = 0x7F05000B;
	public static int bool_j = 0x7F05000C;
	public static int bool_k = 0x7F05000D;
}
