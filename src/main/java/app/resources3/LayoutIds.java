package app.resources3;

/**
 * All ids share type byte 0x07. Names run a to z, then A, in ascending id order. The entries skip
 * values, for example 0x00A6 to 0x00A8, so an id cannot be derived from its neighbour.
 */
public abstract class LayoutIds {
	public static int layout_a = 0x7F070057;
	public static int layout_b = 0x7F0700A5;
	public static int layout_c = 0x7F0700A6;
	public static int layout_d = 0x7F0700A8;
	public static int layout_e = 0x7F0700A9;
	public static int layout_f = 0x7F0700C2;
	public static int layout_g = 0x7F070350;
	public static int layout_h = 0x7F07035D;
	public static int layout_i = 0x7F070362;
	public static int layout_j = 0x7F070363;
	public static int layout_k = 0x7F070364;
	public static int layout_l = 0x7F07036A;
	public static int layout_m = 0x7F07036C;
	public static int layout_n = 0x7F07036D;
	public static int layout_o = 0x7F07036F;
	public static int layout_p = 0x7F070376;
	public static int layout_q = 0x7F070377;
	public static int layout_r = 0x7F070378;
	public static int layout_s = 0x7F07037C;
	public static int layout_t = 0x7F07037D;
	public static int layout_u = 0x7F07037E;
	public static int layout_v = 0x7F070380;
	public static int layout_w = 0x7F070381;
	public static int layout_x = 0x7F070383;
	public static int layout_y = 0x7F070385;
	public static int layout_z = 0x7F07038C;
	public static int layout_A = 0x7F07038D;
}
