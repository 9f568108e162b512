/*
 * Shows the current test's exercises in a RecyclerView with counters and one action button that
 * stops, restarts or continues the test. onViewCreated finds the list and button, and bindHost
 * must come after it: it takes the TestManager from the host, caches the exercise count, wires the
 * button, fills the labels and builds the adapter. The host then pushes state through
 * selectExercise, refreshView, setStartedState and setProspectedHighlight, while item clicks go
 * back to the host. The idle flag picks start versus continue wording and reset versus resume.
 */
package com.android.quasatro.exercise.pages;

import app.callback.ExerciseHost;

import ui.BaseFragment;

import decorations.DividerDecoration;

import adapters.ExerciseAdapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.ToolKits;

import res.Layouts;
import res.Strings;
import res.ViewIds;

public class ExerciseDashBoard extends BaseFragment implements View.OnClickListener, ExerciseAdapter.Listener {

    RecyclerView exerciseList;
    ExerciseAdapter exerciseAdapter;
    Button actionButton;
    TestManager testManager;
    ExerciseHost host;
    int selectedPosition;
    int exerciseCount;
    /**
     * True until setStartedState reports otherwise.
     */
    boolean idle = true;
    /**
     * When installed, tints the check box of each prospected exercise according to its rating in
     * the current test.
     */
    ExerciseAdapter.Highlighter prospectedHighlighter = new ExerciseAdapter.Highlighter() {
        ColorStateList tintCache;
        @Override
        public boolean highlight(ExerciseAdapter.ViewHolder holder, Exercise exercise, int position) {

            // Captured once from the first holder seen and kept for the life of the fragment.
            if(tintCache == null){
                tintCache = CompoundButtonCompat.getButtonTintList(holder.checkBox);
            }

            Test test = testManager.getCurrentTest();
            // Skips highlighting when there is no current test, when isDetached() is true, or when the
            // fragment has no activity.
            if (test == null || isDetached()) return false;
            Context context = getActivity();
            if (context == null) return false;

            // The rating is looked up by list position, so positions must match the test's
            // exercise order.
            Rating rating = test.getExerciseRating(position);
            int successCount = rating.getSuccessCount();
            int expectedSuccessCount = rating.getExpectedSuccessCount();
            int failureCount = rating.getFailureCount();

            // Non-prospected exercises are left untinted but still return true.
            if (exercise.isProspected()) {
                int color;

                // Worked cases: 0 successes takes the first tint; 2 successes of 3 expected, or
                // any failure, takes the second; 3 of 3 with no failure returns false without
                // tinting.
                if(successCount == 0){
                    color = 0xffe53935;
                } else if(expectedSuccessCount > successCount || failureCount > 0){
                    color = 0xffffa85b;
                } else
                    return false;

                // A ColorStateList uses the first matching state set, so the empty catch-all set
                // must come after the checked one; unchecked boxes get the text's default color.
                int[][] states = {
                        { android.R.attr.state_checked }, // checked
                        {} // default
                };

                int[] colors = {
                        color,
                        holder.checkBox.getTextColors().getDefaultColor()
                };

                ColorStateList colorStateList = new ColorStateList(states, colors);

                CompoundButtonCompat.setButtonTintList(holder.checkBox, colorStateList);
            }

            return true;
        }
    };

    private void setupAdapter() {
        // Built on the current test's exercise list, so bindHost needs a test already current.
        exerciseAdapter = new ExerciseAdapter(testManager.getCurrentTest().getExercises());
        exerciseAdapter.setListener(this);
        final LinearLayoutManager llManager = new LinearLayoutManager(getActivity());
        exerciseList.setLayoutManager(llManager);
        exerciseList.setAdapter(exerciseAdapter);
        exerciseList.addItemDecoration(new DividerDecoration(getActivity(), RecyclerView.VERTICAL));
        exerciseList.setClipToPadding(true);
    }

    private void toggleTest() {

        // Three cases: a running test is finished and the label switches to start or continue; a
        // started but stopped test goes back to the host as reset when idle or resume otherwise; a
        // never-started test only shows a toast, and only while the activity is alive.
        if (testManager.isTestRunning()) {
            testManager.finishCurrentTest();
            actionButton.setText(idle ? Strings.startLabel : Strings.continueLabel);
        } else if (testManager.wasTestStarted()) {
            if(idle) host.reset();
            else host.resume();
        } else if (getActivity() != null && !getActivity().isFinishing()) {
            ToastUtils.makeToastFromResource(getActivity(), Strings.noTestMessage, Toast.LENGTH_LONG);
        }
    }

    private void setLabelText(@IdRes int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        exerciseList = (RecyclerView) findViewById(ViewIds.exerciseList);
        actionButton = (Button) findViewById(ViewIds.actionButton);

    }

    public void bindHost(ExerciseHost host) {
        this.host = host;
        testManager = host.getTestManager();
        // Cached once here; later labels use it as the denominator.
        exerciseCount = testManager.getCurrentTest().getExerciseCount();
        actionButton.setOnClickListener(this);
        refreshStats();
        setupAdapter();
    }

    public void scrollToPosition(int position) {
        if (exerciseAdapter == null)
            return;
        // No scrolling happens here: a negative position redraws every row, any other position
        // redraws just that row.
        if(position < 0)
            exerciseAdapter.notifyDataSetChanged();
        else
            exerciseAdapter.notifyItemChanged(position);
    }

    public void refreshStats() {
        if(testManager == null) return;
        Test test = testManager.getCurrentTest();
        if(test != null && !isDetached() && getActivity() != null && !getActivity().isFinishing())
        {
            // Each counter reads "count / total", e.g. 4 prospected of 12 gives "4 / 12".
            setLabelText(ViewIds.prospectedCountView, test.getProspectedCount() + " / " + exerciseCount);
            setLabelText(ViewIds.notProspectedCountView, test.getNotProspectedCount() + " / " + exerciseCount);
            setLabelText(ViewIds.composedCountView, test.getComposedCount() + " / " + exerciseCount);
            setLabelText(ViewIds.timeLeftView, "" + ToolKits.timeToString(test.timeLeft));

            if(test.isInfinite()){
                setLabelText(ViewIds.infiniteView, getString(Strings.infiniteTimeLabel));
            }

            // Running wins over idle: stop while running, otherwise start when idle and continue
            // after that.
            int actionResource = testManager.isTestRunning() ? Strings.stopLabel : idle ? Strings.startLabel : Strings.continueLabel;

            actionButton.setText(actionResource);
        }
    }

    public void scrollToExercise(Exercise exercise) {
        if (exerciseAdapter == null)
            return;
        // indexOf gives -1 for an exercise not in the list, which falls into the full redraw.
        scrollToPosition(exerciseAdapter.getItems().indexOf(exercise));
    }

    public void selectExercise(int position) {
        // Positions at or beyond the item count are ignored.
        if(exerciseAdapter == null || exerciseAdapter.getItemCount() <= position) return;

        selectedPosition = position;
        // Addition binds first, left to right, so position 0 with 12 exercises shows "1 / 12".
        setLabelText(ViewIds.selectedPositionView, position + 1 + " / " + exerciseCount);
        exerciseAdapter.setSelection(position);
        scrollToPosition(position);
        // Rebinds the row first, then moves the list so the row is visible.
        exerciseList.scrollToPosition(position);
    }

    public void setProspectedHighlight(boolean activate) {
        if (exerciseAdapter == null)
            return;
        if (activate)
            exerciseAdapter.setHighlighter(prospectedHighlighter);
        else
            exerciseAdapter.setHighlighter(null);
        // A full redraw is needed because switching the highlighter changes how every row is
        // drawn.
        exerciseAdapter.notifyDataSetChanged();
    };

    public void refreshView() {
        refreshStats();
        scrollToPosition(-1);
    }

    public void setStartedState(boolean idle) {
        // Labels are refreshed only when the flag actually flips.
        boolean changed = this.idle != idle;
        this.idle = idle;
        if (changed)
            refreshStats();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Chooses the layout resource whose views onViewCreated then looks up.
        setContentLayout(Layouts.exerciseDashboard);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.actionButton) {
            toggleTest();
        }
    }

    public void reset() {
        refreshView();
        // Turning the highlight off after refreshView means the adapter redraws all rows twice.
        setProspectedHighlight(false);
    }

    /**
     * Whether the dashboard's action button (stop, start again, continue) can be used; off while
     * a result screen forces how the test is replayed.
     */
    public void setReplayEnabled(boolean enabled) {
        // The button is null before onViewCreated, so earlier calls are ignored.
        if (actionButton != null)
            actionButton.setEnabled(enabled);
    }

    @Override
    public void onItemClick(View view, Exercise exercise, int position) {
        // The host switches pages first; only the adapter's selection changes here, not
        // selectedPosition or the position label that selectExercise sets.
        host.showPage(position);
        exerciseAdapter.setSelection(position);
    }
}
