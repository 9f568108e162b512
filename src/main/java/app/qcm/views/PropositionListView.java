package app.qcm.views;

import android.content.Context;
import android.view.View;

import com.android.quasatro.core.uis.views.PropositionEditableRecycleView;
import com.quasatro.core.entities.Qcm;

import proposition.PropositionAdapter.PropositionViewHolder;
import res.R;

/**
 * The editor's list of propositions: each row shows its image and sound buttons when the
 * question type allows media, and its clue button when the type supports clues.
 */
public class PropositionListView extends PropositionEditableRecycleView {
    boolean mediaSectionEnable = true;
    boolean supportClueIndicator;

    public PropositionListView(Context context) {
        super(context, null);
    }

    public void setMediaSectionEnable(boolean enable) {
        mediaSectionEnable = enable;
        refresh();
    }

    public void setSupportClueIndicator(boolean support) {
        supportClueIndicator = support;
        refresh();
    }

    /**
     * The row of the proposition at the position, or null when it is not laid out.
     */
    public PropositionViewHolder findViewHolder(int position) {
        return (PropositionViewHolder) findViewHolderForAdapterPosition(position);
    }

    @Override
    public void onBindViewHolder(PropositionViewHolder v, Qcm.Proposition item, int position) {
        super.onBindViewHolder(v, item, position);
        int media = mediaSectionEnable ? View.VISIBLE : View.GONE;
        if (v.imageView != null)
            v.imageView.setVisibility(media);
        show(v.getView().findViewById(R.id.btProposalSound), media);
        show(v.getView().findViewById(R.id.btAddClue), supportClueIndicator ? View.VISIBLE : View.GONE);
    }

    static void show(View view, int visibility) {
        if (view != null)
            view.setVisibility(visibility);
    }
}
