/*
 * Holds drawable resource ids for status and playback icons in public static fields that callers
 * read.
 */
package app.graphics;

public abstract class Icons {
    /**
     * These fields are not final, so reassigning one changes the icon every later reader gets.
     */
    public static int speaking = R.drawable.speaking;
    public static int playing = R.drawable.playing;
    public static int paused = R.drawable.paused;
    public static int error = R.drawable.error;
    public static int info = R.drawable.info;
    public static int pause = R.drawable.pause;
    public static int stop = R.drawable.stop;
}
