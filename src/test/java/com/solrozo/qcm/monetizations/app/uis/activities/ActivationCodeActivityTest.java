/*
 * Checks the activation-code screen's messages for an unpaid user. Each round types a code, clicks
 * validate, then polls until dialogs finds one more message dialog than the messages gathered so
 * far, and takes the last one. Each round therefore counts on the earlier dialogs staying in the
 * fragment manager.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.solrozo.qcm.engines.QcmMaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.dialog.AlertDialogFragment2;
import app.dialogs2.MessageDialog;
import res.Ids;

@RunWith(RobolectricTestRunner.class)
@Config(application = QcmMaker.class)
public class ActivationCodeActivityTest {

    static List<AlertDialogFragment2> dialogs(ActivationCodeActivity screen) {
        List<AlertDialogFragment2> dialogs = new ArrayList<>();
        // the screen's own dialogs: the trial-expiry gate's (a MessageDialog2) is over it for this unpaid user
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof MessageDialog && ((AlertDialogFragment2) f).getMessageText() != null)
                dialogs.add((AlertDialogFragment2) f);
        return dialogs;
    }

    @Test
    public void anEmptyOrShortCodeIsCaughtAndAnUnknownCodeRefused() throws InterruptedException {
        ActivationCodeActivity screen = Robolectric.buildActivity(ActivationCodeActivity.class).setup().get();
        EditText input = screen.findViewById(Ids.code_input);
        List<String> messages = new ArrayList<>();
        // The codes are empty, four characters (short of the eight required) and eight characters
        // the registry does not know, in the order of the expected messages.
        for (String code : new String[]{"", "AB12", "AB12CD34"}) {
            input.setText(code);
            screen.findViewById(Ids.validate_button).performClick();
            // the request runs on the manager's thread; the registry (database stand-in) answers
            for (int i = 0; i < 40 && dialogs(screen).size() <= messages.size(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            messages.add(dialogs(screen).get(dialogs(screen).size() - 1).getMessageText());
        }
        assertEquals("[Enter your 8-character code., The code must have 8 characters., "
                + "The code could not be activated. Check it and try again.]", messages.toString());
    }
}
