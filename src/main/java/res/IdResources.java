package res;

public abstract class IdResources {
    public static int play_reset = R.id.play_reset;
    public static int play_practice = R.id.play_practice;
    public static int play_start = R.id.play_start;
    // The retake menu's items and button are the retake dialog's (retake_options, retake_dialog_content).
    public static int retake_failed = R.id.retakeFailures;
    public static int retake_succeeded = R.id.retakeMistakes;
    public static int retake_button = R.id.retakeButton;
    public static int blocked = R.id.blocked;
    public static int retake_all = R.id.retakeAll;
}
