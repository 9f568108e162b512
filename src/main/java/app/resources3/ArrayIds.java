/*
 * Publishes integer ids as mutable public static fields for other code to read by name. There are
 * twenty-five hex literals that share the 0x7F0E high half and rise in order. After them come
 * fields copied from the generated R.menu table when the class is first initialized. Because no
 * field is final, none is a compile-time constant.
 */
package app.resources3;

public abstract class ArrayIds {
	/**
	 * Low halves run from 0x0004 to 0x002C with gaps; for example, 0x0005 and 0x000C are skipped.
	 * So the literals are not a contiguous block, and no id can be computed from a field's
	 * position.
	 */
	public static int array_a = 0x7F0E0004;
	public static int array_b = 0x7F0E0006;
	public static int array_c = 0x7F0E0007;
	public static int array_d = 0x7F0E0008;
	public static int array_e = 0x7F0E0009;
	public static int array_f = 0x7F0E000A;
	public static int array_g = 0x7F0E000B;
	public static int array_h = 0x7F0E000D;
	public static int array_i = 0x7F0E0018;
	public static int array_j = 0x7F0E0019;
	public static int array_k = 0x7F0E001A;
	public static int array_l = 0x7F0E001C;
	public static int array_m = 0x7F0E001D;
	public static int array_n = 0x7F0E001F;
	public static int array_o = 0x7F0E0020;
	public static int array_p = 0x7F0E0021;
	public static int array_q = 0x7F0E0022;
	public static int array_r = 0x7F0E0023;
	public static int array_s = 0x7F0E0025;
	public static int array_t = 0x7F0E0027;
	public static int array_u = 0x7F0E0028;
	public static int array_v = 0x7F0E0029;
	public static int array_w = 0x7F0E002A;
	public static int array_x = 0x7F0E002B;
	public static int array_y = 0x7F0E002C;
	/**
	 * From here each field reads an R.menu entry, so these hold menu ids, not array ids. Each
	 * value is whatever R holds when ArrayIds is initialized.
	 */
	public static int tosMenu = R.menu.tos_menu;
	public static int projectMoreOptions = R.menu.project_more_options;
	public static int retakeOptions = R.menu.retake_options;
	public static int retakeMenu = R.menu.retake_menu;
	public static int subject_icon_menu = R.menu.subject_icon_menu;
	public static int package_item = R.menu.package_item;
	public static int play_mode_full = R.menu.play_mode_full;
	public static int play_mode = R.menu.play_mode;
	public static int play_mode_toggle = R.menu.play_mode_toggle;
	public static int selection_single = R.menu.selection_single;
	public static int selection_multiple = R.menu.selection_multiple;
	public static int h = R.menu.h;
	public static int readerMenu = R.menu.reader_menu;
}
