/*
 * Holds four contiguous hex literals, 0x7F0A0007 to 0x7F0A000A, followed by four ids copied from
 * R.menu, all as mutable static ints.
 */
package app.resources3;

public abstract class MenuIds {
	public static int menu_a = 0x7F0A0007;
	public static int menu_b = 0x7F0A0008;
	public static int menu_c = 0x7F0A0009;
	public static int menu_d = 0x7F0A000A;
	public static int menu_home = R.menu.menu_home;
	public static int menu_previewer = R.menu.menu_previewer;
	public static int menu_play_modes = R.menu.menu_play_modes;
	public static int menu_play = R.menu.menu_play;
}
