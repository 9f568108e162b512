package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Alerts shown over an activity, from string resources.
 */
public final class AlertHelper {

    private AlertHelper() {}

    /**
     * A message with one button that closes it. It is shown unless the activity is finishing.
     */
    public static Dialog showAlert(Activity activity, int titleRes, int messageRes, int buttonRes) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(buttonRes, (d, which) -> d.dismiss())
                .create();

        if (!activity.isFinishing())
            dialog.show();

        return dialog;
    }

    /**
     * Asks whether to leave the activity: the positive button finishes it, the negative one
     * closes the question. It is shown unless the activity is finishing.
     */
    public static Dialog createAlert(Activity activity, int titleRes, int messageRes, int positiveRes, int negativeRes) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(positiveRes, (d, which) -> activity.finish())
                .setNegativeButton(negativeRes, (d, which) -> d.dismiss())
                .create();

        if (!activity.isFinishing())
            dialog.show();

        return dialog;
    }
}
