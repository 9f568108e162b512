package res;

public abstract class IdResources {
    public static int play_reset = R.id.play_reset;
    public static int play_practice = R.id.play_practice;
    public static int play_start = R.id.play_start;
    public static int retake_failed = R.id.retake_failed;
    public static int retake_succeeded = R.id.retake_succeeded;
    public static int retake_button = R.id.retake_button;
    public static int blocked = R.id.blocked;
    public static int retake_all = R.id.retake_all;
}
