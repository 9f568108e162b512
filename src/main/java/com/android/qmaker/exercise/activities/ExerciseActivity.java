/*
 * Runs one quiz test on screen. It asks the QRunner singleton to prepare a test package, or reuses
 * the last one, then reacts to the runner's state callbacks to build the pager of exercise pages
 * and to start, tick, finish, cancel and reset the run. Page changes keep the footer buttons, page
 * counter, scroll indicator and dashboard drawer in step. At the end the copy sheet is fetched
 * through a ProcessPromise and handed to registered CopyHandler listeners in queue order, with a
 * result dialog as the fallback. A static MediaPlayer plays a looping ambiance sound that outlives
 * a recreated activity, TextToSpeech reads questions and lettered propositions aloud, and play
 * state, page index, Settings2 behaviour flags and ThemeStyle overrides are saved and restored
 * across recreation.
 */
package com.android.qmaker.exercise.activities;

import app.core.AudioSource;
import app.callback.ExerciseHost;
import callbacks.ResultCallback2;
import app.callback.TestSession;

import app.base.BaseActivity;

import app.dialog.DialogUtils;

import app.drawable.DrawableUtils;

import app.exception.InvalidCopySheetException;

import app.exercise.page.ExercisePageFragment;

import app.exercise.pager.ExercisePagerAdapter;

import app.flip.PageFlipper;

import app.io2.AppUtils;
import app.io2.DataUriMediaSource;
import app.io2.ProcessPromise;
import app.io2.ResourceMediaDataSource;

import app.log.EventLogger;

import app.result.ResultDialogFragment;

import app.speech.SpeechText;

import app.util.AlertHelper;
import utils.Haptics;
import utils.ResourceUtils;
import utils.StringUtils;

import exercise.api.CopyHandler;
import exercise.api.ExerciseStateProvider;
import exercise.api.ItemPredicate;
import exercise.api.NameValidator;
import exercise.api.PackageProvider;
import exercise.api.SettingsProvider;
import exercise.api.SpeechController;

import com.android.qmaker.core.providers.QcmFileContentProvider;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.exercise.pages.ExerciseDashBoard;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.ExerciseProvider;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.ToolKits;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import res.Colors;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Menus;
import res.Strings;

/**
 * One instance serves as the listener for the runner, the pager, the drawer, the page fragments
 * and the speech calls. onCreate registers it with QRunner for state and canceled-dispatch events.
 * onDestroy unregisters both, and releaseResources unregisters the state listener again.
 */
public class ExerciseActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, TestSession, ExercisePageFragment.PageListener, ExerciseHost, ExerciseProvider,
        PackageProvider, SpeechController, QRunner.StateListener, DrawerLayout.DrawerListener, QRunner.EventDispatchCanceledListener, AudioSource, NameValidator, SettingsProvider, ExerciseStateProvider {

    /**
     * Static so that a looping ambiance track survives an activity being recreated. It is set
     * while preparing in playAmbianceSound and cleared by releaseSound, by onSoundError, and by
     * onSoundPrepared when the activity is finishing.
     */
    static MediaPlayer sharedPlayer;
    /**
     * Tag for the partial wake lock that onStop takes while a test is still running.
     */
    public static final String KEY_WAKELOCK_BACKGROUND_PLAY = "ExerciseActivity:background_play";
    /**
     * Extra holding a Parcelable Intent template that isValidName fills with a URI and launches.
     */
    private static final String EXTRA_INTENT_URI_LAUNCHER = "intent_uri_launcher";
    /**
     * When true, submitTest scores the copy sheet even if the questionnaire config has
     * auto-correction off.
     */
    private static final String EXTRA_FORCE_ALLOW_TEST_CORRECTION = "force_allow_test_correction";
    /**
     * Read as a negated flag: a true extra makes canAnswer false when the dashboard is put into
     * its started state.
     */
    private static final String EXTRA_FORCE_ALLOW_TEST_REPLAY = "force_allow_action_replay";
    private static final String EXTRA_KEY_RUNNING_TEST_PACKAGE_PASSWORD = "userPassword";
    private static final String EXTRA_KEY_RUNNING_TEST_PACKAGE_READER = "readerName";
    /**
     * Also read in onCreate as the initial playState; a value of PLAY_STATE_PAUSED makes
     * goToTestStartAction start the runner paused.
     */
    private static final String EXTRA_KEY_RUNNING_TEST_PACKAGE_STATE = "play_state";

    /**
     * Player states for sharedPlayer; 0 means no player. The two error states differ: ERROR is the
     * 20 s preparation timeout, LOADING_ERROR is a MediaPlayer error callback.
     */
    protected static final int PLAYER_STATE_PREPARING = 1;
    protected static final int PLAYER_STATE_STARTED = 2;
    protected static final int PLAYER_STATE_ERROR = 3;
    protected static final int PLAYER_STATE_LOADING_ERROR = 4;
    /**
     * Static to stay paired with the static sharedPlayer, so a new activity instance sees whether
     * the shared track is still preparing, started or failed.
     */
    static int playerState = 0;

    /**
     * Play states stored in playState and saved under "play_state". CORRECTION and the REVIEW
     * state make onPageSelected re-apply their page mode, and they are the only states where the
     * submit menu item shows.
     */
    private static final int PLAY_STATE_RUNNING = 1;
    private static final int PLAY_STATE_FINISHED = 6;
    private static final int PLAY_STATE_PAUSED = 8;
    private static final int PLAY_STATE_CORRECTION = 10;
    private static final int PLAY_STATE_REVIEW = 12;

    String readerName;
    protected Toolbar toolbar;
    public PageFlipper pageFlipper;
    protected ExercisePagerAdapter pagerAdapter;
    TextView pageCounter;
    protected com.android.quasatro.core.uis.views.ViewPager viewPager;
    ImageView statusIcon;
    protected Button secondaryButton;
    Button primaryButton;
    private Bundle savedState;
    ExerciseDashBoard dashBoard;
    /**
     * Loading dialog created by showPreparingDialog and cancelled by dismissProgress; the scoring
     * dialog in scoreTestAsync is a separate local instance.
     */
    ProgressDialog progressDialog;
    /**
     * Assigned in setupActionBar; while it is null, onStop takes no wake lock.
     */
    PowerManager powerManager;
    /**
     * Replaced by a new lock on each qualifying onStop, and released in onRestart,
     * finishRunnerResult and onDestroy.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Bundle key shared by the intent extras and the saved instance state for Settings2;
     * themeStyleKey plays the same role for ThemeStyle.
     */
    private final String settingsKey = "settings";
    private final String themeStyleKey = "theme_style";

    /**
     * 0 until onCreate reads the intent extra; later set by the runner callbacks,
     * requestCorrection and restoreFromBundle.
     */
    private int playState = 0;
    /**
     * Index of the page that last received onPageSelected; -1 means none yet, so onPageSelected
     * has no outgoing fragment to unselect.
     */
    private int lastPageIndex = -1;

    /**
     * Passed to setContentView in onCreate; a subclass has to change it through setLayoutResId
     * before onStart.
     */
    int layoutResId = Layouts.activity_exercise;
    /**
     * Besides its name, this flag decides in releaseResources whether the shared QRunner is
     * released.
     */
    boolean swipeEnabled = true;
    /**
     * Set by releaseResources so its cleanup runs at most once; onDestroy checks it through
     * isFinished.
     */
    boolean finished = false;
    /**
     * Tracks whether the user wants the ambiance track playing. The sound menu item toggles it,
     * onResume reads it, and it is saved in the instance state.
     */
    boolean ambianceSoundEnabled = true;

    /* TEXT TO SPEECH */
    TextToSpeech tts;

    /**
     * Bound to the looper of the thread that builds the activity. It carries the 20 s sound
     * timeout, and onDestroy clears every pending callback on it.
     */
    final Handler handler = new Handler();

    /**
     * Defaults that onCreate replaces through resolveSettings and resolveThemeStyle.
     */
    protected Settings2 settings = new Settings2();
    protected ThemeStyle themeStyle = new ThemeStyle();

    public ExerciseActivity() {}

    /**
     * True from onCreate with a saved bundle until onResetRunner clears savedState.
     */
    private boolean hasSavedState() {
        return savedState != null;
    }

    /**
     * Repaints the footer buttons for the given page, then updates the counter and dashboard
     * selection, then the scroll indicator of that page.
     */
    private void refreshNavigation(final int currentItem) {
        int currentIndex = currentItem;

        ExercisePageFragment currentFragment = getPageFragment(currentIndex);

        Button nextButton = findViewById(Ids.next_button);
        Button prevButton = findViewById(Ids.previous_button);

        // The last page is reached only when hasNextPage is false and isLastPage is true. With 5
        // exercises, index 4 gives hasNextPage 4 < 4 false and isLastPage true, so the finish icon
        // and background are used.
        boolean notHasNext = (hasNextPage()) ? false : isLastPage();
        boolean currentIndexIsStart = currentIndex == 0;

        nextButton.setBackgroundResource((notHasNext) ? Drawables.next_button_background_last : Drawables.next_button_background);
        nextButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, DrawableUtils.getDrawable(this, notHasNext ? Drawables.ic_finish : Drawables.ic_next), null);

        Drawable topPrevDrawable = DrawableUtils.getDrawable(this, (currentIndexIsStart) ? Drawables.ic_previous_first : Drawables.ic_previous);
        topPrevDrawable.setTint(getResources().getColor(Colors.previous_icon_tint));

        prevButton.setCompoundDrawablesRelativeWithIntrinsicBounds(topPrevDrawable, null, null, null);

        // On the last page the labels switch to Previous and either "finish test" (runner still
        // running) or Quit. When no TestManager exists the labels are left unchanged.
        if (notHasNext) {
            TestManager testManager = getTestManager();

            if (testManager != null) {
                int spellTitleResource = testManager.isTestRunning() ? Strings.finish_test : Strings.quit;

                prevButton.setText(Strings.previous);
                nextButton.setText(spellTitleResource);
            }
        } else {
            nextButton.setText(Strings.next);
            // On the first page of a multi-page test the back button reads Quit, matching
            // goBackPage, which turns a back step at index 0 into onBackPressed.
            if (currentIndex == 0) {
                prevButton.setText(Strings.quit);
            } else {
                prevButton.setText(Strings.previous);
            }
        }

        updateCounter(currentIndex);

        // The first flag of getScrollState gates starting the answer view. The icon update is
        // posted 100 ms later on a fresh Handler, so onDestroy's clearing of the field handler
        // does not cancel it.
        if (currentFragment != null && currentFragment.getScrollState()[0]) {
            currentFragment.startAnswerView();
            new Handler().postDelayed(() -> updateStatusIcon(currentFragment), 100);
        }
    }

    /**
     * Runs 800 ms after onTestReady. In correction or review state it re-applies the page mode to
     * the current page through onPageSelected. Otherwise it starts the runner, paused when the
     * launching intent carried PLAY_STATE_PAUSED, or started and resumed if start returns true
     * while the runner reports paused.
     */
    private void goToTestStartAction() {
        boolean canAnswer = !getIntent().getBooleanExtra(EXTRA_FORCE_ALLOW_TEST_REPLAY, false);

        dashBoard.setStartedState(canAnswer);

        if (playState == PLAY_STATE_REVIEW || playState == PLAY_STATE_CORRECTION) {
            if (playState == PLAY_STATE_CORRECTION && dashBoard != null)
                dashBoard.setProspectedHighlight(true);

            onPageSelected(viewPager.getCurrentItem());
        } else {
            QRunner runner = QRunner.getInstance();
            Intent srcIntent = getIntent();

            if (srcIntent != null && srcIntent.getIntExtra(EXTRA_KEY_RUNNING_TEST_PACKAGE_STATE, 0) == PLAY_STATE_PAUSED) {
                runner.start(PLAY_STATE_PAUSED);
            } else if (runner.start() && runner.isPaused())
                runner.resume();
        }
    }

    /**
     * Timeout callback posted by playAmbianceSound 20 s after preparation begins. It does nothing
     * once a load error was recorded. It marks the player as timed out and toasts only when
     * auto-play is enabled, and invalidateOptionsMenu redraws the sound icon as ic_sound_timeout.
     */
    private void showErrorSoundToast() {
        if (isFinishing() || playerState == PLAYER_STATE_LOADING_ERROR)
            return;

        playerState = PLAYER_STATE_ERROR;

        if (getSettings().isAutoPlayEnabled()) {
            Toast toast = ToastUtils.makeToastFromResource(this, Strings.ambiance_sound_timeout, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.END, 0, 0);
            toast.show();
        }

        invalidateOptionsMenu();
    }

    /**
     * Prepared callback of the shared player. It cancels the timeout first so a late timeout
     * cannot flip the state to ERROR. If the activity is finishing, the player is released and the
     * static cleared so the next instance creates its own.
     */
    private void onSoundPrepared(Runnable timeOutCallback, MediaPlayer mp) {
        handler.removeCallbacks(timeOutCallback);

        if (isFinishing()) {
            mp.release();
            sharedPlayer = null;
            return;
        }

        playerState = PLAYER_STATE_STARTED;
        sharedPlayer = mp;
        // Plays the ambiance quietly at 0.13 on both channels. It is started only when
        // Settings2.isAutoPlayEnabled, otherwise it waits for the sound menu item.
        mp.setVolume(0.13f, 0.13f);

        if (getSettings().isAutoPlayEnabled())
            mp.start();

        invalidateOptionsMenu();
    }

    /**
     * Error callback of the shared player. It records LOADING_ERROR, toasts, releases the player
     * and clears the static so the menu action can rebuild it. Returning false tells MediaPlayer
     * the error was not handled, which leads it to call any completion listener.
     */
    private boolean onSoundError(Runnable timeOutCallback, MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(timeOutCallback);

        if (isFinishing())
            return false;

        playerState = PLAYER_STATE_LOADING_ERROR;

        Toast toast = ToastUtils.makeToastFromResource(this, Strings.ambiance_sound_error, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.END, 0, 0);

        toast.show();

        mp.release();
        sharedPlayer = null;
        invalidateOptionsMenu();

        return false;
    }

    /**
     * Callable run through ProcessPromise.fromCallable in scoreTestAsync. It waits 100 ms, then
     * reads the copy sheet from the current test; a null test manager would end in the promise's
     * onError path.
     */
    private CopySheet fetchCopySheet() throws InterruptedException {
        Thread.sleep(100);
        return getCurrentTest2().getCopySheet();
    }

    /**
     * Completion step of scoreTestAsync. The scoring dialog is cancelled only if its window is
     * still shown; otherwise that detachment is logged. Every outcome, including a finishing
     * activity, goes to EventLogger under "exercise.signal".
     */
    private void handleTestEnd(ProgressDialog progressDialog, CopySheet copySheet) {
        if (!isFinishing()) {
            if (progressDialog.getWindow() != null && progressDialog.getWindow().getDecorView().isShown()) {
                progressDialog.cancel();
            } else {
                EventLogger.getInstance().log("exercise.signal",
                        ExerciseActivity.class.getSimpleName(),
                        "test_end_progress_dialog_detached",
                        getTestManager(),
                        this);
            }

            Object scoringResult = null;

            // Handlers are asked in queue order and the first non-null result stops the loop. With
            // handlers [A, B] where A returns null and B returns a value, B's value is logged and
            // no result dialog is shown.
            for (final CopyHandler scoreListener : scoreListeners) {
                if ((scoringResult = scoreListener.copy(this, copySheet)) != null)
                    break;
            }

            // When no handler produced a result, the dashboard is set to its started state and
            // ResultDialogFragment shows the copy sheet, with canAnswer derived the same way as in
            // goToTestStartAction.
            if (scoringResult == null) {
                boolean canAnswer = !getIntent().getBooleanExtra(EXTRA_FORCE_ALLOW_TEST_REPLAY, false);

                dashBoard.setStartedState(canAnswer);

                scoringResult = ResultDialogFragment.showDialog(this, this,
                        copySheet, canAnswer);
            }

            EventLogger.getInstance().log("exercise.signal",
                    ExerciseActivity.class.getSimpleName(),
                    "test_end_scoring",
                    scoringResult,
                    getTestManager(),
                    this);
        } else {
            EventLogger.getInstance().log("exercise.signal",
                    ExerciseActivity.class.getSimpleName(),
                    "test_end_activity_detached",
                    getTestManager(),
                    this);
        }
    }

    /**
     * onError step of scoreTestAsync; it logs the throwable together with the test manager and
     * this activity.
     */
    private void handleTestFailure(Throwable err) {
        EventLogger.getInstance().log("exercise.signal",
                ExerciseActivity.class.getSimpleName(),
                "test_end_general_fail",
                getTestManager(),
                this,
                err);
    }

    /**
     * Makes the scroll indicator visible when the first scroll flag is true; it never hides it.
     * The second flag picks the bottom icon over the top icon.
     */
    private void updateStatusIcon(ExercisePageFragment currentFragment) {
        final boolean[] status = currentFragment.getScrollState();

        if (status[0]) {
            statusIcon.setVisibility(View.VISIBLE);
        }

        if (status[1]) {
            statusIcon.setImageResource(Drawables.ic_scroll_bottom);
        } else {
            statusIcon.setImageResource(Drawables.ic_scroll_top);
        }
    }

    private void finishLastRun2() {
        finishLastRun(true);
    }

    /**
     * Shared end-of-run path. When the activity was started for a result, it returns the copy
     * sheet string under CopySheet.TAG and finishes, returning before playState is set to
     * FINISHED.
     */
    private void finishRunnerResult(QPackage qPackage, Test test, boolean forward) {
        final ExercisePageFragment currentFragment = getCurrentPageFragment();

        if (currentFragment != null)
            currentFragment.onPageUnselected();

        if (getCallingActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra(CopySheet.TAG, test.getCopySheet().toString());

            setResult(RESULT_OK, intent);
            finish();
            return;
        } else {
            // Outside a for-result launch the finished feedback runs only on a fresh run or when
            // the saved state says the test was running. A run restored as already finished
            // therefore does not toast or submit again.
            dashBoard.refreshView();

            if (savedState == null || savedState.getBoolean("is_test_running")) {
                ToastUtils.cancelAll();
                ToastUtils.makeToastFromResource(this, Strings.test_finished, Toast.LENGTH_SHORT).show();

                Haptics.performHaptic(this);
                getActionBarConfig().closeDrawer();

                // Only a forward finish submits the test. finishPage and onFinishRunning pass
                // true, while onEventDispatchCanceled passes false and so skips scoring.
                if (forward) {
                    submitTest();
                }

                // The run is over, so the background wake lock taken in onStop is no longer
                // needed.
                releaseWakeLock();
            }
        }

        playState = PLAY_STATE_FINISHED;
    }

    /**
     * Takes the package from QRunner's last run and the current test; the flag becomes the forward
     * argument of finishRunnerResult.
     */
    private void finishLastRun(boolean leftToRight) {
        final QPackage lastRunQPackage = QRunner.getInstance().getLastRunQPackage();
        final Test test = getCurrentTest2();

        finishRunnerResult(lastRunQPackage, test, leftToRight);
    }

    /**
     * Cancels the loading dialog if one was ever created; calling it again is harmless.
     */
    private void dismissProgress() {
        if (progressDialog != null)
            progressDialog.cancel();
    }

    private void showNoTestError(final Test currentTest) {
        AlertHelper.showAlert(this,
                Strings.invalid_test_title,
                Strings.invalid_test_message,
                Strings.ok);
    }

    /**
     * The 800 ms delay lets the pager adapter set in setupTest lay out before goToTestStartAction
     * starts the runner or re-applies a correction mode. bindHost happens at once.
     */
    private void onTestReady(final Test currentTest) {
        new Handler().postDelayed(this::goToTestStartAction, 800);

        dashBoard.bindHost(this);
    }

    /**
     * Copies the host's nested bundle under "quasatro_test_extra_bundle" into the test's extras
     * after converting it to the library's Bundle type. An absent bundle or a null conversion adds
     * nothing.
     */
    private void restoreTestExtras(Test test) {
        Bundle srcBundle = getIntent().getExtras();

        if (srcBundle != null) {
            com.quasatro.core.utils.Bundle extras = AppUtils.toQuasatroBundle(srcBundle.getBundle("quasatro_test_extra_bundle"));

            if (extras != null)
                test.putExtras(extras);
        }
    }

    /**
     * Starts scoring. The scroll indicator is hidden and focus cleared, then a
     * non-cancelable-by-touch progress dialog is shown. A failing show is only printed, so scoring
     * still proceeds.
     */
    private void scoreTestAsync() {
        if (isFinishing())
            return;

        statusIcon.setVisibility(View.INVISIBLE);

        View focus = getCurrentFocus();

        if (focus != null)
            focus.clearFocus();

        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(getString(Strings.scoring) + "...");

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The copy sheet comes from fetchCopySheet; handleTestEnd then gets the same dialog so it
        // can cancel it, and failures go to handleTestFailure.
        ProcessPromise.fromCallable(this::fetchCopySheet)
                .thenOn(copySheet -> handleTestEnd(dialog, (CopySheet) copySheet))
                .onError(err -> handleTestFailure(err));
    }

    private void clearPageState() {}

    /**
     * Precedence: the saved instance state parcel first; otherwise the intent's parcelable under
     * "settings"; otherwise createSettings built from the raw extras. A null at any step falls
     * back to default Settings2. The result is stored in the field and also returned.
     */
    private Settings2 resolveSettings(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Bundle srcBundle = (intent.getExtras() != null ? intent.getExtras() : new Bundle());
            if (srcBundle.containsKey(settingsKey)) {
                settings = srcBundle.getParcelable(settingsKey);
            } else {
                settings = createSettings(srcBundle);
            }
        } else {
            settings = savedInstanceState.getParcelable(settingsKey);
        }

        if (settings == null)
            settings = new Settings2();

        return settings;
    }

    /**
     * Same precedence as resolveSettings, for the ThemeStyle under "theme_style", with
     * createThemeStyle reading the individual player.settings keys from the extras.
     */
    private ThemeStyle resolveThemeStyle(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Bundle srcBundle = (intent.getExtras() != null ? intent.getExtras() : new Bundle());
            if (srcBundle.containsKey(themeStyleKey)) {
                themeStyle = srcBundle.getParcelable(themeStyleKey);
            } else {
                themeStyle = createThemeStyle(srcBundle);
            }
        } else
            themeStyle = savedInstanceState.getParcelable(themeStyleKey);

        if (themeStyle == null)
            themeStyle = new ThemeStyle();

        return themeStyle;
    }

    /**
     * Callers check that sharedPlayer is not null first. playerState is reset to 0 before release
     * so menu and playAmbianceSound treat the track as absent afterwards.
     */
    private void releaseSound() {
        playerState = 0;

        sharedPlayer.release();
        sharedPlayer = null;
    }

    /**
     * Guarded by isHeld because a lock that timed out or was released elsewhere must not be
     * released twice.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    /**
     * Returns null before createPagerAdapter has run, so callers during start-up get no fragment
     * rather than an exception.
     */
    private ExercisePageFragment getPageFragment(int currentItem) {
        return pagerAdapter != null ? pagerAdapter.getFragment(currentItem) : null;
    }

    /**
     * Fresh starts only. It reads the package path from the intent data, an optional password
     * where an empty string becomes null, a copy sheet to restore and the reuse flag. A recreated
     * activity only restarts TTS; initData then restores from the bundle.
     */
    private void startRunner() {
        if (!hasSavedState()) {
            Intent intent = getIntent();

            String testPackagePath = intent.getDataString();
            String testPackagePassword = intent.getStringExtra(EXTRA_KEY_RUNNING_TEST_PACKAGE_PASSWORD);
            String copySheetString = intent.getStringExtra("copysheet_state_to_restore");
            boolean reuseLastRunner = intent.getBooleanExtra("allow_reuse_running_test_manager", false);

            try {
                CopySheet previousCopySheet = copySheetString != null ? CopySheet.from(copySheetString) : null;
                QPackage runPackage = QRunner.getInstance().getLastRunQPackage();

                // Reuse path: when the host allows it and QRunner still holds a package,
                // onPrepared and onRunnerPrepared are called directly with an error-free
                // PrepareResult, so nothing is reloaded.
                if (runPackage != null && reuseLastRunner) {
                    onPrepared(runPackage);
                    onRunnerPrepared(new QRunner.PrepareResult(runPackage, null));
                } else {
                    // Otherwise the runner prepares asynchronously with this activity's submission
                    // type, the restored copy sheet and the decoder from getDecoder, calling
                    // onPrepared when done.
                    QRunner.getInstance().prepareAsync(testPackagePath, StringUtils.isEmpty(testPackagePassword)
                            ? null : testPackagePassword, getSubmissionType(), previousCopySheet, getDecoder(), this::onPrepared);
                }
            } catch (InvalidCopySheetException e) {
                // A copy sheet string that CopySheet.from cannot parse stops the start: the runner
                // is never asked to prepare and only an alert is shown.
                AlertHelper.showAlert(this,
                        Strings.error,
                        Strings.invalid_copy_sheet,
                        Strings.ok);
            }
        } else {
            initTts();
        }
    }

    /**
     * Subclass hook called with the prepared package; the base does nothing.
     */
    protected void onPrepared(QPackage qPackage) {}

    /**
     * Needs a non-null TestManager. The page layout comes from ThemeStyle's pageLayoutResource
     * when set, else Layouts.exercise_page.
     */
    protected ExercisePagerAdapter createPagerAdapter() {
        TestManager testManager = getTestManager();
        ExercisePagerAdapter pagerAdapter = new ExercisePagerAdapter(testManager.getCurrentTest(), getSupportFragmentManager());

        pagerAdapter.setPageBackground(getState().getLayoutResourceOrDefault(Layouts.exercise_page));
        return pagerAdapter;
    }

    /**
     * Passed to prepareAsync; the base supplies null and subclasses may provide a Decoder.
     */
    protected Decoder getDecoder() {
        return null;
    }

    /**
     * Default submission mode given to prepareAsync; subclasses may override it.
     */
    protected Test.ExerciseSubmissionType getSubmissionType() {
        return Test.ExerciseSubmissionType.simultaneously;
    }

    /**
     * Creates the engine and sets its language from the questionnaire config. Any failure in that
     * lookup chain falls back to the device default locale.
     */
    private void initTts() {
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    Locale locale = null;

                    try {
                        locale = Locale.forLanguageTag(getCurrentTest2().getQuestionnaire().getConfig().getLanguage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (locale == null)
                        locale = Locale.getDefault();

                    // The init listener can run before the constructor's return value is stored in
                    // tts. The code waits 10 ms once, then gives up with a log if the field is
                    // still null.
                    if (tts == null) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (tts == null) {
                            Log.e("TTS", "Initilization Failed tts==null!");
                            return;
                        }
                    }

                    int trr = tts.setLanguage(locale);

                    // Missing language data or an unsupported language leave tts null, so isReady
                    // stays false and speak refuses to run.
                    if (trr == TextToSpeech.LANG_MISSING_DATA
                            || trr == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts = null;
                        Log.e("TTS", "This Language is not supported");

                    }
                } else {
                    tts = null;
                    Log.e("TTS", "Initilization Failed!");
                }
            }
        });
    }

    /**
     * Creates and shows one loading dialog unless one is already showing, so repeated prepare
     * callbacks do not stack dialogs. Backing out of this dialog finishes the whole activity and
     * toasts that loading was canceled.
     */
    private void showPreparingDialog(String source) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this) {
                @Override
                public void onBackPressed() {
                    super.onBackPressed();
                    ExerciseActivity.this.finish();
                    ToastUtils.makeToastFromResource(ExerciseActivity.this, Strings.loading_canceled, Toast.LENGTH_SHORT).show();
                }
            };
            progressDialog.setCanceledOnTouchOutside(false);

            // Remote packages get a different loading message
            String message = source != null && (source.startsWith("http://") || source.startsWith("https://"))
                    ? getString(Strings.downloading_test)
                    : getString(Strings.loading_test);

            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    /**
     * Ready means TextToSpeech initialised and accepted the language; initTts nulls the field on
     * either failure.
     */
    @Override
    public boolean isReady() {
        return tts != null;
    }

    /**
     * Both queries and interrupts. When speech is in progress it is stopped and true is returned,
     * so a second call right after returns false.
     */
    @Override
    public boolean isSpeaking() {
        if (!isReady())
            return false;

        if (tts.isSpeaking()) {
            tts.stop();
            return true;
        }

        return false;
    }

    /**
     * Also true when the pager or adapter is absent, so before setup the navigation treats the
     * only position as the last one.
     */
    protected boolean isLastPage() {
        return viewPager == null || pagerAdapter == null || viewPager.getCurrentItem() == pagerAdapter.getCount() - 1;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public int getPageCount() {
        // Zero before an adapter exists.
        return pagerAdapter != null ? pagerAdapter.getCount() : 0;
    }

    @Override
    protected void setListeners() {
        pageCounter.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);
        statusIcon.setOnClickListener(this);
    }

    /**
     * Set in onStart; setLayoutResId throws once this is true because the layout is only read in
     * onCreate.
     */
    public boolean isStarted() {
        return started;
    }

    boolean started = false;

    public boolean isRunnerPaused() {
        return QRunner.getInstance().isPaused();
    }

    public boolean isRunnerRunning() {
        return QRunner.getInstance().isRunning();
    }

    /**
     * Binds the views later used by listeners and navigation. secondaryButton and primaryButton
     * are the previous and next footer buttons that refreshNavigation restyles.
     */
    @Override
    protected void findViews() {
        pageCounter = findViewById(Ids.page_counter);
        toolbar = findViewById(Ids.toolbar);
        viewPager = findViewById(Ids.view_pager);
        viewPager.setOffscreenPageLimit(2);

        statusIcon = findViewById(Ids.scroll_indicator);
        secondaryButton = findViewById(Ids.previous_button);
        primaryButton = findViewById(Ids.next_button);
    }

    /**
     * Kicks off the runner, or on recreation restarts TTS, then rebuilds pages from the saved
     * bundle when one exists.
     */
    @Override
    protected void initData() {
        startRunner();

        if (hasSavedState())
            restoreFromBundle();
    }

    /**
     * Besides the toolbar this also gets the PowerManager used by onStop, wraps the pager in a
     * PageFlipper for animated flips, and selects the runner's default questionnaire loader before
     * any prepare happens.
     */
    @Override
    protected void setupActionBar() {
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        pageFlipper = new PageFlipper(viewPager);
        pageFlipper.setConfig(new PageFlipper.Config(10, 25));

        useDefaultQuestionnaireLoader();
    }

    /**
     * The drawer's title is the questionnaire title truncated through ResourceUtils.truncate with
     * 20, and is set only when a valid test exists. The dashboard fragment is looked up here, so
     * dashBoard stays null until this runs.
     */
    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setDrawerListener(this);
        config.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        config.setDrawerId(Ids.drawer);

        TestManager testManager = getTestManager();

        if (testManager != null && testManager.getCurrentTest().isValid())
            config.setTitle(ResourceUtils.truncate(testManager.getCurrentTest().getQuestionnaire().getTitle(), 20));

        config.setHomeAsUp(false);
        dashBoard = (ExerciseDashBoard) getSupportFragmentManager().findFragmentById(Ids.dashboard);
    }

    /**
     * Public entry for advancing with animation, used by the next(View) handler.
     */
    public final void next2Public() {
        finishPage(true);
    }

    @Override
    public TestManager getTestManager() {
        return QRunner.getInstance().getTestManager();
    }

    /**
     * Moves on while pages remain. On the last page it asks the TestManager to finish; when
     * finishCurrentTest returns false the activity ends the run itself with a forward finish,
     * which submits the test. The flag also selects the animated flip over a plain page change.
     */
    public void finishPage(boolean forward) {
        if (hasNextPage() || !isLastPage()) {
            moveForward(forward);
        } else {
            TestManager testManager = getTestManager();

            if (testManager != null && !testManager.finishCurrentTest())
                finishLastRun2();
        }
    }

    /**
     * Animates to the page and closes the dashboard drawer, so choosing an exercise from it
     * reveals the page.
     */
    public void goToPage(int index) {
        viewPager.setCurrentItem(index, true);
        getActionBarConfig().closeDrawer();
    }

    /**
     * At index 0 a back step becomes onBackPressed, which asks for confirmation. Otherwise it
     * flips back with animation when the flag is set, or moves one page back directly.
     */
    public void goBackPage(boolean finish) {
        if (viewPager.getCurrentItem() == 0) {
            onBackPressed();
        } else if (finish) {
            pageFlipper.flipPrevious();
        } else {
            int currentItem = viewPager.getCurrentItem();
            viewPager.setCurrentItem(currentItem - 1, true);
        }
    }

    @Override
    public QPackage getPackage() {
        return QRunner.getInstance().getLastRunQPackage();
    }

    /**
     * Runner callback at run start. It stamps the reader name into the test extras, then either
     * restores from saved state with its page index, or lets onStartRunningHook handle the start
     * and falls back to onStartRunningFallback when the hook declines. The page shown is
     * restoreIndex, so a fresh start opens page 0.
     */
    @Override
    public final boolean onStartRunning(QPackage qPackage, Test test) {
        test.putExtra("quasatro_reader_name", getReaderName());
        playState = PLAY_STATE_RUNNING;

        boolean restoreFromHost = false;
        boolean startFromSavedState = hasSavedState();
        int restoreIndex = 0;

        if (startFromSavedState) {
            onRestoreRunning(qPackage, test);
            restoreIndex = savedState.getInt("pageIndex");
        } else if (!onStartRunningHook(qPackage, test)) {
            restoreFromHost = onStartRunningFallback(qPackage, test);
        }

        // Records the current page before selecting it, so the next onPageSelected can unselect
        // the right outgoing fragment.
        lastPageIndex = viewPager.getCurrentItem();

        ExercisePageFragment currentFragment = getCurrentPageFragment();

        if (currentFragment != null) {
            currentFragment.onPageSelected();
        }

        if (dashBoard != null) {
            dashBoard.reset();
        }

        showPage(restoreIndex);

        // Reports only the fallback's answer; the base fallback returns false.
        return restoreFromHost;
    }

    /**
     * Announces the start unless the runner is paused, then plays the package ambiance track. It
     * returns false.
     */
    protected boolean onStartRunningFallback(QPackage qPackage, Test test) {
        if (!isRunnerPaused()) {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null)
                actionBar.setTitle(Strings.test_started);

            ToastUtils.cancelAll();
            ToastUtils.makeToastFromResource(this, Strings.test_started, Toast.LENGTH_SHORT).show();
        }

        playAmbianceSound(qPackage);
        return false;
    }

    /**
     * Subclasses return true to take over the start and skip the fallback's toast and ambiance
     * sound.
     */
    protected boolean onStartRunningHook(QPackage qPackage, Test test) {
        return false;
    }

    public void addDrawerListener(DrawerLayout.DrawerListener listener) {
        getActionBarConfig().getDrawerLayout().addDrawerListener(listener);
    }

    protected void useDefaultQuestionnaireLoader() {
        QRunner.getInstance().useQuestionnaireLoader(QRunner.DEFAULT_QUESTIONNAIRE_LOADER);
    }

    /**
     * Despite its name, this launches an activity. The extras' Intent template gets the name as
     * its data URI, with every URI-grant flag stripped, and is started only when it resolves to an
     * exported activity. It returns true only after startActivity; absent extras or any exception
     * yield false.
     */
    @Override
    public boolean isValidName(String name) {
        try {
            Intent intent = getIntent().getExtras().getParcelable(EXTRA_INTENT_URI_LAUNCHER);

            if (intent != null) {
                intent.setData(Uri.parse(name));
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

                ActivityInfo target = intent.resolveActivityInfo(getPackageManager(), 0);

                if (target == null || !target.exported)
                    return false;

                startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns false before findViews has bound the pager, telling the caller the listener was not
     * added.
     */
    public boolean addPageListener(ViewPager.OnPageChangeListener listener) {
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(listener);
            return true;
        }

        return false;
    }

    /**
     * Score handlers consulted by handleTestEnd in queue order; the concurrent queue allows adding
     * from other threads while iterating. Cleared by releaseResources.
     */
    final ConcurrentLinkedQueue<CopyHandler> scoreListeners = new ConcurrentLinkedQueue<>();

    public boolean addScoreListener(CopyHandler listener, int predicatePosition) {
        return AppUtils.addToQueue(scoreListeners, listener, true, predicatePosition);
    }

    /**
     * Reset handlers consulted by reset; each may claim the reset so the TestManager does not
     * reset itself.
     */
    final ConcurrentLinkedQueue<ItemPredicate> resetListeners = new ConcurrentLinkedQueue<>();

    /**
     * Adds with position -1, the value AppUtils.addToQueue receives for the default placement.
     */
    public boolean addResetListenerDefault(ItemPredicate listener) {
        return addResetListener(listener, -1);
    }

    /**
     * Subclass hook used when the intent carries no parceled Settings2; the base reads the flag
     * extras.
     */
    protected Settings2 createSettings(Bundle bundle) {
        return Settings2.fromBundle(bundle);
    }

    public boolean addResetListener(ItemPredicate listener, int predicatePosition) {
        return AppUtils.addToQueue(resetListeners, listener, true, predicatePosition);
    }

    protected ThemeStyle createThemeStyle(Bundle bundle) {
        return ThemeStyle.fromBundle(bundle);
    }

    /**
     * Switches a finished test into correction display. With no test, the alert and hint show only
     * if the logger's log call returns true.
     */
    @Override
    public void requestCorrection() {
        final Test test = getCurrentTest2();

        if (test == null) {
            if (getLogger().log("exercise.signal", "error_correct_null_test")) {
                AlertHelper.showAlert(this,
                        Strings.error,
                        Strings.correction_unavailable,
                        Strings.close);

                ToastUtils.makeToastFromResource(this, Strings.correction_unavailable_hint, Toast.LENGTH_LONG).show();
            }

            return;
        }

        setTitle(getString(Strings.correction) + ": " + getCurrentTest2().getTitle());

        final int currentItem = viewPager.getCurrentItem();

        // A questionnaire ShowCorrectionMode of 1 enables correction mode on the current page; any
        // other value shows the full correction and highlights the dashboard. Either way the pager
        // jumps to page 0, and onPageSelected re-applies the mode on every later page.
        if (test.getQuestionnaire().getConfig().getShowCorrectionMode() == 1) {
            playState = PLAY_STATE_REVIEW;
            pagerAdapter.getFragment(currentItem).enableCorrectionMode();

            EventLogger.getInstance().log("exercise.signal", ExerciseActivity.class.getSimpleName(), "test_end_request_review", getTestManager());
        } else {
            playState = PLAY_STATE_CORRECTION;

            pagerAdapter.getFragment(currentItem).showCorrection();

            if (dashBoard != null) {
                dashBoard.setProspectedHighlight(true);
            }

            EventLogger.getInstance().log("exercise.signal", ExerciseActivity.class.getSimpleName(), "test_end_request_correction", getTestManager());
        }

        showPage(0);
    }

    /**
     * Closes the drawer when open, then scores either because the questionnaire enables
     * auto-correction or because the host forced it. Otherwise a completion alert is shown and
     * logged. The return value says whether scoring started.
     */
    @Override
    public boolean submitTest() {
        finishCurrentPage();

        final boolean submit = getTestManager().getCurrentTest().getQuestionnaire().getConfig().isAutoCorrectionEnable()
                || getIntent().getBooleanExtra(EXTRA_FORCE_ALLOW_TEST_CORRECTION, false);

        if (submit)
            scoreTestAsync();
        else {
            EventLogger.getInstance().log("exercise.signal",
                    ExerciseActivity.class.getSimpleName(),
                    "test_end_message_only",
                    AlertHelper.showAlert(this,
                            Strings.test_completed,
                            Strings.test_completed_message,
                            Strings.ok),
                    getTestManager());
        }

        return submit;
    }

    /**
     * Subclass hook run once from releaseResources before finished is set.
     */
    protected void onDestroyHook() {}

    /**
     * The action-bar colour tints the toolbar and any custom action-bar view. A status-bar colour
     * needs FLAG_TRANSLUCENT_STATUS cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set before
     * setStatusBarColor takes effect, hence the flag changes.
     */
    protected void applyThemeStyle(ThemeStyle style) {
        Integer backgroundColor = style.getBackgroundColor();

        if (backgroundColor != null) {
            if (toolbar != null)
                toolbar.setBackgroundColor(backgroundColor);

            ActionBar supportActionBar = getSupportActionBar();

            if (supportActionBar != null) {
                View customView = supportActionBar.getCustomView();

                if (customView != null)
                    customView.setBackgroundColor(backgroundColor);
            }
        }

        if (style.getStatusBarColor() != null) {
            Window window = getWindow();

            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(style.getStatusBarColor());
            }
        }
    }

    /**
     * When the saved state says the test had stopped running, the restored run is finished again
     * and the dashboard selects the current page. It returns false.
     */
    protected boolean onRestoreRunning(QPackage qPackage, Test test) {
        if (savedState != null && !savedState.getBoolean("is_test_running")) {
            getTestManager().finishCurrentTest();
            dashBoard.selectExercise(viewPager.getCurrentItem());
        }

        return false;
    }

    /**
     * Builds the adapter first, then attaches it only for a valid test. The counter is set to page
     * 1 before the adapter so the label is ready as pages appear. An invalid test gets an alert
     * and no adapter on the pager.
     */
    void setupTest() {
        pagerAdapter = createPagerAdapter();

        final Test currentTest = getTestManager().getCurrentTest();

        if (currentTest.isValid()) {
            setTitle(currentTest.getQuestionnaire().getTitle());
            updateCounter(0);
            viewPager.setAdapter(pagerAdapter);
            onTestReady(currentTest);
        } else {
            showNoTestError(currentTest);
        }
    }

    /**
     * A page counts as settled when the dashboard drawer is open; in that case the drawer is
     * closed. The return value is the state before closing.
     */
    public boolean finishCurrentPage() {
        boolean rtr = isPageSettled();

        if (rtr) {
            getActionBarConfig().closeDrawer();
        }

        return rtr;
    }

    /**
     * Opposite of finishCurrentPage: it opens the drawer when closed and returns whether it was
     * already open.
     */
    public boolean pauseCurrentPage() {
        boolean rtr = isPageSettled();

        if (!rtr) {
            getActionBarConfig().openDrawer();
        }

        return rtr;
    }

    @Override
    public Exercise getExercise(int index) {
        final List<Exercise> exercises = getExercises();

        // Only the upper bound is checked against the list size; with no TestManager the list is
        // null and the result is null.
        return exercises != null && exercises.size() > index ? exercises.get(index) : null;
    }

    @Override
    public List<Exercise> getExercises() {
        final TestManager manager = getTestManager();

        return manager == null ? null : manager.getCurrentTest().getExercises();
    }

    @Override
    public Settings2 getSettings() {
        // Lazily replaces a null field so callers never get null, even before onCreate resolved
        // the settings.
        if (settings == null)
            settings = new Settings2();

        return settings;
    }

    @Override
    public Fragment getFragment(int index) {
        // Null for an index at or past the page count, or before an adapter exists.
        return pagerAdapter == null || index >= pagerAdapter.getCount() ? null : pagerAdapter.getFragment(index);
    }

    protected void showLoadError() {
        AlertHelper.showAlert(this,
                Strings.error,
                Strings.test_loading_failed,
                Strings.ok);
    }

    /**
     * Replays the ambiance of QRunner's last run package.
     */
    protected boolean playAmbianceCurrent() {
        return playAmbianceSound(getPackage());
    }

    /**
     * Shown by restoreFromBundle when the runner is no longer prepared after recreation, so the
     * saved pages cannot be rebuilt.
     */
    void showSessionExpired() {
        getLogger().log("exercise.signal", "error_test_session_expired");

        AlertHelper.showAlert(this,
                Strings.session_expired,
                Strings.session_expired_message,
                Strings.ok);
    }

    /**
     * An empty sound URI leaves the player alone and returns true. A started shared player is
     * rewound and restarted. A player that is still preparing or has failed is left as is.
     */
    protected boolean playAmbianceSound(QPackage qPackage) {
        try {
            QSummary summary = qPackage.getSummary();

            if (!StringUtils.isEmpty(summary.getSoundUri())) {
                // A new player arms a 20 s timeout that marks a timeout error unless the prepared
                // or error callback removes it first. It is published as sharedPlayer before
                // prepareAsync so other paths see the PREPARING state.
                if (sharedPlayer == null) {
                    final Runnable timeOutCallback = this::showErrorSoundToast;
                    MediaPlayer mp = createMediaPlayer(summary.getSoundUri());
                    handler.postDelayed(timeOutCallback, 20 * 1000);

                    mp.setOnPreparedListener(mediaPlayer -> onSoundPrepared(timeOutCallback, mediaPlayer));
                    mp.setOnErrorListener((mediaPlayer, what, extra) -> onSoundError(timeOutCallback, mediaPlayer, what, extra));
                    playerState = PLAYER_STATE_PREPARING;
                    sharedPlayer = mp;
                    mp.setLooping(true);
                    mp.prepareAsync();
                    invalidateOptionsMenu();
                } else if (playerState == PLAYER_STATE_STARTED) {
                    sharedPlayer.seekTo(0);
                    sharedPlayer.start();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

            if (sharedPlayer != null)
                releaseSound();

            return false;
        }

        return true;
    }

    /**
     * Order matters: settings and theme style are resolved before setContentView so
     * applyThemeStyle has values to apply to the new views. A failure registering listeners or
     * inflating only shows an alert and leaves the activity open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;
        Intent intent = getIntent();

        if (intent != null) {
            readerName = intent.getStringExtra(EXTRA_KEY_RUNNING_TEST_PACKAGE_READER);
            playState = intent.getIntExtra(EXTRA_KEY_RUNNING_TEST_PACKAGE_STATE, 0);
        }

        resolveSettings(intent, savedInstanceState);
        ThemeStyle state = resolveThemeStyle(intent, savedInstanceState);

        try {
            QRunner.getInstance().registerStateListener(this);
            QRunner.getInstance().registerEventDispatchCanceledListener(this);
            setContentView(layoutResId);
            applyThemeStyle(state);

        } catch (Exception e) {
            e.printStackTrace();
            AlertHelper.showAlert(this,
                    Strings.error,
                    Strings.test_loading_failed,
                    Strings.ok);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Returns the theme style, never null; it is the ThemeStyle interface method used by pages and
     * createPagerAdapter.
     */
    @Override
    public ThemeStyle getState() {
        if (themeStyle == null)
            themeStyle = new ThemeStyle();

        return themeStyle;
    }

    /**
     * Without a TestManager only the framework state is saved. Otherwise it saves running flag,
     * page index, play state, sound preference, settings, theme style and any non-empty runner
     * state. onCreate, restoreFromBundle, onStartRunning, onRestoreRunning, finishRunnerResult and
     * onRestoreInstanceState read these keys back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        final TestManager manager = getTestManager();

        if (manager == null) {
            super.onSaveInstanceState(outState);
            return;
        }

        com.quasatro.core.utils.Bundle runnerState = new com.quasatro.core.utils.Bundle();
        QRunner.getInstance().saveInstanceState(runnerState);

        outState.putBoolean("is_test_running", manager.isTestRunning());

        if (viewPager != null) {
            outState.putInt("pageIndex", viewPager.getCurrentItem());
        }

        outState.putInt("play_state", playState);
        outState.putBoolean("test_ambiance_sound_track_enable_state", ambianceSoundEnabled);

        if (settings != null)
            outState.putParcelable(settingsKey, settings);

        if (themeStyle != null)
            outState.putParcelable(themeStyleKey, themeStyle);

        if (!runnerState.isEmpty())
            outState.putBundle("test_runner_bundle", AppUtils.toAndroidBundle(runnerState));

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs once; a second call returns false. It drops both listener queues and unregisters from
     * state events. The shared runner is released only while swipe is enabled.
     */
    public final boolean releaseResources() {
        if (finished)
            return false;

        scoreListeners.clear();
        resetListeners.clear();

        final QRunner runner = QRunner.getInstance();

        runner.unregisterStateListener(this);

        if (isSwipeEnabled()) {
            runner.release();
        }

        onDestroyHook();
        finished = true;
        return true;
    }

    protected EventLogger getLogger() {
        return EventLogger.getInstance();
    }

    /**
     * Scrolls the dashboard to the chosen exercise when a current test exists.
     */
    @Override
    public void onExerciseSelected(Exercise exercise) {
        final TestManager manager = getTestManager();

        if (manager == null)
            return;

        final Test currentTest = manager.getCurrentTest();

        if (currentTest != null) {
            dashBoard.scrollToExercise(exercise);
        }
    }

    /**
     * Click-handler signature wrapper that ignores the view and advances with animation.
     */
    public void next(View view) {
        next2Public();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Back never finishes directly; it always goes through the quit confirmation.
     */
    @Override
    public void onBackPressed() {
        confirmCancellation();
    }

    /**
     * The counter opens the go-to-page dialog. The scroll indicator vibrates for 90 ms and toggles
     * the scroll position of the current page.
     */
    @Override
    public void onClick(View view) {
        if (view == pageCounter) {
            showGoToPageDialog();
        } else if (view.getId() == Ids.scroll_indicator) {
            Haptics.vibrate(this, 90);
            int index = viewPager.getCurrentItem();
            ExercisePageFragment fragment = getPageFragment(index);

            if (fragment != null) {
                fragment.toggleScroll();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Menus.exercise, menu);
        return true;
    }

    /**
     * Clears pending handler work such as the sound timeout first, so no callback runs on a
     * destroyed activity. The shared player is released only when finishing, which keeps the track
     * alive across a configuration change.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);

        ExercisePageFragment currentFragment = getCurrentPageFragment();

        if (currentFragment != null)
            currentFragment.onPageUnselected();

        QRunner.getInstance().unregisterStateListener(this);
        QRunner.getInstance().unregisterEventDispatchCanceledListener(this);

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (tts != null) {
            tts.shutdown();
        }

        if (isFinishing() && sharedPlayer != null) {
            releaseSound();
        }

        ToastUtils.cancelAll();
        super.onDestroy();

        // Runs after super.onDestroy, and only for a real finish that has not already released
        // resources.
        if (isFinishing() && !isFinished())
            releaseResources();
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Gives haptic feedback when the dashboard drawer opens.
        Haptics.performHaptic(drawerView);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public void onEventDispatchCanceled(int eventType) {
        // Only event type 4 is handled. It ends the run without submitting, since forward is
        // false; other types are ignored.
        switch (eventType) {
            case 4:
                finishLastRun(false);
                break;
        }
    }

    /**
     * Pauses the ambiance and ends the run with forward true, which submits the test unless the
     * activity was started for a result.
     */
    @Override
    public boolean onFinishRunning(QPackage qPackage, final Test test) {
        if (sharedPlayer != null)
            sharedPlayer.pause();

        finishRunnerResult(qPackage, test, true);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == Ids.action_submit) {
            submitTest();
        } else if (itemId == android.R.id.home) {
            confirmCancellation();
        } else if (itemId == Ids.action_dashboard) {
            if (getActionBarConfig().isDrawerOpen()) {
                getActionBarConfig().closeDrawer();
            } else {
                getActionBarConfig().openDrawerAt(Gravity.END);
            }
        } else if (itemId == Ids.action_ambiance_sound) {
            // The assignment stores the new preference: a paused track yields true and is started,
            // a playing one yields false and is paused.
            if (sharedPlayer != null && playerState == PLAYER_STATE_STARTED) {
                if (ambianceSoundEnabled = !sharedPlayer.isPlaying())
                    sharedPlayer.start();
                else
                    sharedPlayer.pause();

                invalidateOptionsMenu();
            } else if (playerState == PLAYER_STATE_ERROR || playerState == PLAYER_STATE_LOADING_ERROR || playerState == PLAYER_STATE_PREPARING) {
                Toast toast = ToastUtils.makeToastFromResource(this, Strings.ambiance_sound_unavailable, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.END, 0, 20);
                toast.show();

                if (playerState == PLAYER_STATE_LOADING_ERROR || playerState == PLAYER_STATE_ERROR) {
                    if (sharedPlayer != null) {
                        try {
                            releaseSound();
                        } catch (Exception err) {
                            err.printStackTrace();
                            return super.onOptionsItemSelected(item);
                        }
                    }

                    playAmbianceCurrent();
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the scroll indicator while the user drags; any other scroll state repaints navigation
     * for the settled page.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            statusIcon.setVisibility(View.INVISIBLE);
        } else {
            refreshNavigation(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onPageScrolled(int pageIndex, float pos, int progressPercent) {

    }

    /**
     * While the runner runs, selection is delegated to the TestManager. Otherwise the page's
     * correction or review mode is re-applied, navigation shown, the drawer closed and haptic
     * feedback given.
     */
    @Override
    public void onPageSelected(final int newIndex) {
        if (isLastPage())
            clearPageState();

        if (QRunner.getInstance().isRunning()) {
            getTestManager().selectExercise(newIndex);
        } else {
            if (playState == PLAY_STATE_CORRECTION) {
                final ExercisePageFragment fragment = getPageFragment(newIndex);

                if (fragment != null) {
                    fragment.showCorrection();
                }
            } else if (playState == PLAY_STATE_REVIEW) {
                final ExercisePageFragment fragment = getPageFragment(newIndex);

                if (fragment != null) {
                    fragment.enableCorrectionMode();
                }
            }

            showPage(newIndex);
            if (getActionBarConfig().isDrawerOpen()) {
                getActionBarConfig().closeDrawer();
            }

            Haptics.performHaptic(getContentView());
        }

        // Fragment selection events fire only on a real change. Moving from page 1 to 3 unselects
        // fragment 1 and selects fragment 3, then records 3 as lastPageIndex.
        if (lastPageIndex != newIndex) {
            final ExercisePageFragment incomingFragment = pagerAdapter.getFragment(newIndex);
            int lastIndex = lastPageIndex;

            if (lastIndex >= 0) {
                final ExercisePageFragment outComingFragment = pagerAdapter.getFragment(lastIndex);

                if (outComingFragment != null)
                    outComingFragment.onPageUnselected();
            }

            if (incomingFragment != null) {
                incomingFragment.onPageSelected();
            }
        }

        lastPageIndex = newIndex;
    }

    /**
     * Pauses the ambiance when leaving the foreground; onResume restarts it only if the user had
     * left it enabled.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (sharedPlayer != null && sharedPlayer.isPlaying())
            sharedPlayer.pause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submitAction = menu.findItem(Ids.action_submit);

        if (submitAction != null) {
            // The submit action is offered only while a correction mode is displayed.
            submitAction.setVisible(getPlayState() == PLAY_STATE_CORRECTION || getPlayState() == PLAY_STATE_REVIEW);
        }

        // The sound icon is handled only when the EMBEDDED_KEYBOARD bit is clear in the Settings2
        // flags. Its icon follows playerState: loading, timeout or error, else playing or paused
        // according to the shared player.
        if (getSettings().isKeyboardFlagSet()) {
            if (playerState == PLAYER_STATE_PREPARING) {
                menu.findItem(Ids.action_ambiance_sound).setIcon(Drawables.ic_sound_loading);
                menu.findItem(Ids.action_ambiance_sound).setVisible(true);
            } else if (playerState == PLAYER_STATE_ERROR || playerState == PLAYER_STATE_LOADING_ERROR) {
                menu.findItem(Ids.action_ambiance_sound).setIcon(playerState == PLAYER_STATE_ERROR ? Drawables.ic_sound_timeout : Drawables.ic_sound_error);
                menu.findItem(Ids.action_ambiance_sound).setVisible(true);
            } else if (sharedPlayer != null) {
                menu.findItem(Ids.action_ambiance_sound).setVisible(true);
                menu.findItem(Ids.action_ambiance_sound).setIcon(sharedPlayer.isPlaying() ? Drawables.ic_sound_playing : Drawables.ic_sound_paused);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clears savedState so later finishes behave as a fresh run, rebinds the pager, returns to
     * page 0 and turns off the correction highlight. It returns false.
     */
    @Override
    public boolean onResetRunner(QPackage qPackage, Test test) {
        savedState = null;
        playState = PLAY_STATE_RUNNING;

        pagerAdapter.bindPager(viewPager);
        showPage(0);
        getActionBarConfig().closeDrawer();

        if (dashBoard != null)
            dashBoard.setProspectedHighlight(false);

        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from onStop, the wake lock taken there is no longer needed.
        releaseWakeLock();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The default here is false, while the field starts true and Settings2.fromBundle defaults
        // the same key to true.
        ambianceSoundEnabled = savedInstanceState.getBoolean("test_ambiance_sound_track_enable_state", false);

        QRunner runner = QRunner.getInstance();
        Bundle runnerState = savedInstanceState.getBundle("test_runner_bundle");

        // Runner state is restored only when a saved bundle exists and the runner is not running,
        // so a run still alive in this process is not overwritten.
        if (runnerState != null && !runnerState.isEmpty() && !runner.isRunning()) {
            runner.restoreInstanceState(AppUtils.toQuasatroBundle(runnerState));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ambianceSoundEnabled && sharedPlayer != null && sharedPlayer.getCurrentPosition() > 0) {
            sharedPlayer.start();
        }
    }

    @Override
    public boolean onRunCanceled(QPackage qPackage, Test test) {
        ToastUtils.cancelAll();
        // Cancels older toasts first so the cancel message is not queued behind them.
        ToastUtils.makeToastFromResource(this, Strings.test_canceled, Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public boolean onRunnerPaused(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerPrepare(String readerName) {
        // Shows the loading dialog with the string the runner passes, choosing the download
        // message for http or https sources.
        showPreparingDialog(readerName);
        return false;
    }

    /**
     * Any failure path dismisses the loading dialog and alerts. On success the host extras are
     * attached, TTS started, the drawer title set to the truncated questionnaire title, and pages
     * built. Every path returns false.
     */
    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult prepareResult) {
        if (prepareResult.hasError()) {
            prepareResult.getError().printStackTrace();

            dismissProgress();
            showLoadError();

            return false;
        }

        final TestManager testManager = getTestManager();

        if (testManager == null) {
            dismissProgress();
            showLoadError();

            return false;
        }

        try {
            // An invalid test is turned into an exception so it takes the same catch path as any
            // other setup failure.
            if (!testManager.getCurrentTest().isValid())
                throw new IllegalArgumentException("Given test to execute is not valid");

            restoreTestExtras(testManager.getCurrentTest());
            initTts();
            getActionBarConfig().setTitle(ResourceUtils.truncate(testManager.getCurrentTest().getQuestionnaire().getTitle(), 20));
            setupTest();
        } catch (Exception e) {
            e.printStackTrace();

            showLoadError();
            dismissProgress();

            return false;
        }

        dismissProgress();
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage qPackage, Test test) {
        return false;
    }

    /**
     * Puts the remaining time in the action-bar title, prefixed by the drawer's title when the
     * drawer is open. Dashboard stats refresh while the drawer is open.
     */
    @Override
    public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
        String timeText = " " + ToolKits.timeToString(getTestManager().getCurrentTest().getTimeLeft());
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActionBarConfig config = getActionBarConfig();

            if (config != null && config.isDrawerOpen()) {
                actionBar.setTitle(config.getTitle() + timeText);
                dashBoard.refreshStats();
            } else
                actionBar.setTitle(timeText);

            if (isPageSettled()) {
                dashBoard.refreshStats();
            }
        }

        return false;
    }

    /**
     * Follows the runner to a new exercise: it hides the scroll indicator, scrolls the dashboard,
     * shows the page, closes the drawer and gives haptic feedback. It returns false.
     */
    @Override
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int atIndex) {
        statusIcon.setVisibility(View.INVISIBLE);

        dashBoard.scrollToPosition(atIndex);
        showPage(atIndex);

        if (getActionBarConfig().isDrawerOpen()) {
            getActionBarConfig().closeDrawer();
        }

        Haptics.performHaptic(getContentView());
        return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage qPackage, Test test) {
        ToastUtils.cancelAll();
        // The runner reports the run's time ran out; older toasts are cancelled first.
        ToastUtils.makeToastFromResource(this, Strings.time_out, Toast.LENGTH_SHORT).show();
        return false;
    }

    public Button getPrimaryButton() {
        return primaryButton;
    }

    public void previous(View view) {
        // Footer click handler that steps back with the animated flip.
        goBackPage(true);
    }

    public void removeDrawerListener(DrawerLayout.DrawerListener listener) {
        getActionBarConfig().getDrawerLayout().removeDrawerListener(listener);
    }

    /**
     * Current play state; onPrepareOptionsMenu reads it through this getter.
     */
    public int getPlayState() {
        return playState;
    }

    public boolean removeOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(listener);
            return true;
        }

        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the activity as started so setLayoutResId can refuse late layout changes.
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A running test in the background gets a new partial wake lock, acquired with the test's
        // remaining time as timeout so it expires on its own. The lock is assigned inside the
        // condition so the release paths can find it.
        TestManager testManager = getTestManager();

        // Keeps the running test alive while the activity is in background
        if (powerManager != null && testManager != null && testManager.isTestRunning()
                && !(wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, KEY_WAKELOCK_BACKGROUND_PLAY)).isHeld()) {
            wakeLock.acquire(testManager.getTestTimeLeft());
        }
    }

    /**
     * Acts only on a test that was started. Every reset listener is asked, since the
     * non-short-circuit OR keeps calling them; if none returns true the TestManager resets the
     * test. It returns true whenever a started test existed.
     */
    @Override
    public boolean reset() {
        TestManager testManager = getTestManager();

        if (testManager != null && testManager.wasTestStarted()) {
            boolean rtr = false;

            for (final ItemPredicate settingsListener : resetListeners) {
                rtr |= settingsListener.test(this);
            }

            if (!rtr)
                testManager.resetTest();

            return true;
        }

        return false;
    }

    public Button getSecondaryButton() {
        return secondaryButton;
    }

    /**
     * An absent play state defaults to FINISHED. Pages are rebuilt only if QRunner is still
     * prepared; otherwise a session-expired alert is shown.
     */
    void restoreFromBundle() {
        playState = savedState.getInt("play_state", PLAY_STATE_FINISHED);

        if (QRunner.getInstance().isPrepared()) {
            setupTest();
        } else {
            showSessionExpired();
        }
    }

    @Override
    public int getCurrentPageIndex() {
        // -1 before findViews has bound the pager.
        return viewPager != null ? viewPager.getCurrentItem() : -1;
    }

    /**
     * Queues speech with QUEUE_ADD, appending behind anything already queued, and returns false
     * when TTS is not ready or the propositions outnumber the labels. Utterance ids combine the
     * exercise id and proposition index, so a progress listener can tell parts apart.
     */
    @Override
    public boolean speak(Exercise exercise, UtteranceProgressListener progressListener) {
        if (!isReady())
            return false;

        // Spoken labels by proposition position. The array has 23 entries, so an exercise with
        // more than 23 propositions is refused before anything is queued.
        String[] letters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "X", "Y", "Z"};

        int index = 0;

        List<Qcm.Proposition> propositionList = exercise.getAnswers();

        if (letters.length < propositionList.size())
            return false;

        EventLogger.getInstance().log("exercise.signal",
                ExerciseActivity.class.getSimpleName(),
                "test_exercise_spelling",
                getTestManager());

        if (exercise.getQuestion() != null) {
            String s = SpeechText.toSpeech(exercise.getQuestion());

            if (s != null)
                tts.speak(s, TextToSpeech.QUEUE_ADD, null, "question[" + exercise.getId() + "]");
        }

        // An 800 ms pause follows the question when it has a sound attached.
        if (exercise.getQuestion() != null && !StringUtils.isEmpty(exercise.getQuestion().getSoundUri()))
            tts.playSilentUtterance(800, TextToSpeech.QUEUE_ADD, "silence_question_visual_media[" + exercise.getId() + "]");

        // Only closed questions with at least two propositions are read out. Each gets 600 ms of
        // silence, its letter, 200 ms of silence and its text, so three propositions are read as
        // A, B, C in order.
        if (propositionList.size() > 1 && !exercise.getQcm().isTypeOpen()) {
            for (Qcm.Proposition proposition : propositionList) {
                tts.playSilentUtterance(600, TextToSpeech.QUEUE_ADD, "silence_start_proposition[" + exercise.getId() + "][" + index + "]");
                tts.speak(letters[index], TextToSpeech.QUEUE_ADD, null, "proposition[" + exercise.getId() + "][" + index + "]");
                tts.playSilentUtterance(200, TextToSpeech.QUEUE_ADD, "silence_ending_proposition[" + exercise.getId() + "][" + index + "]");
                tts.speak(SpeechText.toSpeech(proposition), TextToSpeech.QUEUE_ADD, null);

                index++;
            }
        }

        // The listener is set after queueing; a null listener keeps whichever was set before.
        if (progressListener != null)
            tts.setOnUtteranceProgressListener(progressListener);

        return true;
    }

    /**
     * Uses the intent extra when present. Otherwise it builds "android:" plus the canonical class
     * name, for this class "android:com.android.qmaker.exercise.activities.ExerciseActivity". The
     * value is stored into each test in onStartRunning.
     */
    public String getReaderName() {
        if (readerName == null) {
            readerName = "android:" + getClass().getCanonicalName();
        }

        return readerName;
    }

    /**
     * Also decides in releaseResources whether the shared runner is released.
     */
    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    /**
     * Null when the runner has no TestManager.
     */
    public Test getCurrentTest2() {
        final TestManager manager = getTestManager();

        return manager == null ? null : manager.getCurrentTest();
    }

    /**
     * Builds the quit confirmation with a message that depends on whether the test is still
     * running, and passes the dialog to EventLogger with the reader name.
     */
    protected void confirmCancellation() {
        int titleId = Strings.quit;
        int msgId = getTestManager() != null && getTestManager().isTestRunning() ? Strings.cancel_running_test_message : Strings.cancel_test_message;

        final Dialog dialog = AlertHelper.createAlert(this, titleId,
                msgId, Strings.yes,
                Strings.no);

        EventLogger.getInstance().log("exercise.signal", getReaderName(),
                "test_request_cancellation", dialog, getTestManager(), this);
    }

    /**
     * True while the current index is before the last exercise. With 5 exercises, indices 0 to 3
     * have a next page and index 4 does not.
     */
    protected boolean hasNextPage() {
        return viewPager != null && viewPager.getCurrentItem() < (getExerciseCount() - 1);
    }

    /**
     * Asks for a 1-based page number through a numeric input.
     */
    public void showGoToPageDialog() {
        DialogUtils.createInputDialog(this, Drawables.ic_go_to_page,
                getString(Strings.go_to_page),
                getString(Strings.go_to_page_hint),
                null,
                getString(Strings.go),
                new ResultCallback2<String>() {
                    @Override
                    public void onComplete(String result) {
                        handleInput(result);
                    }

                    // The number is turned into a 0-based index, and anything below 1 goes to page
                    // 0. With 5 pages, entering 9 gives index 8, which is passed to goToPage and
                    // also shows the out-of-range toast. Empty input only toasts.
                    void handleInput(String result) {
                        if (!StringUtils.isEmpty(result)) {
                            int targetPageIndex = ResourceUtils.toInt(result) - 1;

                            goToPage(targetPageIndex > 0 ? targetPageIndex : 0);

                            if (targetPageIndex >= getPageCount()) {
                                ToastUtils.makeToastFromResource(ExerciseActivity.this, Strings.page_out_of_range, Toast.LENGTH_SHORT)
                                        .show();

                            }
                        } else
                            ToastUtils.makeToastFromResource(ExerciseActivity.this, Strings.page_number_required, Toast.LENGTH_SHORT)
                                    .show();
                    }
                }
        ).setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Ignored once the activity is finishing. The pager is moved only when the index differs, but
     * navigation is always repainted so button labels match the index given.
     */
    @Override
    public void showPage(int pageIndex) {
        if (viewPager == null || isFinishing())
            return;

        if (viewPager.getCurrentItem() != pageIndex)
            viewPager.setCurrentItem(pageIndex, true);

        refreshNavigation(pageIndex);
    }

    /**
     * The animated path uses PageFlipper; the plain path moves one page forward.
     */
    protected void moveForward(boolean animate) {
        if (animate)
            pageFlipper.flipNext();
        else {
            int prevIndex = viewPager.getCurrentItem();
            viewPager.setCurrentItem(prevIndex + 1, true);
        }
    }

    /**
     * Settled is defined as the dashboard drawer being open; finishCurrentPage, pauseCurrentPage
     * and onRunnerTimeTick depend on that meaning.
     */
    public boolean isPageSettled() {
        return getActionBarConfig().isDrawerOpen();
    }

    /**
     * Selects the exercise in the dashboard and writes a 1-based counter: index 2 of 10 exercises
     * shows "3/10".
     */
    protected void updateCounter(int currentIndex) {
        if (dashBoard != null)
            dashBoard.selectExercise(currentIndex);

        if (pageCounter != null)
            pageCounter.setText((currentIndex + 1) + "/" + getExerciseCount());
    }

    /**
     * 0 when there is no TestManager or no current test.
     */
    public int getExerciseCount() {
        if (getTestManager() != null) {
            Test test = getTestManager().getCurrentTest();

            if (test != null)
                return test.getExerciseCount();
        }

        return 0;
    }

    public ExerciseDashBoard getDashBoard() {
        return dashBoard;
    }

    /**
     * The value is stored before the check, but after onStart it throws and the stored value is
     * never read, since onCreate already inflated the layout.
     */
    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;

        if (isStarted())
            throw new IllegalStateException("Activity is already started..");
    }

    /**
     * Needs viewPager bound whenever an adapter exists.
     */
    public ExercisePageFragment getCurrentPageFragment() {
        return pagerAdapter != null ? pagerAdapter.getFragment(viewPager.getCurrentItem()) : null;
    }

    /**
     * Chooses the scroll indicator icon from the scroll position relative to getMaxScrollAmount.
     * With a maximum of 1200, positions from 300 show the bottom icon, 200 to 299 the middle icon,
     * and below 200 the top icon.
     */
    @Override
    public void onPageScrolled2(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (v.getScrollY() >= v.getMaxScrollAmount() / 4) {
            statusIcon.setImageResource(Drawables.ic_scroll_bottom);
        } else if (v.getScrollY() >= v.getMaxScrollAmount() / 6) {
            statusIcon.setImageResource(Drawables.ic_scroll_middle);
        } else {
            statusIcon.setImageResource(Drawables.ic_scroll_top);
        }
    }

    /**
     * Picks a data source by URI form. Package paths starting with "res/" are resolved through the
     * package resources, "data" URIs use DataUriMediaSource, and all others go through the
     * activity's content resolver.
     */
    @Override
    public MediaPlayer createMediaPlayer(String uriMediaData) throws IOException {
        final Uri uri = Uri.parse(uriMediaData);
        final MediaPlayer player = new MediaPlayer();

        try {
            if (uriMediaData.startsWith("res/")) {
                final QPackage.Section.Entry entry = getPackage().getResource().getEntry(uriMediaData);

                // Entries already served by this app's content authority are played through
                // QcmFileContentProvider's URI. Any other entry is streamed from the package
                // through ResourceMediaDataSource.
                if (!entry.getUriString().startsWith(ContentResolver.SCHEME_CONTENT + "://" + getPackageName())) {
                    player.setDataSource(new ResourceMediaDataSource(entry));
                } else {
                    player.setDataSource(ExerciseActivity.this, QcmFileContentProvider.getContentUri(this, entry));
                }
            } else if ("data".equalsIgnoreCase(uri.getScheme())) {
                player.setDataSource(new DataUriMediaSource(uri));
            } else
                player.setDataSource(this, uri);
        } catch (IOException | RuntimeException e) {
            player.release();
            throw e;
        }

        return player;
    }

    /**
     * Behaviour settings kept as bits in score, where a set bit disables a behaviour: each
     * is*FlagSet returns true while its bit is clear. With score 4, isSoundFlagSet is false and
     * all other checks stay true.
     */
    public static class Settings2 implements Parcelable {

        private static final String key_disabled_behaviour_flags = "player.settings.DISABLED_BEHAVIOR_FLAGS";
        private static final String key_keyboard_vibration_duration = "player.settings.EMBEDDED_KEYBOARD_VIBRATION_DURATION";
        /**
         * Single-bit values combined with OR in score. EMBEDDED_KEYBOARD also gates the sound menu
         * through isKeyboardFlagSet.
         */
        static final int KEYBOARD_FLAG = 1;
        static final int EMBEDDED_KEYBOARD = 2;
        private static final int SOUND_FLAG = 4;
        static final int VIBRATION_FLAG = 8;
        private static final int TIME_FLAG = 16;
        static final int SHOW_HINT_FLAG = 32;

        public static final Creator<Settings2> CREATOR = new Creator<Settings2>() {
            @Override
            public Settings2 createFromParcel(Parcel in) {
                return new Settings2(in);
            }

            @Override
            public Settings2[] newArray(int size) {
                return new Settings2[size];
            }
        };

        protected Settings2() {}

        /**
         * Copies both the flags and the optional requested value.
         */
        protected Settings2(final Settings2 copy) {
            this.score = copy.score;
            this.requestedValue = copy.requestedValue;
        }

        /**
         * Reads in the order writeToParcel writes: the flags int, a presence byte, then the
         * requested value only when that byte is not 0.
         */
        protected Settings2(Parcel in) {
            score = in.readInt();
            if (in.readByte() == 0) {
                requestedValue = null;
            } else {
                requestedValue = in.readInt();
            }
        }

        /**
         * Bit set of disabled behaviours; 0 leaves every behaviour enabled.
         */
        int score = 0;
        /**
         * Optional value; null means the caller's default applies, as in getRequestedValue.
         */
        Integer requestedValue;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * An absent flags key reads as 0, so no bit is set. When the extras turn the ambiance
         * track off, the EMBEDDED_KEYBOARD bit is added, which makes isKeyboardFlagSet and
         * isAutoPlayEnabled false.
         */
        public static Settings2 fromBundle(Bundle args) {
            Settings2 settings = new SettingsBuilder()
                    .addFlags(args.getInt(key_disabled_behaviour_flags))
                    .build();

            if (!args.getBoolean("test_ambiance_sound_track_enable_state", true)) {
                settings.score |= Settings2.EMBEDDED_KEYBOARD;
            }

            return settings;
        }

        public int getRequestedValue(int defaultValue) {
            return requestedValue != null ? requestedValue : defaultValue;
        }

        public boolean isSoundFlagSet() {
            return (score & SOUND_FLAG) != SOUND_FLAG;
        }

        public boolean isVibrationFlagSet() {
            return (score & VIBRATION_FLAG) != VIBRATION_FLAG;
        }

        public boolean isKeyboardFlagSet() {
            return (score & EMBEDDED_KEYBOARD) != EMBEDDED_KEYBOARD;
        }

        /**
         * Needs both the EMBEDDED_KEYBOARD and KEYBOARD_FLAG bits clear. Score 0 gives true, score
         * 1 or score 2 gives false.
         */
        public boolean isAutoPlayEnabled() {
            return isKeyboardFlagSet() && (score & KEYBOARD_FLAG) != KEYBOARD_FLAG;
        }

        public boolean isTimerFlagSet() {
            return (score & TIME_FLAG) != TIME_FLAG;
        }

        public boolean isHintFlagSet() {
            return (score & SHOW_HINT_FLAG) != SHOW_HINT_FLAG;
        }

        /**
         * Writes the flags, and the requested value only when present, under the player.settings
         * keys.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();

            bundle.putInt(key_disabled_behaviour_flags, score);

            if (requestedValue != null)
                bundle.putInt(key_keyboard_vibration_duration, requestedValue);

            return bundle;
        }

        public static Settings2 defaultSettings() {
            return new Settings2();
        }

        /**
         * Builds on one Settings2 instance: addFlags ORs bits in, setFlags replaces them all.
         * build returns that same instance, so later builder calls still change the returned
         * object.
         */
        public static class SettingsBuilder {
            protected Settings2 settings = new Settings2();

            public SettingsBuilder addFlags(int argument) {
                settings.score |= argument;
                return this;
            }

            public SettingsBuilder setFlags(int argument) {
                settings.score = argument;
                return this;
            }

            public Settings2 build() {
                return settings;
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(score);
            if (requestedValue == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(requestedValue);
            }
        }
    }

    /**
     * Optional visual overrides where null means the caller's own default. The *OrDefault getters
     * apply that default, and Parcelable plus toBundle and fromBundle carry the values between
     * components.
     */
    public static class ThemeStyle implements Parcelable {
        /**
         * Extra keys read by fromBundle and written by toBundle; they are the names a host puts in
         * the launching intent.
         */
        public static String KEY_ANSWER_PROPOSALS_LABEL_TEXT_SIZE = "player.settings.ANSWER_PROPOSALS_LABEL_TEXT_SIZE";
        public static String KEY_ANSWER_SECTION_BACKGROUND_COLOR = "player.settings.ANSWER_SECTION_BACKGROUND_COLOR";
        public static String KEY_ACTION_BAR_COLOR = "player.settings.ACTION_BAR_COLOR";
        public static String KEY_QUESTION_LABEL_COLOR = "player.settings.QUESTION_LABEL_COLOR";
        public static String KEY_ANSWER_LABEL_COLOR = "player.settings.ANSWER_LABEL_COLOR";
        public static String KEY_COMMENT_BACKGROUND_COLOR = "player.settings.COMMENT_BACKGROUND_COLOR";
        public static String KEY_COMMENTS_LABEL_TEXT_SIZE = "player.settings.COMMENTS_LABEL_TEXT_SIZE";
        public static String KEY_STATUS_BAR_COLOR = "player.settings.STATUS_BAR_COLOR";
        public static String KEY_PAGE_BACKGROUND_COLOR = "player.settings.PAGE_BACKGROUND_COLOR";
        public static String KEY_DASHBOARD_BACKGROUND_COLOR = "player.settings.DASHBOARD_BACKGROUND_COLOR";
        public static String KEY_COMMENT_LABEL_COLOR = "player.settings.COMMENT_LABEL_COLOR";
        public static String KEY_ALLOW_DISPLAY_MAGNIFYING_GLASS_ON_QUESTION_PICTURE = "player.settings.ALLOW_DISPLAY_MAGNIFYING_GLASS_ON_QUESTION_PICTURE";
        public static String KEY_TIME_LEFT_PROGRESSION_COLOR = "player.settings.TIME_LEFT_PROGRESSION_COLOR";
        public static String KEY_TIME_LEFT_PROGRESSION_BACKGROUND_COLOR = "player.settings.TIME_LEFT_PROGRESSION_BACKGROUND_COLOR";
        public static String KEY_FOOTER_DIVIDER_COLOR = "player.settings.FOOTER_DIVIDER_COLOR";
        public static String KEY_FOOTER_BACKGROUND_COLOR = "player.settings.FOOTER_BACKGROUND_COLOR";
        public static String KEY_TIME_PROGRESSION_COLOR = "player.settings.TIME_PROGRESSION_COLOR";

        public static String KEY_MINIMUM_QUESTION_LABEL_TEXT_SIZE = "player.settings.MINIMUM_QUESTION_LABEL_TEXT_SIZE";
        public static String KEY_MAXIMUM_QUESTION_LABEL_TEXT_SIZE = "player.settings.MAXIMUM_QUESTION_LABEL_TEXT_SIZE";
        public static String KEY_EXERCISE_PAGE_LAYOUT_RESOURCE = "player.settings.EXERCISE_PAGE_LAYOUT_RESOURCE";
        public static String KEY_SUBMIT_BUTTON_VISIBLE = "player.settings.SUBMIT_BUTTON_VISIBLE";

        public static final Creator<ThemeStyle> CREATOR = new Creator<ThemeStyle>() {
            @Override
            public ThemeStyle createFromParcel(Parcel in) {
                return new ThemeStyle(in);
            }

            @Override
            public ThemeStyle[] newArray(int size) {
                return new ThemeStyle[size];
            }
        };
        /**
         * The four reserved colours have no bundle key, so they travel only through the Parcel
         * form and the copy constructor.
         */
        Integer footerDividerColor, footerBackgroundColor, timeLeftBackgroundColor, statusBarColor, answerSectionBackgroundColor,
                dashboardBackgroundColor, actionBarColor, pageBackgroundColor, timeProgressionColor, questionLabelColor,
                answerLabelColor, commentLabelColor, firstReservedColor, secondReservedColor, thirdReservedColor, fourthReservedColor;
        Float minimumQuestionTextSize, maximumQuestionTextSize, answerTextSize, commentsTextSize;
        Integer pageLayoutResource, commentBackgroundColor;
        Boolean magnifyingGlassAllowed, submitButtonVisible;

        protected ThemeStyle() {
        }

        /**
         * Copies every field, the reserved colours included, into a new instance.
         */
        public ThemeStyle(ThemeStyle cpy) {
            this.dashboardBackgroundColor = cpy.dashboardBackgroundColor;
            this.actionBarColor = cpy.actionBarColor;
            this.pageBackgroundColor = cpy.pageBackgroundColor;
            this.timeProgressionColor = cpy.timeProgressionColor;
            this.timeLeftBackgroundColor = cpy.timeLeftBackgroundColor;
            this.questionLabelColor = cpy.questionLabelColor;
            this.answerLabelColor = cpy.answerLabelColor;
            this.commentLabelColor = cpy.commentLabelColor;
            this.firstReservedColor = cpy.firstReservedColor;
            this.secondReservedColor = cpy.secondReservedColor;
            this.thirdReservedColor = cpy.thirdReservedColor;
            this.fourthReservedColor = cpy.fourthReservedColor;
            this.minimumQuestionTextSize = cpy.minimumQuestionTextSize;
            this.maximumQuestionTextSize = cpy.maximumQuestionTextSize;
            this.answerTextSize = cpy.answerTextSize;
            this.commentsTextSize = cpy.commentsTextSize;
            this.pageLayoutResource = cpy.pageLayoutResource;
            this.commentBackgroundColor = cpy.commentBackgroundColor;
            this.answerSectionBackgroundColor = cpy.answerSectionBackgroundColor;
            this.statusBarColor = cpy.statusBarColor;
            this.magnifyingGlassAllowed = cpy.magnifyingGlassAllowed;
            this.submitButtonVisible = cpy.submitButtonVisible;
            this.footerBackgroundColor = cpy.footerBackgroundColor;
            this.footerDividerColor = cpy.footerDividerColor;
        }

        /**
         * Field order must match writeToParcel exactly: comment background, footer colours,
         * time-left background, status bar and the remaining colours, the four reserved colours,
         * the four sizes, the layout, then the two booleans. Each value is preceded by a presence
         * byte, and booleans use one more byte for the value.
         */
        protected ThemeStyle(Parcel in) {
            if (in.readByte() == 0) {
                commentBackgroundColor = null;
            } else {
                commentBackgroundColor = in.readInt();
            }
            if (in.readByte() == 0) {
                footerDividerColor = null;
            } else {
                footerDividerColor = in.readInt();
            }
            if (in.readByte() == 0) {
                footerBackgroundColor = null;
            } else {
                footerBackgroundColor = in.readInt();
            }
            if (in.readByte() == 0) {
                timeLeftBackgroundColor = null;
            } else {
                timeLeftBackgroundColor = in.readInt();
            }
            if (in.readByte() == 0) {
                statusBarColor = null;
            } else {
                statusBarColor = in.readInt();
            }
            if (in.readByte() == 0) {
                answerSectionBackgroundColor = null;
            } else {
                answerSectionBackgroundColor = in.readInt();
            }
            if (in.readByte() == 0) {
                dashboardBackgroundColor = null;
            } else {
                dashboardBackgroundColor = in.readInt();
            }
            if (in.readByte() == 0) {
                actionBarColor = null;
            } else {
                actionBarColor = in.readInt();
            }
            if (in.readByte() == 0) {
                pageBackgroundColor = null;
            } else {
                pageBackgroundColor = in.readInt();
            }
            if (in.readByte() == 0) {
                timeProgressionColor = null;
            } else {
                timeProgressionColor = in.readInt();
            }
            if (in.readByte() == 0) {
                questionLabelColor = null;
            } else {
                questionLabelColor = in.readInt();
            }
            if (in.readByte() == 0) {
                answerLabelColor = null;
            } else {
                answerLabelColor = in.readInt();
            }
            if (in.readByte() == 0) {
                commentLabelColor = null;
            } else {
                commentLabelColor = in.readInt();
            }
            if (in.readByte() == 0) {
                firstReservedColor = null;
            } else {
                firstReservedColor = in.readInt();
            }
            if (in.readByte() == 0) {
                secondReservedColor = null;
            } else {
                secondReservedColor = in.readInt();
            }
            if (in.readByte() == 0) {
                thirdReservedColor = null;
            } else {
                thirdReservedColor = in.readInt();
            }
            if (in.readByte() == 0) {
                fourthReservedColor = null;
            } else {
                fourthReservedColor = in.readInt();
            }
            if (in.readByte() == 0) {
                minimumQuestionTextSize = null;
            } else {
                minimumQuestionTextSize = in.readFloat();
            }
            if (in.readByte() == 0) {
                maximumQuestionTextSize = null;
            } else {
                maximumQuestionTextSize = in.readFloat();
            }
            if (in.readByte() == 0) {
                answerTextSize = null;
            } else {
                answerTextSize = in.readFloat();
            }
            if (in.readByte() == 0) {
                commentsTextSize = null;
            } else {
                commentsTextSize = in.readFloat();
            }
            if (in.readByte() == 0) {
                pageLayoutResource = null;
            } else {
                pageLayoutResource = in.readInt();
            }
            if (in.readByte() == 0) {
                magnifyingGlassAllowed = null;
            } else {
                magnifyingGlassAllowed = in.readByte() != 0;
            }
            if (in.readByte() == 0) {
                submitButtonVisible = null;
            } else {
                submitButtonVisible = in.readByte() != 0;
            }
        }

        public static ThemeStyle defaultThemeStyle() {
            return new ThemeStyle();
        }

        /**
         * The action-bar colour; applyThemeStyle uses it for the toolbar and the custom action-bar
         * view.
         */
        public Integer getBackgroundColor() {
            return actionBarColor;
        }

        /**
         * Returns the magnifying-glass value, set from
         * KEY_ALLOW_DISPLAY_MAGNIFYING_GLASS_ON_QUESTION_PICTURE; getCommentsVisibleOrDefault
         * builds on it.
         */
        public Boolean getCommentsVisible() {
            return magnifyingGlassAllowed;
        }

        /**
         * Whether the pages show their submit button; null when the style leaves it as laid out.
         */
        public Boolean getSubmitButtonVisibility() {
            return submitButtonVisible;
        }

        /**
         * Falls back to the caller's value when no override was set.
         */
        public boolean isSubmitButtonVisible(boolean def) {
            return submitButtonVisible != null ? submitButtonVisible : def;
        }

        public Integer getAnswerColor() {
            return answerLabelColor;
        }

        /**
         * Returns the answer proposals text size under this name.
         */
        public Float getFontScale() {
            return answerTextSize;
        }

        public Float getFontScaleOrDefault(float def) {
            return answerTextSize != null ? answerTextSize : def;
        }

        public Integer getAnswerSectionBackground() {
            return answerSectionBackgroundColor;
        }

        public Integer getCommentLabelColor() {
            return commentLabelColor;
        }

        public Integer getCommentBackground() {
            return commentBackgroundColor;
        }

        public Float getCommentsTextSize() {
            return commentsTextSize;
        }

        public Float getCommentsTextSizeOrDefault(float def) {
            return commentsTextSize != null ? commentsTextSize : def;
        }

        /**
         * Used by createPagerAdapter to choose the exercise page layout.
         */
        public int getLayoutResourceOrDefault(int resourceId) {
            return pageLayoutResource != null ? pageLayoutResource : resourceId;
        }

        public Float getFontSizeMaximumOrDefault(float def) {
            return maximumQuestionTextSize != null ? maximumQuestionTextSize : def;
        }

        /**
         * Minimum question label size, or the caller's default when none was set.
         */
        public Float getFontSizeMinimumOrDefault(float def) {
            return minimumQuestionTextSize != null ? minimumQuestionTextSize : def;
        }

        public Integer getPageBackground() {
            return pageBackgroundColor;
        }

        public Integer getQuestionLabelColor() {
            return questionLabelColor;
        }

        /**
         * The background of the footer panel that holds the buttons.
         */
        public Integer getPanelColor() {
            return footerBackgroundColor;
        }

        public Integer getStatusBarColor() {
            return statusBarColor;
        }

        /**
         * Without its own time-left background the time display falls back to the action-bar
         * colour, which may also be null.
         */
        public Integer getTimeBackground() {
            return timeLeftBackgroundColor == null ? actionBarColor : timeLeftBackgroundColor;
        }

        /**
         * Resolves the magnifying-glass value returned by getCommentsVisible, using the caller's
         * default when null.
         */
        public boolean getCommentsVisibleOrDefault(boolean def) {
            Boolean v = getCommentsVisible();

            return v != null ? v : def;
        }

        /**
         * Writes only the fields that are set, so fromBundle restores just those. The reserved
         * colours are not written.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();

            if (minimumQuestionTextSize != null)
                bundle.putFloat(KEY_MINIMUM_QUESTION_LABEL_TEXT_SIZE, minimumQuestionTextSize);

            if (maximumQuestionTextSize != null)
                bundle.putFloat(KEY_MAXIMUM_QUESTION_LABEL_TEXT_SIZE, maximumQuestionTextSize);

            if (answerTextSize != null)
                bundle.putFloat(KEY_ANSWER_PROPOSALS_LABEL_TEXT_SIZE, answerTextSize);

            if (commentsTextSize != null)
                bundle.putFloat(KEY_COMMENTS_LABEL_TEXT_SIZE, commentsTextSize);

            if (pageLayoutResource != null)
                bundle.putInt(KEY_EXERCISE_PAGE_LAYOUT_RESOURCE, pageLayoutResource);

            if (answerSectionBackgroundColor != null)
                bundle.putInt(KEY_ANSWER_SECTION_BACKGROUND_COLOR, answerSectionBackgroundColor);

            if (statusBarColor != null)
                bundle.putInt(KEY_STATUS_BAR_COLOR, statusBarColor);

            if (dashboardBackgroundColor != null)
                bundle.putInt(KEY_DASHBOARD_BACKGROUND_COLOR, dashboardBackgroundColor);

            if (actionBarColor != null)
                bundle.putInt(KEY_ACTION_BAR_COLOR, actionBarColor);

            if (pageBackgroundColor != null)
                bundle.putInt(KEY_PAGE_BACKGROUND_COLOR, pageBackgroundColor);

            if (timeProgressionColor != null)
                bundle.putInt(KEY_TIME_PROGRESSION_COLOR, timeProgressionColor);

            if (timeLeftBackgroundColor != null)
                bundle.putInt(KEY_TIME_LEFT_PROGRESSION_BACKGROUND_COLOR, timeLeftBackgroundColor);

            if (magnifyingGlassAllowed != null)
                bundle.putBoolean(KEY_ALLOW_DISPLAY_MAGNIFYING_GLASS_ON_QUESTION_PICTURE, magnifyingGlassAllowed);

            if (submitButtonVisible != null)
                bundle.putBoolean(KEY_SUBMIT_BUTTON_VISIBLE, submitButtonVisible);

            if (questionLabelColor != null)
                bundle.putInt(KEY_QUESTION_LABEL_COLOR, questionLabelColor);

            if (answerLabelColor != null)
                bundle.putInt(KEY_ANSWER_LABEL_COLOR, answerLabelColor);

            if (commentLabelColor != null)
                bundle.putInt(KEY_COMMENT_LABEL_COLOR, commentLabelColor);

            if (footerDividerColor != null)
                bundle.putInt(KEY_FOOTER_DIVIDER_COLOR, footerDividerColor);

            if (footerBackgroundColor != null)
                bundle.putInt(KEY_FOOTER_BACKGROUND_COLOR, footerBackgroundColor);

            if (commentBackgroundColor != null)
                bundle.putInt(KEY_COMMENT_BACKGROUND_COLOR, commentBackgroundColor);

            return bundle;
        }

        /**
         * Sizes and the layout are kept only when greater than 0, because an absent key reads as
         * 0. Colours and booleans are kept whenever their key exists, so a colour value of 0
         * survives. A stored size of 0 is therefore dropped on the way back.
         */
        public static ThemeStyle fromBundle(Bundle bundle) {
            ThemeStyleBuilder builder = new ThemeStyleBuilder();

            if (bundle.getFloat(KEY_MINIMUM_QUESTION_LABEL_TEXT_SIZE) > 0) {
                builder.setMinimumQuestionTextSize(bundle.getFloat(KEY_MINIMUM_QUESTION_LABEL_TEXT_SIZE));
            }

            if (bundle.getFloat(KEY_MAXIMUM_QUESTION_LABEL_TEXT_SIZE) > 0) {
                builder.setMaximumQuestionTextSize(bundle.getFloat(KEY_MAXIMUM_QUESTION_LABEL_TEXT_SIZE));
            }

            if (bundle.getFloat(KEY_ANSWER_PROPOSALS_LABEL_TEXT_SIZE) > 0) {
                builder.setAnswerTextSize(bundle.getFloat(KEY_ANSWER_PROPOSALS_LABEL_TEXT_SIZE));
            }

            if (bundle.getFloat(KEY_COMMENTS_LABEL_TEXT_SIZE) > 0) {
                builder.setCommentsTextSize(bundle.getFloat(KEY_COMMENTS_LABEL_TEXT_SIZE));
            }

            if (bundle.getInt(KEY_EXERCISE_PAGE_LAYOUT_RESOURCE) > 0) {
                builder.setPageLayoutResource(bundle.getInt(KEY_EXERCISE_PAGE_LAYOUT_RESOURCE));
            }

            if (bundle.containsKey(KEY_ANSWER_SECTION_BACKGROUND_COLOR)) {
                builder.setAnswerSectionBackgroundColor(bundle.getInt(KEY_ANSWER_SECTION_BACKGROUND_COLOR));
            }

            if (bundle.containsKey(KEY_STATUS_BAR_COLOR)) {
                builder.setStatusBarColor(bundle.getInt(KEY_STATUS_BAR_COLOR));
            }

            if (bundle.containsKey(KEY_DASHBOARD_BACKGROUND_COLOR)) {
                builder.setDashboardBackgroundColor(bundle.getInt(KEY_DASHBOARD_BACKGROUND_COLOR));
            }

            if (bundle.containsKey(KEY_ACTION_BAR_COLOR)) {
                builder.setActionBarColor(bundle.getInt(KEY_ACTION_BAR_COLOR));
            }

            if (bundle.containsKey(KEY_PAGE_BACKGROUND_COLOR)) {
                builder.setPageBackgroundColor(bundle.getInt(KEY_PAGE_BACKGROUND_COLOR));
            }

            if (bundle.containsKey(KEY_TIME_PROGRESSION_COLOR)) {
                builder.setTimeProgressionColor(bundle.getInt(KEY_TIME_PROGRESSION_COLOR));
            }

            if (bundle.containsKey(KEY_TIME_LEFT_PROGRESSION_BACKGROUND_COLOR)) {
                builder.setTimeLeftBackgroundColor(bundle.getInt(KEY_TIME_LEFT_PROGRESSION_BACKGROUND_COLOR));
            }

            if (bundle.containsKey(KEY_ALLOW_DISPLAY_MAGNIFYING_GLASS_ON_QUESTION_PICTURE)) {
                builder.setMagnifyingGlassAllowed(bundle.getBoolean(KEY_ALLOW_DISPLAY_MAGNIFYING_GLASS_ON_QUESTION_PICTURE));
            }

            if (bundle.containsKey(KEY_QUESTION_LABEL_COLOR)) {
                builder.setQuestionLabelColor(bundle.getInt(KEY_QUESTION_LABEL_COLOR));
            }

            if (bundle.containsKey(KEY_ANSWER_LABEL_COLOR)) {
                builder.setAnswerLabelColor(bundle.getInt(KEY_ANSWER_LABEL_COLOR));
            }

            if (bundle.containsKey(KEY_COMMENT_LABEL_COLOR)) {
                builder.setCommentLabelColor(bundle.getInt(KEY_COMMENT_LABEL_COLOR));
            }

            if (bundle.containsKey(KEY_FOOTER_DIVIDER_COLOR)) {
                builder.setFooterDividerColor(bundle.getInt(KEY_FOOTER_DIVIDER_COLOR));
            }

            if (bundle.containsKey(KEY_FOOTER_BACKGROUND_COLOR)) {
                builder.setFooterBackgroundColor(bundle.getInt(KEY_FOOTER_BACKGROUND_COLOR));
            }

            // Written straight into the builder's style because the builder has no setter for this
            // colour.
            if (bundle.containsKey(KEY_COMMENT_BACKGROUND_COLOR)) {
                builder.style.commentBackgroundColor = bundle.getInt(KEY_COMMENT_BACKGROUND_COLOR);
            }

            if (bundle.containsKey(KEY_SUBMIT_BUTTON_VISIBLE)) {
                builder.setSubmitButtonVisible(bundle.getBoolean(KEY_SUBMIT_BUTTON_VISIBLE));
            }

            return builder.build();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (commentBackgroundColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(commentBackgroundColor);
            }

            if (footerDividerColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(footerDividerColor);
            }

            if (footerBackgroundColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(footerBackgroundColor);
            }

            if (timeLeftBackgroundColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(timeLeftBackgroundColor);
            }

            if (statusBarColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(statusBarColor);
            }

            if (answerSectionBackgroundColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(answerSectionBackgroundColor);
            }

            if (dashboardBackgroundColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(dashboardBackgroundColor);
            }

            if (actionBarColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(actionBarColor);
            }

            if (pageBackgroundColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(pageBackgroundColor);
            }

            if (timeProgressionColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(timeProgressionColor);
            }

            if (questionLabelColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(questionLabelColor);
            }

            if (answerLabelColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(answerLabelColor);
            }

            if (commentLabelColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(commentLabelColor);
            }

            if (firstReservedColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(firstReservedColor);
            }

            if (secondReservedColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(secondReservedColor);
            }

            if (thirdReservedColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(thirdReservedColor);
            }

            if (fourthReservedColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(fourthReservedColor);
            }

            if (minimumQuestionTextSize == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeFloat(minimumQuestionTextSize);
            }

            if (maximumQuestionTextSize == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeFloat(maximumQuestionTextSize);
            }

            if (answerTextSize == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeFloat(answerTextSize);
            }

            if (commentsTextSize == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeFloat(commentsTextSize);
            }

            if (pageLayoutResource == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(pageLayoutResource);
            }

            if (magnifyingGlassAllowed == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeByte((byte) (magnifyingGlassAllowed ? 1 : 0));
            }

            if (submitButtonVisible == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeByte((byte) (submitButtonVisible ? 1 : 0));
            }
        }

        /**
         * Fills one ThemeStyle in place; build returns that same instance rather than a copy.
         */
        public static class ThemeStyleBuilder {
            protected ThemeStyle style;

            public ThemeStyleBuilder() {
                this.style = new ThemeStyle();
            }

            public ThemeStyle build() {
                return style;
            }

            public ThemeStyleBuilder setActionBarColor(Integer argument) {
                style.actionBarColor = argument;
                return this;
            }

            /**
             * Primitive setters box their argument, so a value set through them is never null.
             */
            public ThemeStyleBuilder setMagnifyingGlassAllowed(boolean argument) {
                style.magnifyingGlassAllowed = argument;
                return this;
            }

            public ThemeStyleBuilder setSubmitButtonVisible(boolean argument) {
                style.submitButtonVisible = argument;
                return this;
            }

            public ThemeStyleBuilder setAnswerLabelColor(Integer argument) {
                style.answerLabelColor = argument;
                return this;
            }

            public ThemeStyleBuilder setAnswerTextSize(float argument) {
                style.answerTextSize = argument;
                return this;
            }

            public ThemeStyleBuilder setAnswerSectionBackgroundColor(Integer argument) {
                style.answerSectionBackgroundColor = argument;
                return this;
            }

            public ThemeStyleBuilder setCommentLabelColor(Integer argument) {
                style.commentLabelColor = argument;
                return this;
            }

            public ThemeStyleBuilder setCommentsTextSize(float argument) {
                style.commentsTextSize = argument;
                return this;
            }

            public ThemeStyleBuilder setDashboardBackgroundColor(Integer argument) {
                style.dashboardBackgroundColor = argument;
                return this;
            }

            public ThemeStyleBuilder setPageLayoutResource(int argument) {
                style.pageLayoutResource = argument;
                return this;
            }

            public ThemeStyleBuilder setFooterBackgroundColor(Integer argument) {
                style.footerBackgroundColor = argument;
                return this;
            }

            public ThemeStyleBuilder setFooterDividerColor(Integer argument) {
                style.footerDividerColor = argument;
                return this;
            }

            public ThemeStyleBuilder setMaximumQuestionTextSize(float argument) {
                style.maximumQuestionTextSize = argument;
                return this;
            }

            public ThemeStyleBuilder setMinimumQuestionTextSize(float argument) {
                style.minimumQuestionTextSize = argument;
                return this;
            }

            public ThemeStyleBuilder setPageBackgroundColor(Integer argument) {
                style.pageBackgroundColor = argument;
                return this;
            }

            public ThemeStyleBuilder setQuestionLabelColor(Integer argument) {
                style.questionLabelColor = argument;
                return this;
            }

            public ThemeStyleBuilder setStatusBarColor(Integer argument) {
                style.statusBarColor = argument;
                return this;
            }

            public ThemeStyleBuilder setTimeLeftBackgroundColor(Integer argument) {
                style.timeLeftBackgroundColor = argument;
                return this;
            }

            public ThemeStyleBuilder setTimeProgressionColor(Integer argument) {
                style.timeProgressionColor = argument;
                return this;
            }
        }
    }
}
