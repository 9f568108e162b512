/*
 * Colours and annotates each graded row of an ExerciseAnswerView, reading its colours, no-answer
 * message and exercise from that view. A row with the failure colour shows the no-answer message
 * if its label is empty, and gets the expected answer plus any case-sensitivity note as its field
 * error. A row with the warning colour shows the no-answer message, and every other row has its
 * error cleared.
 */
package com.android.quasatro.core.uis.views;

import proposition.PropositionAdapter;
import res.StringRes;
import utils.StringUtils;
import com.quasatro.core.entities.Qcm;

class CorrectionAdapter extends PropositionEditableRecycleView.PropositionAdapter {
    final ExerciseAnswerView exerciseView;

    CorrectionAdapter(ExerciseAnswerView exerciseView) {
        exerciseView.super();
        this.exerciseView = exerciseView;
    }

    @Override
    protected void onApplyItemColor(PropositionAdapter.PropositionViewHolder holder, int position, int correction) {
        super.onApplyItemColor(holder, position, correction);

        if(correction == exerciseView.failureColor){
            if(StringUtils.isEmpty(propositions.get(position).getLabel())){
                String errorMessage = this.exerciseView.noAnswerErrorMessage;
                holder.editText.setText(errorMessage);
            }
            String hint = this.exerciseView.exercise.getCorrectAnswer(position).getLabel();
            if(this.exerciseView.exercise.isCaseSensitive()){
                String caseSensitiveHint =  "["+this.exerciseView.getContext().getString(StringRes.CASE_SENSITIVE_HINT)+"]";
                hint = hint + "\n" +caseSensitiveHint;
            }
            // With display turned off the hint becomes null, so setError clears the error instead
            // of showing the answer.
            hint = this.exerciseView.isDisplayGoodAnswerOnCorrection()? hint : null;
            holder.editText.setError(hint);
        }
        else {
            if(correction == exerciseView.warningColor) {
                holder.editText.setText(this.exerciseView.noAnswerErrorMessage);
            }
            holder.editText.setError(null);
        }
    }
}
