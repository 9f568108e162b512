/*
 * Lets the user reorder a list of propositions by dragging and then grades the order against the
 * exercise's correct answers. An ItemTouchHelper swaps items in the adapter's list as they are
 * dragged; when a drag ends, each item's truth is recomputed as whether it sits where the correct
 * answer at that index expects it, and the state listener is told. getResult freezes input, syncs
 * truths if the exercise is not yet treated, and colors each position, immediately or after 200 ms
 * for treated exercises. The adapter, exercise, listener and cached result are state inherited
 * from the base view.
 */
package com.android.quasatro.core.uis.views;

import proposition.PropositionAdapter;
import images.ImageLoader;
import exercise.ExerciseView;
import res.ColorRes;
import res.IdRes;
import res.LayoutRes;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import java.util.Collections;
import java.util.List;

/**
 * Propositions need to be ordered
 */
public class OrderablePropositionView extends BasePropositionView {

    /**
     * Zero or negative means no custom layout, and getItemLayout falls back to
     * LayoutRes.orderableItem.
     */
    protected int itemLayout;
    /**
     * Drives drag reordering; attached to this view in the constructor and started from each
     * item's drag handle in bindProposition.
     */
    androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper;
    /**
     * Overwritten on each loop step in getResult, so it ends up holding only the runnable for the
     * last graded position.
     */
    Runnable pendingCorrection;

    public OrderablePropositionView(Context context) {
        this(context, null);
    }

    public OrderablePropositionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderablePropositionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The adapter must already exist once the base constructor returns, since it is used here
        // before anything else assigns it.
        adapter.setReadOnly(true);
        // Drag directions are UP and DOWN and swipe directions are 0, so items move only
        // vertically and cannot be swiped away by the user.
        itemTouchHelper = new androidx.recyclerview.widget.ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int dir) {
                adapter.onItemSwiped(viewHolder.getAdapterPosition());
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Positions are read before the swap for the move notification. Swapping matches
                // notifyItemMoved when the two positions are neighbours, e.g. source 3 and target
                // 2 swap entries 3 and 2 and report item 3 moved to 2.
                int tPos = target.getAdapterPosition();
                int sPos = source.getAdapterPosition();
                Collections.swap(adapter.getItems(), source.getAdapterPosition(), target.getAdapterPosition());
                adapter.notifyItemMoved(sPos, tPos);

                // Returning true tells the helper the move was applied, so dragging continues from
                // the new position.
                return true;
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                syncTruthWithCorrectAnswers();
                if(exerciseStateListener !=null)
                    exerciseStateListener.onExerciseStateChanged(exercise);
            }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Returning 0 blocks every drag while input is disabled, which getResult sets.
                if (!isInputEnabled())
                    return 0;

                return super.getMovementFlags(recyclerView, viewHolder);
            }

        });

        itemTouchHelper.attachToRecyclerView(this);
    }

    /**
     * Maps the answered truth and the correct truth to a color: true/true gives success,
     * true/false gives failure unless good answers are displayed (then nothing changes),
     * false/true gives failure, false/false restores the default color.
     */
    private Runnable createAnswerRunnable(final int position, final boolean answerTruth, final boolean propositionTruth) {
        final int pos = position;
        return new Runnable() {
            @Override
            public void run() {
                if (answerTruth) {
                    if (propositionTruth)
                        adapter.setItemColor(pos, successColorCode);
                    else if (!isDisplayGoodAnswerOnCorrection())
                        adapter.setItemColor(pos, getContext().getResources().getColor(ColorRes.failure));
                } else {
                    if (propositionTruth) {
                        adapter.setItemColor(pos, getContext().getResources().getColor(ColorRes.failure));
                    } else
                        adapter.setItemColor(pos, adapter.getDefaultColor());
                }
            }
        };
    }

    /**
     * Linear scan for the first correct answer that matches a copy of the item with truth set to
     * true; the item itself is untouched. Returns correctAnswers.size() when nothing matches, and
     * callers show index plus one, e.g. a match at index 2 displays "(3)".
     */
    private int findCorrectAnswerIndex(int position) {
        final Qcm.Proposition p = adapter.getItem(position);
        final Qcm.Proposition clone = p.clone();
        clone.setTruth(true);
        int i = 0;
        final List<Qcm.Proposition> correctAnswers = exercise.getCorrectAnswers();
        while (i < correctAnswers.size() && !correctAnswers.get(i).sameAs(clone))
            i++;
        return i;
    }

    /**
     * Sets each item's truth to whether it matches the correct answer at the same index. Requires
     * at least as many adapter items as correct answers. Example: correct order A, B, C and
     * displayed order B, A, C gives truths false, false, true.
     */
    void syncTruthWithCorrectAnswers() {
        int i = 0;
        for (Qcm.Proposition cp : exercise.getCorrectAnswers()) {
            final Qcm.Proposition p = adapter.getItem(i);
            // The copy carries the item's model but the correct answer's own truth, so sameAs can
            // differ only on the other fields, never on the truth flag.
            final Qcm.Proposition clone = new Qcm.Proposition();
            clone.fillAsModel(p);
            clone.setTruth(cp.getTruth());

            p.setTruth(cp.sameAs(clone));
            i++;
        }
    }

    @Override
    protected PropositionAdapter createAdapter() {
        PropositionAdapter adapter = new PropositionAdapter(getItemLayout()) {

            @Override
            protected void onPropositionChanged(List exercise, Qcm.Proposition p, int position) {
                Log.d("OrderablePpView", "proposition_changed");
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
                // Routes every bind through bindProposition so drag handles are wired and shown or
                // hidden each time a row is bound.
                bindProposition((PropositionViewHolder) viewHolder, position);
            }

            @Override
            protected void onApplyItemColor(PropositionViewHolder h, int position, int replacementColor) {
                super.onApplyItemColor(h, position, replacementColor);
                // Only the three correction colors re-enable focus and clicks on the text field;
                // any other color leaves it as the base set it.
                if (replacementColor == failureColorCode || replacementColor == missedColorCode || replacementColor == successColorCode) {
                    h.editText.setFocusableInTouchMode(true);
                    h.editText.setFocusable(true);
                    h.editText.setClickable(true);
                    h.editText.setFocusableInTouchMode(true);
                }

                // On failure, the error first shows the correct answer's label when it has one;
                // then an unlabelled item gets the text "(n)✘" and a labelled one has its error
                // replaced by "(n)", n being findCorrectAnswerIndex plus one, e.g. index 0 gives
                // "(1)".
                if (isDisplayGoodAnswerOnCorrection()) {
                    final Qcm.QcmEntity cp = exercise.getCorrectAnswer(position);
                    final Qcm.QcmEntity ap = getItem(position);
                    String msg = cp.getLabel();
                    if (replacementColor == failureColorCode) {
                        if (!TextUtils.isEmpty(cp.getLabel())) {
                            if (TextUtils.isEmpty(msg)) {
                                final int index = findCorrectAnswerIndex(position);
                                h.editText.setError("(" + (index + 1) + ")");
                            } else
                                h.editText.setError(msg);
                        }

                        if (TextUtils.isEmpty(ap.getLabel())) {
                            final int index = findCorrectAnswerIndex(position);
                            h.editText.setText("(" + (index + 1) + ")\u2718");
                        } else {
                            final int index = findCorrectAnswerIndex(position);
                            h.editText.setError("(" + (index + 1) + ")");
                        }

                    } else if (replacementColor == successColorCode && TextUtils.isEmpty(ap.getLabel())) {
                        final int index = findCorrectAnswerIndex(position);
                        h.editText.setText("(" + (index + 1) + ")" + "\u2714");
                        h.editText.setError(null);
                    } else
                        h.editText.setError(null);
                } else
                    h.editText.setError(null);
            }

            @Override
            public void bindProposition(final PropositionViewHolder holder, int position) {
                super.bindProposition(holder, position);
                // Both views are optional in the item layout; the null checks allow layouts that
                // have neither.
                View vd = holder.getView().findViewById(IdRes.dragHandle);
                View vt = holder.getView().findViewById(IdRes.dragArea);
                View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A drag starts as soon as the finger goes down rather than after a long
                        // press; returning false lets the touch continue to other handlers.
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                            itemTouchHelper.startDrag(holder);
                        return false;
                    }
                };
                if (vd != null)
                    vd.setOnTouchListener(onTouchListener);
                if (vt != null)
                    vt.setOnTouchListener(onTouchListener);

                // When dragging is disabled the handles are removed with GONE, though their touch
                // listeners stay attached.
                if (vd != null)
                    vd.setVisibility(isDragEnabled() ? VISIBLE : GONE);
                if (vt != null)
                    vt.setVisibility(isDragEnabled() ? VISIBLE : GONE);
            }

            @Override
            protected void onPropositionChecked(PropositionViewHolder pHolder, int position, CompoundButton buttonView, boolean isChecked) {
                Log.d("OrderablePpView", "proposition_checked");
            }


        };

        // No selection and no check boxes, so the order of the items is the only answer input.
        adapter.setSelectionMode(PropositionAdapter.SelectionMode.NONE);
        adapter.setCheckable(false);
        return adapter;
    }

    /**
     * Returns the cached result if any, and null when there is no adapter, exercise or
     * proposition. Listeners are detached and input disabled before coloring so the graded order
     * cannot change afterwards.
     */
    @Override
    public ExerciseView.ExerciseResult getResult() {
        if (result != null)
            return result;
        else if (adapter == null || exercise == null || !exercise.hasProposition())
            return null;
        if (!exercise.isTreated())
            syncTruthWithCorrectAnswers();

        setExerciseStateChangeListener(null);
        adapter.setPropositionStateChangeListener(null);
        adapter.setInputEnabled(false);
        final List<Qcm.Proposition> correctAnswers = exercise.getCorrectAnswers();
        final List<Qcm.Proposition> answers = exercise.getAnswers();
        int i = 0;
        for (Qcm.Proposition cp : correctAnswers) {
            // Stops at the shorter of the two lists, e.g. 4 correct answers and 3 answers color
            // only indices 0 to 2.
            if (answers.size() <= i)
                break;
            final Qcm.Proposition p = answers.get(i);
            final boolean answerTruth = p.getTruth();
            // Items judged correct turn black first, so with the delayed path they stay black for
            // 200 ms before their correction color appears.
            if (answerTruth)
                adapter.setItemColor(i, Color.BLACK);

            pendingCorrection = createAnswerRunnable(i, answerTruth, cp.getTruth());
            if (exercise.isTreated())
                postDelayed(pendingCorrection, 200);
            else
                pendingCorrection.run();
            i++;
        }
        // Cached so later calls return this same object without recoloring the items.
        result = new ExerciseResult(exercise);
        return result;
    }

    public int getItemLayout() {
        return itemLayout <= 0 ? LayoutRes.orderableItem : itemLayout;
    }

    @Override
    public void setExercise(Exercise exercise) {
        super.setExercise(exercise);
    }

    @Override
    public void setImageLoader(ImageLoader imageLoader) {
        // Passed straight to the adapter, which does the image loading.
        adapter.setImageLoader(imageLoader);
    }

    /**
     * Read by createAdapter through getItemLayout, so it only affects an adapter created after
     * this call.
     */
    public void setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
    }

}
