package com.android.qmaker.core.app.editor;

import com.quasatro.core.io.QPackage;

/**
 * The questions the app asks before opening a package in an editing screen.
 */
public final class EditorPrompts {

    private EditorPrompts() {
    }

    /**
     * Which screen to open the package of a held start in: the start goes on once answered.
     */
    public static class Prompt {
        final EditorHooks.Request request;

        public Prompt(EditorHooks.Request request) {
            this.request = request;
        }

        public EditorHooks.Request getRequest() {
            return request;
        }

        public QPackage getPackage() {
            return request.session().qPackage();
        }
    }
}
