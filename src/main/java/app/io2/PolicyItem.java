/*
 * Holds a policy entry's id, icon URI, title and description as passed to the constructor, and
 * returns them unchanged from the PolicyEntry getters. getPolicy delegates to the wrapped
 * MarksPolicyDefinition for a given questionnaire. write serializes only that definition's
 * description.
 */
package app.io2;

import marks.PolicyEntry;

import serialization.DataWriter;

import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.MarksPolicy;
import com.quasatro.core.interfaces.MarksPolicyDefinition;

import java.io.IOException;

public class PolicyItem implements PolicyEntry {
    String description;
    String id;
    String title;
    String iconUri;
    MarksPolicyDefinition policyDefinition;

    public PolicyItem(String id, String iconUri, String title, String description, MarksPolicyDefinition policyDefinition) {
        this.description = description;
        this.id = id;
        this.title = title;
        this.iconUri = iconUri;
        this.policyDefinition = policyDefinition;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIconUri() {
        return iconUri;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public MarksPolicy getPolicy(Questionnaire questionnaire) {
        return policyDefinition.getPolicy(questionnaire);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean write(DataWriter s) throws IOException {
        // Writes null when the definition has no description, otherwise its String.valueOf form.
        // The item's own id, title, icon and description fields are not written.
        s.writeString(policyDefinition.getDescription() == null ? null : String.valueOf(policyDefinition.getDescription()));
        // Reports success unconditionally; write failures surface only as IOException.
        return true;
    }
}
