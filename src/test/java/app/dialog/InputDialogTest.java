/*
 * Robolectric tests that show an InputDialog on a themed FragmentActivity and check when its
 * positive button is enabled, what it passes to the callback, and whether the dialog closes after
 * the press. The callback appends to the typed list, which the assertions then read.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import com.solrozo.qcm.maker.R;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

    /**
     * The theme is set on the controller's activity before setup() creates it, and each test
     * instance gets its own activity.
     */
    private final FragmentActivity activity = themed(Robolectric.buildActivity(FragmentActivity.class)).setup().get();
    /**
     * Filled by the dialog callback in call order, and empty until the callback fires.
     */
    private final List<Object> typed = new ArrayList<>();

    private static ActivityController<FragmentActivity> themed(ActivityController<FragmentActivity> controller) {
        controller.get().setTheme(R.style.AppTheme);
        return controller;
    }

    private InputDialog show() {
        InputDialog dialog = InputDialog.createInputDialog(activity, null, "Unlock", "Type the password", null, "Password",
                new String[]{"Unlock", "Close"}, typed::add);
        // Runs the pending main-looper work so the dialog is showing before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void theTypedTextReachesTheCallbackOnThePositiveButton() {
        InputDialog dialog = show();
        dialog.getInputView().setText("s3cret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("s3cret"), typed);
        // The check is guarded so it holds whether the fragment has dropped its dialog or only
        // hidden it.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    @Test
    public void aRequiredInputWaitsForTextAndAKeptOpenDialogStaysAfterThePress() {
        InputDialog dialog = show().setInputRequired(true).setKeepOpen(true);
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(positive.isEnabled());
        dialog.getInputView().setText("  ");
        // Two spaces still leave the button disabled, so whitespace alone does not count as input.
        assertFalse(positive.isEnabled());
        dialog.getInputView().setText("1234");
        assertTrue(positive.isEnabled());
        positive.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1234"), typed);
        assertTrue(dialog.getDialog().isShowing());
    }
}
