/*
 * Static fields holding layout resource ids; quizItem and orderableItem read the underscored
 * quiz_item and orderable_item layouts.
 */
package res;

public abstract class LayoutRes {
    public static int alert_dialog = R.layout.alert_dialog;
    public static int dialog_audio_player = R.layout.dialog_audio_player;
    public static int dialog_crop = R.layout.dialog_crop;
    public static int d = R.layout.d;
    public static int e = R.layout.e;
    public static int orderableItem = R.layout.orderable_item;
    public static int quizItem = R.layout.quiz_item;
}
