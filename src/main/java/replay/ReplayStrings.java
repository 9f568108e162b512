/*
 * Exposes the replay label string resource id through a static field.
 */
package replay;

public abstract class ReplayStrings {
    public static int replayLabel = R.string.replayLabel;
}
