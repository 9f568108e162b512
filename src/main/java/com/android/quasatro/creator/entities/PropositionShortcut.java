/*
 * Holds a named, reusable group of Qcm propositions with a description and a creation time, read
 * from and written to JSON through JsonConverter. toString gives the JSON form, and from parses it
 * back.
 */
package com.android.quasatro.creator.entities;

import json.JsonConverter;

import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;

public class PropositionShortcut {
    long lastModified;
    String name, description;
    List<Qcm.Proposition> propositions;

    public PropositionShortcut () {
        // Set once when the object is constructed, and no method here updates it later.
        lastModified = System.currentTimeMillis();
        propositions = new ArrayList<>();
    }

    public static PropositionShortcut from(String str) {
        return new JsonConverter().fromJson(str, PropositionShortcut.class);
    }

    public void addProposition (Qcm.Proposition p) {
        getPropositions().add(p);
    }

    public String getDescription() {
        return description;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    public List<Qcm.Proposition> getPropositions() {

        // The field can be null, for example after setPropositions(null), so it is recreated as an
        // empty list, which keeps addProposition and hasProposition free of null checks.
        if(this.propositions == null)  propositions = new ArrayList<>();
        return propositions;
    }

    public boolean hasProposition () {
        return !getPropositions().isEmpty();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPropositions(List<Qcm.Proposition> propositions) {
        this.propositions = propositions;
    }
    @Override
    public String toString() {
        return new JsonConverter().toJson(this);
    }
}
