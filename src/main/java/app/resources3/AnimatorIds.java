/*
 * Holds one hard-coded integer id in a mutable public static field.
 */
package app.resources3;

public abstract class AnimatorIds {
	public static int animator_a = 0x7F030002;
}
