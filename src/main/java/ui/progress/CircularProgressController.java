/*
 * Drives a progress view, a CircularProgressBar or a ProgressBar. JERK mode posts a tick Runnable
 * on a main-thread Handler that steps the value, and any other mode runs a ValueAnimator from 100
 * down to 0. State changes reach listeners as integer event codes, and each notification also
 * stamps the time that getElapsedMillis measures from. Builder.build is the only caller of the
 * private constructor: it finds the views under a root view, fills the fields and binds one shared
 * click handler.
 */
package ui.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brkckr.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

import app.graphics.Icons;

public class CircularProgressController {
   View progressView;
   Activity activity;
   int pauseIconId;
   int stopIconId;
   View rootView;
   /**
    * Compared with == in every use, so a Builder that never sets it leaves null. Null counts as
    * not INCREASE for the reset and final values (100 and 0), and as not DECREASE for the per-tick
    * percent.
    */
   CircularProgressController.ProgressDirection direction;
   ValueAnimator animator;
   /**
    * Only JERK is tested for; null and ANIMATED both take the animator path in startAnimation and
    * in reset.
    */
   CircularProgressController.AnimationMode mode;
   View clicker;
   View secondaryClicker;
   View playButton;
   View pauseButton;
   View.OnClickListener clickListener;
   /**
    * Raw list of ProgressListener. addListener skips entries already present by equals, while
    * setListener clears the list and leaves exactly one.
    */
   List listeners = new ArrayList();
   /**
    * Starts at 0, so release sends event 0 only when some other event has been reported since the
    * last 0.
    */
   int lastEvent = 0;
   /**
    * Bound to the main looper, so ticks run on the UI thread; pause clears every callback and
    * message on it, not just the tick.
    */
   Handler handler = new Handler(Looper.getMainLooper());
   boolean animationEnabled = true;
   boolean stopped = false;
   boolean repeating = false;
   boolean running = false;
   /**
    * Delay between ticks. build fills it from the Builder's durationMillis, raised to at least
    * 200, and leaves the controller's durationMillis at 0 until setTiming or setDuration2 is
    * called.
    */
   private int intervalMillis;
   private int tickCount;
   /**
    * Used only by the ValueAnimator, as its total run time.
    */
   private int durationMillis;
   private int elapsedTicks = 0;
   /**
    * Stays at -1 until the first notification; getElapsedMillis reports -1 in that state.
    */
   long startTimeMillis = -1L;
   // Advances one tick; at the last tick fills the progress, reports completion and restarts if repeating
   private final Runnable tickRunnable = new Runnable() {
      @Override
      public void run() {
         if (CircularProgressController.this.running) {
            // Counted before the check, so with tickCount 4 the first three runs set 25, 50 and 75
            // percent and the fourth run completes.
            CircularProgressController.this.elapsedTicks++;
            // A tickCount of 0, the Builder's default, completes on the very first tick.
            if (CircularProgressController.this.elapsedTicks >= CircularProgressController.this.tickCount) {
               if (CircularProgressController.this.progressView != null) {
                  int finalValue = CircularProgressController.this.direction == CircularProgressController.ProgressDirection.INCREASE ? 100 : 0;
                  View view = CircularProgressController.this.progressView;
                  if (view instanceof CircularProgressBar) {
                     ((CircularProgressBar)view).setProgressValue((float)finalValue);
                  } else if (view instanceof ProgressBar) {
                     ((ProgressBar)view).setProgress(finalValue, true);
                  }
               }

               CircularProgressController.this.notifyListeners(4);
               if (CircularProgressController.this.repeating) {
                  CircularProgressController.this.elapsedTicks = 0;
                  CircularProgressController.this.handler.postDelayed(this, (long)CircularProgressController.this.intervalMillis);
               }
            } else {
               if (CircularProgressController.this.progressView != null) {
                  // Float division keeps fractions: 1 of 3 ticks gives 33.33, shown as 66.67 when
                  // decreasing. A ProgressBar receives the value truncated to an int.
                  float percent = CircularProgressController.this.elapsedTicks * 100.0F / (float)CircularProgressController.this.tickCount;
                  if (CircularProgressController.this.direction == CircularProgressController.ProgressDirection.DECREASE) {
                     percent = 100.0F - percent;
                  }

                  View view = CircularProgressController.this.progressView;
                  if (view instanceof CircularProgressBar) {
                     ((CircularProgressBar)view).setProgressValue(percent);
                  } else if (view instanceof ProgressBar) {
                     ((ProgressBar)view).setProgress((int)percent, true);
                  }
               }

               // Reposts itself each tick; the running check at the top ends the chain once pause
               // or stop clears the flag, even when a run was already queued.
               CircularProgressController.this.handler.postDelayed(this, (long)CircularProgressController.this.intervalMillis);
            }

         }
      }
   };
   // Starts from the play button while idle, pauses from the pause button while running, then forwards the click
   private final View.OnClickListener clickHandler = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // Only a click on the play button while idle starts a run; the pause button pauses only
         // while running, and other clicks fall through to the forwarding below.
         if (CircularProgressController.this.isRunning() || view != CircularProgressController.this.playButton) {
            if (CircularProgressController.this.isRunning() && CircularProgressController.this.pauseButton == view) {
               CircularProgressController.this.pause();
            }
         } else {
            // Resumes through startJerk without resetProgress, so in JERK mode elapsedTicks
            // carries on from where pause left it, and event 6 is reported rather than 2.
            CircularProgressController.this.startJerk();
         }

         // Every click is forwarded, including those on clicker and secondaryClicker, which start
         // or pause nothing unless they are also the play or pause button.
         if (CircularProgressController.this.clickListener != null) {
            CircularProgressController.this.clickListener.onClick(view);
         }

      }
   };

   private CircularProgressController (Activity activity) {
      this.activity = activity;
   }

   /**
    * An ImageView gets the image; any other view gets it as its background. Null views are
    * skipped.
    */
   private void setIconResource(View view, int resId) {
      if (view != null) {
         if (view instanceof ImageView) {
            ((ImageView)view).setImageResource(resId);
         } else {
            view.setBackgroundResource(resId);
         }

      }
   }

   private void setProgressInternal(int progress) {
      this.applyProgress(progress, true);
   }

   /**
    * The animate flag reaches only a ProgressBar; a null view or any other kind of view is left
    * untouched because instanceof fails.
    */
   private void applyProgress(int progress, boolean animate) {
      View view = this.progressView;
      if (view instanceof CircularProgressBar) {
         ((CircularProgressBar)view).setProgressValue((float)progress);
      } else if (view instanceof ProgressBar) {
         ((ProgressBar)view).setProgress(progress, animate);
      }

   }

   /**
    * Sets the counter back to 0 and the view to its start value, 0 when increasing and 100
    * otherwise, with ProgressBar animation on.
    */
   private void resetProgress() {
      this.elapsedTicks = 0;
      if (this.progressView != null) {
         int progress = this.direction == CircularProgressController.ProgressDirection.INCREASE ? 0 : 100;
         this.setProgressInternal(progress);
      }

   }

   // Records the event and its time, then notifies a snapshot of the listeners
   private boolean notifyListeners(int event) {
      this.lastEvent = event;
      this.startTimeMillis = System.currentTimeMillis();
      // lastEvent and the timestamp are recorded even when no listener is registered.
      if (this.listeners.isEmpty()) {
         return false;
      } else {
         // Copying into an array first lets a listener add or remove listeners inside onEvent
         // without disturbing this loop.
         CircularProgressController.ProgressListener[] snapshot = new CircularProgressController.ProgressListener[this.listeners.size()];
         snapshot = (CircularProgressController.ProgressListener[])this.listeners.toArray(snapshot);
         CircularProgressController.ProgressListener[] targets = snapshot;
         int count = snapshot.length;

         for(int index = 0; index < count; ++index) {
            targets[index].onEvent(event);
         }

         return true;
      }
   }

   /**
    * All four views share clickHandler, which tells them apart by identity. The pause button
    * starts with the pause icon and the play button with the stop icon.
    */
   private void bindClicks() {
      View view = this.clicker;
      if (view != null) {
         view.setOnClickListener(this.clickHandler);
      }

      view = this.secondaryClicker;
      if (view != null) {
         view.setOnClickListener(this.clickHandler);
      }

      view = this.pauseButton;
      if (view != null) {
         this.setIconResource(view, this.pauseIconId);
         this.pauseButton.setOnClickListener(this.clickHandler);
      }

      view = this.playButton;
      if (view != null) {
         this.setIconResource(view, this.stopIconId);
         this.playButton.setOnClickListener(this.clickHandler);
      }

   }

   private boolean startAnimation(int event) {
      this.animationEnabled = false;
      this.running = true;
      this.setIconResource(this.playButton, this.stopIconId);
      if (this.mode == CircularProgressController.AnimationMode.JERK) {
         // Dropping any queued tick first keeps two starts from running two tick chains side by
         // side; the first tick arrives after one interval.
         this.handler.removeCallbacks(this.tickRunnable);
         this.handler.postDelayed(this.tickRunnable, (long)this.intervalMillis);
      } else {
         // This branch dereferences progressView directly, so it needs a progress id set on the
         // Builder.
         this.progressView.setVisibility(View.VISIBLE);
         // Runs from 100 to 0 whatever the direction is, and each start builds a fresh animator.
         this.animator = ValueAnimator.ofInt(new int[]{100, 0});
         this.animator.setDuration((long)this.durationMillis);
         this.animator.setInterpolator(new LinearInterpolator());
         final CircularProgressController controller = this;
         this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
               controller.onAnimationUpdate(valueAnimator);
            }
         });
         this.animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator endedAnimator) {
               // Cancelling also delivers onAnimationEnd. Stop, reset and release clear running
               // before they cancel, so only a run that finishes on its own reports event 4 and
               // fills to 100.
               if (CircularProgressController.this.isRunning()) {
                  CircularProgressController.this.notifyListeners(4);
                  CircularProgressController.this.applyProgress(100, false);
               }

            }
         });
         this.animator.start();
      }

      this.notifyListeners(event);
      return false;
   }

   private void onAnimationUpdate(ValueAnimator valueAnimator) {
      this.applyProgress((Integer)valueAnimator.getAnimatedValue(), false);
   }

   public boolean removeListener(CircularProgressController.ProgressListener listener) {
      return this.listeners.remove(listener);
   }

   /**
    * Cancels the animator whether or not it is running and drops any queued tick. Unlike stop, it
    * also returns the view to its start value.
    */
   public void release() {
      this.running = false;
      this.handler.removeCallbacks(this.tickRunnable);
      ValueAnimator currentAnimator = this.animator;
      if (currentAnimator != null) {
         currentAnimator.cancel();
      }

      this.resetProgress();
      // Repeated release calls send event 0 only once, because lastEvent is already 0 after the
      // first.
      if (this.lastEvent != 0) {
         this.notifyListeners(0);
      }

   }

   public CircularProgressController setClickListener(View.OnClickListener listener) {
      this.clickListener = listener;
      return this;
   }

   public CircularProgressController setListener(CircularProgressController.ProgressListener listener) {
      this.listeners.clear();
      this.listeners.add(listener);
      return this;
   }

   public CircularProgressController setTiming(int intervalMillis, int tickCount) {
      this.intervalMillis = intervalMillis;
      this.tickCount = tickCount;
      // For example, 200 ms and 10 ticks give an animator duration of 2000 ms.
      this.durationMillis = intervalMillis * tickCount;
      return this;
   }

   public CircularProgressController setDuration2(int intervalMillis, int durationMillis) {
      // The tick count comes from integer division: 300 ms and 1000 ms give 3 ticks (900 ms of
      // ticking), while the animator keeps the full 1000 ms. An interval of 0 throws
      // ArithmeticException.
      this.setTiming(intervalMillis, durationMillis / intervalMillis);
      this.durationMillis = durationMillis;
      return this;
   }

   public CircularProgressController setIndicatorVisibility(int visibility) {
      View root = this.rootView;
      // Only a root other than the window's decor view is toggled, so this cannot hide the whole
      // window.
      if (root != null && root != this.activity.getWindow().getDecorView()) {
         this.rootView.setVisibility(visibility);
      }

      return this;
   }

   public boolean start() {
      // Resets first, so start begins from tick 0 and the start value, and then reports event 2.
      this.resetProgress();
      return this.startAnimation(2);
   }

   /**
    * Halts ticking and animation and clears the counter, but leaves the view at its last value.
    * Event 5 is reported even when nothing was running.
    */
   public boolean stop() {
      this.running = false;
      this.handler.removeCallbacks(this.tickRunnable);
      ValueAnimator currentAnimator = this.animator;
      if (currentAnimator != null && currentAnimator.isRunning()) {
         this.animator.cancel();
      }

      this.elapsedTicks = 0;
      this.notifyListeners(5);
      return false;
   }

   public boolean addListener(CircularProgressController.ProgressListener listener) {
      if (this.listeners.contains(listener)) {
         return false;
      } else {
         this.listeners.add(listener);
         return true;
      }
   }

   public void reset() {
      // JERK goes through pause, which reports 1 only while running; the animated path clears
      // running before it cancels.
      if (this.mode == CircularProgressController.AnimationMode.JERK) {
         this.pause();
      } else {
         this.running = false;
         ValueAnimator currentAnimator = this.animator;
         if (currentAnimator != null && currentAnimator.isRunning()) {
            this.animator.cancel();
         }
      }

      // Only the counter is cleared; the view keeps its value until a later start or release.
      this.elapsedTicks = 0;
   }

   public int getElapsedTicks() {
      return this.elapsedTicks;
   }

   public int getIntervalMillis() {
      return this.tickCount;
   }

   /**
    * Measures from the most recent notified event, not from the start: a pause 3 seconds ago gives
    * about 3000.
    */
   public long getElapsedMillis() {
      return this.startTimeMillis < 0L ? -1L : System.currentTimeMillis() - this.startTimeMillis;
   }

   public boolean isAnimationEnabled() {
      return this.animationEnabled;
   }

   public boolean isRunning() {
      return this.running;
   }

   public boolean isVisible() {
      View view = this.rootView;
      if (view != null && view.getVisibility() == 0) {
         view = this.progressView;
         return view != null && view.getVisibility() == 0;
      } else {
         return false;
      }
   }

   public boolean pause() {
      if (!this.isRunning()) {
         return false;
      } else {
         this.animationEnabled = true;
         this.running = false;
         // Removing with a null token drops every pending callback and message on this handler,
         // which includes the tick.
         this.handler.removeCallbacksAndMessages((Object)null);
         ValueAnimator currentAnimator = this.animator;
         if (currentAnimator != null && currentAnimator.isRunning()) {
            // A later start builds a new animator in startAnimation rather than resuming this one.
            this.animator.pause();
         }

         this.setIconResource(this.pauseButton, this.pauseIconId);
         // Event 1 is reported only on this path, when the controller was running.
         this.notifyListeners(1);
         return false;
      }
   }

   public boolean startJerk() {
      return this.startAnimation(6);
   }

   /**
    * Receives the codes this class sends: 0 on release, 1 on pause, 2 on start, 4 on completion, 5
    * on stop and 6 on startJerk.
    */
   public interface ProgressListener {
      void onEvent(int event);
   }

   public static enum ProgressDirection {
      INCREASE,
      DECREASE
   }

   public static enum AnimationMode {
      JERK,
      ANIMATED
   }

   /**
    * Collects view ids, icons, timing, direction and mode; build resolves the ids against the root
    * view and copies everything into a new controller.
    */
   public static class Builder {
      int pauseIconId;
      int stopIconId;
      int durationMillis = 800;
      View rootView;
      int first = -1;
      int second = -1;
      int third = -1;
      boolean repeating = false;
      /**
       * Becomes tickCount; if left at 0, a JERK run completes on its first tick.
       */
      int ticks = 0;
      private int playIconId;
      private int runningIconId;
      CircularProgressController.ProgressDirection direction;
      CircularProgressController.AnimationMode mode;

      public CircularProgressController build(Activity activity) {
         View root = this.rootView;
         // Without a root view, the window's root is used and stored back on the Builder.
         if (root == null) {
            root = activity.getWindow().getDecorView().getRootView();
         }

         this.rootView = root;
         CircularProgressController controller = new CircularProgressController(activity);
         controller.rootView = this.rootView;
         // Ids of 0 or less are skipped, which leaves that view null.
         if (this.first > 0) {
            controller.clicker = controller.rootView.findViewById(this.first);
         }

         if (this.second > 0) {
            controller.secondaryClicker = this.rootView.findViewById(this.second);
         }

         if (this.third > 0) {
            controller.progressView = this.rootView.findViewById(this.third);
         }

         // The interval has a floor of 200 ms: a Builder value of 100 becomes 200.
         controller.intervalMillis = Math.max(this.durationMillis, 200);
         controller.tickCount = this.ticks;
         // A value of 0 means unset and falls back to the Icons defaults.
         controller.pauseIconId = this.pauseIconId == 0 ? Icons.pause : this.pauseIconId;
         controller.stopIconId = this.stopIconId == 0 ? Icons.stop : this.stopIconId;
         controller.repeating = this.repeating;
         controller.playButton = this.rootView.findViewById(this.playIconId);
         controller.pauseButton = this.rootView.findViewById(this.runningIconId);
         controller.direction = this.direction;
         controller.mode = this.mode;
         // Runs last because it reads the view and icon fields set above.
         controller.bindClicks();
         return controller;
      }

      public Builder setRunningIconId(int runningIconId) {
         this.runningIconId = runningIconId;
         return this;
      }

      public CircularProgressController.Builder setStopIconId(int stopIconId) {
         this.stopIconId = stopIconId;
         return this;
      }

      public Builder setPlayIconId(int playIconId) {
         this.playIconId = playIconId;
         return this;
      }

      public CircularProgressController.Builder setPauseCountId(int pauseIconId) {
         this.pauseIconId = pauseIconId;
         return this;
      }

      public CircularProgressController.Builder setProgressId(int progressId) {
         this.third = progressId;
         return this;
      }

      public CircularProgressController.Builder setDirection(CircularProgressController.ProgressDirection direction) {
         this.direction = direction;
         return this;
      }

      public CircularProgressController.Builder setDecreasing() {
         return this.setDirection(CircularProgressController.ProgressDirection.DECREASE);
      }

      public CircularProgressController.Builder setRootView(View rootView) {
         this.rootView = rootView;
         return this;
      }
   }
}
