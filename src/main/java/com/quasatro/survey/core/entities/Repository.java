package com.quasatro.survey.core.entities;

/**
 * Where a survey's responses go, with the identity form its players fill.
 */
public class Repository {
    String uri;
    Form identities;

    Repository() {
    }

    public String getUri() {
        return uri;
    }

    public Form getIdentities() {
        return identities != null ? identities : new Form(null);
    }
}
