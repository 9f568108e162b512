/*
 * Builds each row in code as a LinearLayout holding a CheckBox, with no layout resource; the row's
 * click handler looks the exercise up in the list when the click happens. Binding sets a 1-based
 * number and the question label, the checked state from isTreated and the selection shade, then
 * resets the box tint before the optional Highlighter runs. setSelection rebinds only the old and
 * new rows. The constructor's list is held as given, so its changes show once the adapter is
 * notified.
 */
package adapters;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import java.util.List;

/**
 * A test's exercises, one row each: its number and question, ticked once it is answered. The
 * selected row is shaded; a highlighter may tint the rows' boxes.
 */
public class ExerciseAdapter extends RecyclerView.Adapter<ExerciseAdapter.ViewHolder> {

    /**
     * An ARGB colour, translucent black, laid over the selected row.
     */
    static final int SELECTION_COLOR = 0x1F000000;

    public interface Listener {
        void onItemClick(View view, Exercise exercise, int position);
    }

    /**
     * Tints the row's box; false when it leaves the row as it is.
     */
    public interface Highlighter {
        boolean highlight(ViewHolder holder, Exercise exercise, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox checkBox;

        ViewHolder(View itemView, CheckBox checkBox) {
            super(itemView);
            this.checkBox = checkBox;
        }
    }

    final List<Exercise> exercises;
    Listener listener;
    Highlighter highlighter;
    /**
     * -1 means no row is selected.
     */
    int selection = -1;
    /**
     * Overwritten with each new box's tint; every bind resets the box to it.
     */
    ColorStateList defaultTint;

    public ExerciseAdapter(List<Exercise> exercises) {
        this.exercises = exercises;
    }

    public List<Exercise> getItems() {
        return exercises;
    }

    @Override
    public int getItemCount() {
        return exercises.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        CheckBox checkBox = new CheckBox(parent.getContext());
        // The row takes the clicks; the box only shows the state.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        defaultTint = CompoundButtonCompat.getButtonTintList(checkBox);
        row.addView(checkBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final ViewHolder holder = new ViewHolder(row, checkBox);
        row.setOnClickListener(v -> {
            // -1 while the row is being removed or not yet laid out, so the click is dropped.
            int position = holder.getAdapterPosition();
            if (listener != null && position >= 0)
                listener.onItemClick(v, exercises.get(position), position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Exercise exercise = exercises.get(position);
        Qcm.Question question = exercise.getQuestion();
        // Position 0 with the label "Sum" shows "1. Sum"; a missing question or label leaves "1.
        // ".
        holder.checkBox.setText((position + 1) + ". " + (question != null && question.getLabel() != null ? question.getLabel() : ""));
        holder.checkBox.setChecked(exercise.isTreated());
        // 0 is fully transparent, clearing the shade a recycled row may carry.
        holder.itemView.setBackgroundColor(position == selection ? SELECTION_COLOR : 0);
        // A recycled row first drops the tint it was given for another exercise.
        CompoundButtonCompat.setButtonTintList(holder.checkBox, defaultTint);
        // The boolean result is not used here.
        if (highlighter != null)
            highlighter.highlight(holder, exercise, position);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setHighlighter(Highlighter highlighter) {
        this.highlighter = highlighter;
    }

    public void setSelection(int position) {
        // Both the old and the new row are rebound so the shade moves: going from 2 to 5 notifies
        // 2 and 5, and passing -1 only clears the old row.
        int previous = selection;
        selection = position;
        if (previous >= 0)
            notifyItemChanged(previous);
        if (position >= 0)
            notifyItemChanged(position);
    }
}
