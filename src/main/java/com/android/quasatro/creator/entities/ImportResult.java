/*
 * Holds the outcome of an import: the Qcm list, the resource entries of the source package, the
 * contributors, a source type tag, extra values and any exception. Collection fields may be null,
 * so the count and has methods check for null, and extras is replaced by an empty Bundle when none
 * is given. The constructors chain down to the six-argument one and fill the missing arguments
 * with nulls, except the one-argument form, which uses empty lists.
 */
package com.android.quasatro.creator.entities;

import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ImportResult {

    public final List<Qcm> qcmList;
    public final List<QPackage.Section.Entry> resourceEntries;
    public final List<Author> contributors;
    public final Bundle extras;
    public final String sourceType;
    public final Throwable exception;
    public ImportResult(List<Qcm> contents) {
        // The resource and contributor lists start empty here, while the two-argument form below
        // leaves contributors null.
        this(contents, new ArrayList(), new ArrayList(), null, null);
    }

    public ImportResult(List<Qcm> contents, List<QPackage.Section.Entry> resources) {
        this(contents, resources, null, null, null);
    }

    public ImportResult(List<Qcm> contents, List<QPackage.Section.Entry> resources, List<Author> contributors, String sourceType) {
        this(contents, resources, contributors, sourceType, null);
    }
    public ImportResult(List<Qcm> contents, List<QPackage.Section.Entry> resources, List<Author> contributors, String sourceType, Bundle extras) {
        this(contents, resources, contributors, sourceType, extras, null);
    }

    public ImportResult(List<Qcm> contents, List<QPackage.Section.Entry> resources, List<Author> contributors, String sourceType, Bundle extras, Exception exception) {
        this.qcmList = contents;
        this.resourceEntries = resources;
        this.contributors = contributors;
        // Extras is never null, so callers can read from it without a check.
        this.extras = extras == null? new Bundle() : extras;
        this.sourceType = sourceType;
        this.exception = exception;
    }
    public int contentLength () {
        return this.qcmList != null? this.qcmList.size() : 0;
    }
    public int contributorLength () {
        return this.contributors != null? this.contributors.size() : 0;
    }
    public QPackage getSource () {
        // The source package is taken from the first resource entry's container, and is null when
        // there are no entries.
        return this.hasResources()? this.resourceEntries.get(0).getContainer() : null;
    }
    public boolean hasContent () {
        return this.qcmList != null && !this.qcmList.isEmpty();
    }
    public boolean hasContributors () {
        return this.contributors != null && !this.contributors.isEmpty();
    }
    public boolean hasEncounteredException () {
        return this.exception != null;
    }
    public boolean hasResources () {
        return this.resourceEntries != null && !this.resourceEntries.isEmpty();
    }

    public int resourceEntryLength () {
        return this.resourceEntries != null? this.resourceEntries.size () : 0;
    }


}
