/*
 * Holds the highlight animation resource id in a static field.
 */
package resources;

public abstract class AnimIds {
    public static int highlight = R.anim.highlight;
}
