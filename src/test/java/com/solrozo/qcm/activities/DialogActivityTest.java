/*
 * Checks that DialogActivity keeps hosting a MessageDialog2 when it is recreated, as on a screen
 * turn, and finishes itself once the dialog is dismissed.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.dialogs2.MessageDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    @Test
    public void aHostedDialogStaysShownWhenTheScreenTurnsAndEndsItsHostWhenClosed() {
        MessageDialog2 info = MessageDialog2.build(null, "Folders", "Pick a folder to scan.", new String[]{"OK"}, null);
        DialogActivity.showDialog(RuntimeEnvironment.getApplication(), info);
        // showDialog starts the host from the application context, so the controller is built from
        // the intent recorded as the next started activity.
        ActivityController<DialogActivity> host = Robolectric.buildActivity(DialogActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        host.recreate();
        // Idling the main looper lets posted work run before the host and the dialog are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host.get().isFinishing());
        assertTrue(info.getDialog().isShowing());

        info.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.get().isFinishing());
    }
}
