/*
 * Holds one hex-literal id plus three ids read from R.anim, all as mutable static ints.
 */
package app.resources3;

public abstract class AttrIds {
	public static int attr_a = 0x7F01000C;
	public static int button_appear = R.anim.button_appear;
	public static int onboarding_highlight = R.anim.onboarding_highlight;
	public static int pulse = R.anim.pulse;
}
