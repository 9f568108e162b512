/*
 * Search adapter over a questionnaire's QCMs. search scans each QCM for the first question,
 * proposition or comment whose label contains the query, ignoring case, and records which kind
 * matched in matchOffsets, keyed by result position. buildRowValues reads that offset to build a
 * title trace, a highlighted description and the question image for each row. createBindingSpec
 * binds those three values to the row layout, rendering the description as HTML. search must run
 * before buildRowValues so that the offsets match the result list.
 */
package app.media2;

import app.binding.BindingSpec;
import app.binding.ImageTextBinder;
import data.DataManager;
import images.ImageLoader;
import app.resources2.IdIds;
import app.resources2.LayoutIds;
import app.resources2.StringIds2;
import widgets.SearchHelper;
import utils.StringUtils;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QcmFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class QcmSearchAdapter extends SearchHelper.BaseRowAdapter implements SearchHelper.SearchableAdapter {

    Questionnaire questionnaire;
    Context context;
    ImageLoader imageLoader;
    String highlightText = "";

    /**
     * Raw map from result position (Integer) to the match offset encoded as described above
     * search.
     */
    HashMap matchOffsets = new HashMap();

    public QcmSearchAdapter(Context context, QcmFile qcmFile) {
        this(context, qcmFile.getQuestionnaire(), DataManager.getImageLoader(qcmFile));
    }

    public QcmSearchAdapter(Context context, Questionnaire questionnaire, ImageLoader imageLoader) {
        this.questionnaire = questionnaire;
        this.context = context;
        this.imageLoader = imageLoader;
    }


    /**
     * Finds the first occurrence of word at or after startAt, ignoring case, and wraps the
     * original-case slice in a bold, tinted span. For example, "Heart rate" with "RATE" gives
     * index 6 and endAt 10, so only "rate" is wrapped. Text without a match comes back unchanged.
     */
    private String highlight(String txt, String word, int startAt) {
        int index = txt.toLowerCase().indexOf(word.toLowerCase(), startAt);
        if (index < 0) // word not found
            return txt;

        int endAt = index + word.length();
        String pre = txt.substring(0, index);
        String post = txt.substring(endAt);


        return pre + ("<span style='background-color: #11FFFF00'><b>" + txt.substring(index, endAt) + "</b></span>") + post;
    }

    @Override
    public BindingSpec createBindingSpec() {
        // Column names map to view ids by position: title, description, then picture.
        return new ImageTextBinder(context, LayoutIds.search_result_item, null, getColumnNames(), new int[]{IdIds.title, IdIds.description, IdIds.picture}, 2) {
            @Override
            public void bindImage(ImageView target, String value) {

                // An empty value, or no image loader, hides the picture instead of leaving a blank
                // slot.
                if (StringUtils.isEmpty(value)) {
                    target.setVisibility(View.GONE);
                } else {
                    if (QcmSearchAdapter.this.imageLoader != null) {

                        target.setVisibility(View.VISIBLE);
                        QcmSearchAdapter.this.imageLoader.load(value, target);
                    } else
                        target.setVisibility(View.GONE);
                }

            }

            @Override
            public void bindText(TextView target, String value) {

                // Parsed as HTML so the span markup from highlight shows as styling. An empty
                // value hides the view.
                target.setVisibility(StringUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
                target.setText(Html.fromHtml(value));
            }
        };
    }

    @Override
    public boolean isSelectable(String key) {
        return false;
    }

    @Override
    public boolean isExpandable(String key) {
        return false;
    }

    @Override
    public SearchHelper.SelectionHandler getSelectionHandler() {
        return this;
    }

    /**
     * This order must match both the id array in createBindingSpec and the array returned by
     * buildRowValues.
     */
    @Override
    public String[] getColumnNames() {
        return new String[]{
                "title",
                "description",
                "picture"
        };
    }

    @Override
    protected Object[] buildRowValues(int position, List searchResults, String text) {
        // With no results a single placeholder row appears: the empty title hides, the description
        // shows the empty-search message and the picture hides.
        highlightText = text;
        String icon = "";
        if (searchResults == null || searchResults.isEmpty())
            return new Object[]{
                    icon,
                    context.getString(StringIds2.search_empty) + "...",
                    ""
            };

        Qcm qcm = (Qcm) searchResults.get(position);
        // The trace shows a 1-based number, so the QCM at questionnaire index 2 shows as question
        // 3.
        int index = this.questionnaire.getQcms().indexOf(qcm);

        String trace = context.getString(StringIds2.question) + " " + (index + 1) + " / ";

        String info = qcm.getQuestion().getLabel();
        int matchId = 0;
        try {
            // If no offset is stored for this position, unboxing null throws. The catch then
            // leaves the question label and the bare trace.
            matchId = (Integer) matchOffsets.get(position);

            if (matchId == 0) {// question match
                trace += " " + context.getString(StringIds2.search_in_question);
            } else if (matchId < 0) {
                trace += " " + context.getString(StringIds2.search_in_comment);
                info = ((Qcm) searchResults.get(position)).getComment(-matchId - 1).getLabel();
            } else if (matchId >= 2) {

                trace += " " + context.getString(StringIds2.search_in_proposition) + "(" + (matchId - 1) + ")";
                info = ((Qcm) searchResults.get(position)).getProposition(matchId - 2).getLabel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The description is highlighted from its start. The picture is always the question's
        // image, whatever part matched.
        return new Object[]{
                trace,
                highlight(info, text, 0),
                ((Qcm) searchResults.get(position)).getQuestion().getImageUri()
        };
    }


    // match offsets: 0 for the question, 2 + index for a proposition, -(1 + index) for a comment
    @Override
    protected List search(String text) {

        List list = new ArrayList();
        // Lowercasing the query here and each label below makes contains ignore case.
        final String txt = text.toLowerCase();
        int idx = 0;
        for (Qcm qcm : questionnaire.getQcms()) {


            // The question is checked first, and continue skips propositions and comments, so each
            // QCM appears at most once.
            if (qcm.getQuestion() != null && qcm.getQuestion().getLabel() != null && qcm.getQuestion().getLabel().toLowerCase().contains(txt)) {


                list.add(qcm);
                // question match
                matchOffsets.put(list.size() - 1, 0);
                continue;
            }
            // idx counts propositions for this QCM. It becomes -1 on a match so the comment scan
            // below is skipped.
            idx = 0;
            for (Qcm.Proposition p : qcm.getPropositions()) {
                if (p != null && p.getLabel() != null && p.getLabel().toLowerCase().contains(txt)) {

                    list.add(qcm);

                    // list.size() - 1 is the result position of the QCM just added, which
                    // buildRowValues later looks up.
                    matchOffsets.put(list.size() - 1, 2 + idx);
                    idx = -1;
                    break;
                }
                ++idx;
            }

            // Without a proposition match idx equals the proposition count, not -1, so comments
            // are searched only in that case.
            if (qcm.hasComment() && idx != -1) {
                idx = 0;
                for (Qcm.Comment p : qcm.getComments()) {
                    if (p != null && p.getLabel() != null && p.getLabel().toLowerCase().contains(txt)) {

                        list.add(qcm);

                        matchOffsets.put(list.size() - 1, -(1 + idx));
                        idx = -1;
                        break;
                    }
                    ++idx;
                }
            }

        }


        return list;
    }
}
