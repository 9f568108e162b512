package com.solrozo.qcm.entities;

import com.quasatro.core.entities.Author;

/**
 * An author's share in a package, in percent: 0 when not shown, -1 or below when unknown.
 */
public class Contribution {

    final Author author;
    final int percentage;

    public Contribution(Author author, int percentage) {
        this.author = author;
        this.percentage = percentage;
    }

    public Author getAuthor() {
        return author;
    }

    public int getPercentage() {
        return percentage;
    }
}
