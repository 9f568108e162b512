/*
 * Runs a timed quiz on top of ExerciseActivity. onRunnerTimeTick counts each exercise's budget
 * down in remainingTime. When the budget runs out or an answer is auto-submitted, the page is
 * scored and showAnswerResult animates a colored correction overlay, then pauses the test.
 * ResumeQuizRunnable later fades the overlay, resumes the test and flips to the next page or
 * finishes it; the progress controller, a delayed post or moveForward start it. Progress
 * controller events restyle the secondary button and show toasts, while GestureController listens
 * to the runner and that controller to offer swipe-to-next and touch-to-pause while paused.
 */
package com.android.quasatro.exercise.activities;

import exercise.ExerciseView;
import promise.Promise;

import app.io2.DeferredPromise;
import com.android.qmaker.exercise.activities.ExerciseActivity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.Evaluator;
import com.quasatro.core.interfaces.RatingPolicy;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.UriKeyPair;
import com.quasatro.quizzer.core.entities.Quiz;

import java.util.List;
import java.util.Objects;

import app.exercise.page.ExercisePageFragment;

import ui.progress.CircularProgressController;

import results.PackageResult;

import app.flip.PageFlipper;



import com.quasatro.core.utils.ToolKits;


import app.drawable.DrawableUtils;

import res.Colors;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Menus;
import res.Strings;

import utils.Haptics;
import utils.ResourceUtils;
import utils.StringUtils;

public class QuizActivity extends ExerciseActivity {
    /**
     * Time budget per exercise, set in onRunnerPrepared and onStartRunningHook; it is -1 when the
     * test is infinite and 0 when no budget can be derived from the package.
     */
    long timePerExercise = 0L;
    /**
     * Countdown for the current exercise, shown and then lowered by 1000 on each tick; for
     * infinite tests it starts at 0 and counts up instead, which is why showAnswerResult stores it
     * as the elapsed time when the budget is not positive.
     */
    long remainingTime = 0L;

    /**
     * Activity handler for delayed resumeRunnable, stopProgressRunnable and page flip posts;
     * moveForward, the fallback branch of restoreControls, the listener's state 1 and
     * onDestroyHook all clear every callback on it.
     */
    final Handler handler = new Handler();
    /**
     * Score refresh queued by prepareNavigation for the answered page; finishPage runs it once and
     * then clears it.
     */
    Runnable pendingAction;
    /**
     * True once the run has ended and results are shown; it decides the drawer lock mode and which
     * menu items are visible.
     */
    boolean showingResults = false;
    /**
     * Gate read in state 2 before the progress indicator is made visible.
     */
    boolean progressEnabled = true;
    boolean exerciseTreated = false;

    CircularProgressController progressController;
    ProgressBar progressBar;
    /**
     * Shared resume step that is run directly or posted by several paths; it holds this activity
     * and works on its fields.
     */
    Runnable resumeRunnable = new ResumeQuizRunnable(this);

    /**
     * Posted 100 ms after a resume to stop the progress controller; it does nothing while no
     * controller has been built.
     */
    Runnable stopProgressRunnable = new Runnable() {

        @Override
        public void run() {
            if (progressController != null) {
                progressController.stop();
            }

        }
    };

    /**
     * Running score: rebuilt from the test's rating when a run starts, then extended by
     * updateScore with the reached marks of each scored exercise.
     */
    Rating rating;
    /**
     * Created in setListeners; it handles swipe and touch-to-pause on the gesture view and owns
     * the handler for delayed toast posts.
     */
    GestureController gestureController;

    // Reacts to the state codes reported by the progress controller.
    private final CircularProgressController.ProgressListener progressListener = new CircularProgressController.ProgressListener() {
        // False after state 6 has paused the controller, so the next state 1 shows no toast;
        // states 2 and 4 set it back to true.
        private boolean active = true;
        // Set by states 0, 4 and 5 and cleared by state 2; state 6 shows the done toast only while
        // it is set.
        private boolean stopped = false;

        private void showFeedbackToast(boolean bonus) {
            ToastUtils.showToastFromResource(QuizActivity.this, (bonus) ? Strings.progressDoneMessage : Strings.progressRunningMessage, 800);
        }

        // Drops the toast when a drag is under way by the time the delayed post runs, so no
        // feedback pops up in the middle of a swipe.
        private void runIfNotDragging(Runnable runnable) {
            if (!gestureController.isDragging()) {
                runnable.run();
            }
        }

        @Override
        public void onEvent(int state) {
            // Each event first cancels any toast still waiting on the gesture controller's
            // handler.
            if (gestureController != null) {
                gestureController.cancelPending();
            }

            switch (state) {
                case 0:
                case 5:
                    stopped = true;
                    progressController.setIndicatorVisibility(View.GONE);
                    break;
                case 1:
                    // Clears every pending post on the activity handler, such as a delayed resume
                    // or page flip, before deciding on feedback.
                    handler.removeCallbacksAndMessages(null);
                    if (active) {
                        // The toast wording depends on whether the elapsed ticks reached the
                        // interval: 600 ticks against an interval of 500 picks the done message,
                        // and 300 picks the running one.
                        final boolean bonus = progressController != null && progressController.getElapsedTicks() >= progressController.getIntervalMillis();
                        ToastUtils.cancelAll();
                        final Runnable r = () -> showFeedbackToast(bonus);

                        // Until setListeners has run there is no gesture controller, so the toast
                        // shows at once; otherwise it waits 100 ms and is skipped if a drag has
                        // started.
                        if (gestureController == null) {
                            r.run();
                        } else {
                            gestureController.postDelayed(() -> runIfNotDragging(r), 100L);
                        }
                    }
                    break;
                case 2:
                    active = true;
                    stopped = false;
                    if (progressController != null && progressEnabled) {
                        progressController.setIndicatorVisibility(View.VISIBLE);
                    }
                    break;
                case 4:
                    active = true;
                    stopped = true;
                    if (progressBar != null) {
                        // Refills the time bar to the full budget before resumeRunnable moves on
                        // to the next exercise.
                        progressBar.setProgress((int) timePerExercise);
                    }
                    resumeRunnable.run();
                    break;
                case 6:
                    if (stopped) {
                        ToastUtils.makeToastFromResource(QuizActivity.this, Strings.progressDoneMessage, Toast.LENGTH_SHORT).show();
                    }
                    active = false;
                    // Stops the controller's countdown and, through active, mutes the toast of the
                    // next state 1.
                    progressController.pause();
                    break;

            }
        }
    };

    /**
     * Decodes the URI and key through the runner's default decoder and wraps the result as a Quiz;
     * the decoder must yield a QcmFile for the cast, and any exception reaches the caller of the
     * lambda in getDecoder.
     */
    private static QPackage decodePackage(UriKeyPair args) throws Exception {
        return Quiz.from((QcmFile) QRunner.DEFAULT_URI_DECODER.decode(args));
    }

    /**
     * Update listener body: the ArgbEvaluator hands back the blended ARGB int, which becomes the
     * container's background on each frame.
     */
    private static void applyBackgroundColor(View backgroundView, ValueAnimator animation) {
        backgroundView.setBackgroundColor((int) animation.getAnimatedValue());
    }

    /**
     * Runs the action whatever the promise outcome was; the result itself is not looked at.
     */
    private static void runAction(Runnable action, Promise.PromiseResult p) {
        action.run();
    }

    /**
     * Takes the quiz's own per-exercise time when the package is a Quiz and that time is non-zero.
     * Otherwise it splits the questionnaire duration evenly over the per-session question count,
     * e.g. 600000 over 20 questions gives 30000. It stays 0 when the config is missing or the
     * count is not positive, so no division by zero happens.
     */
    private long getTimePerExercise(QPackage target) {
        long timePerExercise;
        if (target instanceof Quiz) {
            timePerExercise = ((Quiz) target).getTimePerExercise();
        } else {
            timePerExercise = 0L;
        }

        if (timePerExercise == 0L) {
            if (target != null && target.getSummary() != null && target.getSummary().getConfig() != null) {
                int count = target.getSummary().getConfig().getMaxQuestionCountPerSession();
                if (count > 0) {
                    timePerExercise = target.getSummary().getConfig().getDuration() / count;
                }
            }
        }

        return timePerExercise;
    }

    /**
     * Sets button labels for an answer that was not auto-submitted and queues the score refresh
     * that finishPage will run.
     */
    private void prepareNavigation(Exercise exercise, int pageIndex) {
        final QuizSettings settings = getSettings();
        final Button buttonSecondary = getSecondaryButton();
        final Button buttonPrimary = getPrimaryButton();
        @StringRes int moveNextLabel;

        // A treated exercise offers Continue plus Retry on the secondary button; otherwise the
        // label follows the mode, Next with auto swiping and Submit without it.
        if (exercise.isTreated()) {
            exerciseTreated = true;
            moveNextLabel = Strings.labelContinue;
            buttonSecondary.setText(Strings.labelRetry);
            buttonSecondary.setVisibility(View.VISIBLE);
            showTreatedState();
        } else {
            moveNextLabel = (settings.isAutoSwipingEnabled())
                    ? Strings.labelNext
                    : Strings.labelSubmit;

            if (settings.isAutoSwipingEnabled()) {
                buttonSecondary.setVisibility(View.VISIBLE);
            } else if (isRunnerRunning()) {
                buttonSecondary.setText(Strings.labelSkip);
                buttonSecondary.setVisibility(View.INVISIBLE);
            }
        }

        // The last page overrides the label: Close when no test runs, Finish with auto swiping,
        // and Continue otherwise.
        if (!hasNextPage() && isLastPage()) {
            moveNextLabel = (!getTestManager().isTestRunning())
                    ? Strings.labelClose
                    : (settings.isAutoSwipingEnabled())
                    ? Strings.labelFinish
                    : Strings.labelContinue;
        }

        // The index is captured so the deferred refresh scores the page that was answered, even if
        // the pager moves before finishPage runs.
        final int positionIndex = pageIndex;
        pendingAction = () -> refreshScore(positionIndex);
        buttonPrimary.setText(moveNextLabel);
    }

    /**
     * Fades the overlay container to the default overlay color over 100 ms and hides the overlay;
     * ResumeQuizRunnable chains the resume on the returned promise.
     */
    final Promise fadeOut() {
        return animateOverlay(false, getResources().getColor(Colors.overlayDefault, getTheme()), 100);
    }

    private boolean isOverlayVisible() {
        final View overlayView = findViewById(Ids.overlay);
        return overlayView != null && overlayView.getVisibility() == View.VISIBLE;
    }

    /**
     * Requires the button to be both visible and clickable; finishPage reads this as the sign that
     * the secondary button can move on.
     */
    private boolean isSecondaryButtonActive() {
        return secondaryButton != null && secondaryButton.getVisibility() == View.VISIBLE && secondaryButton.isClickable();
    }

    private void refreshScore(int checkedIndex) {
        final Test test = getCurrentTest2();
        updateScore(test, checkedIndex);
    }

    private void pauseTest() {
        restoreControls();
        getTestManager().pause();
    }

    /**
     * Returns false so the touch is not consumed and still reaches the other handlers; a duration
     * of 0 or less turns vibration off.
     */
    private boolean vibrateOnTouch(View v, MotionEvent event) {
        final long niceDuration = getSettings().getVibrateDuration();
        if (niceDuration > 0L) {
            Haptics.vibrate(this, niceDuration);
        }
        return false;
    }

    /**
     * A non-empty answer label gets the regular navigation labels; an empty or missing one calls
     * showFinishState, but only while the secondary button is active.
     */
    private void handleAnswerNavigation(Qcm.Proposition chosen, Exercise exercise, int position) {
        if (chosen != null && !StringUtils.isEmpty(chosen.getLabel())) {
            prepareNavigation(exercise, position);
        } else if (isSecondaryButtonActive()) {
            showFinishState();
        }
    }

    private void vibrateOnClick(View v) {
        long niceDuration = getSettings().getVibrateDuration();
        if (niceDuration > 0L) {
            Haptics.vibrate(this, niceDuration);
        }
    }

    /**
     * Sizes the time bar to the secondary button's current width; the call is posted because a
     * view reports width 0 until it has been laid out.
     */
    private void matchSecondaryWidth(ProgressBar progressBar) {
        final int width = secondaryButton.getWidth();

        final ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
        lp.width = width;
        progressBar.setLayoutParams(lp);
    }

    /**
     * Restyles the secondary button and the time bar from the progress controller's state while
     * the runner runs; unlisted states only get the width step if they are 1 or 2.
     */
    private void updateProgressState(ProgressBar progressBar, int state) {
        if (!isRunnerRunning()) {
            return;
        }

        switch (state) {
            // In state 2 the button becomes a clickable white Forward button on no background, and
            // the indicator is shown.
            case 2:
                progressBar.setProgressDrawable(ContextCompat.getDrawable(this, Drawables.progressIdle));
                secondaryButton.setBackground(null);
                progressController.setIndicatorVisibility(View.VISIBLE);
                final Drawable forwardDrawable = DrawableUtils.getDrawable(this, Drawables.icForward);
                secondaryButton.setText(getString(Strings.labelForward));
                secondaryButton.setTextColor(Color.WHITE);
                DrawableCompat.setTint(forwardDrawable, Color.WHITE);
                secondaryButton.setCompoundDrawablesRelativeWithIntrinsicBounds(forwardDrawable, null, null, null);
                secondaryButton.setClickable(true);
                break;
            // States 0 and 4 put it back to the disabled accent look.
            case 0:
            case 4:
                disableSecondaryButton();
                break;
            // State 1 shows the Running label with a play icon, makes the button unclickable and
            // switches the bar to the active drawable.
            case 1:
                final Drawable playDrawable = DrawableUtils.getDrawable(this, Drawables.icPlay);
                DrawableCompat.setTint(playDrawable, Color.WHITE);
                secondaryButton.setCompoundDrawablesRelativeWithIntrinsicBounds(playDrawable, null, null, null);
                secondaryButton.setText(getString(Strings.labelRunning));
                secondaryButton.setClickable(false);
                progressBar.setProgressDrawable(ContextCompat.getDrawable(this, Drawables.progressActive));
                break;
        }

        if (state == 2 || state == 1) {
            final ProgressBar p = progressBar;
            secondaryButton.post(() -> matchSecondaryWidth(p));
        }
    }

    /**
     * With auto swiping, or when no run is going on, the primary button returns to Next and the
     * secondary is disabled. In a manual run the secondary is hidden instead, and updateCounter
     * rewrites the labels for the current page.
     */
    private void showFinishState() {
        final Button buttonPrimary = getPrimaryButton();

        if (getSettings().isAutoSwipingEnabled() || !isRunnerRunning()) {
            buttonPrimary.setText(Strings.labelNext);
            buttonPrimary.setBackgroundResource(Drawables.buttonNext);
            final Drawable nextDrawable = DrawableUtils.getDrawable(this, Drawables.icNext);
            buttonPrimary.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, nextDrawable, null);

            disableSecondaryButton();
        } else {
            final View buttonSecondary = getSecondaryButton();

            if (buttonSecondary != null) {
                buttonSecondary.setVisibility(View.GONE);
            }

            updateCounter(getCurrentPageIndex());
        }
    }

    /**
     * Gives an already answered exercise the Retry look on the secondary button and the treated
     * arrow on the primary; the last page keeps its primary background.
     */
    private void showTreatedState() {
        final Button buttonPrimary = getPrimaryButton();
        final Button buttonSecondary = getSecondaryButton();
        final int colorTreated = getResources().getColor(Colors.textTreated);

        final Drawable refreshDrawable = DrawableUtils.getDrawable(this, Drawables.icRefresh);
        buttonSecondary.setTextColor(colorTreated);
        buttonSecondary.setBackgroundResource(Drawables.buttonEnabled);
        buttonSecondary.setCompoundDrawablesRelativeWithIntrinsicBounds(refreshDrawable, null, null, null);
        buttonSecondary.setClickable(true);
        final Drawable nextDr = DrawableUtils.getDrawable(this, Drawables.icNextTreated);
        buttonPrimary.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, nextDr, null);
        if (!isLastPage()) {
            buttonPrimary.setBackgroundResource(Drawables.buttonTreated);
        }
        buttonSecondary.setVisibility(View.VISIBLE);
    }

    /**
     * Greys out the secondary button: accent-tinted Forward icon and text on the disabled
     * background, and not clickable.
     */
    private void disableSecondaryButton() {
        final Button secondaryButton = getSecondaryButton();
        final int colorAccent = getResources().getColor(Colors.accent);

        final Drawable refreshDrawable = DrawableUtils.getDrawable(this, Drawables.icForward);

        secondaryButton.setText(getString(Strings.labelForward));
        secondaryButton.setTextColor(colorAccent);
        secondaryButton.setBackgroundResource(Drawables.buttonDisabled);
        DrawableCompat.setTint(refreshDrawable, colorAccent);
        secondaryButton.setCompoundDrawablesRelativeWithIntrinsicBounds(refreshDrawable, null, null, null);
        secondaryButton.setClickable(false);
    }

    /**
     * Used by showResults: the secondary button becomes a clickable replay button.
     */
    private void enableSecondaryButton() {
        final Button buttonSecondary = getSecondaryButton();
        final int colorTreated = getResources().getColor(Colors.textTreated);

        final Drawable refreshDrawable = DrawableUtils.getDrawable(this, Drawables.icReplay);
        buttonSecondary.setTextColor(colorTreated);
        buttonSecondary.setBackgroundResource(Drawables.buttonEnabled);
        buttonSecondary.setCompoundDrawablesRelativeWithIntrinsicBounds(refreshDrawable, null, null, null);
        buttonSecondary.setClickable(true);
    }

    /**
     * Shows the correction for the current page and then pauses the test. Without a page it does
     * nothing, and without a correction result it pauses at once.
     */
    private void showAnswerResult() {
        final ExercisePageFragment page = getCurrentPageFragment();

        if (page == null) {
            return;
        }

        final Exercise exercise = page.getExercise();
        // Records the time spent: with a budget of 30000 and 12000 left it stores 18000, while
        // with no positive budget remainingTime already counts up and is stored as it is.
        exercise.putExtra("elapsed_time", (timePerExercise <= 0L) ? remainingTime : (timePerExercise - remainingTime));
        final ExerciseView.ExerciseResult result = page.showCorrection();
        final Runnable action = () -> pauseTest();

        if (result != null) {
            String msg = getString(Strings.resultCorrect);
            @ColorRes int boardColor = Colors.boardCorrect;
            @ColorRes int backgroundColor = Colors.backgroundCorrect;
            @DrawableRes int iconId = Drawables.icResultCorrect;

            // Wrong takes precedence, then perfect, then partial; a correct answer that is neither
            // of the last two keeps the plain correct style set above.
            if (!result.isCorrect()) {
                msg = getString(Strings.resultWrong);
                backgroundColor = Colors.backgroundWrong;
                boardColor = Colors.boardWrong;
                iconId = Drawables.icResultWrong;
            } else if (result.isPerfect()) {
                msg = getString(Strings.resultPerfect);
                backgroundColor = Colors.backgroundPerfect;
                boardColor = Colors.boardPerfect;
                iconId = Drawables.icResultPerfect;
            } else if (result.isPartial()) {
                msg = getString(Strings.resultPartial);
                backgroundColor = Colors.backgroundPartial;
                boardColor = Colors.boardPartial;
                iconId = Drawables.icResultPartial;
            }

            TextView correctionTxt = findViewById(Ids.correctionText);
            if (correctionTxt != null) {

                final int board = getResources().getColor(boardColor, getTheme());
                correctionTxt.setText(msg);
                correctionTxt.setTextColor(board);
                correctionTxt.setCompoundDrawablesWithIntrinsicBounds(DrawableUtils.getDrawable(this, iconId), null, null, null);
                TextViewCompat.setCompoundDrawableTintList(correctionTxt, ColorStateList.valueOf(board));
            }

            // The pause waits for the overlay animation to finish, so the colored result stays on
            // screen while the test is paused until fadeOut removes it.
            animateOverlay(true, getResources().getColor(backgroundColor), 200)
                    .onFinally(given -> runAction(action, given));
        } else {
            action.run();
        }
    }

    /**
     * Animates the overlay container from its current color to the target and shows or hides the
     * overlay with a transition of the same duration; the returned promise resolves when the color
     * animation ends.
     */
    private Promise animateOverlay(boolean showCorrection, int targetColor, int duration) {

        final DeferredPromise deferredPromise = new DeferredPromise();
        final View backgroundView = findViewById(Ids.overlayContainer);
        final View overlayView = findViewById(Ids.overlay);

        // A container that has no background starts the blend from white.
        int currentColor = (((ColorDrawable) backgroundView.getBackground()) != null) ? ((ColorDrawable) backgroundView.getBackground()).getColor() : Color.WHITE;

        final ValueAnimator animation = ValueAnimator.ofObject(new ArgbEvaluator(), currentColor, targetColor);
        animation.setDuration(duration);

        animation.addUpdateListener((animator) -> applyBackgroundColor(backgroundView, animator));
        animation.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                deferredPromise.resolveEmpty();
            }
        });
        animation.start();

        ViewGroup root = (ViewGroup) backgroundView;
        // The delayed transition has to begin before the visibility change so that the change gets
        // animated.
        TransitionManager.beginDelayedTransition(root, new AutoTransition().setDuration(duration));
        overlayView.setVisibility((showCorrection) ? View.VISIBLE : View.GONE);
        return deferredPromise;
    }

    /**
     * Adds one exercise's reached marks to the running rating and writes reached over maximum into
     * the action bar, e.g. 7/20. It does nothing outside a running test, for a negative index or
     * for an index past the last exercise.
     */
    private void updateScore(final Test test, int exerciseIndex) {
        if (test != null && exerciseIndex >= 0 && getTestManager().isTestRunning()) {
            // Built here only if onStartRunningHook has not already set it.
            if (this.rating == null) {
                this.rating = test.getRating().buildUpon();
            }

            if (test.getExerciseCount() <= exerciseIndex) {
                return;
            }

            final RatingPolicy policy = test.getRatingPolicy();
            final Rating result = test.getExerciseRating(exerciseIndex, true);
            this.rating.appendMarks(result.getReachedMarks());
            // Whether the total may go negative follows the test's rating policy.
            this.rating.setAllowNegativeReachedScore(policy.isAllowNegativeFinalScore());

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                final TextView scoreTxt = (TextView) actionBar.getCustomView().findViewById(Ids.scoreText);

                if (scoreTxt != null) {
                    scoreTxt.setText(ResourceUtils.format(this.rating.getReachedMarks()) + "/" + ResourceUtils.format(this.rating.getMaximumMarks()));
                }
            }
        }
    }

    /**
     * Scores the page first, then shows its correction, which in turn pauses the test.
     */
    private void completeExercise(int exerciseIndex) {
        final Test test = getCurrentTest2();
        updateScore(test, exerciseIndex);
        showAnswerResult();
        isPageSkipped(exerciseIndex);
    }

    @Override
    protected void findViews() {
        super.findViews();

        // Caps the secondary button at 32% of the screen width: a 1080 px screen at density 3 is
        // 360 dp, which gives 115 dp after truncation, or 345 px.
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = (int) (metrics.widthPixels / metrics.density);
        secondaryButton.setMaxWidth((int) (((int) (screenWidth * 0.32f)) * metrics.density));
    }

    @Override
    protected void setListeners() {
        // Created only once the layout exists, because the controller looks up its gesture view
        // when it is constructed; presses on the pause surface vibrate through vibrateOnTouch.
        this.gestureController = new GestureController().setTouchListener((v, event) -> vibrateOnTouch(v, event));
        super.setListeners();
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();

        // Replaces the title with the quiz bar, whose score and time texts updateScore and
        // onRunnerTimeTick fill in.
        final View customView = getLayoutInflater().inflate(Layouts.actionBarQuiz, null);
        final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(customView, lp);
        }

        if (toolbar != null) {
            toolbar.setContentInsetStartWithNavigation(0);
        }

        if (pageFlipper != null) {
            pageFlipper.setConfig(new PageFlipper.Config(10, 30));
        }
    }

    @Override
    public ExercisePageFragment getCurrentPageFragment() {
        return super.getCurrentPageFragment();
    }

    @Override
    protected void configureActionBar(ActionBarConfig drawer) {
        super.configureActionBar(drawer);
        // The drawer opens only once results are shown; during a run it stays locked closed.
        drawer.setDrawerLockMode((showingResults) ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public CircularProgressController getProgressController() {
        return this.progressController;
    }

    /**
     * On first use, upgrades the inherited settings to QuizSettings, carrying over their values,
     * and caches the result in the field; it returns null if that copy throws.
     */
    @Override
    public QuizSettings getSettings() {
        try {
            if (this.settings == null || !(this.settings instanceof QuizSettings)) {
                this.settings = new QuizSettings(this.settings);
            }
            return (QuizSettings) this.settings;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false here; completeExercise calls it last and does not use the result.
     */
    protected boolean isPageSkipped(int index) {
        return false;
    }

    /**
     * Called when leaving a page. It shows a paused toast if needed, releases the progress
     * controller, refills the time bar, runs the queued score refresh and hides the gesture view.
     * It then either shows the correction or lets the base class move on.
     */
    @Override
    public void finishPage(boolean fromPrevious) {
        final boolean nextButtonClickable = isSecondaryButtonActive();
        final QRunner runner = QRunner.getInstance();

        if (runner.isPaused()) {
            ToastUtils.cancelAll();
            final CircularProgressController progressController = getProgressController();
            // The paused toast shows when there is no controller, or when its animation is on and
            // at least 1000 ms have elapsed; 400 ms elapsed shows nothing.
            if (progressController == null || progressController.isAnimationEnabled()) {
                final long elapsedMillis = (progressController == null) ? -1L : progressController.getElapsedMillis();
                if (elapsedMillis >= 1000L || elapsedMillis < 0L) {
                    ToastUtils.showToastFromResource(this, Strings.messagePaused, 800);
                }
            }
        }

        final CircularProgressController controller = this.progressController;
        final boolean controllerVisible;
        // Visibility is read right after release; a visible controller sends the page to the base
        // class instead of the correction.
        if (controller != null) {
            this.progressController.release();
            controllerVisible = this.progressController.isVisible();
        } else {
            controllerVisible = false;
        }

        if (progressBar != null) {
            progressBar.setProgress((int) this.timePerExercise);
        }

        if (pendingAction != null) {
            pendingAction.run();
        }

        // Relies on setListeners having created the gesture controller.
        this.gestureController.hideView();
        this.pendingAction = null;

        // The correction is shown only when the runner is not paused, the controller is hidden,
        // and either no run is active or the secondary button is active.
        if (!runner.isPaused() && !controllerVisible && (!runner.isRunning() || nextButtonClickable)) {
            showAnswerResult();
        } else {
            super.finishPage(fromPrevious);
        }
    }

    /**
     * Same lazy upgrade as getSettings, applied to the theme style.
     */
    @Override
    public QuizThemeStyle getState() {
        try {
            if (this.themeStyle == null || !(this.themeStyle instanceof QuizThemeStyle)) {
                this.themeStyle = new QuizThemeStyle(this.themeStyle);
            }
            return (QuizThemeStyle) this.themeStyle;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected boolean onStartRunningFallback(QPackage target, Test test) {
        // A null package is reported with a toast and the load-error view and counted as handled,
        // so the base fallback does not run.
        if (target == null) {
            ToastUtils.makeToastFromResource(this, Strings.errorLoading, Toast.LENGTH_LONG).show();
            showLoadError();
            return true;
        }

        return super.onStartRunningFallback(target, test);
    }

    @Override
    protected void useDefaultQuestionnaireLoader() {
        // Builds the circular controller on the progress root, counting down and initially hidden,
        // with vibrating clicks and progressListener receiving its state events.
        progressController = new CircularProgressController.Builder()
                .setRootView(findViewById(Ids.progressRoot))
                .setPlayIconId(Ids.progressIcon)
                .setRunningIconId(Ids.progressIcon)
                .setProgressId(Ids.progressIndicator)
                .setStopIconId(Drawables.icStop)
                .setPauseCountId(Drawables.icPauseCount)
                .setDecreasing()
                .build(this)

                .setListener(progressListener)
                .setIndicatorVisibility(View.GONE)
                .setClickListener(v -> vibrateOnClick(v));

        final QuizSettings settings = getSettings();
        // With auto swiping, the controller's duration is tied to the auto swiping delay, which is
        // 2500 by default.
        if (settings.isAutoSwipingEnabled()) {
            progressController.setDuration2(500, settings.getAutoSwipingDelay());
        }

        final ProgressBar p = (ProgressBar) findViewById(Ids.progressIndicator);
        // A second listener restyles the secondary button and the time bar on each state change.
        progressController.addListener((status) -> updateProgressState(p, status));
    }

    @Override
    protected ExerciseActivity.Settings2 createSettings(Bundle options) {
        return QuizSettings.fromBundle(options);
    }

    /**
     * Switches the screen to review mode: swiping on, indicator hidden, both buttons visible with
     * a replay secondary, the title back in place of the quiz bar, and the menu rebuilt so the
     * answer item shows.
     */
    public void showResults() {
        showingResults = true;
        viewPager.setSwipeOnTouchModeEnable(true);

        if (this.progressController != null) {
            this.progressController.setIndicatorVisibility(View.GONE);
        }

        getPrimaryButton().setVisibility(View.VISIBLE);
        getSecondaryButton().setVisibility(View.VISIBLE);
        enableSecondaryButton();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
        }

        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroyHook() {
        // Drops pending resumes and page flips so none of them runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void applyThemeStyle(ThemeStyle themeStyle) {
        super.applyThemeStyle(themeStyle);
        if (themeStyle.getPanelColor() != null) {
            final View fl_players_container = findViewById(Ids.playersContainer);
            if (fl_players_container != null) {
                fl_players_container.setBackgroundColor(themeStyle.getPanelColor());
            }
        }
    }

    /**
     * Sets the budget for the run: -1 for infinite tests, otherwise derived from the package, and
     * publishes it on the test as timePerExercise. remainingTime starts at the budget, or at 0 for
     * infinite tests so that ticks count up from zero. The score restarts from the test's rating,
     * and the time bar is filled to the budget.
     */
    @Override
    public boolean onStartRunningHook(QPackage target, Test test) {
        final QuizSettings settings = getSettings();
        final long timePerQuestion;
        if (test.isInfinite()) {
            timePerQuestion = -1L;
        } else {
            timePerQuestion = getTimePerExercise(target);
        }

        test.putExtra("timePerExercise", timePerQuestion);

        timePerExercise = timePerQuestion;
        remainingTime = (timePerQuestion >= 0L) ? timePerQuestion : 0L;

        showingResults = false;
        rating = test.getRating().buildUpon();

        // The secondary button is visible only with auto swiping; INVISIBLE keeps its space in
        // manual mode.
        getSecondaryButton().setVisibility((settings.isAutoSwipingEnabled()) ? View.VISIBLE : View.INVISIBLE);
        invalidateOptionsMenu();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        updateScore(test, 0);

        if (!test.isInfinite() && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax((int) timePerQuestion);
            progressBar.setProgress((int) timePerQuestion);

            if (actionBar != null) {
                actionBar.setElevation(0F);
            }
        }
        return false;
    }

    /**
     * Puts the primary button back to Next, or Finish on the last page, then schedules the next
     * step. With auto swiping and a controller, the controller starts and its listener runs
     * resumeRunnable on state 4. Without a controller, resumeRunnable is posted after the auto
     * swiping delay, and in manual mode nothing is scheduled.
     */
    protected void restoreControls() {
        final QuizSettings settings = getSettings();
        final Button buttonPrimary = getPrimaryButton();

        if (!isLastPage()) {
            buttonPrimary.setText(Strings.labelNext);
            buttonPrimary.setBackgroundResource(Drawables.buttonNext);
            final Drawable nextDrawable = DrawableUtils.getDrawable(this, Drawables.icNext);
            buttonPrimary.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, nextDrawable, null);
        } else {
            buttonPrimary.setText(Strings.labelFinish);

            final Drawable nextDrawable = DrawableUtils.getDrawable(this, Drawables.icFinish);
            buttonPrimary.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, nextDrawable, null);
        }

        if (progressController != null && settings.isAutoSwipingEnabled()) {
            progressController.start();
            getSecondaryButton().setVisibility(View.VISIBLE);
        } else {
            // Clears any earlier post so that only one delayed resume is pending.
            handler.removeCallbacksAndMessages(null);
            if (settings.isAutoSwipingEnabled()) {
                getSecondaryButton().setVisibility(View.VISIBLE);
                handler.postDelayed(resumeRunnable, settings.getAutoSwipingDelay());
            } else if (isRunnerRunning()) {
                getSecondaryButton().setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Decides, each time an answer changes, whether to auto-submit; it acts only while a test runs
     * unpaused and the exercise has correct answers. Auto-submit needs the setting on and smart
     * input allowed, which comes from the QCM's extra with the questionnaire config as its
     * default.
     */
    @Override
    public void onExerciseSelected(Exercise exercise) {
        exerciseTreated = false;
        final QuizSettings settings = getSettings();
        final TestManager manager = getTestManager();
        if (manager != null && manager.isTestRunning() && !manager.isPaused()) {
            final Test test = getCurrentTest2();
            final int index = test.getExercises().indexOf(exercise);
            final List<Qcm.Proposition> goodAnswers = exercise.getCorrectAnswers();
            if (goodAnswers != null && !goodAnswers.isEmpty()) {
                final int selectionCount = exercise.getExpectedSuccessCount();
                final String qcmType = exercise.getQcmType();
                final Qcm currentQcm = exercise.getQcm();
                if (currentQcm == null) {
                    return;
                }

                final QSummary.Config extrask = test.getQuestionnaire().getConfig();
                final boolean defaultSmartInputAllowed = extrask != null && extrask.isSmartChoiceEnable();

                boolean smartInputAllowed = currentQcm.getExtras().getBoolean("quasatro_allow_smart_input", defaultSmartInputAllowed);
                boolean answerAutoSubmitAllowed = settings.isAnswerAutoSubmitAllowed();

                // Single-proposition exercises of the listed types, and open ones compared by
                // plain or label equality, are checked by comparing labels.
                if (exercise.getPropositionCount() == 1 && (qcmType == null || "auto".equals(qcmType) || "select_all".equals(qcmType) || "select_each".equals(qcmType) || "enumerate_all".equals(qcmType) || "enumerate_each".equals(qcmType) || "fill_in_all_blank".equals(qcmType) || "fill_in_each_blank".equals(qcmType) || ("open".equals(qcmType) && (goodAnswers.get(0).getEvalType() == null || "equals".equals(goodAnswers.get(0).getEvalType()) || "label_equals".equals(goodAnswers.get(0).getEvalType()))))) {
                    final Qcm.Proposition refProp = goodAnswers.get(0);
                    final Qcm.Proposition selected = exercise.getAnswer(0);
                    boolean same = false;
                    final String goodPropLabel = refProp.getLabel();
                    final String examplePropLabel = refProp.getExtras().getString("quasatro_successful_answer_example");
                    final String selectedPropLabel = (selected != null) ? selected.getLabel() : null;
                    final Runnable action = () -> handleAnswerNavigation(selected, exercise, index);

                    // A match against the reference label or the stored successful example
                    // submits, e.g. reference Paris and answer paris match when the proposition is
                    // not case sensitive. Without a selected label or a reference label, the
                    // answer only gets navigation.
                    if (selectedPropLabel != null && (!StringUtils.isEmpty(goodPropLabel))) {
                        // Smart input narrows auto-submit only when a comparison can actually be
                        // made.
                        answerAutoSubmitAllowed &= smartInputAllowed;
                        if (refProp.isCaseSensitive()) {
                            same = Objects.equals(goodPropLabel, selectedPropLabel);
                            if (!same && examplePropLabel != null) {
                                same = examplePropLabel.equals(selectedPropLabel);
                            }
                        } else {
                            same = Objects.equals(goodPropLabel.toLowerCase(), selectedPropLabel.toLowerCase());
                            if (!same && examplePropLabel != null) {
                                same = Objects.equals(examplePropLabel.toLowerCase(), selectedPropLabel.toLowerCase());
                            }
                        }

                        if (answerAutoSubmitAllowed && same) {
                            completeExercise(index);
                        } else {
                            action.run();
                        }

                    } else {
                        action.run();
                    }

                } else if ("open".equals(qcmType)) {
                    try {
                        final Qcm.QcmEntity openAnswer = exercise.getAnswer(0);
                        for (Qcm.Proposition p : exercise.getCorrectAnswers()) {
                            answerAutoSubmitAllowed &= smartInputAllowed && (p.getEvalType() == null || "equals".equals(p.getEvalType()) || "label_equals".equals(p.getEvalType()));
                            if (answerAutoSubmitAllowed && Quasatro.retrievePropositionEvaluator(p).equals(p, openAnswer)) {
                                completeExercise(index);
                                return;
                            }
                        }

                        if (openAnswer != null && (!StringUtils.isEmpty(openAnswer.getLabel()))) {
                            prepareNavigation(exercise, index);
                        } else if (isSecondaryButtonActive()) {
                            showFinishState();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (qcmType == null || "auto".equals(qcmType) || "select_all".equals(qcmType) || "select_each".equals(qcmType)) {
                    if (selectionCount == 1) {
                        smartInputAllowed = currentQcm.getExtras().getBoolean("quasatro_allow_smart_input", true);
                        if (smartInputAllowed && answerAutoSubmitAllowed) {
                            completeExercise(index);
                            return;
                        }
                    }
                    prepareNavigation(exercise, index);
                } else {
                    prepareNavigation(exercise, index);
                }
            }
        }
    }

    /**
     * Scores the current page; a negative index is skipped.
     */
    public void refreshCurrentScore() {
        final int index = getCurrentPageIndex();
        if (index >= 0) {
            final Test test = getCurrentTest2();
            updateScore(test, index);
        }
    }

    @Override
    protected Test.ExerciseSubmissionType getSubmissionType() {
        return Test.ExerciseSubmissionType.sequential;
    }

    /**
     * While running, the locked action only shows a message and never reaches the base handler.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == Ids.lockedAction && isRunnerRunning()) {
            ToastUtils.makeToastFromResource(this, Strings.messageActionLocked, Toast.LENGTH_LONG).show();
            return;
        }
        super.onClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id is set before super.onCreate, and the views below are read only after it.
        setLayoutResId(Layouts.activityQuiz);
        super.onCreate(savedInstanceState);
        final QuizSettings settings = getSettings();

        // Swiping between pages stays off during a quiz; showResults turns it back on.
        viewPager.setSwipeOnTouchModeEnable(false);
        progressBar = (ProgressBar) findViewById(Ids.timeProgress);
        getSecondaryButton().setVisibility((settings.isAutoSwipingEnabled()) ? View.VISIBLE : View.INVISIBLE);
        disableSecondaryButton();
    }

    /**
     * The answer item is shown only in results and the close item only during a run; the drawer
     * lock repeats the rule of configureActionBar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Menus.quiz, menu);
        final MenuItem itemAnswer = menu.findItem(Ids.menuAnswer);
        final MenuItem itemClose = menu.findItem(Ids.menuClose);
        itemAnswer.setVisible(showingResults);
        itemClose.setVisible(!showingResults);

        final ActionBarConfig drawer = getActionBarConfig();
        if (drawer != null && drawer.getDrawerLayout() != null) {
            drawer.getDrawerLayout().setDrawerLockMode((showingResults) ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Gesture listeners are released on every destroy, a configuration change included: the
        // runner and the progress controller would otherwise keep this destroyed activity.
        gestureController.release();
    }

    @Override
    public boolean onFinishRunning(QPackage target, Test test) {
        // Stops the controller's count and fades out a still visible correction before the base
        // class finishes the run.
        if (this.progressController != null) {
            this.progressController.reset();
        }

        if (isOverlayVisible()) {
            fadeOut();
        }

        // Once the base class has ended the run, the screen turns to the results.
        boolean handled = super.onFinishRunning(target, test);
        showResults();
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base handler always runs first; the close item then aborts the current test, and the
        // method returns true in every case.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == Ids.menuClose) {
            final TestManager manager = getTestManager();
            if (manager != null) {
                manager.abortCurrentTest();
            } else if (getLogger().isEnabled("error_quiz_option_menu")) {
                ToastUtils.makeToastFromResource(this, Strings.errorLoading, Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    /**
     * For play states 10 and 12, the time bar shows what is left of the selected exercise's
     * budget, from the elapsed time stored by onRunningExerciseChanged: 30000 with 12000 elapsed
     * shows 18000, and an overrun shows 0.
     */
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        final int playState = getPlayState();
        if (playState == 10 || playState == 12) {
            final ExercisePageFragment page = getCurrentPageFragment();
            if (page != null) {
                final Test test = getCurrentTest2();
                if (test != null && (!test.isInfinite()) && timePerExercise > 0L) {
                    final Exercise exercise = page.getExercise();
                    if (exercise != null) {
                        final long elapsedTime = exercise.getExtras().getLong("quasatro_elapsed_time");
                        final long remainingTime = timePerExercise - elapsedTime;

                        progressBar.setProgress((remainingTime >= 0L) ? (int) remainingTime : 0);
                    }
                }
            }
        }
    }

    @Override
    public boolean onResetRunner(QPackage target, Test test) {
        super.onResetRunner(target, test);
        // Restarts the countdown at the full budget, locks swiping again and hides the indicator
        // for the new attempt.
        remainingTime = timePerExercise;
        if (progressBar != null && !test.isInfinite()) {
            progressBar.setMax((int) timePerExercise);
        }
        viewPager.setSwipeOnTouchModeEnable(false);
        if (this.progressController != null) {
            this.progressController.setIndicatorVisibility(View.GONE);
        }
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The budget is restored before the base class restores its own state.
        if (savedInstanceState.containsKey("time_per_question")) {
            timePerExercise = savedInstanceState.getLong("time_per_question");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onRunnerPaused(QPackage target, Test test) {
        // Stops any running vibration as soon as the runner pauses.
        Haptics.cancel(this);
        return super.onRunnerPaused(target, test);
    }

    @Override
    public boolean onRunnerPrepare(String session) {
        super.onRunnerPrepare(session);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            final TextView promptText = (TextView) actionBar.getCustomView().findViewById(Ids.timeText);
            if (promptText != null) {
                // Placeholder that stays until the first tick writes the time.
                promptText.setText("---");
            }
        }
        return false;
    }

    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult preparation) {
        // On error only the base class reacts. Otherwise the budget is derived and, when any
        // gesture is enabled, the gesture controller joins the runner's state listeners with the
        // chosen touch and swipe options.
        if (preparation.hasError()) {
            super.onRunnerPrepared(preparation);
            return false;
        } else {
            timePerExercise = getTimePerExercise(preparation.getTarget());
            remainingTime = timePerExercise;
            final QuizSettings settings = getSettings();
            if (settings.isGestureEnabled()) {

                gestureController.register(QRunner.getInstance());
                gestureController.setTouchToPauseEnabled(settings.touchToPause);
                gestureController.setSwipeEnabled(settings.swipeToNext);
            }

            // Same visibility rule as onStartRunningHook, with the Skip label prepared for manual
            // mode.
            if (settings.isAutoSwipingEnabled()) {
                getSecondaryButton().setVisibility(View.VISIBLE);
            } else if (isRunnerRunning()) {
                getSecondaryButton().setVisibility(View.INVISIBLE);
                getSecondaryButton().setText(Strings.labelSkip);
            }
            super.onRunnerPrepared(preparation);
            return false;
        }
    }

    @Override
    public boolean onRunnerResume(QPackage target, Test test) {
        if (!test.isInfinite()) {
            // The bar's maximum is reset to the budget for finite tests before the base class
            // resumes.
            progressBar.setMax((int) timePerExercise);
        }

        if (this.progressController != null) {
            this.progressController.setIndicatorVisibility(View.GONE);
        }
        return super.onRunnerResume(target, test);
    }

    @Override
    public boolean onRunnerTimeTick(QPackage target, Test test) {
        // The expiry check runs before the tick's display and decrement. A finite test with time
        // left and a used-up budget is scored and corrected, which then pauses the test. With a
        // budget of 2000 the ticks show 2000 and 1000, and the third tick, at 0, triggers it.
        if (!test.isInfinite() && test.timeLeft > 0L && remainingTime <= 0L) {
            refreshCurrentScore();
            showAnswerResult();
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            final TextView promptText = (TextView) actionBar.getCustomView().findViewById(Ids.timeText);
            if (promptText != null) {
                promptText.setText(ToolKits.timeToString(remainingTime));
            }
        }
        // Infinite tests count up by 1000 per tick; finite ones move the time bar and count down.
        if (test.isInfinite()) {
            remainingTime += 1000L;
        } else {
            progressBar.setProgress((int) remainingTime);
            remainingTime -= 1000L;
        }
        return false;
    }

    /**
     * Stores the allowed and already spent time on the exercise, e.g. 30000 allowed with 21000
     * left records 9000 elapsed; onPageSelected reads the elapsed value back.
     */
    @Override
    public boolean onRunningExerciseChanged(QPackage target, Test test, Exercise exercise, int position) {
        super.onRunningExerciseChanged(target, test, exercise, position);
        exercise.putExtra("quasatro_allowed_time", this.timePerExercise);
        exercise.putExtra("quasatro_elapsed_time", this.timePerExercise - this.remainingTime);
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onRestoreInstanceState reads.
        outState.putLong("time_per_question", timePerExercise);
    }

    /**
     * During a run, the button pauses a running countdown with a short vibration, or otherwise
     * resets the current page and restores the finish state. Outside a run it goes back as usual.
     */
    @Override
    public void previous(View view) {
        if (QRunner.getInstance().isRunning()) {
            final CircularProgressController progressController = getProgressController();

            if (progressController.isRunning()) {
                Haptics.vibrate(this, 5L);
                progressController.pause();
            } else {
                final ExercisePageFragment runner = getCurrentPageFragment();
                runner.reset();
                showFinishState();
            }
        } else {
            super.previous(view);
        }
    }

    @Override
    protected Decoder getDecoder() {
        return args -> decodePackage((UriKeyPair) args);
    }

    @Override
    protected void moveForward(boolean fromRunning) {
        // Cancels pending posts first. With no run it hands over to the base class, and a paused
        // test resumes at once. A run with a correction mode other than 0 runs resumeRunnable
        // after 150 ms, and mode 0 shows the correction first.
        handler.removeCallbacksAndMessages(null);
        if (getTestManager() == null) {
            return;
        }

        final int correctionMode = getTestManager().getCurrentTest().getQuestionnaire().getConfig().getShowCorrectionMode();

        if (!getTestManager().isTestRunning()) {
            super.moveForward(fromRunning);
        } else if (getTestManager().isPaused()) {
            resumeRunnable.run();
        } else if (getTestManager().isTestRunning() && correctionMode != 0) {
            handler.postDelayed(resumeRunnable, 150L);
        } else {
            showAnswerResult();
        }
    }

    /**
     * In a manual run the secondary button reads Skip and, unless the runner is paused or the
     * correction mode is 0, the primary reads Submit, or Finish on the last page. With auto
     * swiping during a run, the secondary button is disabled.
     */
    @Override
    protected void updateCounter(int index) {
        super.updateCounter(index);
        final QuizSettings settings = getSettings();
        if (!settings.isAutoSwipingEnabled() && isRunnerRunning()) {
            final Button secondaryButton = getSecondaryButton();
            if (secondaryButton != null) {
                secondaryButton.setText(Strings.labelSkip);
            }

            if (!isRunnerPaused() && getPackage().getSummary().getConfig().getShowCorrectionMode() != 0) {
                final Button primaryButton = getPrimaryButton();

                if (primaryButton != null) {
                    primaryButton.setText(isLastPage() ? (Strings.labelFinish) : Strings.labelSubmit);
                    primaryButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, DrawableUtils.getDrawable(this, isLastPage() ? Drawables.icFinish : Drawables.icSubmit), null);
                }
            }
        } else if (isRunnerRunning()) {
            disableSecondaryButton();
        }
    }

    /**
     * Runner state listener and progress listener that manages a touch surface over the pager. The
     * surface is shown when the runner pauses, and hidden on resume, on start and on page change.
     * While shown, it detects a quick left swipe to move next, and with touch-to-pause a press
     * pauses the countdown and can continue as a swipe.
     */
    class GestureController implements QRunner.StateListener, CircularProgressController.ProgressListener {
        /**
         * Holds delayed toast posts; cancelPending empties it.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Separate handler for clearing the background, so cancelPending does not drop that post.
         */
        Handler delayedHandler = new Handler(Looper.getMainLooper());
        CircularProgressController progressController;
        boolean swipeEnabled = true;
        boolean touchToPauseEnabled = true;
        View.OnTouchListener touchListener;
        boolean registered = false;
        /**
         * Looked up when the controller is built, so it is null if the layout has no gesture view,
         * and the attach and hide methods then do nothing.
         */
        View gestureView = findViewById(Ids.gestureView);
        private boolean dragging = false;
        private boolean touchDown = false;

        private void enableGestures() {
            attachGesture(true);
        }

        private void attachGesture(boolean withDelay) {
            attachGestureAt(withDelay, null);
        }

        /**
         * Installs the swipe listener; start seeds the down point so that a press that began under
         * the touch-to-pause listener can finish as a swipe. With a delay, the ripple background
         * is removed 500 ms later.
         */
        private void attachGestureAt(boolean withDelay, final PackageResult start) {
            if (gestureView == null) {
                return;
            }

            if (withDelay) {
                GestureController self = this;
                delayedHandler.postDelayed(() -> self.clearBackground(), 500L);
            }

            gestureView.setOnTouchListener(new View.OnTouchListener() {
                PackageResult downPoint = start;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event == null) {
                        dragging = false;
                        return false;
                    }

                    // Any action other than UP counts as a held touch.
                    touchDown = event.getAction() != MotionEvent.ACTION_UP;

                    // While the controller animates, events are also dispatched to the pager so
                    // that it still receives them.
                    if (progressController != null && progressController.isAnimationEnabled()) {
                        dragging = false;
                        viewPager.dispatchTouchEvent(event);
                    }

                    if (!swipeEnabled) {
                        dragging = false;
                        return false;
                    }

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        dragging = false;
                        downPoint = PackageResult.of(event.getX(), event.getY());
                    } else {
                        // On release or cancel after a recorded press, the gesture is judged once
                        // and the down point is cleared, so a later UP without a DOWN does
                        // nothing.
                        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && downPoint != null) {
                            dragging = false;
                            // A leftward move of more than 200 px completed within 1000 ms
                            // advances, e.g. a press at x 800 released at x 550 covers 250 px.
                            if ((Float) downPoint.x - event.getX() > 200 && (event.getEventTime() - event.getDownTime() < 1000)) {
                                next2Public();
                            }
                            downPoint = null;
                            return false;
                        }
                        if (event.getAction() == MotionEvent.ACTION_MOVE && downPoint != null) {
                            if (!dragging) {
                                // The first move of a drag cancels any pending toast.
                                cancelPending();
                            }
                            dragging = true;
                            final float xDistance = (Float) downPoint.x - event.getX();
                            final float yDistance = (Float) downPoint.y - event.getY();
                            // Once the horizontal distance beats the vertical one and exceeds 100
                            // px, parents stop intercepting, so the swipe is not taken over by
                            // them.
                            if (xDistance > yDistance && xDistance > 100) {
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                        } else {
                            dragging = false;
                        }
                    }
                    // Never consumes events, so the views below keep receiving them.
                    return false;
                }
            });
        }

        /**
         * Called from finishPage; once invisible and without a listener, the surface no longer
         * reacts to touches.
         */
        private void hideView() {
            if (gestureView != null) {
                gestureView.setVisibility(View.INVISIBLE);
                gestureView.setOnTouchListener(null);
            }
        }

        /**
         * Shows the surface at the pager's height and picks its listener. It uses the swipe
         * listener when the controller animates, the pause-on-press listener with touch-to-pause,
         * or the swipe listener without the delayed background clearing when only swiping is on.
         */
        private void showView() {
            if (gestureView != null) {
                gestureView.setVisibility(View.VISIBLE);
                gestureView.setMinimumHeight(QuizActivity.this.viewPager.getHeight());

                if (!touchToPauseEnabled) {
                    gestureView.setBackground(null);
                }

                if (progressController.isAnimationEnabled()) {
                    enableGestures();
                } else if (touchToPauseEnabled) {
                    gestureView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            touchDown = event.getAction() != MotionEvent.ACTION_UP;
                            dragging = event.getAction() == MotionEvent.ACTION_MOVE;
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Only a running countdown is paused; the surface then switches to
                                // swipe detection that starts at this press, and the activity's
                                // touch listener vibrates.
                                if (progressController != null && progressController.isRunning()) {
                                    progressController.pause();
                                    attachGestureAt(true, PackageResult.of(event.getX(), event.getY()));
                                    if (touchListener != null) {
                                        touchListener.onTouch(v, event);
                                    }
                                }
                            }
                            return false;
                        }
                    });
                } else if (swipeEnabled) {
                    attachGesture(false);
                }
            }
        }

        /**
         * Runs when the runner resumes, leaving the surface invisible and without a listener.
         */
        private void hideOnResume() {
            if (gestureView != null) {
                gestureView.setVisibility(View.INVISIBLE);
                gestureView.setOnTouchListener(null);
            }
        }

        /**
         * Removes the ripple that onRunningExerciseChanged set; it is posted 500 ms after gestures
         * attach.
         */
        private void clearBackground() {
            gestureView.setBackground(null);
        }

        @Override
        public void onEvent(int state) {
            // State 1 installs swipe detection together with the delayed background clearing.
            if (state == 1) {
                attachGesture(true);
            }
        }

        boolean isDragging() {
            return dragging;
        }

        @Override
        public boolean onFinishRunning(QPackage target, Test test) {
            return false;
        }

        @Override
        public boolean onResetRunner(QPackage target, Test test) {
            return false;
        }

        @Override
        public boolean onRunCanceled(QPackage target, Test test) {
            return false;
        }

        @Override
        public boolean onRunnerPaused(QPackage target, Test test) {
            showView();
            return false;
        }

        @Override
        public boolean onRunnerPrepare(String session) {
            return false;
        }

        /**
         * Attaches to the activity's controller the first time, unless register already did so.
         */
        @Override
        public boolean onRunnerPrepared(QRunner.PrepareResult preparation) {
            if (this.progressController == null) {
                this.progressController = QuizActivity.this.progressController;
                this.progressController.addListener(this);
            }
            return false;
        }

        @Override
        public boolean onRunnerResume(QPackage target, Test test) {
            hideOnResume();
            return false;
        }

        @Override
        public boolean onRunnerTimeTick(QPackage target, Test test) {
            return false;
        }

        /**
         * Each new exercise gets the theme's selectable ripple when touch-to-pause is on, and
         * loses the touch listener until the next pause.
         */
        @Override
        public boolean onRunningExerciseChanged(QPackage target, Test test, Exercise exercise, int position) {
            if (touchToPauseEnabled) {
                final TypedValue outValue = new TypedValue();
                QuizActivity.this.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                gestureView.setBackgroundResource(outValue.resourceId);
            }
            gestureView.setOnTouchListener(null);
            return false;
        }


        @Override
        public boolean onRunningTimeOut(QPackage target, Test test) {
            return false;
        }

        @Override
        public boolean onStartRunning(QPackage target, Test test) {
            if (gestureView != null) {
                gestureView.setVisibility(View.INVISIBLE);
                gestureView.setOnTouchListener(null);
            }
            return false;
        }

        /**
         * Posts on this controller's own handler, so cancelPending can drop the runnable.
         */
        void postDelayed(Runnable runnable, long delayMillis) {
            handler.postDelayed(runnable, delayMillis);
        }

        /**
         * Detaches from the runner and the controller and drops the view's pending posts and
         * listener; the activity's onDestroy calls it.
         */
        public void release() {
            unregister();
            if (this.progressController != null) {
                this.progressController.removeListener(this);
            }
            final QRunner runner = QRunner.getInstance();
            if (runner != null) {
                runner.unregisterStateListener(this);
            }

            if (gestureView != null) {
                final Handler viewHandler = gestureView.getHandler();
                if (viewHandler != null) {
                    viewHandler.removeCallbacksAndMessages(null);
                }
                gestureView.setOnTouchListener(null);
            }
        }

        void cancelPending() {
            handler.removeCallbacksAndMessages(null);
        }

        public GestureController setTouchListener(View.OnTouchListener touchListener) {
            this.touchListener = touchListener;
            return this;
        }

        public GestureController setSwipeEnabled(boolean swipeEnabled) {
            this.swipeEnabled = swipeEnabled;
            return this;
        }

        public GestureController setTouchToPauseEnabled(boolean touchToPauseEnabled) {
            this.touchToPauseEnabled = touchToPauseEnabled;
            return this;
        }

        /**
         * Subscribes to runner states and, if the activity's controller already exists, to its
         * events too.
         */
        public void register(QRunner runner) {
            registered = true;
            runner.registerStateListener(this);

            if (progressController == null) {
                progressController = QuizActivity.this.progressController;
                if (progressController != null) {
                    progressController.addListener(this);
                }
            }
        }

        /**
         * Leaves the runner's and the controller's listener lists; release calls it and then
         * repeats the runner removal through a guarded lookup.
         */
        public void unregister() {

            QRunner.getInstance().unregisterStateListener(this);
            if (progressController != null) {
                progressController.removeListener(this);
            }
            registered = false;
        }
    }

    /**
     * Theme style type of this activity; getState upgrades plain styles to it.
     */
    public static class QuizThemeStyle extends ThemeStyle {
        public QuizThemeStyle(ThemeStyle style) {
            super(style);
            if (style instanceof QuizThemeStyle) {

            }
        }

        QuizThemeStyle() {
            super();
        }

        public static QuizThemeStyle create() {
            return new QuizThemeStyle();
        }

        public static class QuizThemeStyleBuilder extends ThemeStyleBuilder {
            private QuizThemeStyle quizThemeStyle;

            public QuizThemeStyleBuilder() {
                this(new QuizThemeStyle());
            }

            protected QuizThemeStyleBuilder(QuizThemeStyle aStyle) {
                super();
                this.quizThemeStyle = aStyle;
                this.style = aStyle;
            }

            /**
             * Wraps the result of the base builder in a new QuizThemeStyle.
             */
            @Override
            public QuizThemeStyle build() {
                return new QuizThemeStyle(super.build());
            }


        }
    }

    /**
     * Quiz options on top of the base settings, readable from a Bundle and passed in a Parcel; a
     * negative autoSwipingDelay means auto swiping is off.
     */
    public static class QuizSettings extends Settings2 implements Parcelable {

        public static final Parcelable.Creator<QuizSettings> CREATOR = new Parcelable.Creator<QuizSettings>() {
            public QuizSettings createFromParcel(Parcel source) {
                return new QuizSettings(source);
            }

            public QuizSettings[] newArray(int size) {
                return new QuizSettings[size];
            }
        };
        /**
         * Bundle keys that fromBundle reads and toBundle writes.
         */
        public static String KEY_VIBRATE_DURATION = "player.settings.behaviour.vibrate.duration.ON_ACTION_PAUSE";
        public static String KEY_ANSWER_AUTO_SUBMIT = "player.settings.behaviour.ANSWER_AUTO_SUBMIT_ALLOWED";
        public static String KEY_TOUCH_TO_PAUSE = "player.settings.behaviour.gesture.TOUCH_TO_PAUSE_ALLOWED";
        public static String KEY_SWIPE_TO_NEXT = "player.settings.behaviour.gesture.SWIPE_TO_MOVE_NEXT_ALLOWED";
        public static String KEY_AUTO_SWIPING = "player.settings.time.AUTO_SWIPING";
        public static String KEY_SUSPENSE_DURATION = "player.settings.time.SUSPENSE_DURATION";
        public static String KEY_SUSPENSE_BLINKING_DURATION = "player.settings.time.SUSPENSE_BLINKING_DURATION";
        /**
         * Defaults: 2500 auto swiping delay, 300 suspense, no vibration, no touch-to-pause, with
         * swipe and auto-submit on; fromBundle falls back to the same values.
         */
        int autoSwipingDelay = 2500;
        int suspenseDuration = 300;
        Integer suspenseBlinkingDuration;
        long vibrateDuration = 0L;
        boolean touchToPause = false;
        boolean swipeToNext = true;
        boolean answerAutoSubmit = true;

        /**
         * Reads in exactly the order writeToParcel writes: two ints, a presence byte with an
         * optional int, a long, then three boolean bytes.
         */
        protected QuizSettings(Parcel in) {
            super(in);
            this.autoSwipingDelay = in.readInt();
            this.suspenseDuration = in.readInt();
            if (in.readByte() == 0) {
                this.suspenseBlinkingDuration = null;
            } else {
                this.suspenseBlinkingDuration = in.readInt();
            }
            this.vibrateDuration = in.readLong();
            this.touchToPause = in.readByte() == 1;
            this.swipeToNext = in.readByte() == 1;
            this.answerAutoSubmit = in.readByte() == 1;
        }

        /**
         * Copies the quiz fields only from another QuizSettings; a plain Settings2 leaves them at
         * their defaults.
         */
        public QuizSettings(Settings2 aSettings) {
            super(aSettings);

            if (aSettings instanceof QuizSettings) {
                final QuizSettings aQuizSettings = (QuizSettings) aSettings;
                this.autoSwipingDelay = aQuizSettings.autoSwipingDelay;
                this.suspenseDuration = aQuizSettings.suspenseDuration;
                this.suspenseBlinkingDuration = aQuizSettings.suspenseBlinkingDuration;
                this.vibrateDuration = aQuizSettings.vibrateDuration;
                this.touchToPause = aQuizSettings.touchToPause;
                this.swipeToNext = aQuizSettings.swipeToNext;
                this.answerAutoSubmit = aQuizSettings.answerAutoSubmit;
            }
        }

        QuizSettings() {
            super();
        }

        public static QuizSettings createDefault() {
            return new QuizSettings();
        }

        /**
         * Starts from the base settings in the bundle, then fills the quiz fields, using defaults
         * for missing keys; the blinking duration is set only when its key is present, so
         * otherwise it stays null.
         */
        public static QuizSettings fromBundle(Bundle arguments) {
            final QuizSettingsBuilder builder = new QuizSettings(Settings2.fromBundle(arguments)).toBuilder()
                    .setTouchToPause(arguments.getBoolean(KEY_TOUCH_TO_PAUSE, false))
                    .setSwipeToNext(arguments.getBoolean(KEY_SWIPE_TO_NEXT, true))
                    .setAnswerAutoSubmit(arguments.getBoolean(KEY_ANSWER_AUTO_SUBMIT, true))
                    .setAutoSwipingDelay(arguments.getInt(KEY_AUTO_SWIPING, 2500))
                    .setSuspenseDuration(arguments.getInt(KEY_SUSPENSE_DURATION, 300))
                    .setVibrateDuration(arguments.getLong(KEY_VIBRATE_DURATION));

            if (arguments.containsKey(KEY_SUSPENSE_BLINKING_DURATION)) {
                builder.setSuspenseBlinkingDuration(arguments.getInt(KEY_SUSPENSE_BLINKING_DURATION));
            }
            return builder.build();
        }

        @Override
        public Bundle toBundle() {
            // Durations are written only when they are not negative, so a negative suspense value
            // comes back through fromBundle as the default 300.
            final Bundle bundle = super.toBundle();
            bundle.putInt(KEY_AUTO_SWIPING, autoSwipingDelay);
            if (suspenseDuration >= 0) {
                bundle.putInt(KEY_SUSPENSE_DURATION, suspenseDuration);
            }
            if (suspenseBlinkingDuration != null && suspenseBlinkingDuration >= 0) {
                bundle.putInt(KEY_SUSPENSE_BLINKING_DURATION, suspenseBlinkingDuration);
            }
            bundle.putLong(KEY_VIBRATE_DURATION, vibrateDuration);
            bundle.putBoolean(KEY_TOUCH_TO_PAUSE, touchToPause);
            bundle.putBoolean(KEY_SWIPE_TO_NEXT, swipeToNext);
            bundle.putBoolean(KEY_ANSWER_AUTO_SUBMIT, answerAutoSubmit);
            return bundle;
        }

        public QuizSettingsBuilder toBuilder() {
            return new QuizSettingsBuilder(this);
        }

        public long getVibrateDuration() {
            return vibrateDuration;
        }

        public int getSuspenseDuration() {
            return suspenseDuration;
        }

        public int getAutoSwipingDelay() {
            return autoSwipingDelay;
        }

        public boolean isAnswerAutoSubmitAllowed() {
            return this.answerAutoSubmit;
        }

        public boolean isAutoSwipingEnabled() {
            return this.autoSwipingDelay >= 0;
        }

        /**
         * Gestures count as enabled when either touch-to-pause or swipe-to-next is on; only then
         * does onRunnerPrepared register the gesture controller.
         */
        public boolean isGestureEnabled() {
            return touchToPause || swipeToNext;
        }

        public boolean isSwipeToNextAllowed() {
            return this.swipeToNext;
        }

        public boolean isTouchToPauseAllowed() {
            return this.touchToPause;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must stay in step with the Parcel constructor; a presence byte of 0 stands for a
            // null blinking duration.
            super.writeToParcel(dest, flags);
            dest.writeInt(this.autoSwipingDelay);
            dest.writeInt(this.suspenseDuration);
            if (this.suspenseBlinkingDuration == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(this.suspenseBlinkingDuration);
            }
            dest.writeLong(this.vibrateDuration);
            dest.writeByte((byte) (touchToPause ? 1 : 0));
            dest.writeByte((byte) (swipeToNext ? 1 : 0));
            dest.writeByte((byte) (answerAutoSubmit ? 1 : 0));
        }

        /**
         * Edits a copy of the given settings; build returns that same copy, so setters called
         * after build still change it.
         */
        public static class QuizSettingsBuilder extends SettingsBuilder {

            private final QuizSettings quizSettings;

            public QuizSettingsBuilder() {
                this(new QuizSettings());
            }

            protected QuizSettingsBuilder(QuizSettings aSettings) {
                super();
                this.quizSettings = new QuizSettings(aSettings);
                this.settings = this.quizSettings;
            }

            @Override
            public QuizSettings build() {
                return (QuizSettings) settings;
            }

            public QuizSettingsBuilder setAnswerAutoSubmit(boolean autoSubmit) {
                this.quizSettings.answerAutoSubmit = autoSubmit;
                return this;
            }

            /**
             * The value -1 turns auto swiping off, because isAutoSwipingEnabled requires a
             * non-negative delay.
             */
            public QuizSettingsBuilder disableAutoSwiping() {
                this.quizSettings.autoSwipingDelay = -1;
                return this;
            }

            public QuizSettingsBuilder setSwipeToNext(boolean swipeToNext) {
                this.quizSettings.swipeToNext = swipeToNext;
                return this;
            }

            public QuizSettingsBuilder setTouchToPause(boolean touchToPause) {
                this.quizSettings.touchToPause = touchToPause;
                return this;
            }

            public QuizSettingsBuilder setVibrateDuration(long vibrateDuration) {
                this.quizSettings.vibrateDuration = vibrateDuration;
                return this;
            }

            public QuizSettingsBuilder setSuspenseBlinkingDuration(int blinkingDuration) {
                this.quizSettings.suspenseBlinkingDuration = blinkingDuration;
                return this;
            }

            public QuizSettingsBuilder setSuspenseDuration(int suspenseDuration) {
                this.quizSettings.suspenseDuration = suspenseDuration;
                return this;
            }

            public QuizSettingsBuilder setAutoSwipingDelay(int autoSwipingDelay) {
                this.quizSettings.autoSwipingDelay = autoSwipingDelay;
                return this;
            }
        }
    }
}
