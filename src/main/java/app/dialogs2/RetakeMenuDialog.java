/*
 * Shows a list of retake choices where clicking an item starts the retake at once, with no
 * separate button or play-mode choice. onCreateDialog inflates the menu and hides or retitles
 * items from the copy sheet the same way the retake options dialog does. onDialogReady registers
 * the click listener, which dismisses the dialog and calls startRetake. startRetake maps the item
 * to a retake mode and decoder, then wraps the reset in a promise factory that a registered retake
 * handler may take over.
 */
package app.dialogs2;

import promise.Promise;

import app.io2.PromiseFactory;
import app.io2.PromiseFactory2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.utils.RetakeHelper;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.utils.PayLoad;

import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;
import app.resources3.ArrayIds;

import widgets.ListHandler;

public class RetakeMenuDialog extends BaseRetakeDialog {

    public RetakeMenuDialog() {
        setContentViewWithCallback(StyleIds.retakeMenuDialog, ListHandler.defaultItem);
        setLockOrientation(true);
        setItemsClickable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();

        if (activity != null) {
            MenuBuilder menu = new MenuBuilder(activity);
            activity.getMenuInflater().inflate(ArrayIds.retakeMenu, menu);

            CopySheet copySheet = getCopySheet();
            if (copySheet != null) {
                String retakeModeName = (String) copySheet.getExtra("retake_mode");
                if (copySheet.isExercisesFullyComposed()) {
                    MenuItem item = menu.findItem(StringIds.retakeMistakes);
                    if (item != null) item.setVisible(false);
                }
                if (retakeModeName != null && !retakeModeName.equals(RetakeMode.ALL.name().toLowerCase())) {
                    MenuItem item = menu.findItem(StringIds.retakeAll);
                    if (item != null) item.setTitle(StringResources.retakeAll);
                }
                if (copySheet.getRating().getFailureCount() <= 0) {
                    MenuItem item = menu.findItem(StringIds.retakeFailures);
                    if (item != null) item.setVisible(false);
                }
            }

            setMenu(menu);
        }

        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Without a started test it shows a toast and finishes the activity. An item matching none of
     * the three ids keeps RetakeMode.UNKNOWN and a null decoder.
     */
    static void startRetake(final Activity fromActivity, final MenuItem clickedItem, final TestManager testManager, final CopySheet copySheet, final RetakeHandler retakeListener) {

        if (testManager == null || !testManager.wasTestStarted()) {
            ToastUtils.makeToastFromResource(fromActivity, res.Strings.testNotStarted, Toast.LENGTH_LONG);
            fromActivity.finish();
            return;
        }

        Test target = testManager.getCurrentTest();
        RetakeMode retakeMode = RetakeMode.UNKNOWN;
        Decoder decoder = null;

        if (clickedItem.getItemId() == StringIds.retakeAll) {
            retakeMode = RetakeMode.ALL;
        } else if (clickedItem.getItemId() == StringIds.retakeFailures) {
            retakeMode = RetakeMode.FAILURE_ONLY;
            decoder = RetakeHelper.retakeFilter(target, copySheet);
        } else if (clickedItem.getItemId() == StringIds.retakeMistakes) {
            retakeMode = RetakeMode.MISTAKE_ONLY;
            decoder = RetakeHelper.retakeFilterAll(target, copySheet);
        }

        RetakeMode finalRetakeMode = retakeMode;
        Decoder finalDecoder = decoder;
        PromiseFactory goAheadPromise = PromiseFactory.fromProvider((Provider<PayLoad, Promise>) cp -> resetTestForRetake(target, finalRetakeMode, fromActivity, finalDecoder, testManager, cp));

        // A handler returning true owns the go-ahead. Otherwise the reset runs at once.
        if (retakeListener != null && retakeListener.handle(retakeMode, goAheadPromise)) {
            return;
        }

        goAheadPromise.create();
    }

    /**
     * Stores the lower-cased mode on the test, then resets. Failures are reset only when not on
     * QuizActivity and a decoder exists. Shuffle is true unless payload variable 0 is defined and
     * false.
     */
    private static Promise resetTestForRetake(Test target, RetakeMode mode, Activity fromActivity, Decoder decoder,TestManager testManager, PayLoad cp) {
        final boolean exercisesActivity = fromActivity instanceof QuizActivity;
        boolean shouldResetFailure = true;
        target.putExtra("retake_mode", mode.name().toLowerCase());
        shouldResetFailure = shouldResetFailure && (!exercisesActivity && decoder != null);
        Decoder decoder1 = decoder;
        boolean shuffle = !cp.isVariableDefined(0) || cp.getBooleanVariable(0);
        return PromiseFactory2.resolve(testManager.resetTest(shuffle, decoder1, shouldResetFailure));
    }

    private boolean onRetakeItemClicked(FragmentActivity activity, View view, MenuItem item, int position) {
        // Only clicks on the item's root view start a retake, and the dialog is dismissed first.
        if (view.getId() == StringIds.menuItemRoot) {
            dismiss();
            startRetake(activity, item, testManager, copySheet, retakeListener);
            return true;
        }

        return false;
    }

    /**
     * Overrides the base check without calling it, so a missing test manager does not cancel this
     * dialog. In that case startRetake shows a toast and finishes the activity instead.
     */
    @Override
    protected void onDialogReady(FragmentActivity activity, Dialog dialog) {
        addItemClickListener((v, item, pos) -> onRetakeItemClicked(activity, v, item, pos));
    }
}
