package tasks;

import app.io2.Triplet;
import async.WaitingDialog;

/**
 * How a TaskProgress shows: the dialog, its message (none: the dialog's own) and the delay in
 * milliseconds before it appears (none: at once).
 */
public class ProgressDisplay extends Triplet<WaitingDialog, String, Long> {

    public ProgressDisplay(WaitingDialog dialog, String message, Long delay) {
        super(dialog, message, delay);
    }
}
