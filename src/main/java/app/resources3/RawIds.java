/*
 * Holds one hex literal and one id copied from R.style, both mutable.
 */
package app.resources3;

public abstract class RawIds {
	public static int raw_a = 0x7F140016;
	public static int a = R.style.a;
}
