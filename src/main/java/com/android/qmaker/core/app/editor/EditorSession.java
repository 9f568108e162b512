package com.android.qmaker.core.app.editor;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import promise.Promise;

/**
 * A launcher opening a file for an editing session, which may come with the file's passwords.
 */
public class EditorSession extends EditorLauncher {

    public EditorSession setUserPassword(String password) {
        putExtra(EXTRA_USER_PASSWORD, password);
        return this;
    }

    public EditorSession setOwnerPassword(String password) {
        putExtra(EXTRA_OWNER_PASSWORD, password);
        return this;
    }

    /**
     * Gives new editing sessions; the last one given is started by getResultPromise.
     */
    public interface EditorFactory {
        EditorSession createEditor();

        /**
         * Starts the last session given (once): the promise gives the intent that started the
         * screen.
         */
        Promise getResultPromise();
    }

    /**
     * An editing session bound to a file.
     */
    public interface Binder extends EditorFactory {
        QcmFile getQcmFile();
    }

    /**
     * A session that could not go on, with the package it targeted.
     */
    public static class State extends Exception {
        public final QPackage target;

        public State(QPackage target, String message) {
            super(message);
            this.target = target;
        }
    }
}
