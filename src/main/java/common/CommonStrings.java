/*
 * Shared string resource ids, held as int fields for other code to read.
 */
package common;

public abstract class CommonStrings {
    public static int duration = R.string.duration;
    public static int no_limit = R.string.no_limit;
    public static int pleaseWait = R.string.pleaseWait;
}
