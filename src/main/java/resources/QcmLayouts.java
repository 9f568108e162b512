/*
 * Static fields holding drawable resource ids for dialogs such as rebasing, feedback, rate,
 * improve and email error, each field named exactly as its drawable.
 */
package resources;

public abstract class QcmLayouts {
    public static int dialog_rebasing = R.drawable.dialog_rebasing;
    public static int dialog_feedback = R.drawable.dialog_feedback;
    public static int dialog_facebook_group = R.drawable.dialog_facebook_group;
    public static int dialog_facebook_like = R.drawable.dialog_facebook_like;
    public static int dialog_rate = R.drawable.dialog_rate;
    public static int dialog_improve = R.drawable.dialog_improve;
    public static int dialog_email_error = R.drawable.dialog_email_error;
}
