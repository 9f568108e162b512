/*
 * Wraps a package as a survey: from reads the survey definition from the package's summary extras
 * once, rejects packages without one, and keeps it beside the package. Every QPackage method
 * forwards to the wrapped package, while the survey getters read the stored definition, so later
 * edits of the summary extra are not seen by an existing Survey.
 */
package com.quasatro.survey.core.entities;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * A package played as a survey: its summary extra "quasatro_survey" holds the form to fill, the
 * repositories of the responses and whether the players stay anonymous.
 */
public class Survey implements QPackage {
    public static final String EXTRA_SURVEY = "quasatro_survey";

    final QPackage qPackage;
    final Definition definition;

    /**
     * form may be null and repositories may come back null from the extra; from and getForm cover
     * both.
     */
    static class Definition {
        Form form;
        List<Repository> repositories = new ArrayList<>();
        boolean anonymous;
    }

    Survey(QPackage qPackage, Definition definition) {
        this.qPackage = qPackage;
        this.definition = definition;
    }

    public static Survey from(QPackage qPackage) throws InvalidSurveyException {
        Definition definition = qPackage.getSummary().getExtras().get(EXTRA_SURVEY, Definition.class);
        // A missing definition is the only rejection here; a definition with no form or
        // repositories is accepted.
        if (definition == null)
            throw new InvalidSurveyException("The package " + qPackage.getUriString() + " is not a survey");
        // Normalized so getRepositoryCount and getRepository never meet a null list.
        if (definition.repositories == null)
            definition.repositories = new ArrayList<>();
        return new Survey(qPackage, definition);
    }

    public Form getForm() {
        // A missing form gives a fresh empty Form on each call, so values set on it are not kept.
        return definition.form != null ? definition.form : new Form(null);
    }

    public int getRepositoryCount() {
        return definition.repositories.size();
    }

    public Repository getRepository(int index) {
        // An index outside 0 to getRepositoryCount() - 1 throws IndexOutOfBoundsException.
        return definition.repositories.get(index);
    }

    public boolean isAnonymous() {
        return definition.anonymous;
    }

    @Override
    public QSummary getSummary() {
        return qPackage.getSummary();
    }

    @Override
    public Questionnaire getQuestionnaire() {
        return qPackage.getQuestionnaire();
    }

    @Override
    public String getUriString() {
        return qPackage.getUriString();
    }

    @Override
    public String getName() {
        return qPackage.getName();
    }

    @Override
    public QSystem getSystem() {
        return qPackage.getSystem();
    }

    @Override
    public Resource getResource() {
        return qPackage.getResource();
    }

    @Override
    public int getSupportedOperationFlags() {
        return qPackage.getSupportedOperationFlags();
    }

    @Override
    public long lastModifiedAt() {
        return qPackage.lastModifiedAt();
    }

    @Override
    public long length() {
        return qPackage.length();
    }

    @Override
    public boolean delete() {
        return qPackage.delete();
    }

    public static class InvalidSurveyException extends Exception {
        public InvalidSurveyException(String message) {
            super(message);
        }
    }
}
