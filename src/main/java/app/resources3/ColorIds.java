/*
 * Holds integer ids as mutable public static fields. There are eleven ascending hex literals under
 * 0x7F11, with 0x0002 and 0x0004 skipped. After them come fields copied from R at class
 * initialization, which mix R.color and R.plurals entries.
 */
package app.resources3;

public abstract class ColorIds {
	public static int color_a = 0x7F110001;
	public static int color_b = 0x7F110003;
	public static int color_c = 0x7F110005;
	public static int color_d = 0x7F110006;
	public static int color_e = 0x7F110007;
	public static int color_f = 0x7F110008;
	public static int color_g = 0x7F110009;
	public static int color_h = 0x7F11000A;
	public static int color_i = 0x7F11000B;
	public static int color_j = 0x7F11000C;
	public static int color_k = 0x7F11000D;
	public static int badge_background = R.color.badge_background;
	public static int badge_text = R.color.badge_text;
	/**
	 * Fields reading R.plurals, here and below, hold quantity-string ids, not color ids. A caller
	 * must pass them to a plurals lookup rather than a color lookup.
	 */
	public static int c = R.plurals.c;
	public static int foundPackageCount = R.plurals.foundPackageCount;
	public static int onboarding_accent = R.color.onboarding_accent;
	public static int onboarding_secondary = R.color.onboarding_secondary;
	public static int points_deducted = R.plurals.points_deducted;
	public static int selected_count = R.plurals.selected_count;
	public static int trial_days = R.plurals.trial_days;
}
