package com.quasatro.survey.core.engines;

/**
 * The outcome of a survey operation: a code and what it is about.
 */
public interface Response {
    int getCode();

    <T> T getSource();
}
