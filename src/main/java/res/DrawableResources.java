/*
 * Static fields holding the drawable resource ids of the badges and the premium infinity image,
 * each named as its resource.
 */
package res;

public abstract class DrawableResources {
    public static int trial_badge = R.drawable.trial_badge;
    public static int warning_countdown_badge = R.drawable.warning_countdown_badge;
    public static int premium_infinity = R.drawable.premium_infinity;
    public static int free_badge = R.drawable.free_badge;
    public static int premium_badge = R.drawable.premium_badge;
}
