/*
 * Holds one multiple-choice item as a question entity, ordered lists of propositions and comments,
 * limits on how many propositions an exercise shows, a randomization mode and free extras.
 * Question, Comment and Proposition share the QcmEntity base, so getEntities, getResourceUris and
 * isBlank treat all parts alike. fillAsModel merges a model qcm into this one entity by entity and
 * keeps each side's signature. The opt methods grow the lists on demand so that indexes line up
 * with the model. Copying and Parcel transport both serialize the whole qcm to JSON with
 * JsonConverter and read the text back.
 */
package com.quasatro.core.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasatro.core.interfaces.Callback;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.Pair;
import com.quasatro.core.utils.ToolKits;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import json.JsonConverter;

/**
 * One question of a questionnaire: its question, its propositions (the truths mark the expected
 * ones) and its comments.
 */
public class Qcm implements Parcelable {

    /**
     * Test.choosePropositions reads these three values from propositionRandomizationType. A null
     * or any other value acts like "if_needed" there: candidates are shuffled for picking but
     * shown in their stored order.
     */
    public static final String PROPOSITION_RANDOMIZATION_TYPE_ALWAYS = "always";
    public static final String PROPOSITION_RANDOMIZATION_TYPE_IF_NEEDED = "if_needed";
    public static final String PROPOSITION_RANDOMIZATION_TYPE_NEVER = "never";

    String id;
    /**
     * Each instance generates its own, including through the default constructor. fillAsModel
     * never copies it, so a filled qcm keeps its own signature.
     */
    String signature = ToolKits.generateID();
    /**
     * The type of a new question is "auto" (the question type resources read one for every qcm).
     */
    String type = "auto";
    Question question = new Question();
    List<Proposition> propositions = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    /**
     * Zero means no limit in Test.choosePropositions. fillAsModel treats zero as unset and then
     * takes the model's value.
     */
    int maxPropositionPerExercise;
    /**
     * The same zero rule applies here, to propositions whose truth is set.
     */
    int maxTruePropositionPerExercise;
    String propositionRandomizationType;
    Bundle extras = new Bundle();

    public Qcm() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSignature() {
        return signature;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isType(String type) {
        // Objects.equals makes a null type match only a null argument, so isType(null) is true
        // when no type is set.
        return Objects.equals(this.type, type);
    }

    public boolean isTypeOpen() {
        return isType("open");
    }

    /**
     * Several propositions may be chosen, unless the type asks for a single one.
     */
    public boolean isTypeMultiple() {
        // Any type other than "single" or "open" counts as multiple, including the default "auto"
        // and a null type.
        return !isType("single") && !isTypeOpen();
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public List<Proposition> getPropositions() {
        // Returns the live list, so edits made through it change this qcm.
        return propositions;
    }

    public void setPropositions(List<Proposition> propositions) {
        // The list is copied, so later changes to the caller's list do not reach this qcm. A null
        // list resets to an empty one.
        this.propositions = propositions != null ? new ArrayList<>(propositions) : new ArrayList<>();
    }

    public Proposition getProposition(int index) {
        return propositions.get(index);
    }

    /**
     * Gives the proposition at index, adding blank ones up to it when the list is shorter.
     */
    public Proposition optProposition(int index) {
        // For example, index 2 on an empty list adds three blank propositions and returns the last
        // of them.
        while (propositions.size() <= index)
            propositions.add(new Proposition());
        return propositions.get(index);
    }

    public int getPropositionCount() {
        return propositions.size();
    }

    public boolean hasProposition() {
        return !propositions.isEmpty();
    }

    public int indexOfProposition(Proposition proposition) {
        return propositions.indexOf(proposition);
    }

    public List<Comment> getComments() {
        return comments;
    }

    public Comment getComment(int index) {
        return comments.get(index);
    }

    public Comment getFirstComment() {
        // Returns null on an empty list instead of throwing.
        return comments.isEmpty() ? null : comments.get(0);
    }

    /**
     * Gives the comment at index, adding blank ones up to it when the list is shorter.
     */
    public Comment optComment(int index) {
        while (comments.size() <= index)
            comments.add(new Comment());
        return comments.get(index);
    }

    public void addComment(Comment comment) {
        comments.add(comment);
    }

    public void clearComments() {
        comments.clear();
    }

    public boolean hasComment() {
        return !comments.isEmpty();
    }

    public int indexOfComment(Comment comment) {
        return comments.indexOf(comment);
    }

    public int getMaxPropositionPerExercise() {
        return maxPropositionPerExercise;
    }

    public void setMaxPropositionPerExercise(int max) {
        this.maxPropositionPerExercise = max;
    }

    public int getMaxTruePropositionPerExercise() {
        return maxTruePropositionPerExercise;
    }

    public void setMaxTruePropositionPerExercise(int max) {
        this.maxTruePropositionPerExercise = max;
    }

    public String getPropositionRandomizationType() {
        return propositionRandomizationType;
    }

    public void setPropositionRandomizationType(String type) {
        this.propositionRandomizationType = type;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    /**
     * True when one of the propositions is to be typed with its exact case.
     */
    public boolean isCaseSensitive() {
        // Stops at the first case-sensitive proposition; an empty list gives false.
        for (Proposition p : propositions) {
            if (p.isCaseSensitive())
                return true;
        }
        return false;
    }

    /**
     * The question, then the propositions, then the comments.
     */
    public List<QcmEntity> getEntities() {
        List<QcmEntity> entities = new ArrayList<>();
        // A null question is skipped, so the list then starts with the propositions.
        if (question != null)
            entities.add(question);
        entities.addAll(propositions);
        entities.addAll(comments);
        return entities;
    }

    /**
     * Every media uri its entities point at.
     */
    public List<String> getResourceUris() {
        List<String> uris = new ArrayList<>();
        // Uris are added as they are, so two entities that share a uri give it twice, in entity
        // order.
        for (QcmEntity entity : getEntities())
            uris.addAll(entity.getUris());
        return uris;
    }

    public boolean isBlank() {
        // A qcm with no entities at all counts as blank. The extras, limits and type are not
        // checked.
        for (QcmEntity entity : getEntities()) {
            if (!entity.isBlank())
                return false;
        }
        return true;
    }

    public void fillAsModel(Qcm model, boolean overwrite) {
        fillAsModel(model, overwrite, null);
    }

    /**
     * Takes the content of model into this qcm, keeping this qcm's own id and signatures. Without
     * overwrite, only what is blank here is taken. Each (model entity, entity of this qcm) pair
     * that was filled goes to onEntityFilled.
     */
    public void fillAsModel(Qcm model, boolean overwrite, Callback<Pair<QcmEntity, QcmEntity>> onEntityFilled) {
        // type starts as "auto", so without overwrite the model's type is taken only after this
        // one was set to null.
        if (overwrite || type == null)
            type = model.type;
        if (overwrite || propositionRandomizationType == null)
            propositionRandomizationType = model.propositionRandomizationType;
        // Zero is read as unset, so a limit set to zero on purpose is still replaced by the
        // model's value, even without overwrite.
        if (overwrite || maxPropositionPerExercise == 0)
            maxPropositionPerExercise = model.maxPropositionPerExercise;
        if (overwrite || maxTruePropositionPerExercise == 0)
            maxTruePropositionPerExercise = model.maxTruePropositionPerExercise;
        // Extras are merged key by key: without overwrite, existing keys keep their values and
        // only missing keys are added.
        for (Map.Entry<String, Object> extra : model.extras.entrySet()) {
            if (overwrite || !extras.containsKey(extra.getKey()))
                extras.put(extra.getKey(), extra.getValue());
        }
        // A target is made to exist before the question is filled. With a null model question,
        // this still leaves a blank question in place.
        if (question == null)
            question = new Question();
        if (model.question != null && (overwrite || question.isBlank()))
            fillEntity(model.question, question, onEntityFilled);
        // Only overwrite trims the lists to the model's sizes. With 4 propositions here and 2 in
        // the model, the last 2 are removed and the first 2 overwritten. Without overwrite,
        // entries past the model's size stay.
        if (overwrite) {
            while (propositions.size() > model.propositions.size())
                propositions.remove(propositions.size() - 1);
            while (comments.size() > model.comments.size())
                comments.remove(comments.size() - 1);
        }
        for (int i = 0; i < model.propositions.size(); i++) {
            // optProposition grows the list so that index i exists. A filler created here is
            // blank, so it is always filled.
            Proposition target = optProposition(i);
            if (overwrite || target.isBlank()) {
                // Goes through Proposition.fillAsModel rather than fillEntity, so truth, evalType
                // and caseSensitive come along.
                target.fillAsModel(model.propositions.get(i));
                if (onEntityFilled != null)
                    onEntityFilled.onComplete(Pair.create(model.propositions.get(i), target));
            }
        }
        for (int i = 0; i < model.comments.size(); i++) {
            Comment target = optComment(i);
            // Comments use the shared helper, which fills the target and then reports the pair.
            if (overwrite || target.isBlank())
                fillEntity(model.comments.get(i), target, onEntityFilled);
        }
    }

    private static void fillEntity(QcmEntity model, QcmEntity target, Callback<Pair<QcmEntity, QcmEntity>> onEntityFilled) {
        // fillEntity leaves the target's signature as it is, so the callback gets two entities
        // with different signatures.
        target.fillEntity(model);
        if (onEntityFilled != null)
            onEntityFilled.onComplete(Pair.create(model, target));
    }

    /**
     * A copy with the same id and signatures.
     */
    public Qcm copy() {
        // Serializes this qcm to a JSON string with JsonConverter and parses it back as a new Qcm.
        // writeToParcel and CREATOR use the same round trip.
        return new JsonConverter().fromJson(new JsonConverter().toJson(this), Qcm.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole qcm travels as one JSON string, and CREATOR must read exactly that one string
        // back.
        dest.writeString(new JsonConverter().toJson(this));
    }

    public static final Creator<Qcm> CREATOR = new Creator<Qcm>() {
        @Override
        public Qcm createFromParcel(Parcel source) {
            return new JsonConverter().fromJson(source.readString(), Qcm.class);
        }

        @Override
        public Qcm[] newArray(int size) {
            return new Qcm[size];
        }
    };

    /**
     * A part of a qcm: a label with its media uris (by type: "images", "sounds" ...) and extras.
     */
    public static abstract class QcmEntity {
        /**
         * Each entity gets its own id at creation. fillEntity does not copy it; Proposition.clone
         * is the one path that carries it over.
         */
        String signature = ToolKits.generateID();
        String label;
        String text;
        /**
         * Holds one uri per media type key. The LinkedHashMap keeps insertion order, which getUris
         * follows.
         */
        Map<String, String> uriMap = new LinkedHashMap<>();
        Bundle extras = new Bundle();

        QcmEntity() {
        }

        QcmEntity(String label) {
            this.label = label;
        }

        public String getSignature() {
            return signature;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Map<String, String> getUriMap() {
            return uriMap;
        }

        public Collection<String> getUris() {
            // Returns a new list, so changing it does not change the map.
            return new ArrayList<>(uriMap.values());
        }

        public boolean isUriMapEmpty() {
            return uriMap.isEmpty();
        }

        public void clearUriMap() {
            uriMap.clear();
        }

        public String getImageUri() {
            return uriMap.get("images");
        }

        public void setImageUri(String uri) {
            putUri("images", uri);
        }

        public String getSoundUri() {
            return uriMap.get("sounds");
        }

        public void setSoundUri(String uri) {
            putUri("sounds", uri);
        }

        void putUri(String type, String uri) {
            // A null uri removes the entry for that type, so this method never stores null values.
            if (uri == null)
                uriMap.remove(type);
            else
                uriMap.put(type, uri);
        }

        public Bundle getExtras() {
            return extras;
        }

        public void putExtra(String key, Object value) {
            extras.put(key, value);
        }

        /**
         * No label and no media.
         */
        public boolean isBlank() {
            // text and extras play no part here: a label of only spaces with no media is blank.
            return (label == null || label.trim().isEmpty()) && uriMap.isEmpty();
        }

        /**
         * Records that the entity changed: it is then told apart from its earlier state.
         */
        public void notifyUpdated() {
            // Writes the current time under "updated_at" in extras, so filling another entity from
            // this one copies the stamp too.
            extras.put("updated_at", System.currentTimeMillis());
        }

        void fillEntity(QcmEntity model) {
            // Copies content but not the signature. uriMap gets a new map, so later putUri calls
            // on either entity stay apart.
            label = model.label;
            text = model.text;
            uriMap = new LinkedHashMap<>(model.uriMap);
            // extras is replaced with a Bundle constructed from the model's extras.
            extras = new Bundle(model.extras);
        }
    }

    public static class Question extends QcmEntity {
        public Question() {
        }

        public Question(String label) {
            super(label);
        }
    }

    public static class Comment extends QcmEntity {
        public Comment() {
        }

        public Comment(String label) {
            super(label);
        }

        /**
         * A copy of the given comment (or of any entity) with its own signature.
         */
        public Comment(QcmEntity model) {
            fillEntity(model);
        }
    }

    public static class Proposition extends QcmEntity implements Cloneable {
        /**
         * Marks a proposition as expected. Test.choosePropositions counts it against the true
         * limit and uses it for smart choice.
         */
        boolean truth;
        String evalType;
        boolean caseSensitive;

        public Proposition() {
        }

        public Proposition(String label) {
            super(label);
        }

        public Proposition(String label, boolean truth) {
            super(label);
            this.truth = truth;
        }

        public boolean getTruth() {
            return truth;
        }

        public void setTruth(boolean truth) {
            this.truth = truth;
        }

        public String getEvalType() {
            return evalType;
        }

        public void setEvalType(String evalType) {
            this.evalType = evalType;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        public void setCaseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }

        /**
         * Takes the label, media, extras, truth and evaluation settings of model.
         */
        public void fillAsModel(Proposition model) {
            fillEntity(model);
            truth = model.truth;
            evalType = model.evalType;
            caseSensitive = model.caseSensitive;
        }

        /**
         * Same label and same media as p.
         */
        public boolean sameAs(Proposition p) {
            // Truth, text, extras and evaluation settings are ignored, and a null p gives false.
            return p != null && Objects.equals(label, p.label) && Objects.equals(uriMap, p.uriMap);
        }

        @Override
        public Proposition clone() {
            Proposition clone = new Proposition();
            clone.fillAsModel(this);
            // Unlike fillAsModel, clone also keeps this proposition's signature.
            clone.signature = signature;
            return clone;
        }
    }
}
