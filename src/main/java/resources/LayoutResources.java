/*
 * Holds one drawable resource id, c0, in the static field C0.
 */
package resources;

public abstract class LayoutResources {
    public static int C0 = R.drawable.c0;
}
