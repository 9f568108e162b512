package app.resources3;

/**
 * All ids share type byte 0x06. The entries have gaps, so no id equals its neighbour plus one.
 */
public abstract class DimenIds {
	public static int dimen_a = 0x7F06001E;
	public static int dimen_b = 0x7F06002C;
	public static int dimen_c = 0x7F060047;
	public static int dimen_d = 0x7F06005F;
	public static int dimen_e = 0x7F0600A3;
	public static int dimen_f = 0x7F0600A5;
	public static int dimen_g = 0x7F06033F;
	public static int dimen_h = 0x7F060340;
	public static int dimen_i = 0x7F06036A;
	public static int dimen_j = 0x7F06036C;
	public static int dimen_k = 0x7F06036E;
	public static int dimen_l = 0x7F060375;
	public static int dimen_m = 0x7F060380;
}
