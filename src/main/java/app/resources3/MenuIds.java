package app.resources3;

/**
 * All ids share type byte 0x0A, with contiguous entries 0x0007 through 0x000A.
 */
public abstract class MenuIds {
	public static int menu_a = 0x7F0A0007;
	public static int menu_b = 0x7F0A0008;
	public static int menu_c = 0x7F0A0009;
	public static int menu_d = 0x7F0A000A;
}
