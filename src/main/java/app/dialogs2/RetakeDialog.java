/*
 * Shows the retake options dialog, where the user picks a play mode (0 exercise, 1 quiz) and a
 * retake mode from a menu, then presses the retake button. Both choices sit in
 * ParcelableValueHolder objects that the item listener writes and the button handler reads before
 * calling resetAndRetake. That method builds a reset step and a go-ahead step as promise
 * factories. The go-ahead either resets the running test in place or, when the chosen play mode
 * differs from the current screen, finishes it, launches the other screen and then resets. A
 * registered retake handler may take over the go-ahead.
 */
package app.dialogs2;

import promise.Promise;
import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.dialog.CheckBoxDialog;
import app.dialog.DialogUtils;

import app.io2.DeferredPromise;
import app.io2.ParcelableValueHolder;
import app.io2.PromiseFactory;
import app.io2.PromiseFactory2;

import app.resources3.ArrayIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.RewardManager;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.solrozo.qcm.utils.RetakeHelper;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.PayLoad;

import res.DrawableRes;

import navigation.LaunchResult;

import storage.PlaySettings;

import utils.StringUtils;

import toolkit.ActivityRunner;
import links.LinkDialog;

import java.util.List;

public class RetakeDialog extends BaseRetakeDialog {

    /**
     * When true, onCreateDialog skips the play-flag check that would register the play-mode
     * caution listener, so it must be set before the dialog is created.
     */
    boolean resetMenuHidden = false;

    public RetakeDialog() {

        setContentViewId(StyleIds.retakeDialog);
        setLockOrientation(true);
        setItemsClickable(false);
    }

    public void setResetMenuHidden(boolean resetMenuHidden) {
        this.resetMenuHidden = resetMenuHidden;
    }

    /**
     * Registers the content provider, builds the options menu, tunes it from the copy sheet and
     * wires the listeners before delegating to the base dialog. With no attached activity, only
     * the content provider is set up.
     */
    @Override
    public Dialog onCreateDialog(android.os.Bundle savedInstanceState) {

        setContentViewWithProvider(StyleIds.retakeDialogContent, (Provider<View, RecyclerView>) RetakeDialog::findRecyclerView);

        final FragmentActivity activity = getActivity();
        // The current screen decides the starting play mode: 1 inside QuizActivity and 0 anywhere
        // else. The retake mode starts at ALL.
        int defaultPlayMode = activity instanceof QuizActivity ? 1 : 0;
        ParcelableValueHolder retakeModeHolder = new ParcelableValueHolder(RetakeMode.ALL);
        ParcelableValueHolder playModeHolder = new ParcelableValueHolder(defaultPlayMode);

        if (activity != null) {
            MenuBuilder menu = new MenuBuilder(activity);
            activity.getMenuInflater().inflate(ArrayIds.retakeOptions, menu);

            MenuItem resetModeItem = menu.findItem(StringIds.playModeMenu);
            MenuItem retakeModeItem = menu.findItem(StringIds.retakeModeMenu);

            // The holder was just filled with defaultPlayMode, so this labels the play-mode
            // summary item to match the screen the dialog was opened from.
            if (playModeHolder.getIfAssignableOr(Integer.class, 0) == 0) {
                resetModeItem.setIcon(LayoutIds.exerciseMode);
                resetModeItem.setTitle(StringResources.playModeExercise);
            } else {
                resetModeItem.setIcon(LayoutIds.quizMode);
                resetModeItem.setTitle(StringResources.playModeQuiz);
            }

            if (!resetMenuHidden) {
                // The caution listener is added only when the questionnaire's play flags include
                // bit value 8. It is inserted at index 0 of the item listeners, ahead of those
                // added later in this method.
                int playMode = PlaySettings.getFlags(getTestManager().getCurrentTest().getOriginalQuestionnaire());
                if ((playMode & 8) == 8) {
                    addOnItemListenerAt(item -> onResetMenuItem(playMode, activity, item), 0);
                }
            }

            CopySheet copySheet = getCopySheet();
            if (copySheet != null) {
                String retakeModeName = (String) copySheet.getExtra("retake_mode");
                // A fully composed exercise set hides the mistakes-only choice.
                if (copySheet.isExercisesFullyComposed()) {
                    MenuItem item = menu.findItem(StringIds.retakeMistakes);
                    if (item != null) item.setVisible(false);
                }
                // The stored mode is a lower-cased enum name, so any stored value other than "all"
                // (for example "failure_only") retitles the retake-all item.
                if (retakeModeName != null && !retakeModeName.equals(RetakeMode.ALL.name().toLowerCase())) {
                    MenuItem item = menu.findItem(StringIds.retakeAll);
                    if (item != null) item.setTitle(StringResources.retakeAll);
                }
                // With a failure count of 0 or less, the failures-only item is hidden.
                if (copySheet.getRating().getFailureCount() <= 0) {
                    MenuItem item = menu.findItem(StringIds.retakeFailures);
                    if (item != null) item.setVisible(false);
                }
                // For a flawless sheet, a caution listener for the retake-mode entry is inserted
                // at index 0 of the item listeners.
                if (copySheet.isExercisesFlawless()) {
                    addOnItemListenerAt(item -> onResetAllItem(activity, item), 0);
                }
            }

            setMenu(menu);
            addOnItemListener(item -> onModeItemSelected(playModeHolder, resetModeItem, retakeModeHolder, retakeModeItem, item));
            // The retake button is wired from the show listener, so findViewById runs against the
            // dialog once it is showing. The copy sheet captured here is the one the menu was
            // tuned from.
            addOnShowListener(dialog -> attachRetakeClick(activity, playModeHolder, retakeModeHolder, copySheet, dialog));
        }

        return super.onCreateDialog(savedInstanceState);
    }

    private void onRetakeClicked(FragmentActivity activity, ParcelableValueHolder playModeHolder, ParcelableValueHolder retakeModeHolder, CopySheet copySheet, View retakeView) {
        // A holder whose value is not of the expected type falls back to play mode 0 or
        // RetakeMode.ALL. The dialog is dismissed right after the retake is started, whether it
        // ran at once or was handed to a handler.
        resetAndRetake(activity, playModeHolder.getIfAssignableOr(Integer.class, 0), retakeModeHolder.getIfAssignableOr(RetakeMode.class, RetakeMode.ALL), testManager, copySheet, retakeListener);
        dismiss();
    }

    private void attachRetakeClick(FragmentActivity activity, ParcelableValueHolder playModeHolder, ParcelableValueHolder retakeModeHolder, CopySheet copySheet, DialogInterface dialog) {
        ((Dialog) dialog).findViewById(StringIds.retakeButton).setOnClickListener(retakeView -> onRetakeClicked(activity, playModeHolder, retakeModeHolder, copySheet, retakeView));
    }

    /**
     * Called once the relaunched screen reports back. It creates the reset step and forwards that
     * promise's outcome to the deferred promise returned by launchRetake.
     */
    protected static void onRetakeComplete(DeferredPromise retakePromise, PromiseFactory goAheadPromise, RetakeMode retakeMode) {
        completeWith(retakePromise, goAheadPromise, retakeMode);
    }

    protected static void launchRetakeActivity(final Activity currentActivity, final int playMode, final RetakeMode retakeMode, TestManager testManager, final ResultCallback2 retakeCallback) {

        // Copies the current intent so the new screen gets the same extras. Play mode 1 targets
        // QuizActivity and any other value targets ExerciseActivity.
        final Intent intent = new Intent(currentActivity.getIntent());
        final Class<? extends Activity> activityClass = playMode == 1 ? QuizActivity.class : ExerciseActivity.class;

        // Swipe is turned off on an exercise screen before that screen is finished.
        if (currentActivity instanceof ExerciseActivity)
            ((ExerciseActivity) currentActivity).setSwipeEnabled(false);

        // The listener removes itself on the first activity change whose new activity is an app
        // object, so the launch is scheduled once.
        QcmMaker.getInstance().addActivityChangeListener(new QcmMaker.ActivityChangeListener() {

            // Closes the loading dialog if one was created and reports the retake mode to the
            // callback. The launch result is not consulted.
            void dismissAndNotify(AlertDialogFragment2 loadingDialog, ResultCallback2 callback, RetakeMode retakeMode, LaunchResult result) {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                if (callback != null)
                    callback.onComplete(retakeMode);
            }

            void launchTarget(Intent intent, Class<? extends Activity> activityClass, Activity affinity, AlertDialogFragment2 loadingDialog, ResultCallback2 callback, RetakeMode retakeMode) {
                QcmMaker.getInstance()
                        .getActivityLauncher()
                        .setIntent(intent)
                        .setActivityClass(activityClass)
                        .setAffinity(affinity)
                        .start((result) -> dismissAndNotify(loadingDialog, callback, retakeMode, result));
            }

            // Holds the launch until pending interstitials are done. If interstitial tasks are
            // queued, it runs after the first one completes. Otherwise it runs at once when the
            // current activity is an app object, or else when an activity of the given class is
            // next resumed.
            void runWhenReady(final Runnable runnable, Activity activity) {
                List<RewardManager.InterstitialShowTask> playScreens = RewardManager.getInstance().getTaskRunner().getTasks().filter(RewardManager.InterstitialShowTask.class);
                if (playScreens.isEmpty()) {
                    if (AppLinkUtils.isAppObject(QcmMaker.getInstance().getCurrentActivity())) {
                        runnable.run();
                    } else {
                        ActivityRunner.scheduleRunnable(QcmMaker.getInstance(), activity.getClass(), runnable, ActivityRunner.WHEN_RESUMED);
                    }
                } else {
                    RewardManager.InterstitialShowTask interstitialTask = playScreens.get(0);
                    interstitialTask.thenOn(done -> runnable.run());
                }
            }

            @Override
            public void onActivityChanged(Activity oldInstance, final Activity currentInstance) {
                // Changes to activities that are not app objects are ignored, and the listener
                // stays registered for the next change.
                if (!AppLinkUtils.isAppObject(currentInstance))
                    return;

                QcmMaker.getInstance().removeActivityChangeListener(this);

                final AlertDialogFragment2 loadingDialog;
                if (currentInstance instanceof FragmentActivity)
                    loadingDialog = DialogUtils.createLoadingDialog(((FragmentActivity) currentInstance));
                else
                    loadingDialog = null;

                intent.putExtra("allow_reuse_running_test_manager", true);
                final Runnable launchTask = () -> launchTarget(intent, activityClass, currentInstance, loadingDialog, retakeCallback, retakeMode);

                Runnable runnable = () -> runWhenReady(launchTask, currentInstance);
                // The launch is posted to the main thread after 1000 ms, and runWhenReady may then
                // hold it further for an interstitial or a resumed screen.
                QcmMaker.postToMainDelayed(runnable, 1000);
            }
        });

        // The current screen is finished right after the listener is registered. The relaunch is
        // then driven from whichever app activity the listener sees next.
        currentActivity.finish();
    }

    /**
     * Starts a retake only when the test has been started. Otherwise it shows a toast and finishes
     * the activity.
     */
    protected static void resetAndRetake(final Activity currentActivity, final int playMode, final RetakeMode retakeMode, final TestManager testManager, final CopySheet copySheet, final RetakeHandler retakeHandler) {

        final boolean exercisesActivity = currentActivity instanceof QuizActivity;
        // True when the chosen play mode differs from the current screen: QuizActivity with 0, or
        // any other screen with 1. Example: on an ExerciseActivity with playMode 1, resetPlayMode
        // is true and the go-ahead relaunches as QuizActivity.
        final boolean resetPlayMode = (exercisesActivity && playMode == 0) || (!exercisesActivity && playMode == 1);
        boolean shouldResetFailure = true;


        if (testManager.wasTestStarted()) {
            Test target = testManager.getCurrentTest();
            Decoder decoder = null;
            // FAILURE_ONLY and MISTAKE_ONLY get a decoder built from the test and the copy sheet.
            // ALL and UNKNOWN leave it null.
            if (retakeMode == RetakeMode.FAILURE_ONLY)
                decoder = RetakeHelper.retakeFilter(target, copySheet);
            else if (retakeMode == RetakeMode.MISTAKE_ONLY)
                decoder = RetakeHelper.retakeFilterAll(target, copySheet);
            Bundle bundle = target.getExtras();
            if (bundle != null) {
                // The mode is stored lower-cased, so FAILURE_ONLY becomes "failure_only". When the
                // play mode is unchanged, the previous-mode key is removed so an older value does
                // not remain.
                bundle.put("retake_mode", retakeMode.name().toLowerCase());
                // stores the mode the test was running in before the switch
                if (resetPlayMode)
                    bundle.put("reset_play_mode_change_previous_execution_mode", Integer.valueOf(exercisesActivity ? 1 : 0));
                else bundle.remove("reset_play_mode_change_previous_execution_mode");
            }

            // shouldResetFailure is always true here, so the flag reduces to "not on QuizActivity
            // and a decoder exists". Example: an ExerciseActivity with MISTAKE_ONLY gives true,
            // and the same screen with ALL gives false.
            final boolean resetFailures = shouldResetFailure && (!exercisesActivity && decoder != null);
            final Decoder decoder1 = decoder;
            // Wrapping the reset in a factory defers it until create is called. This lets the
            // play-mode switch run the reset only after the new screen has launched.
            PromiseFactory resetPromise = PromiseFactory.fromProvider((Provider<PayLoad, Promise>) cp -> resetTestManager(testManager, decoder1, resetFailures, cp));
            PromiseFactory goAheadPromise;
            if (resetPlayMode)
                goAheadPromise = PromiseFactory.fromProvider((Provider<PayLoad, Promise>) cp -> launchRetake(currentActivity, playMode, retakeMode, testManager, resetPromise, cp));
            else
                goAheadPromise = PromiseFactory.fromProvider((Provider<PayLoad, Promise>) cp -> runExisting(resetPromise, cp));

            // A handler that returns true takes over, and nothing further runs here. The go-ahead
            // then runs only if something calls create on it.
            if (retakeHandler != null && retakeHandler.handle(retakeMode, goAheadPromise))
                return;

            goAheadPromise.create();
        } else {
            ToastUtils.makeToastFromResource(currentActivity, res.Strings.testNotStarted, Toast.LENGTH_LONG);
            currentActivity.finish();
        }
    }

    private static void completeWith(DeferredPromise retakePromise, PromiseFactory goAheadPromise, RetakeMode retakeMode) {
        retakePromise.forwardTo(goAheadPromise.create());
    }

    /**
     * Returns a deferred promise at once. That promise settles only after the new screen has
     * launched and the reset factory, passed in as goAheadPromise, has been created.
     */
    private static Promise launchRetake(Activity currentActivity, int playMode, RetakeMode retakeMode, TestManager testManager, PromiseFactory goAheadPromise, PayLoad cp) {
        DeferredPromise retakePromise = new DeferredPromise();
        launchRetakeActivity(currentActivity, playMode, retakeMode, testManager, (arg) -> onRetakeComplete(retakePromise, goAheadPromise, (RetakeMode) arg));
        return retakePromise;
    }

    private static Promise runExisting(PromiseFactory goAheadPromise, PayLoad cp) {
        return goAheadPromise.create();
    }

    /**
     * Shuffling defaults to true and is turned off only when payload variable 0 is defined and
     * false. The reset result is wrapped with PromiseFactory2.resolve.
     */
    private static Promise resetTestManager(TestManager testManager, Decoder decoder, boolean retry, PayLoad cp) {
        boolean shuffle = !cp.isVariableDefined(0) || cp.getBooleanVariable(0);
        return PromiseFactory2.resolve(testManager.resetTest(shuffle, decoder, retry));
    }

    private static RecyclerView findRecyclerView(View parent) {
        return parent.findViewById(StringIds.recyclerView);
    }

    /**
     * Opens the play-mode documentation through the app link handler. The link arguments are not
     * used.
     */
    private void showPlayModeHelp(String payLoad, LinkDialog.LinkType linkType, String next) {
        QcmMaker.getLinkHandler()
                .open(getActivity(),
                "qcmmakerpro://activities/MarkdownActivity?intent_data=https://docs.example/documentations/play-modes/body-${app.language}.md");
    }

    /**
     * Handles only the play-mode entry and returns true to consume it. Bit value 1 of the play
     * flags picks the quiz wording over the exercise wording in the caution dialog. Other items
     * return false and pass on.
     */
    private boolean onResetMenuItem(int playMode, final FragmentActivity activity, MenuItem item) {
        if (item.getItemId() == StringIds.playModeMenu) {
            QcmMaker.getAnalytics().logSimpleEvent("test_reset_caution_p_mode_" + playMode + "_only");
            int titleType = LayoutIds.caution;
            String title = activity.getString((playMode & 1) == 1 ? StringResources.quizModeCautionTitle : StringResources.exerciseModeCautionTitle);
            title = StringUtils.appendSuffix(title, "!");
            String message = activity.getString(StringResources.playModeCautionMessage, activity.getString((playMode & 1) == 1 ? StringResources.quizModeName : StringResources.exerciseModeName));
            String actionText = activity.getString(StringResources.cautionAction);
            CheckBoxDialog.showCheckDialog(
                    activity, titleType, title, message, actionText, new String[]{activity.getString(StringResources.cautionCheckLabel)})
                    .configureToggles(activity.getString(StringResources.cautionToggleLabel), -1)
                    .setForceStackButtons(true)
                    .setLinkClickListener((payLoad, linkType, next) -> showPlayModeHelp(payLoad, linkType, next));
            return true;
        }

        return false;
    }

    /**
     * Handles only the retake-mode entry, showing a caution dialog whose help links go to
     * confirmResetChoice. Returns false for other items.
     */
    private static boolean onResetAllItem(final FragmentActivity activity, MenuItem item) {
        if (item.getItemId() == StringIds.retakeModeMenu) {
            QcmMaker.getAnalytics().logSimpleEvent("test_reset_caution_all_only");
            int titleType = LayoutIds.caution;
            String title = activity.getString(StringResources.retakeAll);
            title = title + "?";
            String message = activity.getString(StringResources.retakeAllCautionMessage);
            String actionText = activity.getString(StringResources.cautionAction);
            CheckBoxDialog checkDialog = CheckBoxDialog.showCheckDialog(activity, titleType, title, message, actionText, new String[]{activity.getString(StringResources.cautionCheckLabel)})
                    .configureToggles(activity.getString(StringResources.cautionToggleLabel), -1);

            checkDialog.setLinkClickListener((payLoad, linkType, next) -> confirmResetChoice(activity, checkDialog, payLoad, linkType, next))
                    .setForceStackButtons(true);

            return true;
        }

        return false;
    }

    private static void confirmResetChoice(final FragmentActivity activity, CheckBoxDialog checkDialog, String title, LinkDialog.LinkType linkType, String linkUrl) {

        String title1 = null;
        String message = null;
        // Only the #failed, #missed and #all anchors pick help text. Any other link leaves both
        // values null, and nothing happens.
        switch (linkUrl) {
            case "#failed":
                title1 = activity.getString(StringResources.retakeFailuresHelpTitle);
                message = activity.getString(StringResources.retakeFailuresHelpMessage);
                break;
            case "#missed":
                title1 = activity.getString(StringResources.retakeMistakesHelpTitle);
                message = activity.getString(StringResources.retakeMistakesHelpMessage);
                break;
            case "#all":
                title1 = activity.getString(StringResources.retakeAll);
                message = activity.getString(StringResources.retakeAllHelpMessage);
        }

        if (title1 != null && message != null) {
            // The caution dialog is dismissed while the help is shown and is shown again when the
            // help dialog closes.
            checkDialog.dismiss();
            DialogUtils.createMessageDialog(activity, DrawableRes.helpIcon, title1, message).enableLargeIconMode().addDismissListener(dialog -> checkDialog.showDialogNow());
        }
    }

    /**
     * A play-mode or retake-mode choice updates its holder and copies its icon and title onto the
     * matching summary item. It then clears the menu and consumes the click. Any other item
     * returns false.
     */
    private boolean onModeItemSelected(ParcelableValueHolder playModeHolder, MenuItem resetModeItem, ParcelableValueHolder retakeModeHolder, MenuItem retakeModeItem, MenuItem item) {
        if (item.getItemId() == StringIds.playModeExercise || item.getItemId() == StringIds.playModeQuiz) {

            if (item.getItemId() == StringIds.playModeExercise) {
                playModeHolder.setValue(0);
                resetModeItem.setIcon(LayoutIds.exerciseMode);
            } else if (item.getItemId() == StringIds.playModeQuiz) {
                playModeHolder.setValue(1);
                resetModeItem.setIcon(LayoutIds.quizMode);
            }

            resetModeItem.setTitle(item.getTitle());
            clearMenu();
            return true;
        } else if (item.getItemId() == StringIds.retakeAll || item.getItemId() == StringIds.retakeFailures || item.getItemId() == StringIds.retakeMistakes) {

            if (item.getItemId() == StringIds.retakeAll) {
                retakeModeHolder.setValue(RetakeMode.ALL);
                retakeModeItem.setIcon(LayoutIds.retakeAll);
            } else if (item.getItemId() == StringIds.retakeFailures) {
                retakeModeHolder.setValue(RetakeMode.FAILURE_ONLY);
                retakeModeItem.setIcon(LayoutIds.retakeFailures);
            } else if (item.getItemId() == StringIds.retakeMistakes) {
                retakeModeHolder.setValue(RetakeMode.MISTAKE_ONLY);
                retakeModeItem.setIcon(LayoutIds.retakeMistakes);
            }

            retakeModeItem.setTitle(item.getTitle());
            clearMenu();
            return true;
        }
        return false;
    }
}
