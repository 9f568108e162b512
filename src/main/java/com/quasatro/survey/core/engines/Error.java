package com.quasatro.survey.core.engines;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclass of {@link Exception} that is also a {@link Response}
 */
public class Error extends Exception implements Response {

    /**
     * The default of -1 counts as failed in isFailed. The (root, source) constructor keeps it.
     */
    int code = -1;
    final private Object content;
    List<Error> subErrors = new ArrayList<>();

    public Error(String message, int code, Object source) {
        this(null, message, code, source);
    }

    public Error(Throwable root, Object source) {
        // The message is taken from the root cause's toString.
        super(root);
        this.content = source;
    }

    public Error(Throwable throwable, String message, int code, Object source) {
        super(message, throwable);
        this.code = code;
        this.content = source;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    @Override
    public <T> T getSource() {
        try {
            // The cast is unchecked, so a wrong type fails at the caller's assignment.
            return (T) content;
        } catch (Exception e) {
            return null;
        }
    }

    public List<Error> getSubErrors() {
        return subErrors;
    }

    /**
     * Vérifie si l'erreure à des sous erreures
     *
     * @return true si l'erreure possède des sous erreurres et false sinon
     */
    public boolean hasSubErrors() {
        return subErrors != null && !subErrors.isEmpty();
    }

    /**
     * Vérifie si cette erreur est un échec
     *
     * @return true si le code de l'erreur est négatif
     */
    public boolean isFailed() {
        // Negative codes, including the default -1, mean failure; zero and positive codes do not.
        return code < 0;
    }

}
