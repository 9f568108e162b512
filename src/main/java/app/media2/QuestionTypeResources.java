/*
 * Maps a question type name to its string or drawable resource id. Descriptions, labels, names and
 * icons each switch over open, fill_in_each_blank, match_each_column, enumerate_each, auto and
 * put_in_order. An unknown type falls back to the auto resource, or for icons to the default one.
 * The helpers that take a Qcm treat a null Qcm as "auto". Answer-state texts also depend on the
 * state code and, for match_each_column, on whether the number of propositions is even.
 */
package app.media2;

import app.io2.ImportCallbacks;
import app.resources2.DrawableIds;
import app.resources2.StringIds2;

import android.content.Context;

import com.quasatro.core.entities.Qcm;

public abstract class QuestionTypeResources {

    public static String getQcmTypeDescription(Context context, Qcm qcm){
        return context.getString(getTypeDescriptionResId(qcm != null ? qcm.getType() : "auto"));
    }

    public static String getTypeDescription(Context context, String type){
        return context.getString(getTypeDescriptionResId(type));
    }

    /**
     * type must not be null, because a switch on a null String throws NullPointerException. A name
     * that is not listed gives the auto description.
     */
    public static int getTypeDescriptionResId(String type){
        int res = StringIds2.type_description_auto;
        switch (type){
            case "open": res = StringIds2.type_description_open; break;
            case "fill_in_each_blank": res = StringIds2.type_description_fill_in_each_blank; break;
            case "match_each_column": res = StringIds2.type_description_match_each_column; break;
            case "enumerate_each": res = StringIds2.type_description_enumerate_each; break;
            case "auto": res = StringIds2.type_description_auto; break;
            case "put_in_order": res = StringIds2.type_description_put_in_order; break;
        }

        return res;
    }

    public static String getTypeLabel(Context context, String type){
        return context.getString(getTypeLabelResId(type));
    }

    /**
     * Uses the type name resource, not the label resource that getTypeLabel uses.
     */
    public static String getQcmTypeLabel(Context context, Qcm qcm){
        return getTypeLabelFromName(context, qcm != null ? qcm.getType() : "auto");
    }

    public static String getTypeLabelFromName(Context context, String type){
        return context.getString(getTypeNameResId(type));
    }

    /**
     * A name that is not listed gives the auto label. A null type throws, as in the other
     * switches.
     */
    public static int getTypeLabelResId(String type){
        int res = StringIds2.type_label_auto;
        switch (type){
            case "open": res = StringIds2.type_label_open; break;
            case "fill_in_each_blank": res = StringIds2.type_label_fill_in_each_blank; break;
            case "match_each_column": res = StringIds2.type_label_match_each_column; break;
            case "enumerate_each": res = StringIds2.type_label_enumerate_each; break;
            case "auto": res = StringIds2.type_label_auto; break;
            case "put_in_order": res = StringIds2.type_label_put_in_order; break;
        }

        return res;
    }

    /**
     * A name that is not listed gives the auto name. This is the id that getTypeLabelFromName
     * reads.
     */
    public static int getTypeNameResId(String type){
        int res = StringIds2.type_name_auto;
        switch (type){
            case "open": res = StringIds2.type_name_open; break;
            case "fill_in_each_blank": res = StringIds2.type_name_fill_in_each_blank; break;
            case "match_each_column": res = StringIds2.type_name_match_each_column; break;
            case "enumerate_each": res = StringIds2.type_name_enumerate_each; break;
            case "auto": res = StringIds2.type_name_auto; break;
            case "put_in_order": res = StringIds2.type_name_put_in_order; break;
        }

        return res;
    }

    public static String getAnswerStateLabel(Context context, ImportCallbacks.AnswerState answerState){
        return context.getString(getAnswerStateResId(answerState));
    }

    public static int getQcmTypeIconRes(Qcm qcm) {
        String type = qcm != null ? qcm.getType() : "auto";
        return getTypeIconRes(type);
    }

    /**
     * A state that has no Qcm gets the default text. Code 889 chooses between two texts: one for
     * select-style types (null, auto, select_all, select_each) and one for every other type.
     */
    public static int getAnswerStateResId(ImportCallbacks.AnswerState answerState){
        Qcm qcm = answerState instanceof ImportCallbacks.QcmAnswerState ? ((ImportCallbacks.QcmAnswerState) answerState).getQcm(): null;

        if (qcm==null)
            return StringIds2.answer_state_default;

        if (answerState.getCode() == 889){
            return qcm.getType() == null
                    || "auto".equals(qcm.getType())
                    || "select_all".equals(qcm.getType())
                    || "select_each".equals(qcm.getType())
                    ? StringIds2.answer_state_889_select_type : StringIds2.answer_state_889_other_type;
        }

        int res = StringIds2.answer_state_default;

        // Reached only with a code other than 889. A null type throws NullPointerException here,
        // while the 889 branch accepts null.
        switch (qcm.getType()){
            case "fill_in_each_blank": res = StringIds2.answer_state_fill_in_each_blank; break;
            // The text depends on whether the number of propositions is even: 6 propositions give
            // the even text and 5 give the odd text.
            case "match_each_column": res = qcm.getPropositionCount() % 2 == 0? StringIds2.answer_state_match_each_column_even : StringIds2.answer_state_match_each_column_odd; break;
            case "open": res = StringIds2.answer_state_open; break;
            case "enumerate_each": res = StringIds2.answer_state_enumerate_each; break;
            case "put_in_order": res = StringIds2.answer_state_put_in_order; break;
            default: res = StringIds2.answer_state_default; break;
        }

        return res;
    }

    /**
     * auto has its own icon, and a name that is not listed gives ic_type_default.
     * getQcmTypeIconRes turns a null Qcm into "auto".
     */
    public static int getTypeIconRes(String type){
        int res = DrawableIds.ic_type_default;
        switch (type){
            case "open": res = DrawableIds.ic_type_open; break;
            case "fill_in_each_blank": res = DrawableIds.ic_type_fill_in_each_blank; break;
            case "match_each_column": res = DrawableIds.ic_type_match_each_column; break;
            case "enumerate_each": res = DrawableIds.ic_type_enumerate_each; break;
            case "auto": res = DrawableIds.ic_type_auto; break;
            case "put_in_order": res = DrawableIds.ic_type_put_in_order; break;
        }

        return res;
    }
}
