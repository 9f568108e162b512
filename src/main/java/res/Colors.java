/*
 * Static fields holding color resource ids, each field named exactly as its resource; each field
 * takes the generated id when the class is first initialised.
 */
package res;

public abstract class Colors {
    public static int accent = R.color.accent;
    /**
     * The background and board colors come in four matching variants: correct, partial, perfect
     * and wrong.
     */
    public static int backgroundCorrect = R.color.backgroundCorrect;
    public static int backgroundPartial = R.color.backgroundPartial;
    public static int backgroundPerfect = R.color.backgroundPerfect;
    public static int backgroundWrong = R.color.backgroundWrong;
    public static int boardCorrect = R.color.boardCorrect;
    public static int boardPartial = R.color.boardPartial;
    public static int boardPerfect = R.color.boardPerfect;
    public static int boardWrong = R.color.boardWrong;
    public static int colorPrimary = R.color.colorPrimary;
    public static int exam_mode = R.color.exam_mode;
    public static int overlayDefault = R.color.overlayDefault;
    public static int previous_icon_tint = R.color.previous_icon_tint;
    public static int textTreated = R.color.textTreated;
}
