/*
 * Holds one layout resource id in a static field for other code.
 */
package app.resources3;

public abstract class ContentLayouts {
    public static int t = R.layout.t;
}
