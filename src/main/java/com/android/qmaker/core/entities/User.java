package com.android.qmaker.core.entities;

import com.quasatro.core.entities.Author;

/**
 * The signed-in user: an author with a profile (contact, picture, presentation) that can be
 * shown to others or kept private.
 */
public class User extends Author {
    public String email;
    public String gender;
    public String firstName;
    public String bibliography;
    public String webSite;
    public boolean exposed;

    public String getEmail() {
        return email;
    }

    public String getPictureUri() {
        return photoUri;
    }

    public String getGender() {
        return gender;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getBibliography() {
        return bibliography;
    }

    public String getWebSite() {
        return webSite;
    }

    /**
     * Whether the profile is shown to others.
     */
    public boolean isExposed() {
        return exposed;
    }
}
